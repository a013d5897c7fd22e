/*
 * Tests how FcsTdsTaxsourceServiceHelper spreads land value onto houses and adds change rows
 * (bgentryentity) to a house's history, against an in-memory store cleared before each test and
 * seeded with org O1. house and land save records with fixed values: a house acquired twelve
 * months back, with house value 800000 and equipment value 50000, and a land of area 400 whose
 * price, use-right amount and development cost total 160000. The early tests drive
 * updateTdsFcsInfo and its parts from a house or a land. The later ones drive sycnAssetdata from
 * accounting change records keyed by org, asset code and period. Change rows are compared as the
 * slash-joined text built by values.
 */
package kd.taxc.tdm.business.taxsource;

import static kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper.updateLandPlotRatio;
import static kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper.updateLandUnitPrice;
import static kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper.updateValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.business.TestData;

class FcsTdsTaxsourceServiceHelperTest {
    private DynamicObject org;

    @BeforeEach
    void clear() {
        MemoryStore.clear();
        org = TestData.save("bos_org", "number", "O1");
    }

    /**
     * Dates are relative to today, so expectations stay the same whatever month the tests run in.
     */
    private static Date month(int offset) {
        return DateUtils.addMonth(new Date(), offset);
    }

    /**
     * Built from the string form so the expected scale is exact: d("24000.00") has scale 2, and
     * BigDecimal.equals compares scale as well as value.
     */
    private static BigDecimal d(Object value) {
        return new BigDecimal(value.toString());
    }

    /**
     * more holds alternating field/value pairs applied before the single save; jyjzmj feeds the
     * land's plot ratio.
     */
    private static DynamicObject house(String number, int jyjzmj, Object... more) {
        DynamicObject house = TestData.record("tdm_fcs_basic_info", "number", number, "jyjzmj", jyjzmj,
                "acquiredate", month(-12), "housevalue", 800000, "equipmentvalue", 50000);
        for (int i = 0; i < more.length; i += 2) {
            house.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{house});
        return house;
    }

    /**
     * A housearea of 0 or less makes each row copy the house's own area instead.
     */
    private static DynamicObject land(int housearea, DynamicObject... houses) {
        DynamicObject land = TestData.record("tdm_tds_basic_info", "zdtdmj", 400, "price", 100000,
                "usagerightamount", 50000, "landdevcost", 10000, "landunitprice", 400);
        for (DynamicObject house : houses) {
            TestData.row(land, "houseentryentity", "housenumber", house, "housearea", housearea > 0 ? housearea : house.get("area"));
        }
        SaveServiceHelper.save(new DynamicObject[]{land});
        return land;
    }

    /**
     * Reads the stored house's change rows, not the in-memory ones.
     */
    private static DynamicObjectCollection bg(DynamicObject house) {
        return FcsTdsTaxsourceServiceHelper.findFcsTaxsource(house.getLong("id")).getDynamicObjectCollection("bgentryentity");
    }

    /**
     * Order of fields: house value, equipment value, shared land value, total, rental value,
     * change type, data source, sequence.
     */
    private static String values(DynamicObject row) {
        return Arrays.asList("bghousevalue", "bgequipmentvalue", "bgvalue", "bgassertvalue", "bghireassertvalue", "bgtype", "datasource", "seq")
                .stream().map(row::getString).collect(Collectors.joining("/"));
    }

    @Test
    void houseChangeSharesLandValueToItsHouse() {
        DynamicObject house = house("H1", 120, "area", 30);
        // The land row starts with housearea 10, but the update writes the house's area 30 into it
        // before sharing.
        DynamicObject land = land(10, house);
        house.set("landtaxsource", land);
        SaveServiceHelper.save(new DynamicObject[]{house});
        StringBuilder message = new StringBuilder();

        Map<Long, BigDecimal> values = FcsTdsTaxsourceServiceHelper.updateTdsFcsInfo(house.getLong("id"), message);

        // Plot ratio is 120/400 = 0.30, below 0.5, so the value is housearea × 2 × unit price = 30
        // × 2 × 400 = 24000.00.
        assertEquals(Collections.singletonMap(house.getLong("id"), d("24000.00")), values);
        assertEquals("", message.toString());
        DynamicObject stored = FcsTdsTaxsourceServiceHelper.findTdsTaxsource(new Object[]{land.getPkValue()})[0];
        assertEquals(d("0.30"), stored.getBigDecimal("landplotratio"));
        DynamicObject landRow = stored.getDynamicObjectCollection("houseentryentity").get(0);
        assertEquals("30/24000.00", landRow.getString("housearea") + "/" + landRow.getString("value"));
        DynamicObject storedHouse = FcsTdsTaxsourceServiceHelper.findFcsTaxsource(new Object[]{house.getPkValue()})[0];
        assertEquals(land.getLong("id"), storedHouse.getLong("landtaxsource.id"));
        DynamicObject row = storedHouse.getDynamicObjectCollection("bgentryentity").get(0);
        // The total 874000.00 is 800000 + 50000 + 24000.
        assertEquals("800000/50000/24000.00/874000.00/0/ytrtdjz/1/1", values(row));
        assertEquals(DateUtils.getLastDateOfMonth2(new Date()), row.getDate("bgdate"));
        assertEquals("摊入土地价值变动/1", row.getString("remark") + "/" + row.getLong("bgmodifier.id"));
    }

    @Test
    void plotRatioOfHalfOrMoreSharesLandValueByArea() {
        DynamicObject h1 = house("H1", 120, "area", 30);
        DynamicObject h2 = house("H2", 100, "area", 50);
        // Rows copy the house areas 30 and 50; the plot ratio is (120 + 100) / 400 = 0.55.
        DynamicObject land = land(0, h1, h2);
        Map<Long, BigDecimal> values = FcsTdsTaxsourceServiceHelper.updateTdsFcsInfo(new StringBuilder(), land.getLong("id"), null, null);
        // From 0.5 upward the 160000 land total is split by area: 160000 × 30/80 = 60000 and
        // 160000 × 50/80 = 100000.
        assertEquals(d("60000.00"), values.get(h1.getLong("id")));
        assertEquals(d("100000.00"), values.get(h2.getLong("id")));
        assertEquals(d("0.55"), FcsTdsTaxsourceServiceHelper.findTdsTaxsource(land.getLong("id")).getBigDecimal("landplotratio"));
        assertEquals("60000.00", bg(h1).get(0).getString("bgvalue"));

        DynamicObjectCollection rows = land.getDynamicObjectCollection("houseentryentity");
        // Exactly 0.5 already uses the area split (60000), while 0.49 uses 30 × 2 × 400 = 24000.
        assertEquals(d("60000.00"), updateValue(rows, d("0.5"), d(30), d(400), d(160000)));
        assertEquals(d("24000.00"), updateValue(rows, d("0.49"), d(30), d(400), d(160000)));
        // A land id of 0 finds nothing and gives an empty map.
        assertEquals(0, FcsTdsTaxsourceServiceHelper.updateTdsFcsInfo(new StringBuilder(), 0L, null, null).size());
    }

    @Test
    void pushIsRefusedOrWrittenByChangeHistory() {
        // All four houses have jyjzmj 0, so the plot ratio is 0 and each shared value is 10 × 2 ×
        // 400 = 8000.
        DynamicObject a = house("A", 0, "acquiredate", new Date());
        DynamicObject b = house("B", 0, "hireassertvalue", 1000000);
        DynamicObject c = house("C", 0);
        // C already has an fcyz change row dated today, and E has two rows from six and three
        // months back.
        TestData.row(c, "bgentryentity", "bgdate", new Date(), "bgtype", "fcyz", "bghousevalue", 700000, "bgequipmentvalue", 40000);
        DynamicObject e = house("E", 0);
        TestData.row(e, "bgentryentity", "bgdate", month(-6), "bghousevalue", 1, "bgequipmentvalue", 1);
        TestData.row(e, "bgentryentity", "bgdate", month(-3), "bghousevalue", 600000, "bgequipmentvalue", 30000, "bghireassertvalue", 5000);
        SaveServiceHelper.save(new DynamicObject[]{c, e});
        StringBuilder message = new StringBuilder();

        FcsTdsTaxsourceServiceHelper.updateTdsFcsInfo(message, land(10, a, b, c, e).getLong("id"), null, null);

        String[] lines = message.toString().split("\n");
        // Only A, acquired today, and B, whose rental value 1000000 is above the 858000 (800000 +
        // 50000 + 8000) a change would carry, are refused, one line each in that order.
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("房产编号“A”") && lines[0].contains("只能早于取得时间"), lines[0]);
        assertTrue(lines[1].startsWith("房产编号“B”") && lines[1].contains("大于等于变更后出租房产原值"), lines[1]);
        assertEquals(0, bg(a).size() + bg(b).size());
        assertEquals(1, bg(c).size());
        // C's row of today is reused rather than duplicated: its values are kept, ytrtdjz is added
        // to its type, and the total becomes 700000 + 40000 + 8000 = 748000.
        assertEquals("700000/40000/8000.00/748000.00/0/ytrtdjz,fcyz/1/1", values(bg(c).get(0)));
        assertEquals(3, bg(e).size());
        // E gets a third row that carries the values of its latest row (600000, 30000, rental
        // 5000); the total is 600000 + 30000 + 8000 = 638000.
        assertEquals("600000/30000/8000.00/638000.00/5000/ytrtdjz/1/3", values(bg(e).get(2)));
    }

    @Test
    void plotRatioAndUnitPriceFromTheirSources() {
        DynamicObject h1 = house("H1", 120);
        DynamicObject h2 = house("H2", 100);
        DynamicObject land = TestData.record("tdm_tds_basic_info");
        TestData.row(land, "houseentryentity", "housenumber", h1, "housearea", 10);
        TestData.row(land, "houseentryentity", "housenumber", h2, "housearea", 11);
        DynamicObjectCollection rows = land.getDynamicObjectCollection("houseentryentity");
        DynamicObjectCollection bgRows = land.getDynamicObjectCollection("bgentryentity");

        // The ratio is (120 + 100) / 400 = 0.55, and the row for h1 gets its housearea set to 30
        // while h2's 11 is untouched.
        assertEquals(d("0.55"), updateLandPlotRatio(h1.getLong("id"), d(30), rows, bgRows, d(400)));
        assertEquals("30/11", rows.get(0).getString("housearea") + "/" + rows.get(1).getString("housearea"));
        // A null house id with land area zero returns ZERO and writes nothing, so the row keeps 30
        // rather than 99.
        assertEquals(BigDecimal.ZERO, updateLandPlotRatio(null, d(99), rows, bgRows, BigDecimal.ZERO));
        assertEquals(d("30"), rows.get(0).getBigDecimal("housearea"));

        // With no change rows the unit price is (100000 + 50000 + 10000) / 400 = 400 at scale 10.
        assertEquals(d("400.0000000000"), updateLandUnitPrice(bgRows, d(100000), d(50000), d(10000), d(400)));
        TestData.row(land, "bgentryentity", "bgmodifydate", month(-2), "bglandarea", 800);
        TestData.row(land, "bgentryentity", "bgmodifydate", month(0), "bglandarea", 320);
        TestData.row(land, "bgentryentity", "bgmodifydate", month(-1), "bglandarea", 1600);
        // The row with the latest bgmodifydate (320, this month) wins over the earlier 800 and the
        // last-added 1600: 160000 / 320 = 500.
        assertEquals(d("500.0000000000"), updateLandUnitPrice(bgRows, d(100000), d(50000), d(10000), d(400)));
    }

    private DynamicObject asset(DynamicObject assetOrg, String code) {
        return TestData.save("tdm_asset_data", "taxorg", assetOrg, "assetcode", code);
    }

    private static void change(DynamicObject changeOrg, String code, Date period, String field, String newvalue, Date created) {
        // Each change record holds one entry row naming the changed field and its new value as
        // text.
        DynamicObject change = TestData.record("tdm_accountdepre_change", "org", changeOrg, "assetcode", code,
                "accountingperiod", period, "createdate", created);
        TestData.row(change, "entryentity", "changefield", field, "newvalue", newvalue);
        SaveServiceHelper.save(new DynamicObject[]{change});
    }

    private static DynamicObject assetHouse(DynamicObject houseOrg, DynamicObject... assets) {
        // Houses built here are not saved, so callers can add rows before saving.
        DynamicObject house = TestData.record("tdm_fcs_basic_info", "org", houseOrg, "assertvalue", 450000,
                "housevalue", 500000, "equipmentvalue", 50000, "value", 40000);
        for (DynamicObject asset : assets) {
            TestData.row(house, "assetdatas", "fbasedataid", asset);
        }
        return house;
    }

    @Test
    void originalValueChangeOfThisMonthEntersTheChangeRegister() {
        DynamicObject house = assetHouse(org, asset(org, "A1"));
        SaveServiceHelper.save(new DynamicObject[]{house});
        change(org, "A1", new Date(), "assetorivalue", "500000", new Date());

        FcsTdsTaxsourceServiceHelper.sycnAssetdata();

        assertEquals(1, bg(house).size());
        DynamicObject row = bg(house).get(0);
        // The change gives house value 500000, the other values are taken from the house, and the
        // total is 500000 + 50000 + 40000 = 590000.
        assertEquals("500000/50000/40000/590000/0/fcyz/1/1", values(row));
        assertEquals(DateUtils.getLastDateOfMonth(new Date()), row.getDate("bgdate"));
        assertEquals("资产信息变动", row.getString("remark"));
    }

    @Test
    void monthChangeSumsAssetsAndIsRenumberedByDate() {
        // The later row comes first and is dated two months ahead, so the new row has to be placed
        // by date between the two.
        DynamicObject h1 = assetHouse(org, asset(org, "A1"), asset(org, "A2"));
        TestData.row(h1, "bgentryentity", "bgdate", month(2), "bghousevalue", 700000, "bgequipmentvalue", 60000,
                "bgvalue", 30000, "bgassertvalue", 790000, "bghireassertvalue", 1000, "bgtype", "late");
        TestData.row(h1, "bgentryentity", "bgdate", month(-2), "bgtype", "early");
        DynamicObject org2 = TestData.save("bos_org", "number", "O2");
        TestData.save("bos_app_param", "app", "tcret", "key", "assertvalueform", "org", org2, "value", "true");
        DynamicObject h2 = assetHouse(org2, asset(org2, "A3"));
        SaveServiceHelper.save(new DynamicObject[]{h1, h2});
        // Both assets of h1 change this month and are summed to 300000 + 200000 = 500000.
        change(org, "A1", new Date(), "assetorivalue", "300000", new Date());
        change(org, "A2", new Date(), "assetorivalue", "200000", new Date());
        // h2's org has assertvalueform true, so its change adds no row.
        change(org2, "A3", new Date(), "assetorivalue", "500000", new Date());

        FcsTdsTaxsourceServiceHelper.sycnAssetdata();

        DynamicObjectCollection rows = bg(h1);
        assertEquals("early/fcyz/late", rows.stream().map(r -> r.getString("bgtype")).collect(Collectors.joining("/")));
        // Equipment 60000, value 30000 and rental 1000 come from the row dated two months ahead;
        // the total is 500000 + 60000 + 30000 = 590000, and seq is renumbered so the rows read 1,
        // 2, 3 by date.
        assertEquals("500000/60000/30000/590000/1000/fcyz/1/2", values(rows.get(1)));
        assertEquals(3, rows.get(2).getInt("seq"));
        assertEquals(0, bg(h2).size());
    }

    @Test
    void selectedHousesSyncFromLastRegisteredMonthToBeforeTheirEnd() {
        DynamicObject a1 = asset(org, "A1");
        DynamicObject house = assetHouse(org, a1, asset(org, "A2"));
        house.set("changedate", month(-1));
        TestData.row(house, "bgentryentity", "bgdate", DateUtils.getLastDateOfMonth(month(-4)), "bghousevalue", 800000,
                "bgequipmentvalue", 50000, "bgvalue", 40000, "bgassertvalue", 890000, "bghireassertvalue", 10000);
        SaveServiceHelper.save(new DynamicObject[]{house});
        Date period = month(-3);
        // In the period three months back, only the latest assetorivalue change for A1 (300000)
        // and A2's 200000 count; the older 999 and the assetname change do not.
        change(org, "A1", period, "assetorivalue", "300000", new Date());
        change(org, "A1", period, "assetorivalue", "999", DateUtils.addMonth(new Date(), -1));
        change(org, "A1", period, "assetname", "name", new Date());
        change(org, "A2", period, "assetorivalue", "200000", new Date());
        // Changes in the changedate month or before the last registered row's month are outside
        // the range and add nothing.
        change(org, "A1", month(-1), "assetorivalue", "999", new Date());
        change(org, "A1", month(-5), "assetorivalue", "999", new Date());

        FcsTdsTaxsourceServiceHelper.sycnAssetdata(Collections.<Object>singletonList(house.getPkValue()));

        DynamicObjectCollection rows = bg(house);
        assertEquals(2, rows.size());
        // Values from the row four months back fill the rest: 500000 + 50000 + 40000 = 590000,
        // rental 10000.
        assertEquals("500000/50000/40000/590000/10000/fcyz/1/2", values(rows.get(1)));
        assertEquals(DateUtils.getLastDateOfMonth(period), rows.get(1).getDate("bgdate"));
    }

    private static DynamicObjectCollection syncFromAcquisition(DynamicObject house, String acquiredate) {
        // Saves the house only here, after the acquisition date is set, then syncs just that
        // house.
        house.set("acquiredate", TestData.date(acquiredate));
        SaveServiceHelper.save(new DynamicObject[]{house});
        FcsTdsTaxsourceServiceHelper.sycnAssetdata(Collections.<Object>singletonList(house.getPkValue()));
        return bg(house);
    }

    @Test
    void firstChangedPeriodEqualToTheHouseValueIsSkipped() {
        DynamicObject house = assetHouse(org, asset(org, "A1"));
        house.set("assertvalue", 1000);
        // The February change equals the house's assertvalue 1000 and adds no row; May's 1500 adds
        // one dated at the end of May.
        change(org, "A1", TestData.date("2020-05-01"), "assetorivalue", "1500", new Date());
        change(org, "A1", TestData.date("2020-02-01"), "assetorivalue", "1000", new Date());
        DynamicObjectCollection rows = syncFromAcquisition(house, "2020-01-01");
        assertEquals("1 1500 " + TestData.date("2020-05-31 23:59:59"), rows.size() + " " + rows.get(0).getString("bghousevalue") + " " + rows.get(0).getDate("bgdate"));
    }

    @Test
    void latestChangeOfAnAssetInAMonthReplacesAnEarlierOne() {
        DynamicObject house = assetHouse(org, asset(org, "A1"));
        change(org, "A1", TestData.date("2024-03-01"), "assetorivalue", "500", TestData.date("2024-03-01"));
        // Both changes fall in March 2024; the one created later (600) is the value used.
        change(org, "A1", TestData.date("2024-03-01"), "assetorivalue", "600", TestData.date("2024-03-20"));
        DynamicObjectCollection rows = syncFromAcquisition(house, "2024-01-01");
        assertEquals("1 600", rows.size() + " " + rows.get(0).getString("bghousevalue"));
    }
}
