package kd.taxc.tdm.business.assettaxcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.business.TestData;

class AssetTaxCardServiceTest {
    static final long ORG = 7L;
    private final AssetTaxCardService service = new AssetTaxCardService();

    @BeforeEach
    void clear() {
        MemoryStore.clear();
    }

    static DynamicObject asset(String code) {
        return TestData.save("tdm_asset_data", "assetcode", code, "assetname", "asset " + code);
    }

    static DynamicObject method(String number) {
        return TestData.save("bd_depremethod", "number", number, "name", "method " + number);
    }

    static DynamicObject card(DynamicObject asset, String period, Object... more) {
        DynamicObject card = TestData.record("tdm_asset_taxc_card", "number", "C", "accountorg", ORG, "assetdata", asset,
                "taxaccountingbook", "ybzj", "accountingperiod", period, "startdate", "2023-03-10",
                "policyconfirmationstatus", "1", "depreciationstatus", "0", "booktaxdifferent", "1",
                "depreciationadjustmethod", "wlsy", "taxbase", 1300, "taxresidualvalue", 100, "taxamortizationperiods", 60);
        for (int i = 0; i < more.length; i += 2) {
            card.set((String) more[i], more[i + 1]);
        }
        return card;
    }

    static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    static DynamicObject load(DynamicObject card) {
        return BusinessDataServiceHelper.loadSingle(card.getPkValue(), "tdm_asset_taxc_card");
    }

    static Map<String, Object> params(DynamicObject... cards) {
        return Collections.<String, Object>singletonMap("pkIds", ids(cards));
    }

    static List<Object> ids(DynamicObject... cards) {
        return Arrays.stream(cards).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static void check(DynamicObject d, String... expected) {
        for (int i = 0; i < expected.length; i += 2) {
            Object v = d.get(expected[i]);
            assertEquals(expected[i + 1], v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : d.getString(expected[i]), expected[i]);
        }
    }

    static String printed(Runnable task) throws UnsupportedEncodingException {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            task.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    private static void bookRow(String code, String period, int current, int year, int cumulative) {
        TestData.save("tdm_account_depreciation", "org", ORG, "assetcode", code, "accountingperiod", period,
                "currentamount", current, "yearamount", year, "cumulativeamount", cumulative);
    }

    @Test
    void calcValidatesInOrderAndMarksFailedCards() {
        DynamicObject a = asset("A1"), b = asset("A2"), m = method("TD-001");
        DynamicObject running = save(card(a, "2024-02-29", "number", "C1", "depreciationstatus", "3", "policyconfirmationstatus", "0"));
        DynamicObject confirmed = save(card(a, "2024-02-29", "number", "C2", "depreciationstatus", "2", "policyconfirmationstatus", "0"));
        DynamicObject noPolicy = save(card(asset("A4"), "2024-02-29", "number", "C3", "policyconfirmationstatus", "0"));
        DynamicObject afterRunning = save(card(a, "2024-03-31", "number", "C4"));
        save(card(b, "2024-01-31", "taxaccountingbook", "jszj"));
        save(card(b, "2024-02-29", "depreciationstatus", "2", "taxsurplusdepperiods", 59));
        DynamicObject good = save(card(b, "2024-03-31", "number", "C5", "taxdepreciation", m));
        DynamicObject broken = save(card(asset("A3"), "2024-03-31", "number", "C6", "startdate", null));
        OperationResult result = service.calcdepreciation(ids(running, confirmed, noPolicy, afterRunning, good, broken));
        List<String> errors = result.getFatalErrors();
        assertEquals(Arrays.asList("卡片编码“C1”：计算折旧中，请计算完成后再操作。", "卡片编码“C2”：已确认折旧，不允许重新计算折旧。",
                "卡片编码“C3”：政策未确认，请先确认。", "卡片编码“C4”：计算折旧失败，存在历史期间卡片折旧未确认，请先计算折旧。"), errors.subList(0, 4));
        assertTrue(errors.get(4).startsWith("卡片编码“C6”："), errors.get(4));
        assertEquals("共6条，成功1条，失败5条。", result.getMessage());
        assertEquals(ids(good), result.getSuccessPkIds());
        check(load(good), "depreciationstatus", "1", "taxcurrentdepamount", "20");
        check(load(broken), "depreciationstatus", "0");
        check(load(running), "depreciationstatus", "3");
    }

    @Test
    void bookDataIsTakenWhenBookAndTaxAgree() {
        bookRow("A1", "2023-11-30", 10, 110, 500);
        bookRow("A1", "2023-12-31", 10, 120, 510);
        bookRow("A2", "2024-01-31", 99, 99, 99);
        bookRow("A1", "2024-02-29", 11, 11, 521);
        DynamicObject card = card(asset("A1"), "2024-01-20", "booktaxdifferent", "0", "taxdepreciation", method("TD-001"),
                "taxcurrentdepamount", 5, "taxthisyeardepamount", 5);
        service.calcDepreciation(card);
        check(card, "taxcurrentdepamount", "0", "taxthisyeardepamount", "0", "taxaccumulateddepamount", "510", "netamount", "690");
        card.set("accountingperiod", "2024-02-15");
        service.calcDepreciation(card);
        check(card, "taxcurrentdepamount", "11", "taxthisyeardepamount", "11", "taxaccumulateddepamount", "521");
    }

    @Test
    void straightLineSpreadsTheRestOverTheRemainingPeriods() {
        DynamicObject a = asset("A1"), m = method("TD-001");
        save(card(a, "2023-12-31", "taxdepreciatedperiods", 10, "taxsurplusdepperiods", 50,
                "taxaccumulateddepamount", 200, "taxthisyeardepamount", 180));
        DynamicObject jan = card(a, "2024-01-31", "taxdepreciation", m);
        service.calcDepreciation(jan);
        check(jan, "taxdepreciatedperiods", "11", "taxsurplusdepperiods", "49", "taxcurrentdepamount", "20",
                "taxthisyeardepamount", "20", "taxaccumulateddepamount", "220", "netamount", "980");
    }

    @Test
    void sumOfYearsSpreadsTheYearAmountOverItsMonths() {
        DynamicObject m = method("TD-002");
        DynamicObject first = card(asset("A1"), "2023-04-30", "taxdepreciation", m, "taxamortizationperiods", 36);
        service.calcDepreciation(first);
        check(first, "taxcurrentdepamount", "66.67", "taxthisyeardepamount", "66.67", "netamount", "1133.33");
        DynamicObject a = asset("A2");
        save(card(a, "2022-12-31", "taxaccumulateddepamount", 60));
        save(card(a, "2023-12-31", "taxdepreciatedperiods", 12, "taxsurplusdepperiods", 24,
                "taxaccumulateddepamount", 700, "taxthisyeardepamount", 640));
        DynamicObject jan = card(a, "2024-01-31", "startdate", "2022-12-10", "taxdepreciation", m, "taxamortizationperiods", 36);
        service.calcDepreciation(jan);
        check(jan, "taxdepreciatedperiods", "13", "taxcurrentdepamount", "63.33", "taxthisyeardepamount", "63.33",
                "taxaccumulateddepamount", "763.33");
    }

    @Test
    void doubleDecliningHalvesTheRestInTheLastTwoYears() {
        DynamicObject m = method("TD-003");
        DynamicObject first = card(asset("A1"), "2023-04-30", "taxdepreciation", m);
        service.calcDepreciation(first);
        check(first, "taxsurplusdepperiods", "59", "taxcurrentdepamount", "53.33");
        DynamicObject a = asset("A2");
        save(card(a, "2022-04-30", "taxaccumulateddepamount", 10));
        save(card(a, "2022-05-31", "taxaccumulateddepamount", 560));
        save(card(a, "2024-05-31", "taxdepreciatedperiods", 50, "taxsurplusdepperiods", 10,
                "taxaccumulateddepamount", 900, "taxthisyeardepamount", 200));
        DynamicObject jun = card(a, "2024-06-30", "startdate", "2021-04-10", "taxdepreciation", m);
        service.calcDepreciation(jun);
        check(jun, "taxsurplusdepperiods", "9", "taxcurrentdepamount", "35.56", "taxthisyeardepamount", "235.56",
                "taxaccumulateddepamount", "935.56", "netamount", "264.44");
    }

    @Test
    void startMonthEndAndAdjustMethods() {
        DynamicObject m = method("TD-001");
        DynamicObject start = card(asset("A1"), "2023-03-31", "taxdepreciation", m, "taxcurrentdepamount", 5);
        service.calcDepreciation(start);
        check(start, "taxdepreciatedperiods", "0", "taxsurplusdepperiods", "60", "taxcurrentdepamount", "5", "netamount", "1200");
        DynamicObject transferred = card(asset("A2"), "2023-03-31", "taxdepreciation", m, "zjtxsd", "xzdy");
        service.calcDepreciation(transferred);
        check(transferred, "taxdepreciatedperiods", "1", "taxcurrentdepamount", "20");
        DynamicObject a = asset("A3");
        save(card(a, "2024-05-31", "taxdepreciatedperiods", 60, "taxaccumulateddepamount", 1200, "taxthisyeardepamount", 100));
        DynamicObject done = card(a, "2024-06-30", "taxdepreciation", m, "taxcurrentdepamount", 5);
        service.calcDepreciation(done);
        check(done, "taxdepreciatedperiods", "60", "taxsurplusdepperiods", "0", "taxcurrentdepamount", "0",
                "taxthisyeardepamount", "100", "netamount", "0");
        DynamicObject b = asset("A4");
        save(card(b, "2024-05-31", "taxdepreciatedperiods", 5, "taxsurplusdepperiods", 55,
                "taxaccumulateddepamount", 500, "taxthisyeardepamount", 100));
        DynamicObject adjusted = card(b, "2024-06-30", "taxdepreciation", m, "depreciationadjustmethod", "zstz", "taxcurrentdepamount", 33);
        service.calcDepreciation(adjusted);
        check(adjusted, "taxdepreciatedperiods", "6", "taxcurrentdepamount", "33", "taxthisyeardepamount", "133", "taxaccumulateddepamount", "533");
        DynamicObject moved = card(asset("A5"), "2024-06-30", "taxdepreciation", m, "zjtxsd", "zxcy", "taxcurrentdepamount", 5);
        service.calcDepreciation(moved);
        check(moved, "taxcurrentdepamount", "0");
    }

    @Test
    void confirmLeavesActualDepreciationToTheAcceleratedCard() {
        DynamicObject a = asset("A1");
        DynamicObject ybzj = save(card(a, "2024-03-31", "depreciationstatus", "1", "taxcurrentdepamount", 20));
        DynamicObject jszj = save(card(a, "2024-03-31", "taxaccountingbook", "jszj", "depreciationstatus", "1", "taxcurrentdepamount", 40));
        DynamicObject plain = save(card(asset("A2"), "2024-03-31", "depreciationstatus", "1", "taxcurrentdepamount", 30));
        DynamicObject later = save(card(a, "2024-04-30", "number", "L", "depreciationstatus", "1"));
        DynamicObject fresh = save(card(asset("A3"), "2024-03-31", "number", "N"));
        DynamicObject running = save(card(asset("A4"), "2024-03-31", "number", "R", "depreciationstatus", "3"));
        TestData.save("tdm_tax_depreciation", "org", ORG, "assetcode", "A1", "accountingperiod", "2024-03-31", "taxcurrentamount", 1);
        OperationResult result = service.confirmdepreciation(ids(ybzj, plain, later, fresh, running));
        assertEquals(Arrays.asList("卡片编码“L”：确认折旧失败，存在历史期间卡片未确认折旧，请先确认历史期间卡片折旧。",
                "卡片编码“N”：未计算折旧，请先计算折旧。", "卡片编码“R”：计算折旧中，请计算完成后再操作。"), result.getFatalErrors());
        assertEquals(ids(ybzj, plain), result.getSuccessPkIds());
        assertEquals(Arrays.asList("A1:20", "A2:30"), rows("tdm_tax_depreciation"));
        assertEquals(Collections.singletonList("A2:30"), rows("tdm_actual_depreciation"));
        check(load(ybzj), "depreciationstatus", "2");
        service.confirmdepreciation(ids(jszj));
        assertEquals(Arrays.asList("A2:30", "A1:40"), rows("tdm_actual_depreciation"));
        check(load(jszj), "depreciationstatus", "2");
    }

    @Test
    void failedConfirmationRollsBackAndReportsEveryCard() {
        DynamicObject first = save(card(asset("A1"), "2024-03-31", "number", "F", "depreciationstatus", "1"));
        DynamicObject second = save(card(asset("A2"), "2024-03-31", "number", "S", "depreciationstatus", "1"));
        OperationResult result = new AssetTaxCardService() {
            @Override
            public void confirmDepreciation(DynamicObject card) {
                if ("S".equals(card.getString("number"))) {
                    throw new IllegalStateException("save failed");
                }
                super.confirmDepreciation(card);
            }
        }.confirmdepreciation(ids(first, second));
        assertEquals(Arrays.asList("卡片编码“F”：save failed。", "卡片编码“S”：save failed。"), result.getFatalErrors());
        assertTrue(result.getSuccessPkIds().isEmpty());
        check(load(first), "depreciationstatus", "1");
        assertTrue(MemoryStore.records("tdm_tax_depreciation").isEmpty());
    }

    private static List<String> rows(String entity) {
        return MemoryStore.records(entity).stream().map(r -> r.getString("assetcode") + ":"
                + r.getBigDecimal("taxcurrentamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }
}
