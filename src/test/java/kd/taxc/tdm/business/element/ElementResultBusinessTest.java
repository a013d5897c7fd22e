/*
 * Checks that ElementResultBusiness.queryData returns only the results whose element code, org,
 * period and use scene all match the query. Six results are seeded, each differing from the first
 * in one attribute, and exactly one row must come back with its fields under the named keys.
 */
package kd.taxc.tdm.business.element;

import static kd.taxc.tdm.business.TestData.date;
import static kd.taxc.tdm.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.MemoryStore;

class ElementResultBusinessTest {

    /**
     * Each call saves its own element definition named "收入" plus the value, so the returned name
     * and value together show which seeded result matched.
     */
    private static void result(String code, long org, String scene, String start, String end, int value) {
        save("tdm_element_result", "element", code, "elementdef", save("tdm_element", "number", code, "name", "收入" + value),
                "org", org, "usetype", scene, "elestartdate", date(start), "eleenddate", date(end), "numericvalue", value);
    }

    @Test
    void queriesResultsOfCodesOrgsPeriodAndScene() {
        MemoryStore.clear();
        result("E1", 10L, "tax", "2024-01-01", "2024-01-31", 5);
        result("E1", 10L, "tax", "2024-03-01", "2024-04-30", 6);
        result("E1", 10L, "tax", "2023-12-01", "2024-01-31", 7);
        result("E1", 11L, "tax", "2024-01-01", "2024-01-31", 8);
        result("E1", 10L, "acct", "2024-01-01", "2024-01-31", 9);
        result("E2", 10L, "tax", "2024-01-01", "2024-01-31", 4);
        // Org 12 has no data and org 11 is not asked for. The rows spanning 2023-12-01 to
        // 2024-01-31 and 2024-03-01 to 2024-04-30 overlap the period but are still excluded, so a
        // result must lie inside the period to be returned.
        List<Map<String, Object>> rows = ElementResultBusiness.queryData(Arrays.asList("E1"), Arrays.asList(10L, 12L),
                date("2024-01-01"), date("2024-03-31"), "tax");
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        // The value is compared through Number.intValue so the check holds whatever numeric type
        // the row carries.
        assertEquals(Arrays.asList("E1", "收入5", 5, 10L, date("2024-01-01"), date("2024-01-31"), "tax"), Arrays.asList(
                row.get("elementCode"), row.get("elementName"), ((Number) row.get("value")).intValue(), row.get("org"),
                row.get("startDate"), row.get("endDate"), row.get("useScene")));
    }
}
