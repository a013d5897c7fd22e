/*
 * Runs TdmElementTimeCalTask against general-ledger balances dated relative to today. An enabled
 * schedule holds three elements due every month, one each of deviation types 1, 2 and 4, and one
 * org. The test checks that each element's sum over its period lands in tdm_element_result once,
 * even after two runs.
 */
package kd.taxc.tdm.business.task;

import static kd.taxc.tdm.business.TestData.record;
import static kd.taxc.tdm.business.TestData.row;
import static kd.taxc.tdm.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class TdmElementTimeCalTaskTest {

    /**
     * Saves a balance for the org, dated the given number of months from now (negative means
     * earlier).
     */
    private static void balance(long org, int months, int debit, int credit) {
        save("gl_balance", "org", org, "debitlocal", debit, "creditlocal", credit, "period", DateUtils.addMonth(new Date(), months));
    }

    /**
     * Formats an expected result. The end date is the day before start plus the given months, so
     * start 2024-02-01 with 1 month ends 2024-02-29.
     */
    private static String result(String element, LocalDate start, int months, int sum) {
        return element + " " + start + " " + start.plusMonths(months).minusDays(1) + " " + sum;
    }

    @Test
    void calculatesDueElementsForTheScheduledOrgs() {
        MemoryStore.clear();
        long org = save("bos_org").getLong("id");
        // Starting the schedule at epoch 0 keeps it in force whatever day the test runs.
        DynamicObject cal = record("tdm_ele_timecal", "enable", "1", "startdate", new Date(0));
        // Computing node "0" makes every element due in the current month. Type 4 sums
        // creditlocal, and the others sum debitlocal, from gl_balance by org and period.
        for (String type : new String[]{"1", "2", "4"}) {
            row(cal, "elemententity", "computingnode", "0", "element", save("tdm_element", "number", "E" + type,
                    "timedeviationtype", type, "sourceentity", "gl_balance", "sourcefield", "4".equals(type) ? "creditlocal"
                    : "debitlocal", "orgfield", "org", "datefield", "period"));
        }
        row(cal, "orgentity", "org", org);
        SaveServiceHelper.save(new DynamicObject[]{cal});
        // The current month's 1000 falls outside every period. Last month gives E1 100 + 20 = 120,
        // and E2 covers the three months ending last month, 120 + 30 = 150.
        balance(org, 0, 1000, 0);
        balance(org, -1, 100, 0);
        balance(org, -1, 20, 0);
        // This 3000 belongs to an org absent from the schedule, so no sum includes it.
        balance(save("bos_org").getLong("id"), -1, 3000, 0);
        balance(org, -2, 30, 0);
        // Twelve months back always falls in the previous calendar year, the period of E4, whose
        // credit sum is 9.
        balance(org, -12, 0, 9);
        // Two runs must still leave one result per element, so a rerun does not duplicate rows.
        for (int run = 0; run < 2; run++) {
            new TdmElementTimeCalTask().execute(RequestContext.get(), new HashMap<>());
        }
        LocalDate month = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        assertEquals(Arrays.asList(result("E1", month, 1, 120), result("E2", month.minusMonths(2), 3, 150),
                result("E4", LocalDate.now().withDayOfYear(1).minusYears(1), 12, 9)),
                QueryServiceHelper.query("tdm_element_result", "element,elestartdate,eleenddate,numericvalue", null, "element")
                        .stream().map(r -> r.getString("element") + " " + DateUtils.format(r.getDate("elestartdate")) + " "
                                + DateUtils.format(r.getDate("eleenddate")) + " " + r.getBigDecimal("numericvalue").intValue())
                        .collect(Collectors.toList()));
    }
}
