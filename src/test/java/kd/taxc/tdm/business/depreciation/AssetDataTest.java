/*
 * Exercises the fixed-asset side of the ledger record against an in-memory store. It covers the
 * save validator that checks a record's asset rows, the service that links assets to a source
 * record and appends a change row, and two lookup methods. Each test starts from a cleared store
 * with two orgs, builds assets and records through TestData helpers, then checks messages, asset
 * status and stored rows. The test object is itself the form view handed to the service, so its
 * success notification lands in note. The static flag and call list are shared with Plugin, which
 * the test registers as a service provider rather than constructing.
 */
package kd.taxc.tdm.business.depreciation;

import static java.util.Collections.singletonList;
import static kd.taxc.tdm.business.TestData.date;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.taxc.tdm.extpoint.assetdata.IFcsBgentryUpdateService;
import kd.taxc.tdm.business.TestData;

class AssetDataTest implements IFormView {
    static final String FCS = "tdm_fcs_basic_info";
    /**
     * Static because Plugin instances cannot reach the test instance; the plugin test resets this
     * flag in finally and clears the call list before use.
     */
    static boolean overwrite;
    static List<String> calls = new ArrayList<>();
    final AssetDataService service = new AssetDataService();
    /**
     * Last day of the current month: one month ahead, moved to its first day, then back one day,
     * so any day of a month yields that month's last day. The expected change rows carry this
     * date.
     */
    final String monthEnd = LocalDate.now().plusMonths(1).withDayOfMonth(1).minusDays(1) + "";
    final Date start = date("2020-01-01");
    AssetDataSaveValidator validator;
    String note;
    /**
     * Ids of the record's org and of the accounting org that holds the assets, recreated before
     * each test.
     */
    long o, acc;

    public Object getService(Class<?> type) {
        return null;
    }

    public void showSuccessNotification(String message) {
        note = message;
    }

    public static class Plugin implements IFcsBgentryUpdateService {
        public boolean isUpdateOverwriteEnabled() {
            return overwrite;
        }

        public void updateFcsBgentry(Long sourceId, List<Long> assetIdList) {
            calls.add(sourceId + ":" + assetIdList);
        }
    }

    @BeforeEach
    void orgs() {
        MemoryStore.clear();
        o = org("O");
        acc = org("ACC");
    }

    static long org(String number) {
        return TestData.save("bos_org", "number", number).getLong("id");
    }

    /**
     * Each asset is enabled, has source type fcs and belongs to the given tax org; the extra field
     * pair can override one of these or set status or value, so a test varies one property at a
     * time.
     */
    static long asset(String code, long taxorg, String field, Object value) {
        return TestData.save("tdm_asset_data", "assetcode", code, "taxorg", taxorg, "enable", "1", "sourcetype", "fcs",
                field, value).getLong("id");
    }

    /**
     * Builds an unsaved record with one assetdatas row per asset id; passing null for accountorg
     * leaves the record without an accounting org.
     */
    static DynamicObject rec(String number, Object org, Object accountorg, long... assets) {
        DynamicObject record = TestData.record(FCS, "number", number, "org", org, "accountorg", accountorg);
        for (long asset : assets) {
            TestData.row(record, "assetdatas", "fbasedataid", asset);
        }
        return record;
    }

    /**
     * A fresh validator per call makes the error maps reflect only this batch.
     */
    ExtendedDataEntity[] run(DynamicObject... records) {
        ExtendedDataEntity[] entities = Arrays.stream(records).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        validator = new AssetDataSaveValidator();
        validator.setDataEntities(entities);
        validator.validate();
        return entities;
    }

    /**
     * Callers pass the codes already joined with the separator and in the row order the validator
     * reports them.
     */
    static List<String> missing(String codes) {
        return singletonList("“资产编码”数据不存在：编码“" + codes + "”。");
    }

    /**
     * Saves source record F1 with asset value 1000, house value 300 and equipment value 200, plus
     * one change row per (date, house value) pair in rows, so rows must have even length. These
     * rows get fixed equipment 10, value 5 and hire value 7. The assets are then linked with this
     * test as the view.
     */
    long appoint(Object[] assets, Date acquiredate, Date changedate, Object... rows) {
        DynamicObject source = TestData.record(FCS, "number", "F1", "org", o, "acquiredate", acquiredate,
                "changedate", changedate, "assertvalue", 1000, "housevalue", 300, "equipmentvalue", 200);
        for (int i = 0; i < rows.length; i += 2) {
            TestData.row(source, "bgentryentity", "bgdate", rows[i], "bghousevalue", rows[i + 1], "bgequipmentvalue", 10,
                    "bgvalue", 5, "bghireassertvalue", 7);
        }
        SaveServiceHelper.save(new DynamicObject[]{source});
        service.updateAsset(assets, source.getLong("id"), this);
        return source.getLong("id");
    }

    static List<DynamicObject> rows(long id, String entry) {
        return BusinessDataServiceHelper.loadSingle(id, FCS).getDynamicObjectCollection(entry);
    }

    static List<DynamicObject> bg(long id) {
        return rows(id, "bgentryentity");
    }

    /**
     * Renders a change row as its date followed by house, equipment, value, asset total, hire
     * value and seq, compared as one string.
     */
    static String row(DynamicObject r) {
        String text = String.format("%tF", r.getDate("bgdate"));
        for (String f : "bghousevalue bgequipmentvalue bgvalue bgassertvalue bghireassertvalue seq".split(" ")) {
            text += " " + r.getString(f);
        }
        return text;
    }

    static String status(long asset) {
        return BusinessDataServiceHelper.loadSingle(asset, "tdm_asset_data").getString("sourcestatus");
    }

    @Test
    void saveCheckOfBatchAgainstSavedRecordsAndItself() {
        long a1 = asset("A1", acc, "enable", "1");
        long a2 = asset("A2", acc, "enable", "1");
        DynamicObject f0 = rec("F0", org("P"), acc, a1);
        SaveServiceHelper.save(new DynamicObject[]{f0});
        // N1 and N3 both use A2, N2 reuses A1 from the saved F0, N4 has no accounting org, and F0
        // itself is included as reloaded from the store.
        ExtendedDataEntity[] es = run(rec("N1", o, acc, a2), rec("N2", o, acc, a1), rec("N3", o, acc, a2),
                rec("N4", o, null, a2), BusinessDataServiceHelper.loadSingle(f0.getPkValue(), FCS));
        Map<ExtendedDataEntity, List<String>> fatal = validator.getFatalErrorMessages();
        // Conflicts are fatal only: N2 collides with the saved F0 and N3 with N1 earlier in the
        // same batch, while N4 and F0 checked against itself get no message.
        assertEquals("0 2", validator.getErrorMessages().size() + " " + fatal.size());
        assertEquals(singletonList("“资产编码”已被台账固资基础信息编号“F0”使用，请修改。"), fatal.get(es[1]));
        assertEquals(singletonList("“资产编码”已被台账固资基础信息编号“N1”使用，请修改。"), fatal.get(es[2]));
    }

    @Test
    void saveCheckReportsUnusableAssetsAndOtherOrgs() {
        long x = org("X");
        // Gives org o a take relation to X, so assets of X count for a record of org o whose
        // accounting org is empty.
        TestData.save("tctb_org_take_relation", "taxorg", o, "org", x, "startdate", start);
        ExtendedDataEntity[] es = run(
                rec("R1", o, acc, asset("A1", acc, "enable", "1"), asset("A2", acc, "assetstatus", "clean"),
                        asset("A3", acc, "enable", "0"), asset("A4", acc, "sourcetype", "ccs"), asset("A5", o, "enable", "1")),
                rec("R2", o, null, asset("B1", x, "enable", "1"), asset("B2", acc, "enable", "1")),
                rec("R3", org("P"), null, asset("C1", acc, "enable", "1")));
        // R1 accepts A1 but rejects a cleaned, a disabled, a non-fcs and a foreign-org asset; R2
        // accepts B1 through the relation but not B2 under ACC; R3 raises no message.
        assertEquals(2, validator.getErrorMessages().size());
        assertEquals(missing("A2、A3、A4、A5"), validator.getErrorMessages().get(es[0]));
        assertEquals(missing("B2"), validator.getErrorMessages().get(es[1]));
    }

    @Test
    void appointsAssetsToHouseWithChangeRow() {
        long a1 = asset("A1", acc, "assetsvalue", 100);
        long a2 = asset("A2", acc, "assetsvalue", 50);
        long f = appoint(new Object[]{a1, a2}, start, null);
        assertEquals("1 1", status(a1) + " " + status(a2));
        List<DynamicObject> assets = rows(f, "assetdatas");
        assertEquals(a1 + " " + a2, assets.get(0).getLong("fbasedataid.id") + " " + assets.get(1).getLong("fbasedataid.id"));
        // Without the app parameter the house value is the asset value plus the linked assets,
        // 1000 + 100 + 50 = 1150, and the asset total adds equipment, 1150 + 200 = 1350.
        assertEquals(monthEnd + " 1150 200 0 1350 0 1", row(bg(f).get(0)));
        assertEquals("指定税源成功。资产编码：“A1、A2”已和“台账固资基础信息”编号：“F1”关联。", note);
    }

    @Test
    void changeRowRulesAndRollbackOnFailure() {
        // With this parameter the house value starts from the source's house value instead: 300 +
        // 100 = 400, total 400 + 200 = 600.
        TestData.save("bos_app_param", "app", "tcret", "key", "assertvalueform", "org", o, "value", "true");
        Object[] one = {asset("A1", acc, "assetsvalue", 100)};
        assertEquals(monthEnd + " 400 200 0 600 0 1", row(bg(appoint(one, start, null)).get(0)));
        // Existing rows are sorted by date, and the appended row builds on the latest one: house
        // 500 + 100 = 600, equipment 10 and value 5 carried over, total 600 + 10 + 5 = 615, hire
        // 7, seq 3.
        List<DynamicObject> rows = bg(appoint(one, start, null, date("2021-06-30"), 500, date("2020-01-31"), 400));
        assertEquals(date("2020-01-31"), rows.get(0).getDate("bgdate"));
        assertEquals(monthEnd + " 600 10 5 615 7 3", row(rows.get(2)));
        // A row already dated today keeps the count at one, and a change date on the source means
        // no row is added at all.
        assertEquals(1, bg(appoint(one, start, null, new Date(), 1)).size());
        assertEquals(0, bg(appoint(one, start, date("2021-01-01"))).size());
        long a2 = asset("A2", acc, "assetsvalue", 50);
        long f = appoint(new Object[0], start, null);
        // The test name treats this null-view call as failing; it expects the asset to keep an
        // empty status and the source to gain no linked asset, so both updates are undone
        // together.
        service.updateAsset(new Object[]{a2}, f, null);
        assertEquals("0 0", status(a2).length() + " " + rows(f, "assetdatas").size());
    }

    @Test
    void pluginMayReplaceTheChangeRow(@TempDir Path dir) throws Exception {
        // Writes Plugin's class name into the standard META-INF/services file for the extension
        // interface, made visible by a class loader installed as the thread's context loader and
        // restored in finally.
        Files.write(Files.createDirectories(dir.resolve("META-INF/services")).resolve(IFcsBgentryUpdateService.class.getName()),
                Plugin.class.getName().getBytes("UTF-8"));
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(new URLClassLoader(new URL[]{dir.toUri().toURL()}, loader));
        long a1 = asset("A1", acc, "assetsvalue", 100);
        try {
            calls.clear();
            long f = appoint(new Object[]{a1}, start, null);
            overwrite = true;
            long g = appoint(new Object[]{a1}, start, null);
            // With overwrite off the service still appends its change row; with it on the row is
            // left to the plugin, which adds none. In both cases the asset is linked and the
            // plugin gets one call with the source id and the asset ids.
            assertEquals("1 0 1", bg(f).size() + " " + bg(g).size() + " " + rows(g, "assetdatas").size());
            assertEquals(Arrays.asList(f + ":[" + a1 + "]", g + ":[" + a1 + "]"), calls);
        } finally {
            overwrite = false;
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    void looksUpAssetsAndTheirSource() {
        long a2 = asset("A2", acc, "enable", "1");
        // The unknown id 999 is skipped instead of failing the lookup.
        DynamicObject[] found = service.queryAssetData(new Object[]{a2, 999L});
        assertEquals("1 A2", found.length + " " + found[0].getString("assetcode"));
        appoint(new Object[]{a2}, null, null);
        // The source is found when any listed id is linked to it, and null is returned when none
        // is.
        assertEquals("F1", service.querySourceByAssetDataId(FCS, Arrays.asList(a2, 999L)).getString("number"));
        assertNull(service.querySourceByAssetDataId(FCS, singletonList(999L)));
    }
}
