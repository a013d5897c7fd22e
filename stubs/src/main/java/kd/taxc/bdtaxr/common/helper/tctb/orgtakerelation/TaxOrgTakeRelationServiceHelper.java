package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Stand-in of the tax base library: the orgs a tax org takes on (tctb_org_take_relation). */
public class TaxOrgTakeRelationServiceHelper {

    /**
     * The orgs related to any of the tax orgs by a relation valid within [start, end]: starting
     * on or before end and ending on or after the day of start (an empty end date never ends).
     */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_org_take_relation", "org", new QFilter[]{
                new QFilter("taxorg", "in", taxOrgIds), new QFilter("startdate", "<=", end),
                new QFilter("enddate", ">=", DateUtils.trunc(start)).or("enddate", "=", null)})) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }
}
