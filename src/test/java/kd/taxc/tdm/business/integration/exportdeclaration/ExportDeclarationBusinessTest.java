/*
 * Checks that ExportDeclarationBusiness.processExportDeclarationData turns a supplier's JSON array
 * of declarations into tdm_export_declaration bills. Codes in each bill are resolved to base-data
 * ids, such as consignor social code to org, customer, supervision and HS code, and trade-way
 * names are mapped to stored codes. Bills already in status B or C are skipped, and others are
 * updated or created.
 */
package kd.taxc.tdm.business.integration.exportdeclaration;

import static kd.taxc.tdm.business.TestData.date;
import static kd.taxc.tdm.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ExportDeclarationBusinessTest {
    /**
     * Id of the org created before each test. Every processed batch is imported for it.
     */
    private long org;

    @BeforeEach
    void saveBaseData() {
        MemoryStore.clear();
        // The taxpayer record links social code 91X to this org, which is how a bill's consignor
        // 91X resolves to the org.
        org = save("bos_org", "number", "O1").getLong("id");
        save("tctb_taxpayer", "org", org, "unifiedsocialcode", "91X");
    }

    /**
     * Builds one declaration in the supplier's JSON shape. Only billno, trade way and consignee
     * vary, and every bill carries one goods entry with a ten-digit HS code.
     */
    private static String bill(String billno, String tradeway, String consignee) {
        return "{billno:'" + billno + "',consignor:'91X',consignee:'" + consignee + "',supervision:'0110',"
                + "exportdate:'2023-05-01',declarationdate:'2023-05-02',tradeway:'" + tradeway + "',"
                + "entryentity:[{hscode:'8471300010'}]}";
    }

    private static DynamicObject stored(String billno) {
        return BusinessDataServiceHelper.loadSingle("tdm_export_declaration", new QFilter[]{new QFilter("billno", "=", billno)});
    }

    private void process(String... bills) {
        ExportDeclarationBusiness.processExportDeclarationData("[" + String.join(",", bills) + "]", org, ExternalSupplierEnum.XUNUO);
    }

    @Test
    void storesTheSuppliersDeclarationWithBaseDataIds() {
        long customer = save("bd_customer", "number", "C1").getLong("id");
        long supervision = save("bastax_supervision", "number", "0110").getLong("id");
        // The goods record has an eight-digit number, while the bill's entry carries "8471300010",
        // yet the entry still resolves to this record.
        long goods = save("bastax_hscode", "number", "84713000").getLong("id");
        process(bill("A1", "C&F", "C1"));
        DynamicObject bill = stored("A1");
        assertEquals(org, bill.getLong("org_id"));
        assertEquals(org, bill.getLong("consignor_id"));
        assertEquals(customer, bill.getLong("consignee_id"));
        assertEquals(supervision, bill.getLong("supervision_id"));
        assertEquals(date("2023-05-01"), bill.getDate("exportdate"));
        assertEquals(date("2023-05-02"), bill.getDate("declarationdate"));
        // The trade way "C&F" is stored as "cf".
        assertEquals("cf", bill.getString("tradeway"));
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        assertEquals(goods, bill.getDynamicObjectCollection("entryentity").get(0).getLong("hscode_id"));
    }

    @Test
    void skipsBillsInStatusBOrCAndMapsTradeWays() {
        // These three bills already exist in statuses B, C and A, each with the trade way "old".
        save("tdm_export_declaration", "billno", "B1", "billstatus", "B", "tradeway", "old");
        save("tdm_export_declaration", "billno", "C1", "billstatus", "C", "tradeway", "old");
        save("tdm_export_declaration", "billno", "A1", "billstatus", "A", "tradeway", "old");
        // N1 is new, and its consignee C9 and trade way DDP have no mapping.
        process(bill("B1", "CIF", "C1"), bill("C1", "CIF", "C1"), bill("A1", "FOB", "C1"), bill("N1", "DDP", "C9"));
        assertEquals("old", stored("B1").getString("tradeway"));
        assertEquals("old", stored("C1").getString("tradeway"));
        assertEquals("fob", stored("A1").getString("tradeway"));
        // An unmapped trade way is stored as an empty string, and an unknown consignee is stored
        // as id 0.
        assertEquals("", stored("N1").getString("tradeway"));
        assertEquals(0L, stored("N1").getLong("consignee_id"));
        // Four bills in total shows that A1 was updated in place rather than duplicated.
        assertEquals(4, QueryServiceHelper.query("tdm_export_declaration", "id", null).size());
    }
}
