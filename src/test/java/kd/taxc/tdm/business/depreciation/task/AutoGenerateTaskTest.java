/*
 * Drives the task that builds tax depreciation cards through its three methods: auto creates ybzj
 * cards for chosen accounting orgs and a month, general fills tax asset class and policy fields
 * into given cards, and acceleration derives jszj cards from ybzj ones. The helpers share state
 * through fields, so org must run first; it sets the accounting org, tax org, tax system and area
 * that asset and card then use. Each result is read back by capturing what the task prints to
 * standard output and parsing its operation result as JSON. Stored cards are compared field by
 * field as space-joined strings.
 */
package kd.taxc.tdm.business.depreciation.task;

import static kd.taxc.tdm.business.TestData.date;
import static kd.taxc.tdm.business.TestData.record;
import static kd.taxc.tdm.business.TestData.row;
import static kd.taxc.tdm.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AutoGenerateTaskTest {
    /**
     * Id used for the class in acceleration policy entries and expected as quicktaxassetclass on
     * jszj cards.
     */
    private static final long QUICK_CLASS = 1873325183838727169L;
    private long acc;
    private long tax;
    private long sys;
    private long area;
    private long dm;

    @BeforeEach
    void clear() {
        MemoryStore.clear();
        // Every policy entry references this depreciation method, so its id is expected on
        // identified cards.
        dm = id(save("bd_depremethod", "number", "dm"));
    }

    private static long id(DynamicObject object) {
        return object.getLong("id");
    }

    /**
     * With related set, the accounting org gets its own tax org through a default relation, saved
     * after a non-default relation to another org, and the tests expect the default one to be
     * picked; otherwise the org is its own tax org. taxpayer marks that tax org as a taxpayer, and
     * the two strings are the enable values of the linked tax system and area. Every call
     * overwrites the shared fields, so the last call wins.
     */
    private long org(boolean related, boolean taxpayer, String sysEnable, String areaEnable) {
        acc = id(save("bos_org"));
        tax = related ? id(save("bos_org")) : acc;
        if (related) {
            save("bos_org_relation", "accountorg", acc, "taxorg", id(save("bos_org")), "isdefault", false);
            save("bos_org_relation", "accountorg", acc, "taxorg", tax, "isdefault", true);
        }
        if (taxpayer) {
            save("tctb_taxpayer", "org", tax, "istaxpayer", true);
        }
        sys = id(save("bd_taxationsys", "enable", sysEnable));
        area = id(save("bastax_taxareagroup", "enable", areaEnable));
        DynamicObject taxOrg = record("bastax_taxorg", "org", tax);
        // The area sits as a multi-select sub-row under the entry row that names the tax system.
        row(row(taxOrg, "entryentity", "entry_taxationsys", sys), "entry_taxarea", "fbasedataid", area);
        SaveServiceHelper.save(new DynamicObject[]{taxOrg});
        return acc;
    }

    /**
     * Asset of class C1 under the current accounting org with value 1000, 60 periods and residual
     * 50; these values appear on a card only where no book depreciation or last card overrides
     * them.
     */
    private long asset(String code) {
        return id(save("tdm_asset_data", "taxorg", acc, "assetcode", code, "startdate", date("2024-01-01"),
                "assetclass", "C1", "assetstatus", "on", "assetsvalue", 1000, "accamortizationperiods", 60,
                "accresidualvalue", 50, "enable", "1"));
    }

    /**
     * Card of the given month and book code, with extra name/value pairs set before saving; fields
     * must have even length.
     */
    private long card(long asset, String period, String book, Object... fields) {
        DynamicObject card = record("tdm_asset_taxc_card", "accountorg", acc, "taxationsys", sys, "taxarea", area,
                "assetdata", asset, "accountingperiod", date(period), "taxaccountingbook", book);
        for (int i = 0; i < fields.length; i += 2) {
            card.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{card});
        return id(card);
    }

    /**
     * Returns an array so tests can check that no second card was created for the month auto runs
     * on.
     */
    private static DynamicObject[] stored(long asset, String book) {
        return BusinessDataServiceHelper.load("tdm_asset_taxc_card", "id", new QFilter[]{
                new QFilter("assetdata", "=", asset), new QFilter("accountingperiod", "=", date("2024-03-01")),
                new QFilter("taxaccountingbook", "=", book)});
    }

    private static long taxClass(String classnumber) {
        return id(save("bd_taxassetclass", "zjtxsd", "Z", "classnumber", classnumber));
    }

    private void policy(long classId, int period, String adjustway) {
        DynamicObject policy = record("tpo_yb_depreciation", "enable", "1");
        row(policy, "entryentity", "id", classId, "startdate", date("2020-01-01"), "depreciation", dm,
                "period", period, "adjustway", adjustway, "zjtxsd", "Z");
        SaveServiceHelper.save(new DynamicObject[]{policy});
    }

    private long generalPolicy() {
        org(true, true, "1", "1");
        long taxClass = taxClass("");
        policy(taxClass, 48, "ADJ");
        DynamicObject mapping = record("tdm_asset_mapping", "taxationsys", sys, "taxarea", area, "enable", "1");
        row(mapping, "entryentity", "accountassettype", "C1", "taxassettype", taxClass);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        return taxClass;
    }

    /**
     * Strips trailing zeros and uses plain notation so amounts compare as 1200 rather than 1200.00
     * or an exponent form.
     */
    private static String values(DynamicObject object, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            Object value = object.get(field);
            text.append(' ').append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
        }
        return text.substring(1);
    }

    /**
     * Calls the task with a method and two parameters while System.out points at a buffer,
     * restored in finally even if the task throws. The JSON starts after the 14-character marker
     * operateResult= and ends before the last closing brace, so the printed text must close with
     * one more brace after the JSON.
     */
    private static OperationResult run(String method, String key, Object value, String key2, Object value2) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("method", method);
        params.put(key, value);
        params.put(key2, value2);
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            new AutoGenerateTask().execute(RequestContext.get(), params);
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString("UTF-8");
        return JSON.parseObject(text.substring(text.indexOf("operateResult=") + 14, text.lastIndexOf('}')),
                OperationResult.class);
    }

    private static OperationResult auto(Map<String, String> orgmap) throws Exception {
        return run("auto", "orgmap", orgmap, "daterange", Arrays.asList("2024-03"));
    }

    private static OperationResult identify(String method, List<Object> ids, String... errors) throws Exception {
        // A mutable list is passed in; the expected fatal errors show new messages ahead of the
        // ones passed in.
        return run(method, "successPkIds", ids, "errorList", new ArrayList<>(Arrays.asList(errors)));
    }

    @Test
    void autoGeneratesYbzjCardFromAssetBookDepreciationAndLastCard() throws Exception {
        org(true, true, "1", "1");
        long a1 = asset("A1");
        // Book depreciation of the month replaces the asset's own value, periods, residual and
        // method.
        save("tdm_account_depreciation", "org", acc, "accountingperiod", date("2024-03-01"), "assetcode", "A1",
                "assetorivalue", 1200, "amortizationperiods", 36, "residualvalue", 60, "amortizationmethod", "bk");
        long cls = taxClass("");
        // Last month's card supplies class, adjust method and used periods; with
        // booktaxdifferenttype 1 the tax base and residual come from the book, not its 900 and 45.
        card(a1, "2024-02-01", "ybzj", "taxassetclass", cls, "taxbase", 900, "taxresidualvalue", 45,
                "taxamortizationperiods", 36, "taxdepreciatedperiods", 5, "depreciationadjustmethod", "adj",
                "booktaxdifferenttype", "1");
        OperationResult result = auto(Collections.singletonMap(String.valueOf(acc), "A"));
        assertEquals("自动生成数据成功。", result.getMessage());
        assertEquals(1, result.getBillCount());
        DynamicObject card = stored(a1, "ybzj")[0];
        assertEquals("[" + card.getPkValue() + "]", result.getSuccessPkIds().toString());
        assertEquals(tax + " " + sys + " " + area + " " + cls, values(card, "taxorg_id", "taxationsys_id", "taxarea_id", "taxassetclass_id"));
        // Net amount is 1200 - 60 = 1140; used periods go from 5 to 6, and surplus is 36 - 6 = 30.
        assertEquals("1200 36 60 bk Z adj 1200 60 1140 6 30", values(card, "assetsvalue", "accamortizationperiods",
                "accresidualvalue", "accdepreciationmethod", "zjtxsd", "depreciationadjustmethod", "taxbase",
                "taxresidualvalue", "netamount", "taxdepreciatedperiods", "taxsurplusdepperiods"));
    }

    @Test
    void autoReportsOrgsWithoutUsableTaxOrg() throws Exception {
        Map<String, String> orgmap = new LinkedHashMap<>();
        // Each org fails a different check: no relation and no taxpayer, related but no taxpayer,
        // disabled tax system, disabled area. The LinkedHashMap keeps the expected message order.
        orgmap.put(String.valueOf(org(false, false, "1", "1")), "N1");
        orgmap.put(String.valueOf(org(true, false, "1", "1")), "N2");
        orgmap.put(String.valueOf(org(true, true, "0", "1")), "N3");
        orgmap.put(String.valueOf(org(true, true, "1", "0")), "N4");
        // The asset belongs to the last org, which fails, so no org has usable assets and the
        // summary message follows.
        asset("A4");
        OperationResult result = auto(orgmap);
        assertEquals(Arrays.asList("核算组织[N1]没有匹配到对应的税务组织。", "核算组织[N2]匹配到的税务组织不可用。",
                "核算组织[N3]委托的税务组织匹配的税收制度不可用。", "核算组织[N4]委托的税务组织没有完善辖区字段，请先前往税务组织信息维护。",
                "选择的核算组织在该会计期间【2024-03】内均无符合的资产清单数据。"), result.getFatalErrors());
        assertEquals(0, BusinessDataServiceHelper.load("tdm_asset_taxc_card", "id", null).length);
    }

    @Test
    void autoCarriesOverLastCardAndSkipsAssetsWithCard() throws Exception {
        org(false, true, "1", "1");
        long a1 = asset("A1");
        long a2 = asset("A2");
        long a3 = asset("A3");
        // A last card with all 36 periods used and type 0 carries base 900 and residual 45: net
        // 855, used periods stay 36, surplus 0.
        card(a1, "2024-02-01", "ybzj", "taxbase", 900, "taxresidualvalue", 45, "taxamortizationperiods", 36,
                "taxdepreciatedperiods", 36, "booktaxdifferenttype", "0");
        // A3 already has a card this month, so only A1 and A2 are generated and A3 keeps a single
        // card.
        card(a3, "2024-03-01", "ybzj");
        assertEquals(2, auto(Collections.singletonMap(String.valueOf(acc), "A")).getBillCount());
        String[] fields = {"taxorg_id", "taxbase", "taxresidualvalue", "netamount", "taxdepreciatedperiods", "taxsurplusdepperiods"};
        assertEquals(acc + " 900 45 855 36 0", values(stored(a1, "ybzj")[0], fields));
        // Without a last card the asset's 1000 and 50 apply, net 950, with zero periods.
        assertEquals(acc + " 1000 50 950 0 0", values(stored(a2, "ybzj")[0], fields));
        assertEquals(1, stored(a3, "ybzj").length);
    }

    @Test
    void generalPolicySetsTaxAssetClassPolicyAndPeriods() throws Exception {
        long cls = generalPolicy();
        long a1 = asset("A1");
        // The card's 36 periods give way to the policy's 48.
        long card = card(a1, "2024-03-01", "ybzj", "assetclass", "C1", "accamortizationperiods", 36);
        OperationResult result = identify("general", Arrays.<Object>asList(card));
        assertEquals("一般政策识别成功。", result.getMessage());
        assertEquals(cls + " " + dm + " Z 48 ADJ", values(stored(a1, "ybzj")[0], "taxassetclass_id", "taxdepreciation_id",
                "zjtxsd", "taxamortizationperiods", "depreciationadjustmethod"));
    }

    @Test
    void generalPolicyKeepsLastCardPeriodsAndReportsUnmappedAssets() throws Exception {
        generalPolicy();
        long a1 = asset("A1");
        // A type 1 last card keeps its 40 periods and method L over the policy's 48 and ADJ.
        card(a1, "2024-02-01", "ybzj", "taxamortizationperiods", 40, "depreciationadjustmethod", "L", "booktaxdifferenttype", "1");
        long c1 = card(a1, "2024-03-01", "ybzj", "assetclass", "C1", "accamortizationperiods", 36);
        // C9 has no mapping row, so A2 cannot be given a tax class.
        long c2 = card(asset("A2"), "2024-03-01", "ybzj", "assetclass", "C9");
        OperationResult result = identify("general", Arrays.<Object>asList(c1, c2), "earlier");
        assertEquals(Arrays.asList("识别失败，资产编码A2未匹配到对应的税务资产类别。", "earlier"), result.getFatalErrors());
        // The total of 3 counts the passed-in error as a failure alongside A2.
        assertEquals("共3条，成功1条，失败2条。", result.getMessage());
        assertEquals("40 L", values(stored(a1, "ybzj")[0], "taxamortizationperiods", "depreciationadjustmethod"));
    }

    @Test
    void accelerationMakesJszjCardFromYbzjCard() throws Exception {
        org(true, true, "1", "1");
        policy(QUICK_CLASS, 24, "J");
        long a1 = asset("A1");
        long cls = taxClass("701020102");
        // A base of 5000000 with 36 periods qualifies; the next test shows that 5000001 or 12
        // periods do not.
        long card = card(a1, "2024-03-01", "ybzj", "taxassetclass", cls, "taxbase", 5000000,
                "taxamortizationperiods", 36, "taxresidualvalue", 100);
        OperationResult result = identify("acceleration", Arrays.<Object>asList(card));
        assertEquals("加速折旧政策识别成功。", result.getMessage());
        DynamicObject jszj = stored(a1, "jszj")[0];
        assertTrue(jszj.getString("number").startsWith("A1-"));
        // The new card is numbered from the asset code, takes 24 periods from the policy with none
        // used, residual 0 so net equals the base, and method J.
        assertEquals(QUICK_CLASS + " " + dm + " " + acc + " 24 24 0 5000000 J", values(jszj, "quicktaxassetclass_id",
                "taxdepreciation_id", "accountorg_id", "taxamortizationperiods", "taxsurplusdepperiods", "taxresidualvalue",
                "netamount", "depreciationadjustmethod"));
    }

    @Test
    void accelerationNeedsLimitClassAndNoCardOfThePeriodUnlessLastMonthHadOne() throws Exception {
        org(true, true, "1", "1");
        policy(QUICK_CLASS, 24, "J");
        long cls = taxClass("701020102");
        long other = taxClass("701020199");
        List<Object> ids = new ArrayList<>();
        long a5 = asset("A-5");
        // A jszj card already in this month blocks A-5 and stays the only one.
        card(a5, "2024-03-01", "jszj", "number", "A-5-9");
        ids.add(card(a5, "2024-03-01", "ybzj", "taxassetclass", cls, "taxbase", 100, "taxamortizationperiods", 36));
        ids.add(card(asset("A2"), "2024-03-01", "ybzj", "taxassetclass", cls, "taxbase", 5000001, "taxamortizationperiods", 36));
        ids.add(card(asset("A3"), "2024-03-01", "ybzj", "taxassetclass", cls, "taxbase", 100, "taxamortizationperiods", 12));
        ids.add(card(asset("A4"), "2024-03-01", "ybzj", "taxassetclass", other, "taxbase", 100, "taxamortizationperiods", 36));
        save("bd_taxassetclass", "id", QUICK_CLASS, "classnumber", "quick");
        // A6 qualifies only through last month's jszj card: despite another class and a base of
        // 6000000 it continues that card's class, method and 24 periods, with 3 + 1 = 4 used, 24 -
        // 4 = 20 left and method K.
        long a6 = asset("A6");
        card(a6, "2024-02-01", "jszj", "quicktaxassetclass", QUICK_CLASS, "taxdepreciation", dm, "taxamortizationperiods", 24,
                "taxdepreciatedperiods", 3, "depreciationadjustmethod", "K");
        ids.add(card(a6, "2024-03-01", "ybzj", "taxassetclass", other, "taxbase", 6000000, "taxamortizationperiods", 36));
        OperationResult result = identify("acceleration", ids);
        assertEquals(Arrays.asList("识别失败，资产编码A-5在2024-03-01会计期间已存在加速卡片数据。",
                "识别失败，资产编码A2未匹配到对应的加速折旧类别。", "识别失败，资产编码A3未匹配到对应的加速折旧类别。",
                "识别失败，资产编码A4未匹配到对应的加速折旧类别。"), result.getFatalErrors());
        assertEquals("共5条，成功1条，失败4条。", result.getMessage());
        assertEquals(1, stored(a5, "jszj").length);
        assertEquals(QUICK_CLASS + " " + dm + " 24 4 20 K", values(stored(a6, "jszj")[0], "quicktaxassetclass_id",
                "taxdepreciation_id", "taxamortizationperiods", "taxdepreciatedperiods", "taxsurplusdepperiods", "depreciationadjustmethod"));
    }
}
