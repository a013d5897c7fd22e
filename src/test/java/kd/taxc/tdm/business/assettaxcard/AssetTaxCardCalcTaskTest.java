package kd.taxc.tdm.business.assettaxcard;

import static kd.taxc.tdm.business.assettaxcard.AssetTaxCardServiceTest.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

class AssetTaxCardCalcTaskTest {
    @Test
    void calculatesCardsAndFeedsBackTheResult() throws Exception {
        MemoryStore.clear();
        DynamicObject card = save(card(asset("A1"), "2023-04-30", "taxdepreciation", method("TD-001")));
        String printed = printed(() -> new AssetTaxCardCalcTask().execute(RequestContext.get(), params(card)));
        check(load(card), "depreciationstatus", "1", "taxdepreciatedperiods", "1", "taxcurrentdepamount", "20",
                "taxaccumulateddepamount", "20", "netamount", "1180");
        assertTrue(printed.contains("\"successPkIds\":[" + card.getPkValue() + "]"), printed);
        assertTrue(printed.contains("\"message\":\"计算折旧成功。\""), printed);
    }
}
