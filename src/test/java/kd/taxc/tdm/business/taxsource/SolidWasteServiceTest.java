/*
 * Tests SolidWasteService, which fills a solid-waste declaration row from a business definition
 * and pollution base data. Setup saves definition GF with items S1 (unit tax 25) and S2 (unit tax
 * 40), and outfall PK2 with two entry rows that both name S1. The first row has a pollutant
 * category and the second has levy sub-item S2. getPollutionBaseData returns one element per entry
 * row, so bases holds two, and getBizDef maps item numbers to definition rows. row() fills fixed
 * amounts for February 2024 and runs setColumnData against one base element.
 */
package kd.taxc.tdm.business.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.business.TestData;

class SolidWasteServiceTest {
    private List<DynamicObject> bases;
    private Map<String, DynamicObject> bizDef;

    @BeforeEach
    void saveOutfallAndUnitTaxes() {
        MemoryStore.clear();
        // S1 and S2 are the keys getBizDef returns, in entry order.
        DynamicObject def = TestData.record("tpo_hbs_bizdef", "number", "GF");
        TestData.row(def, "entry_detail", "subnumber", "S1", "value", new BigDecimal("25"), "projectname", "煤矸石");
        TestData.row(def, "entry_detail", "subnumber", "S2", "value", new BigDecimal("40"));
        SaveServiceHelper.save(new DynamicObject[]{def});
        DynamicObject base = TestData.record("tcret_pollution_basedata", "number", "PK2", "name", "堆场", "pfknum", "G01",
                "pfksszgswjg", TestData.save("bd_taxauthority", "number", "T1"));
        Object s1 = TestData.save("tpo_hbs_bizdef_entry", "number", "S1").getPkValue();
        TestData.row(base, "entryentity", "wrwmc", s1, "wrwlb", TestData.save("bd_pollutantcategory", "number", "L1"));
        TestData.row(base, "entryentity", "wrwmc", s1, "zszm", TestData.save("tpo_hbs_bizdef_entry", "number", "S2"));
        SaveServiceHelper.save(new DynamicObject[]{base});
        // PK3 is saved but never asked for, so it must not appear in bases.
        TestData.save("tcret_pollution_basedata", "number", "PK3");
        bases = SolidWasteService.getPollutionBaseData(Arrays.asList("PK2"));
        bizDef = SolidWasteService.getBizDef("GF");
    }

    /**
     * Amounts are given as text: 10 produced, 3, 2 and 2 for the three disposal quantities, 20
     * prepaid.
     */
    private static Map<String, Object> row(DynamicObject base, String wrwmc, Map<String, DynamicObject> bizDef) {
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> number = new HashMap<>();
        number.put("number", wrwmc);
        data.put("wrwmc", number);
        data.put("month", "2024-02");
        data.put("bydtfwcsl", "10");
        data.put("bygtfwccl", "3");
        data.put("bygtfwczl", "2");
        data.put("bygtfwzhlyl", "2");
        data.put("bqyjse", "20");
        SolidWasteService.setColumnData(data, bizDef, base);
        return data;
    }

    /**
     * Reads the number out of a reference stored as a map.
     */
    private static Object number(Map<String, Object> data, String key) {
        return ((Map<?, ?>) data.get(key)).get("number");
    }

    @Test
    void solidWasteRowGetsOutfallAndTaxAmounts() {
        assertEquals(2, bases.size());
        assertEquals(Arrays.asList("S1", "S2"), Arrays.asList(bizDef.keySet().toArray()));
        assertEquals("煤矸石", bizDef.get("S1").getString("projectname"));
        Map<String, Object> data = row(bases.get(0), "S1", bizDef);
        // The first base row has no levy sub-item, so the unit tax is S1's 25.
        assertEquals(new BigDecimal("25"), data.get("dwse"));
        // Emission quantity 10 − 3 − 2 = 5 at six decimals.
        assertEquals(new BigDecimal("5.000000"), data.get("wrwpfl"));
        // Tax due is 5 × 25 = 125.00, relief is 2 × 25 = 50.00, and the balance 125 − 50 − 20
        // prepaid = 55.00.
        assertEquals(new BigDecimal("125.00"), data.get("ynse"));
        assertEquals(new BigDecimal("50.00"), data.get("jmse"));
        assertEquals(new BigDecimal("55.00"), data.get("bqybtse"));
        // The month text 2024-02 gives the month's last day, 2024-02-29 in this leap year.
        assertEquals(TestData.date("2024-02-29"), data.get("endmonth"));
        assertEquals("T1", number(data, "pfksszgswjg"));
        assertEquals("L1", number(data, "wrwlb"));
        assertEquals("PK2", number(data, "pollutiondataid"));
        assertEquals("G01", data.get("pfknumber"));
        assertEquals("堆场", data.get("pfkname"));
        assertEquals("A", data.get("status"));
        assertEquals("1", data.get("enable"));
        assertEquals(0L, data.get("maindataid"));
        assertEquals("未生成申报表", data.get("sbbbillno"));
    }

    @Test
    void unitTaxComesFromLevySubItemElseFromPollutantName() {
        // The second base row's levy sub-item S2 takes precedence, giving 40 instead of S1's 25.
        assertEquals(new BigDecimal("40"), row(bases.get(1), "S1", bizDef).get("dwse"));
        // S9 is not in the definition, so no unit tax is set, tax due is 0.00 and the balance is 0
        // − 20 = −20.00.
        Map<String, Object> data = row(bases.get(0), "S9", bizDef);
        assertFalse(data.containsKey("dwse"));
        assertEquals(new BigDecimal("0.00"), data.get("ynse"));
        assertEquals(new BigDecimal("-20.00"), data.get("bqybtse"));
        assertTrue(SolidWasteService.getBizDef("XX").isEmpty());
        assertTrue(SolidWasteService.getPollutionBaseData(Arrays.asList("NO")).isEmpty());
    }

    @Test
    void inputsAreRoundedAndNonNumericTextCountsAsZero() {
        Map<String, Object> data = new HashMap<>();
        // Quantities are rounded to six places (1.2345675 becomes 1.234568); "1e3" is treated as
        // non-numeric and becomes zero.
        data.put("bydtfwcsl", "1.2345675");
        data.put("bygtfwccl", "1e3");
        data.put("bqyjse", "0.125");
        data.put("dwse", new BigDecimal("2"));
        SolidWasteService.setColumnData(data, new HashMap<>(), bases.get(0));
        assertEquals(new BigDecimal("1.234568"), data.get("bydtfwcsl"));
        assertEquals(new BigDecimal("0.000000"), data.get("bygtfwccl"));
        // Tax due is 1.234568 × 2 = 2.469136, shown as 2.47, and the balance after the 0.125
        // prepaid is 2.34.
        assertEquals(new BigDecimal("2.47"), data.get("ynse"));
        assertEquals(new BigDecimal("2.34"), data.get("bqybtse"));
        // No month is given, so endmonth is never set.
        assertFalse(data.containsKey("endmonth"));
    }
}
