package kd.bos.coderule.api;

/** Stand-in of the host platform: an entity's code rule (its "codeRule" pattern, or null). */
public class CodeRuleInfo {
    private final String entity;
    private final String pattern;

    public CodeRuleInfo(String entity, String pattern) {
        this.entity = entity;
        this.pattern = pattern;
    }

    public String getEntity() {
        return entity;
    }

    public String getPattern() {
        return pattern;
    }
}
