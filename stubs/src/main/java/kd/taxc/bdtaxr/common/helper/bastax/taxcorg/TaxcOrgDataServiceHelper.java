package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Stand-in of the tax base library: tax orgs by unified social credit code (tctb_taxpayer). */
public class TaxcOrgDataServiceHelper {

    /** The org ids of the tax orgs with one of the codes. */
    public static TaxResult<List<Long>> queryTaxcOrgIdByUnifiedsocialcode(List<String> codes) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : queryTaxcOrgByUnifiedsocialcode(codes).getData()) {
            orgIds.add(row.getLong("org.id"));
        }
        return new TaxResult<>(true, orgIds);
    }

    /** Rows with unifiedsocialcode and org.id of the tax orgs with one of the codes. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByUnifiedsocialcode(List<String> codes) {
        return new TaxResult<>(true, new ArrayList<>(QueryServiceHelper.query("tctb_taxpayer",
                "unifiedsocialcode,org.id", new QFilter[]{new QFilter("unifiedsocialcode", "in", codes)})));
    }
}
