package kd.taxc.tdm.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志
 */
public class AppLogUtils {

    private static final String APP_LOG = "bos_applog";

    /**
     * Saves one operation log record: the entity, operation name and description, the current
     * user and the time.
     */
    public static void addLog(String entity, String opName, String opDesc) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(APP_LOG);
        log.set("entity", entity);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
