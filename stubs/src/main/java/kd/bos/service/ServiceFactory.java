package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** Stand-in of the host platform: gives the one service the code asks for, the code-rule service. */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            ICodeRuleService service = (entity, object, org) ->
                    CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(entity, object, org), object);
            return (T) service;
        }
        throw new KDBizException("no service " + type.getName());
    }
}
