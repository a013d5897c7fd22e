package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in of the host platform: the code-rule service. */
public interface ICodeRuleService {

    String getNumber(String entity, DynamicObject object, Object org);
}
