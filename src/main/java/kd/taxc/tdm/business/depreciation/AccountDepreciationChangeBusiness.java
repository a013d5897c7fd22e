package kd.taxc.tdm.business.depreciation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 固定资产折旧台账变更记录查询
 */
public class AccountDepreciationChangeBusiness {

    private static final String ACCOUNTDEPRE_CHANGE = "tdm_accountdepre_change";

    private static final String SELECT_FIELDS = "id,org,assetcode,assetname,accountingperiod,createdate,"
            + "entryentity.changefield,entryentity.newvalue";

    /**
     * One query per parameter map (orgId, assetcode, startdate, enddate): the change records of
     * that org and asset whose accounting period lies in [startdate, enddate], one row per changed
     * field. The result lists follow the order of the maps.
     */
    public static List<DynamicObjectCollection> batchQueryChangeData(List<Map<String, Object>> paramsList) {
        List<DynamicObjectCollection> result = new ArrayList<>(paramsList.size());
        for (Map<String, Object> params : paramsList) {
            QFilter filter = new QFilter("org", "=", params.get("orgId"))
                    .and("assetcode", "=", params.get("assetcode"))
                    .and("accountingperiod", ">=", params.get("startdate"))
                    .and("accountingperiod", "<=", params.get("enddate"));
            result.add(QueryServiceHelper.query(ACCOUNTDEPRE_CHANGE, SELECT_FIELDS, new QFilter[]{filter}));
        }
        return result;
    }
}
