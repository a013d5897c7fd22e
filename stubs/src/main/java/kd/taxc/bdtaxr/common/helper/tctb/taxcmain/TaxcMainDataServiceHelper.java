package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Stand-in of the tax base library: taxpayer main data (tctb_taxpayer). */
public class TaxcMainDataServiceHelper {

    /** Whether the org has taxpayer main data marked as a taxpayer. */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        return new TaxResult<>(true, QueryServiceHelper.exists("tctb_taxpayer", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("istaxpayer", "=", Boolean.TRUE)}));
    }
}
