/*
 * Checks two FinanceRptBusiness features. saveFinanceRptData stores the main and entry records
 * together with an application log, or stores nothing when the batch fails. getExtFieldList reads
 * extra field names from an IFinanceRptFieldExtPlugin found through a service-provider file on the
 * context class loader.
 */
package kd.taxc.tdm.business.finance;

import static kd.taxc.tdm.business.TestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.taxc.tdm.extpoint.finance.IFinanceRptFieldExtPlugin;

class FinanceRptBusinessTest {

    @Test
    void savesMainAndEntriesWithTheirLogOrNothing() {
        MemoryStore.clear();
        // One balance record and two voucher records saved in one call return true.
        assertTrue(FinanceRptBusiness.saveFinanceRptData(Arrays.asList(record("gl_balance")),
                Arrays.asList(record("gl_voucher"), record("gl_voucher"))));
        // A null entry makes the call return false. The counts below stay at one balance and two
        // vouchers, so the failed call left no record behind.
        assertFalse(FinanceRptBusiness.saveFinanceRptData(Arrays.asList(record("gl_balance")), Arrays.asList((DynamicObject) null)));
        assertEquals(1, MemoryStore.records("gl_balance").size());
        assertEquals(2, MemoryStore.records("gl_voucher").size());
        // The log holds one row per saved entity, sorted by entity, each showing the operation,
        // its description and the user. The failed call added no log row.
        assertEquals("gl_balance 保存 保存成功 1,gl_voucher 保存 保存成功 1", QueryServiceHelper.query("bos_applog",
                "entity,opname,opdesc,user", null, "entity").stream().map(r -> r.getString("entity") + " " + r.get("opname")
                + " " + r.get("opdesc") + " " + r.get("user")).collect(Collectors.joining(",")));
    }

    @Test
    void extFieldsComeFromTheRegisteredPluginOnly(@TempDir Path dir) throws Exception {
        // With no provider registered, the list is empty rather than null.
        assertEquals("[]", FinanceRptBusiness.getExtFieldList("lrb").toString());
        // This is the standard ServiceLoader layout: a file named after the interface under
        // META-INF/services, whose content is the implementing class name.
        Path services = Files.createDirectories(dir.resolve("META-INF/services"));
        Files.write(services.resolve(IFinanceRptFieldExtPlugin.class.getName()),
                TestFinanceRptFieldExtPlugin.class.getName().getBytes("UTF-8"));
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The temporary directory becomes visible only through a child of the current context
        // loader, so the lookup must use the context class loader to find the provider.
        thread.setContextClassLoader(new URLClassLoader(new URL[]{dir.toUri().toURL()}, loader));
        try {
            // The registered plugin yields bqlj for "LRB" and nothing for "zcfzb".
            assertEquals("[bqlj] []", FinanceRptBusiness.getExtFieldList("LRB") + " " + FinanceRptBusiness.getExtFieldList("zcfzb"));
        } finally {
            // Restoring the loader in finally keeps later tests from seeing the plugin, even when
            // the assertion fails.
            thread.setContextClassLoader(loader);
        }
    }
}
