package kd.taxc.tdm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 要素指标计算
 */
public class EleCalDailogHelper {

    private static final String ELEMENT = "tdm_element";

    private static final String ELEMENT_RESULT = "tdm_element_result";

    /**
     * For each element (by number) and org (id as text): sums the element's source field over the
     * records of its source entity that belong to the org and whose date field lies in
     * [start, end] (a null bound is open), and saves the sum as the result of that element, org
     * and period, replacing an earlier result of the same element, org and period. Unknown
     * element numbers are skipped.
     */
    public static void calculateElement(List<String> elementNumbers, List<String> orgIds, Date start, Date end) {
        Date runtime = new Date();
        for (DynamicObject element : QueryServiceHelper.query(ELEMENT,
                "id,number,usetype,sourceentity,sourcefield,orgfield,datefield",
                new QFilter[]{new QFilter("number", "in", elementNumbers)})) {
            String number = element.getString("number");
            for (String orgId : orgIds) {
                Long org = Long.valueOf(orgId);
                DeleteServiceHelper.delete(ELEMENT_RESULT, new QFilter[]{new QFilter("element", "=", number)
                        .and("org", "=", org).and("elestartdate", "=", start).and("eleenddate", "=", end)});
                DynamicObject result = BusinessDataServiceHelper.newDynamicObject(ELEMENT_RESULT);
                result.set("element", number);
                result.set("elementdef", element.getLong("id"));
                result.set("org", org);
                result.set("elestartdate", start);
                result.set("eleenddate", end);
                result.set("numericvalue", sum(element, org, start, end));
                result.set("usetype", element.getString("usetype"));
                result.set("runtime", runtime);
                SaveServiceHelper.save(new DynamicObject[]{result});
            }
        }
    }

    private static BigDecimal sum(DynamicObject element, Long org, Date start, Date end) {
        String field = element.getString("sourcefield");
        String dateField = element.getString("datefield");
        QFilter filter = new QFilter(element.getString("orgfield"), "=", org);
        if (start != null) {
            filter.and(dateField, ">=", start);
        }
        if (end != null) {
            filter.and(dateField, "<=", end);
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(element.getString("sourceentity"), field,
                new QFilter[]{filter})) {
            BigDecimal value = row.getBigDecimal(field);
            total = value == null ? total : total.add(value);
        }
        return total;
    }
}
