/*
 * Saves finance report header and entry records, and works out which extra fields a report type
 * carries. saveFinanceRptData opens a new transaction and saves headers first, then entries. It
 * logs each save under the entity name of the first record in that list. On any exception it rolls
 * the transaction back and returns false instead of throwing. getExtFieldList asks the public
 * extension point first and turns to the amount-field sub-plugin only when that yields no fields.
 */
package kd.taxc.tdm.business.finance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.taxc.tdm.extpoint.finance.IFinanceRptFieldExtPlugin;
import kd.taxc.tdm.business.subplugin.IFinanceRptFieldSubPlugin;
import kd.taxc.tdm.business.subplugin.impl.DefaultFinanceRptFieldSubPlugin;
import kd.taxc.tdm.common.util.AppLogUtils;

public class FinanceRptBusiness {

    private static final Log LOGGER = LogFactory.getLog(FinanceRptBusiness.class);


    /**
     * Headers and entries share one requiresNew transaction, so a failure while saving entries
     * also undoes the header save that ran before it.
     */
    public static boolean saveFinanceRptData(List<DynamicObject> mainDataList, List<DynamicObject> entryDataList) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                String opName = ResManager.loadKDString("保存", "FinanceRptBusiness_0", "taxc-tdm-business");
                String opDesc = ResManager.loadKDString("保存成功", "FinanceRptBusiness_1", "taxc-tdm-business");
                if (!CollectionUtils.isEmpty(mainDataList)) {
                    SaveServiceHelper.save(mainDataList.toArray(new DynamicObject[0]));
                    // 记录日志
                    AppLogUtils.addLog(mainDataList.get(0).getDataEntityType().getName(), opName, opDesc);
                }
                if (!CollectionUtils.isEmpty(entryDataList)) {
                    SaveServiceHelper.save(entryDataList.toArray(new DynamicObject[0]));
                    // 记录日志
                    AppLogUtils.addLog(entryDataList.get(0).getDataEntityType().getName(), opName, opDesc);
                }
            } catch (Exception e) {
                // Marking rollback before returning makes the try-with-resources close discard
                // both saves instead of committing the work already done.
                txHandle.markRollback();
                LOGGER.error("=======kd.taxc.tdm.business.finance.FinanceRptBusiness#saveFinanceRptData===error:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                return false;
            }
        }

        return true;
    }

    public static List<String> getExtFieldList(String type) {
        List<String> fieldList = new ArrayList<>();
        //获取扩展插件自定义字段
        IFinanceRptFieldExtPlugin subPlugin = new DefaultFinanceRptFieldExtPlugin();

        // The default implementation is handed to the proxy. Each element of the returned outer
        // list is one field list, and all of them are merged in order.
        PluginProxy<IFinanceRptFieldExtPlugin> pluginProxy = PluginProxy.create(subPlugin, IFinanceRptFieldExtPlugin.class, "kd.sdk.taxc.tdm.extpoint.finance.IFinanceRptFieldExtPlugin", null);
        List<List<String>> resultList = pluginProxy.callReplaceIfPresent(p -> p.getExtFieldList(type));
        if (resultList != null && !resultList.isEmpty()) {
            for (List<String> fields : resultList) {
                fieldList.addAll(fields);
            }
        }

        // The amount-field sub-plugin is used only when the extension point produced nothing. For
        // example, if an extension returns ["bqlj"] for type "lrb", the result is just ["bqlj"]
        // and no amount fields are added.
        if (fieldList.isEmpty()) {
            //获取金额字段子插件
            IFinanceRptFieldSubPlugin amountFieldSubPlugin = new DefaultFinanceRptFieldSubPlugin();
            PluginProxy<IFinanceRptFieldSubPlugin> amountFieldPluginProxy = PluginProxy.create(amountFieldSubPlugin, IFinanceRptFieldSubPlugin.class, "kd.taxc.tdm.business.subplugin.IFinanceRptFieldSubPlugin", null);
            List<List<String>> amountFieldResultList = amountFieldPluginProxy.callReplaceIfPresent(p -> p.getAmountFieldList(type));

            if (amountFieldResultList != null && !amountFieldResultList.isEmpty()) {
                for (List<String> fields : amountFieldResultList) {
                    fieldList.addAll(fields);
                }
            }
        }

        return fieldList;
    }
}
