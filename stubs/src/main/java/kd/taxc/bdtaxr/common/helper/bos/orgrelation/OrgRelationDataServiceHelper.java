package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in of the tax base library: the tax orgs an account org is related to (bos_org_relation). */
public class OrgRelationDataServiceHelper {

    /**
     * "data": one map per related tax org, with orgId (Long) and isDefault (Boolean). The flag of
     * the library (the callers pass true) has no part in the stand-in.
     */
    public static Map<String, Object> getOrgRelationAccountToTax(long accountOrgId, boolean flag) {
        List<HashMap<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", "taxorg,isdefault",
                new QFilter[]{new QFilter("accountorg", "=", accountOrgId)})) {
            HashMap<String, Object> org = new HashMap<>(4);
            org.put("orgId", row.getLong("taxorg"));
            org.put("isDefault", row.getBoolean("isdefault"));
            data.add(org);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("data", data);
        return result;
    }
}
