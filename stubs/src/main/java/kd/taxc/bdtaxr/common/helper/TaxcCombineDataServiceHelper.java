package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Stand-in of the tax base library: taxpayer orgs a user may use. */
public class TaxcCombineDataServiceHelper {

    /**
     * The orgs of tctb_taxpayer marked as taxpayers, in a list the caller may change. The host's
     * permission filter is not rebuilt: the user sees every org.
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId, String appId,
                                                                               String entityId, String perm) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_taxpayer", "org",
                new QFilter[]{new QFilter("istaxpayer", "=", Boolean.TRUE)})) {
            if (!orgIds.contains(row.getLong("org"))) {
                orgIds.add(row.getLong("org"));
            }
        }
        return new TaxResult<>(true, orgIds);
    }
}
