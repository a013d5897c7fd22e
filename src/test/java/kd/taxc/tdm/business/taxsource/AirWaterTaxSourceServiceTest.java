/*
 * Checks that AirWaterTaxSourceService.setColumnData fills an imported air or water pollution row
 * in place. It derives emission amount, equivalent value and count, payable tax, reduction code,
 * ratio and amount, and outfall fields from the enabled outfall base data. Each template code uses
 * its own amount inputs. Problems are appended to a shared StringBuilder as messages, and a row
 * with no usable outfall is left untouched.
 */
package kd.taxc.tdm.business.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

class AirWaterTaxSourceServiceTest {
    /**
     * Message appended each time the supplied reduction code does not fit the concentrations,
     * including its trailing newline.
     */
    private static final String NO_REDUCTION = "当前排放数据不满足减免税政策条件，请确认已录入的信息。\n";
    /**
     * The outfall record, its reloaded form passed to the service, and the error buffer, which is
     * recreated before each test.
     */
    private DynamicObject base;
    private List<DynamicObject> bases;
    private StringBuilder errors;

    @BeforeEach
    void saveOutfall() {
        MemoryStore.clear();
        errors = new StringBuilder();
        // W1 is the pollutant and Z1 its sub-item. Z2 is a sub-item the outfall does not have.
        Object so2 = entry("W1", "二氧化硫");
        Object sub = entry("Z1", "子目");
        entry("Z2", "子目2");
        DynamicObject def = TestData.record("tpo_hbs_bizdef", "number", "D1");
        // The definition D1 gives W1 the value 0.95 and Z1 the value 4. These serve as divisors
        // for equivalent counts below.
        TestData.row(def, "entry_detail", "id", so2, "value", new BigDecimal("0.95"));
        TestData.row(def, "entry_detail", "id", sub, "value", new BigDecimal("4"));
        SaveServiceHelper.save(new DynamicObject[]{def});
        base = TestData.record("tcret_pollution_basedata", "number", "PK1", "name", "一号口", "pfknum", "DW001",
                "enable", "1", "org", TestData.save("bos_org", "number", "ORG1"),
                "pfksszgswjg", TestData.save("bd_taxauthority", "number", "T1"));
        // The first outfall entry ties W1 to sub-item Z1, standard concentration 100, pollutant
        // kind 408 and a calculation method. The next entries carry only a pollutant.
        TestData.row(base, "entryentity", "wrwmc", so2, "zszm", sub, "bzndz", new BigDecimal("100"),
                "swrwzl", TestData.save("bd_waterpollutantkind", "number", "408"),
                "wrwpfljsff", TestData.save("bd_emissioncalcmethod", "number", "201"));
        for (String number : new String[]{"407", "405", "4020307"}) {
            TestData.row(base, "entryentity", "wrwmc", entry(number, "P" + number));
        }
        saveBase();
    }

    /**
     * The service reads only the reloaded list, so any change to base must go through here before
     * the next row.
     */
    private void saveBase() {
        SaveServiceHelper.save(new DynamicObject[]{base});
        bases = SolidWasteService.getPollutionBaseData(Arrays.asList("PK1"));
    }

    private static Object entry(String number, String name) {
        return TestData.save("tpo_hbs_bizdef_entry", "number", number, "projectname", name).getPkValue();
    }

    /**
     * Base-data fields in a row are maps holding a number, as the service reads them.
     */
    static Map<String, Object> num(String number) {
        Map<String, Object> map = new HashMap<>();
        map.put("number", number);
        return map;
    }

    /**
     * Every row starts with five keys: template, org ORG1, pollutant, month 2024-02 and unit tax
     * 1.2. The pairs given then add or override keys, and the service fills the map in place.
     */
    private Map<String, Object> row(String template, String wrwmc, Object... fieldValues) {
        Map<String, Object> data = new HashMap<>();
        data.put("templatefrom", template);
        data.put("org", num("ORG1"));
        data.put("wrwmc", num(wrwmc));
        data.put("month", "2024-02");
        data.put("dwse", "1.2");
        for (int i = 0; i < fieldValues.length; i += 2) {
            data.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        new AirWaterTaxSourceService().setColumnData(data, bases, errors);
        return data;
    }

    private static Object code(Map<String, Object> data) {
        Object code = data.get("jmxzdmhxmmc");
        return code == null ? null : ((Map<?, ?>) code).get("number");
    }

    @Test
    void mobileSourceRowGetsEmissionEquivalentsTaxAndOutfall() {
        // Template 2 gives 2 × 3.5 = 7 ton = 7000 kg, preferring cwxs over pwxs. 7000 / 0.95 =
        // 7368.421053, × 1.2 = 8842.11, minus 42.11 prepaid leaves 8800.00. The month becomes its
        // first and last day, including the leap day.
        Map<String, Object> data = row("2", "W1", "jsjc", "2", "cwxs", "3.5", "pwxs", "9", "wrwdw", "ton", "bqyjse", "42.11");
        assertEquals("", errors.toString());
        assertEquals(new BigDecimal("7000.000000000"), data.get("wrwpfl"));
        assertEquals("cwxs", data.get("syxs"));
        assertEquals(new BigDecimal("0.9500000000"), data.get("wrwdlz"));
        assertEquals(new BigDecimal("7368.421053"), data.get("wrwdls"));
        assertEquals(new BigDecimal("8842.11"), data.get("ynse"));
        assertEquals(new BigDecimal("8800.00"), data.get("bqybtse"));
        assertEquals("2024-02-01", data.get("month"));
        assertEquals("2024-02-29", data.get("monthend"));
        assertEquals(base.getPkValue(), ((Map<?, ?>) data.get("number1")).get("id"));
        assertEquals(base.getDynamicObject("pfksszgswjg").getPkValue(), ((Map<?, ?>) data.get("pfksszgswjg")).get("id"));
        assertEquals("一号口", data.get("name"));
        assertEquals("DW001", data.get("pfknum"));
        assertEquals("二氧化硫", data.get("wrwname"));
        assertEquals("408", ((Map<?, ?>) data.get("swrzl")).get("number"));
        assertNull(data.get("bzndz"));
        assertEquals("未生成申报表", data.get("sbbbillno"));
        assertEquals("2", data.get("datasource"));
        assertTrue(((String) data.get("billno")).startsWith("tdm_pollution_air_water-"));
    }

    @Test
    void mobileSourceFallsBackToPwxsAndConvertsUnits() {
        // The same 2 × 3.5 = 7 with pwxs alone: kg stays 7, g divides by 1000, and L divides by
        // 1000000.
        String[][] cases = {{"kg", "7.000000000"}, {"g", "0.007000000"}, {"L", "0.000007000"}};
        for (String[] unit : cases) {
            // Pollutant 407 has no definition value, so the row's own 0.5 is kept at ten decimals,
            // and hygcpfwrwmc replaces the pollutant name.
            Map<String, Object> data = row("2", "407", "jsjc", "2", "pwxs", "3.5", "wrwdw", unit[0],
                    "wrwdlz", "0.5", "hygcpfwrwmc", "一氧化碳");
            assertEquals(new BigDecimal(unit[1]), data.get("wrwpfl"));
            assertEquals("pwxs", data.get("syxs"));
            assertEquals("一氧化碳", data.get("wrwname"));
            assertEquals(new BigDecimal("0.5000000000"), data.get("wrwdlz"));
        }
        // After an entry with no pollutant is added, a row with no pollutant matches it and still
        // keeps its own 0.5.
        TestData.row(base, "entryentity");
        saveBase();
        assertEquals(new BigDecimal("0.5000000000"), row("2", null, "wrwmc", null, "wrwdlz", "0.5").get("wrwdlz"));
    }

    @Test
    void fixedSourceReductionFollowsConcentrations() {
        // Each case lists two concentrations, then the expected code, ratio and reduction. 950 /
        // 0.95 = 1000 × 1.2 = 1200 tax. Against standard 100, 40 gets 0.5, 50 and 60 get 0.25, and
        // 70 or a second value of 101 get none.
        Object[][] cases = {{"60", "90", "16064006", "0.25", "300.00"}, {"50", "100", "16064006", "0.25", "300.00"},
                {"40", "90", "16064007", "0.5", "600.00"}, {"70", "90", null, "0", "0.00"}, {"40", "101", null, "0", "0.00"}};
        for (Object[] c : cases) {
            Map<String, Object> data = row("1", "W1", "testreport", true, "yjndz", c[0], "zgndz", c[1], "wrwpfl", "950");
            assertEquals("100", data.get("bzndz"));
            assertEquals(new BigDecimal("1200.00"), data.get("ynse"));
            assertEquals(c[2], code(data));
            assertEquals(new BigDecimal((String) c[3]), data.get("jmbl"));
            assertEquals(new BigDecimal((String) c[4]), data.get("jmse"));
        }
        // The supplied 16064006 does not fit concentration 40, so a message is added and 16064007
        // replaces it. 1200 − 600 − 100 prepaid = 500.
        Map<String, Object> data = row("1", "W1", "testreport", true, "yjndz", "40", "zgndz", "90", "wrwpfl", "950",
                "jmxzdmhxmmc", num("16064006"), "bqyjse", "100");
        assertEquals(NO_REDUCTION, errors.toString());
        assertEquals("16064007", code(data));
        assertEquals(new BigDecimal("500.00"), data.get("bqybtse"));
        data = row("1", "W1", "testreport", true, "yjndz", "60", "zgndz", "90", "jmxzdmhxmmc", num("16064004"));
        assertEquals("16064006", code(data));
        assertEquals(new BigDecimal("0.25"), data.get("jmbl"));
        errors.setLength(0);
        // Without testreport the supplied code is dropped with no message, and the full 1200 is
        // payable.
        data = row("1", "W1", "yjndz", "40", "zgndz", "90", "wrwpfl", "950", "jmxzdmhxmmc", num("16064007"));
        assertEquals("", errors.toString());
        assertNull(data.get("jmxzdmhxmmc"));
        assertEquals(BigDecimal.ZERO, data.get("jmbl"));
        assertEquals(BigDecimal.ZERO, data.get("jmse"));
        assertEquals(new BigDecimal("1200.00"), data.get("bqybtse"));
        // Each of these two rows adds one message, because the supplied code does not fit its
        // concentrations.
        row("1", "W1", "yjndz", "50", "zgndz", "90", "jmxzdmhxmmc", num("16064007"));
        row("1", "W1", "yjndz", "70", "zgndz", "90", "jmxzdmhxmmc", num("16064006"));
        assertEquals(NO_REDUCTION + NO_REDUCTION, errors.toString());
    }

    @Test
    void otherReductionCodesGiveFullOrNoReduction() {
        // Template 5 gives 2 × 475 = 950. Code 16064001 reduces the whole 1200, leaving 0 payable.
        Map<String, Object> data = row("5", "W1", "tzl", "2", "qcpwxs", "475", "jmxzdmhxmmc", num("16064001"));
        assertEquals(new BigDecimal("950.000000000"), data.get("wrwpfl"));
        assertEquals(BigDecimal.ONE, data.get("jmbl"));
        assertEquals(new BigDecimal("1200.00"), data.get("jmse"));
        assertEquals(new BigDecimal("0.00"), data.get("bqybtse"));
        // On this template 16064004 is removed from the row and nothing is reduced.
        data = row("5", "W1", "tzl", "2", "qcpwxs", "475", "jmxzdmhxmmc", num("16064004"));
        assertFalse(data.containsKey("jmxzdmhxmmc"));
        assertEquals(new BigDecimal("0.00"), data.get("jmse"));
        assertEquals(new BigDecimal("1200.00"), data.get("bqybtse"));
    }

    @Test
    void gasAndAreaTemplates() {
        // Template 4 gives 3 × 2.5 = 7.5 for 4020307, while 405 gets 3.000000 from the same
        // inputs. sbbnum becomes the name.
        assertEquals(new BigDecimal("7.500000000"), row("4", "4020307", "emissions", "3", "sdcbbs", "2.5").get("wrwpfl"));
        Map<String, Object> data = row("4", "405", "emissions", "3", "sdcbbs", "2.5", "sbbnum", "颗粒物");
        assertEquals(new BigDecimal("3.000000"), data.get("wrwpfl"));
        assertEquals("颗粒物", data.get("wrwname"));
        // Template 6 gives 200 × 0.0125 = 2.5. The count divides by Z1's value 4, giving 0.625.
        data = row("6", "W1", "constructionarea", "200", "characteristiccoefficien", "0.0125", "wrwzszm", num("Z1"));
        assertEquals(new BigDecimal("2.5000"), data.get("wrwpfl"));
        assertEquals(new BigDecimal("0.625000"), data.get("wrwdls"));
        assertEquals("", errors.toString());
        // Z2 is not a sub-item of the outfall's W1 entry, so a mismatch message is added.
        row("6", "W1", "wrwzszm", num("Z2"));
        assertEquals("税源编号与征收子目不匹配。\n", errors.toString());
    }

    @Test
    void rowWithoutEnabledOutfallIsLeftUnchanged() {
        // ORG2 has no outfall, and after the disable below ORG1 has none either. Both rows keep
        // only their five starting keys, and each adds the missing-outfall message.
        Map<String, Object> data = row("2", "W1", "org", num("ORG2"));
        base.set("enable", "0");
        saveBase();
        assertEquals(5, row("2", "W1").size());
        assertEquals(5, data.size());
        String error = "当前排污口数据不存在或排污口数据的数据状态不可用，请前往“涉税数据管理>污染排放信息>排污口基础信息”中维护排污口数据。\n";
        assertEquals(error + error, errors.toString());
    }
}
