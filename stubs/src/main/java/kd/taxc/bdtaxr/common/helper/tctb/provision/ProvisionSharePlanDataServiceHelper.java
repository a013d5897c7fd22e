package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in of the tax base library: provision share plans (tctb_provision_shareplan). */
public class ProvisionSharePlanDataServiceHelper {

    /**
     * One row per rule of each plan of the orgs, category and taxation system valid within
     * [start, end] (starting on or before end, ending on or after the day of start, an empty end
     * date never ends), with ruleentity.rule.isdimprovision and ruleentity.rule.provisiondimension.
     */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxationsysId, Date start, Date end) {
        return new TaxResult<>(true, QueryServiceHelper.query("tctb_provision_shareplan",
                "ruleentity.rule.isdimprovision,ruleentity.rule.provisiondimension", new QFilter[]{
                        new QFilter("org", "in", orgIds), new QFilter("category", "=", categoryId),
                        new QFilter("taxationsys", "=", taxationsysId), new QFilter("startdate", "<=", end),
                        new QFilter("enddate", ">=", DateUtils.trunc(start)).or("enddate", "=", null)}));
    }
}
