package kd.taxc.tdm.business.assettaxcard;

import static kd.taxc.tdm.business.assettaxcard.AssetTaxCardServiceTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.taxc.tdm.business.TestData;

class AssetTaxCardConfirmTaskTest {
    @BeforeEach
    void clear() {
        MemoryStore.clear();
    }

    private static DynamicObject only(String entity) {
        Collection<DynamicObject> rows = MemoryStore.records(entity);
        assertEquals(1, rows.size(), entity);
        return rows.iterator().next();
    }

    @Test
    void confirmsCardsIntoTaxAndActualDepreciation() throws Exception {
        DynamicObject card = save(card(asset("A1"), "2024-03-31", "depreciationstatus", "1", "taxdepreciation", method("TD-001"),
                "taxassetclass", TestData.save("bd_taxassetclass", "class", "K"),
                "quicktaxassetclass", TestData.save("bd_taxassetclass", "class", "Q"),
                "taxcurrentdepamount", 20, "taxthisyeardepamount", 60, "taxaccumulateddepamount", 300));
        String printed = printed(() -> new AssetTaxCardConfirmTask().execute(RequestContext.get(), params(card)));
        check(load(card), "depreciationstatus", "2");
        check(only("tdm_tax_depreciation"), "org", "7", "assetcode", "A1", "assetname", "asset A1", "taxassetcategory", "K",
                "taxamortizationmethod", "method TD-001", "taxamortizationperiods", "60", "calctaxbase", "1300",
                "taxcurrentamount", "20", "taxyearamount", "60", "taxcumulativeamount", "300", "datasource", "sysgen");
        check(only("tdm_actual_depreciation"), "assetcode", "A1", "taxassetstype", "K", "acceleratedepretype", "Q",
                "integerfield", "60", "taxcurrentamount", "20");
        assertTrue(printed.contains("\"message\":\"确认折旧成功。\""), printed);
    }

    @Test
    void stoppedConfirmationRollsBack() throws Exception {
        DynamicObject first = save(card(asset("A1"), "2024-03-31", "depreciationstatus", "1"));
        DynamicObject second = save(card(asset("A2"), "2024-03-31", "depreciationstatus", "1"));
        String printed = printed(() -> new AssetTaxCardConfirmTask() {
            private int checks;

            @Override
            public boolean isStop() {
                return ++checks > 1;
            }
        }.execute(RequestContext.get(), params(first, second)));
        assertTrue(printed.contains("\"success\":false,\"successPkIds\":[]"), printed);
        check(load(first), "depreciationstatus", "1");
        assertTrue(MemoryStore.records("tdm_tax_depreciation").isEmpty());
        assertTrue(MemoryStore.records("tdm_actual_depreciation").isEmpty());
    }
}
