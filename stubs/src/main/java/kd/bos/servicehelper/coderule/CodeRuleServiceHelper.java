package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in of the host platform: numbers from the entity's "codeRule": "{path}" is the record's
 * value at that path, "{seq}" a running number per entity; without a rule: entity name, "-", seq.
 */
public class CodeRuleServiceHelper {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)}");
    /**
     * These counters live only in this process and restart at 1, unlike the platform's stored
     * sequences.
     */
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /**
     * The org is ignored here, so every org gets the same rule.
     */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject object, Object org) {
        return new CodeRuleInfo(entity, EntityMetadataCache.getDataEntityType(entity).getCodeRule());
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject object) {
        String pattern = codeRule.getPattern() == null ? codeRule.getEntity() + "-{seq}" : codeRule.getPattern();
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuffer number = new StringBuffer();
        while (matcher.find()) {
            String path = matcher.group(1);
            String value;
            if ("seq".equals(path)) {
                value = String.valueOf(nextSeq(codeRule.getEntity()));
            } else {
                Object pathValue = object.get(path);
                value = pathValue == null ? "" : pathValue.toString();
            }
            matcher.appendReplacement(number, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(number);
        return number.toString();
    }

    private static synchronized int nextSeq(String entity) {
        int seq = SEQUENCES.getOrDefault(entity, 0) + 1;
        SEQUENCES.put(entity, seq);
        return seq;
    }
}
