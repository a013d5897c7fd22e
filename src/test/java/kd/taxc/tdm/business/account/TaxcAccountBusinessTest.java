package kd.taxc.tdm.business.account;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.MemoryStore;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.business.TestData;

class TaxcAccountBusinessTest {
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @BeforeEach
    void saveTree() {
        MemoryStore.clear();
        account("a", " ", 1L);
        account("a1", "a", 1L);
        account("a11", "a1", 1L);
        account("b", " ", 2L);
    }

    static DynamicObject account(String id, String parent, long org) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("tdm_account");
        account.set("id", id);
        account.set("number", "N-" + id);
        account.set("name", "name " + id);
        account.set("parent", parent);
        account.set("org", org);
        SaveServiceHelper.save(new DynamicObject[]{account});
        return account;
    }

    private static List<String> ids(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getString("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void rootNodeListsItemsWhoseParentIsSpace() {
        List<TreeNode> roots = TaxcAccountBusiness.queryChildNode(ROOT, new ArrayList<>(), "number");
        assertEquals(Arrays.asList("a", "b"), roots.stream().map(TreeNode::getId).collect(Collectors.toList()));
        List<TreeNode> children = TaxcAccountBusiness.queryChildNode("a", new ArrayList<>(), null);
        assertEquals("a1 name a1", children.get(0).getId() + " " + children.get(0).getText());
        assertEquals(1, children.size());
    }

    @Test
    void selectionComesWithAllDescendantsOfItsOrg() {
        DynamicObjectCollection all = TaxcAccountBusiness.getChildrenDynamicObject(new ArrayList<>(Arrays.asList("a")), null);
        assertEquals(Arrays.asList("a", "a1", "a11"), ids(all));
        assertEquals(0, TaxcAccountBusiness.getChildrenDynamicObject(new ArrayList<>(Arrays.asList("a")), 2L).size());
    }

    @Test
    void referencedItemsGiveTheirNumbers() {
        TestData.save("tdm_account_summary", "account", "b");
        TestData.save("tdm_account_summary", "account", "a11");
        assertEquals(Arrays.asList("N-a11", "N-b"), TaxcAccountBusiness.checkRefrenceResult("tdm_account",
                QueryServiceHelper.query("tdm_account", "id,number", null)));
    }

    @Test
    void deletesTaxMattersAndSummaries() {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("tdm_account_summary");
        SaveServiceHelper.save(new DynamicObject[]{summary});
        TaxcAccountBusiness.deleteAccountByIds(Arrays.asList("a1", "b"));
        TaxcAccountBusiness.deleteAccountSummaryByIds(Arrays.asList(summary.getPkValue()));
        assertEquals(Arrays.asList("a", "a11"), ids(QueryServiceHelper.query("tdm_account", "id", null)));
        assertEquals(0, QueryServiceHelper.query("tdm_account_summary", "id", null).size());
    }
}
