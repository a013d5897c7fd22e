/*
 * Checks the code-to-id lookups in BgdHelper for currency, org by social code, customer,
 * supplier-specific unit, supervision and HS goods. It also checks which HS goods record is chosen
 * when several versions share a number.
 */
package kd.taxc.tdm.business.integration.function.bgd;

import static kd.taxc.tdm.business.TestData.date;
import static kd.taxc.tdm.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.MemoryStore;
import kd.taxc.tdm.business.integration.exportdeclaration.ExternalSupplierEnum;

class BgdHelperTest {

    @BeforeEach
    void clear() {
        MemoryStore.clear();
    }

    /**
     * Saves a record with the given field/value pairs and returns its generated id.
     */
    private static Long id(String entity, Object... fieldValues) {
        return save(entity, fieldValues).getLong("id");
    }

    @Test
    void findsBaseDataByCode() {
        Long currency = id("bd_currency", "number", "CNY");
        Long org = id("bos_org", "number", "O1");
        save("tctb_taxpayer", "org", org, "unifiedsocialcode", "91X");
        Long customer = id("bd_customer", "number", "C1");
        Long supervision = id("bastax_supervision", "number", "0110");
        // Two unit mappings share code 035 and differ only by supplier, so getUnit must filter on
        // the supplier. XUNUO gives 6, not 5.
        save("tdm_setting_jldw", "jldwnumber", "035", "suppliernumber", "OTHER", "unitfield", 5L);
        save("tdm_setting_jldw", "jldwnumber", "035", "suppliernumber", "XUNUO", "unitfield", 6L);
        assertEquals(currency, BgdHelper.getCurrency("CNY"));
        // An unknown currency gives null, while the other lookups below give 0 for an unknown
        // code.
        assertNull(BgdHelper.getCurrency("USD"));
        assertEquals(org, BgdHelper.getOrg("91X"));
        assertEquals(0L, (long) BgdHelper.getOrg("91Y"));
        // The map holds only codes that resolved. 91Y is left out rather than mapped to 0.
        assertEquals(Collections.singletonMap("91X", org), BgdHelper.getOrgCodeIdMap(Arrays.asList("91X", "91Y")));
        assertEquals(customer, BgdHelper.getCustomer("C1"));
        assertEquals(0L, (long) BgdHelper.getCustomer("C2"));
        assertEquals(6L, (long) BgdHelper.getUnit(ExternalSupplierEnum.XUNUO, "035"));
        assertEquals(0L, (long) BgdHelper.getUnit(ExternalSupplierEnum.XUNUO, "036"));
        assertEquals(supervision, BgdHelper.getSupervision("0110"));
        assertEquals(0L, (long) BgdHelper.getSupervision("0111"));
        // With no goods records at all, the lookup gives 0.
        assertEquals(0L, (long) BgdHelper.getGoods(date("2021-01-01"), "84713000"));
    }

    @Test
    void goodsValidOnTheDeclarationDateComeFirst() {
        // Three versions of one HS number cover 2020, 2021, and an open-ended period from 2022.
        Long first = id("bastax_hscode", "number", "84713000", "startdate", date("2020-01-01"), "enddate", date("2020-12-31"));
        Long second = id("bastax_hscode", "number", "84713000", "startdate", date("2021-01-01"), "enddate", date("2021-12-31"));
        id("bastax_hscode", "number", "84713000", "startdate", date("2022-01-01"));
        // Both 2021-01-01 and 2021-12-31 pick the 2021 version, so the start and end dates are
        // inclusive.
        assertEquals(second, BgdHelper.getGoods(date("2021-01-01"), "84713000"));
        assertEquals(second, BgdHelper.getGoods(date("2021-12-31"), "84713000"));
        // A date covered only by the open-ended version, and a null date, both give the
        // first-saved version rather than the open-ended one.
        assertEquals(first, BgdHelper.getGoods(date("2022-06-01"), "84713000"));
        assertEquals(first, BgdHelper.getGoods(null, "84713000"));
    }
}
