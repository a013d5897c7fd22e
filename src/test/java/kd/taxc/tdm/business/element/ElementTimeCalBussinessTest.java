/*
 * Checks schedule loading and due-element selection in ElementTimeCalBussiness. loadValidTimeCal
 * picks enabled schedules in force on a date or during a period. filterElementByComputingnode
 * keeps the elements due in a given month, and groupByTimedeviationtype groups them by their
 * deviation type.
 */
package kd.taxc.tdm.business.element;

import static kd.taxc.tdm.business.TestData.date;
import static kd.taxc.tdm.business.TestData.row;
import static kd.taxc.tdm.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.taxc.tdm.business.TestData;

class ElementTimeCalBussinessTest {

    private static String billnos(DynamicObject[] cals) {
        return Arrays.stream(cals).map(o -> o.getString("billno")).collect(Collectors.joining(","));
    }

    @Test
    void loadsEnabledSchedulesOfTheDateOrPeriod() {
        MemoryStore.clear();
        // Each row is billno, enable flag, start date and end date, where a null end leaves the
        // schedule open. C is disabled and E ended in 2023.
        String[][] cals = {{"A", "1", "2024-01-01", "2024-06-30"}, {"B", "1", "2024-03-01", null},
            {"C", "0", "2024-01-01", "2024-12-31"}, {"D", "1", "2024-07-01", null}, {"E", "1", "2023-01-01", "2023-12-31"}};
        for (String[] c : cals) {
            save("tdm_ele_timecal", "billno", c[0], "enable", c[1], "startdate", date(c[2]), "enddate", c[3] == null ? null : date(c[3]));
        }
        // On 2024-04-15 only A and B are running, because D starts in July.
        assertEquals("A,B", billnos(ElementTimeCalBussiness.loadValidTimeCal(date("2024-04-15"))));
        // For a period, any overlap counts. A ends on 2024-06-30 and D starts on 2024-07-01, and
        // both fall inside the window.
        assertEquals("A,B,D", billnos(ElementTimeCalBussiness.loadValidTimeCal(date("2024-06-15"), date("2024-07-15"))));
    }

    @Test
    void dueElementsOfTheMonthGroupedByDeviationType() {
        MemoryStore.clear();
        DynamicObject cal = TestData.record("tdm_ele_timecal");
        // Each row is element code, deviation type and computing-node months. "0" is due in both
        // months checked below, and "12,3" or "1,2" are due only in the listed months.
        String[][] elements = {{"E1", "1", "0"}, {"E2", "2", "3,6,9,12"}, {"E3", "1", "12,3"}, {"E4", "1", "1,2"}};
        for (String[] e : elements) {
            row(cal, "elemententity", "element", save("tdm_element", "number", e[0], "timedeviationtype", e[1]), "computingnode", e[2]);
        }
        // A schedule with no org entries yields no elements even when some are due, which is why
        // an org row is added next.
        assertEquals(0, ElementTimeCalBussiness.filterElementByComputingnode(cal, date("2024-03-10")).size());
        row(cal, "orgentity", "org", 10L);
        // In March, E1 ("0"), E3 ("12,3") and E2 ("3,6,9,12") are due and split by type into 1 and
        // 2. In January only E1 and E4 ("1,2") are due.
        assertEquals("{1=[E1, E3], 2=[E2]}", ElementTimeCalBussiness.groupByTimedeviationtype(
                ElementTimeCalBussiness.filterElementByComputingnode(cal, date("2024-03-10"))).toString());
        assertEquals("{1=[E1, E4]}", ElementTimeCalBussiness.groupByTimedeviationtype(
                ElementTimeCalBussiness.filterElementByComputingnode(cal, date("2024-01-10"))).toString());
    }
}
