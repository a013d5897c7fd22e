package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Stand-in of the tax base library: org groups per tax type (tctb_org_group, one row per member
 * org) and declaration plans (tctb_declare_plan). A record counts when it is valid within
 * [start, end]: starting on or before end and ending on or after the day of start (an empty end
 * date never ends).
 */
public class OrgUtils {

    /** The orgs of the list that are members of an org group of the tax type. */
    public static List<Long> filterOrgGroupSubOrg(List<Long> orgIds, String taxType, Date start, Date end) {
        return queryMembers(new QFilter("org", "in", orgIds), taxType, start, end);
    }

    /** The member orgs of the org group; empty when the org is no group. */
    public static List<Long> getAuditOrgGroupDetails(Long groupOrgId, String taxType, Date start, Date end) {
        return queryMembers(new QFilter("grouporg", "=", groupOrgId), taxType, start, end);
    }

    /** The declaration plan whose orgrow entry holds the org; null when there is none. */
    public static DynamicObject getOrgDeclarePlan(Long orgId, Date start, Date end) {
        return BusinessDataServiceHelper.loadSingle("tctb_declare_plan", new QFilter[]{
                new QFilter("orgrow.orgid", "=", orgId), validFrom(end), validTo(start)});
    }

    private static List<Long> queryMembers(QFilter filter, String taxType, Date start, Date end) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_org_group", "org", new QFilter[]{
                filter, new QFilter("taxtype", "=", taxType), validFrom(end), validTo(start)})) {
            if (!orgIds.contains(row.getLong("org"))) {
                orgIds.add(row.getLong("org"));
            }
        }
        return orgIds;
    }

    private static QFilter validFrom(Date end) {
        return new QFilter("startdate", "<=", end);
    }

    private static QFilter validTo(Date start) {
        return new QFilter("enddate", ">=", DateUtils.trunc(start)).or("enddate", "=", null);
    }
}
