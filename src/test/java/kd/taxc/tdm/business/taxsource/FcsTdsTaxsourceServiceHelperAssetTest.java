/*
 * Tests how FcsTdsTaxsourceServiceHelper links houses to fixed-asset records, using an in-memory
 * store that orgs() empties and reseeds before each test with two orgs numbered ACC and O. Records
 * are created through id, and fill builds an import row with asset codes, an accounting-org
 * reference and the fixed org O. It then runs setAssetdatas over every bos_org row and the assets
 * from getAssetDatas, returning the collected error text. assets() seeds the four asset records
 * that the import tests match against.
 */
package kd.taxc.tdm.business.taxsource;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static kd.taxc.tdm.business.TestData.date;
import static kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.business.TestData;

class FcsTdsTaxsourceServiceHelperAssetTest {
    static final String FCS = "tdm_fcs_basic_info";
    static final String ASSET = "tdm_asset_data";
    /**
     * Ids of the orgs numbered ACC and O, set again before each test because the store is cleared.
     */
    long acc, o;

    @BeforeEach
    void orgs() {
        MemoryStore.clear();
        acc = id("bos_org", "number", "ACC");
        o = id("bos_org", "number", "O");
    }

    /**
     * Saves a record built from alternating field/value pairs and returns its generated id.
     */
    static long id(String entity, Object... fieldValues) {
        return TestData.save(entity, fieldValues).getLong("id");
    }

    /**
     * Loads each id in turn and appends the field's string value plus a semicolon, so two records
     * give text like "0;1;" and no ids give an empty string.
     */
    static String get(String entity, String field, long... ids) {
        String text = "";
        for (long id : ids) {
            text += BusinessDataServiceHelper.loadSingle(id, entity).getString(field) + ";";
        }
        return text;
    }

    static String fill(Object codes, String accountorg, Map<String, Object> data) {
        // A String is wrapped in one map holding all its comma-separated codes, while a list of
        // maps is stored as given; the first argument to setAssetdatas below is true only for the
        // list form.
        data.put("assetdatas", codes instanceof String ? singletonMap("assetcode", codes) : codes);
        // A null accounting org stays null so the missing-org message can be reached.
        data.put("accountorg", accountorg == null ? null : singletonMap("number", accountorg));
        data.put("org", singletonMap("number", "O"));
        StringBuilder errors = new StringBuilder();
        // The org query aliases number and id so each row carries them under taxorg.org.number and
        // orgid.id.
        setAssetdatas(!(codes instanceof String), data,
                QueryServiceHelper.query("bos_org", "number as taxorg.org.number, id as orgid.id", null),
                getAssetDatas(), errors);
        return errors.toString();
    }

    void assets() {
        // A1 and A2 are enabled under ACC with start dates and values, A3 is under ACC but has
        // status clean, and A4 belongs to O, so only A1 and A2 match an import for ACC.
        id(ASSET, "assetcode", "A1", "taxorg", acc, "enable", "1", "startdate", date("2021-03-05"), "initval", 100,
                "cleaningdate", date("2023-02-10"));
        id(ASSET, "assetcode", "A2", "taxorg", acc, "enable", "1", "startdate", date("2021-01-01"), "assetsvalue", 40);
        id(ASSET, "assetcode", "A3", "taxorg", acc, "enable", "1", "assetstatus", "clean", "initval", 7);
        id(ASSET, "assetcode", "A4", "taxorg", o, "enable", "1");
    }

    @Test
    void appointedStatusFollowsSaveAndDelete() {
        long a1 = id(ASSET, "sourcestatus", "1");
        long a2 = id(ASSET);
        DynamicObject[] house = {TestData.record(FCS)};
        TestData.row(house[0], "assetdatas", "fbasedataid", a1);
        SaveServiceHelper.save(house);
        // The collection is swapped after the save, so the expected values show the dropped a1
        // going back to 0 and the newly linked a2 going to 1.
        house[0].getDynamicObjectCollection("assetdatas").clear();
        TestData.row(house[0], "assetdatas", "fbasedataid", a2);
        updateAssetDataSourceStatus(house, "save");
        assertEquals("0;1;", get(ASSET, "sourcestatus", a1, a2));
        // Delete resets a2 as well, while a1 stays 0.
        updateAssetDataSourceStatus(house, "delete");
        assertEquals("0;0;", get(ASSET, "sourcestatus", a1, a2));
    }

    @Test
    void importFillsHouseFromMatchedAssets() {
        assets();
        Map<String, Object> data = new HashMap<>();
        // Mixing matched and unmatched codes reports nothing here, while A3 and A4 alone below are
        // reported.
        assertEquals("", fill("A1,A2,A3,A4", "ACC", data));
        // acquiredate takes the earlier start date (A2's 2021-01-01 before A1's 2021-03-05),
        // assertvalue is 100 because only A1 has an initval, changedate is A1's cleaning date
        // moved to the last second of its month, and housevalue stays unset.
        assertEquals(asList(date("2021-01-01"), "100", date("2023-02-28 23:59:59"), null), asList(data.get("acquiredate"),
                data.get("assertvalue").toString(), data.get("changedate"), data.get("housevalue")));
        id("tpo_tcret_fcs_apanage", "name", "P1", "declarebymonth", true);
        id("tpo_tcret_fcs_apanage", "name", "P2");
        // Only the name P1 is asked for, so one row comes back, carrying its declarebymonth true.
        List<DynamicObject> apanage = getFcsApanage(asList("P1"));
        assertEquals("1 true", apanage.size() + " " + apanage.get(0).getBoolean("declarebymonth"));
    }

    @Test
    void importReportsWhatItCannotMatch() {
        assets();
        // Each call gets a fresh map; the three messages cover a missing accounting org, an
        // unknown org number X, and codes that match no asset, joined with commas.
        assertEquals("请先填写核算组织。", fill("A2", null, new HashMap<>()));
        assertEquals("核算组织未审核或不可用，无法引入数据：编码X。", fill("A2", "X", new HashMap<>()));
        assertEquals("未匹配到可用资产编码：A3,A4。", fill("A3,A4", "ACC", new HashMap<>()));
        // With the tcret assertvalueform parameter true for org O, A2's assetsvalue 40 goes to
        // housevalue, assertvalue stays null, and the acquiredate already in the row is kept.
        id("bos_app_param", "app", "tcret", "key", "assertvalueform", "org", o, "value", "true");
        Map<String, Object> data = new HashMap<>(singletonMap("acquiredate", "given"));
        assertEquals("", fill(asList(singletonMap("assetcode", "A2")), "ACC", data));
        assertEquals("given 40 null", data.get("acquiredate") + " " + data.get("housevalue") + " " + data.get("assertvalue"));
    }

    @Test
    void defaultTaxOrgDimensionAndUnlinkedHouses() {
        long t2 = id("bos_org", "number", "T2");
        id("bos_org_relation", "accountorg", acc, "taxorg", o);
        // Of two relations for acc, the one flagged isdefault wins, so t2 is returned rather than
        // o.
        id("bos_org_relation", "accountorg", acc, "taxorg", t2, "isdefault", true);
        assertEquals(Long.valueOf(t2), queryDefaultTaxOrgId(acc));
        DynamicObject plan = TestData.record("tctb_provision_shareplan", "org", o, "category", 5L, "taxationsys", 1L,
                "startdate", date("2020-01-01"));
        // The rule's dimension list includes accountorg and the plan is for category 5, so
        // category 6 gives false.
        TestData.row(plan, "ruleentity", "rule", id("tctb_provision_rule", "isdimprovision", true, "provisiondimension", "org,accountorg"));
        SaveServiceHelper.save(new DynamicObject[]{plan});
        assertTrue(isDimensionByAccountOrg(o, 5L) && !isDimensionByAccountOrg(o, 6L));
        long h1 = id(FCS, "landtaxsource", 77L);
        long h2 = id(FCS, "landtaxsource", 77L);
        // Only the listed house loses its land link (77 becomes 0); h2 keeps 77.
        updateLandtaxsource(asList(h1));
        assertEquals("0;77;", get(FCS, "landtaxsource", h1, h2));
    }

    @Test
    void taxOrgFallbacks() {
        id("bos_org_relation", "accountorg", acc, "taxorg", o);
        id("tctb_taxpayer", "org", o, "istaxpayer", true);
        // acc resolves to o through its only, non-default relation; o resolves to itself with its
        // taxpayer record; id 9 has neither and gives null.
        assertEquals(asList(o, o, null), asList(queryDefaultTaxOrgId(acc), queryDefaultTaxOrgId(o), queryDefaultTaxOrgId(9)));
    }
}
