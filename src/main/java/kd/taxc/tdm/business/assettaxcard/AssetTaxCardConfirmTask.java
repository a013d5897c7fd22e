/*
 * Background task that confirms depreciation for the asset tax cards whose ids arrive under pkIds.
 * confirmValidate splits the loaded cards into a success list and error messages, and the success
 * list goes to confirmDepreciation together with this task inside one transaction. The outcome is
 * returned as a JSON OperationResult counting all requested ids.
 */
package kd.taxc.tdm.business.assettaxcard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @description: 固定资产模板 确认折旧后台任务
 */
public class AssetTaxCardConfirmTask extends AbstractTask {

    public static final String TASK_PARAM_PKIDS = "pkIds";

    private AssetTaxCardService assetTaxCardService = new AssetTaxCardService();

    private static final Log log = LogFactory.getLog(AssetTaxCardConfirmTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "AssetTaxCardConfirmTask_0", "taxc-tdm-business", new Object[0]), null);
        List<Object> pkIds = (List<Object>) map.get(TASK_PARAM_PKIDS);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card");

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkIds.toArray(), mainEntityType);

        // Cards failing validation only add messages to errorMsgList and never enter the
        // transaction.
        Map<String, Object> validateMap = assetTaxCardService.confirmValidate(dynamicObjects);

        List<DynamicObject> successList = (List<DynamicObject>) validateMap.get("successList");
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");

        // With no valid card the transaction is skipped and only the validation errors are
        // reported.
        if (EmptyCheckUtils.isNotEmpty(successList)) {
            // All validated cards are confirmed in one transaction; any Throwable rolls back every
            // card, is logged and reported for every card of the batch, none of which succeeded.
            try (TXHandle h = TX.required()) {
                try {
                    // The task itself is passed in, giving the service access to the public
                    // feedbackProgress and isStop below.
                    assetTaxCardService.confirmDepreciation(this, successList);
                } catch (Throwable t) {
                    h.markRollback();
                    log.error("任务失败", t);
                    assetTaxCardService.failConfirmation(successList, errorMsgList, t);
                }
            }
        }
        // The cards that passed validation and were confirmed are reported as succeeded.
        List<Object> successPkIds = successList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        String successMsg = ResManager.loadKDString("确认折旧成功。", "AssetTaxCardConfirmTask_1", "taxc-tdm-business", new Object[0]);
        String operateName = ResManager.loadKDString("确认折旧", "AssetTaxCardConfirmTask_2", "taxc-tdm-business", new Object[0]);
        // Total is the number of requested ids, including cards rejected by validation.
        OperationResult operateResult = OperationResultHelper.getFatalErrorOperateResult(operateName, errorMsgList, successMsg, pkIds.size(), successPkIds);
        feedbackCustomdata(SerializationUtils.toJsonString(operateResult));
    }

    private void feedbackCustomdata(String operateResult) {
        Map<String, Object> result = new HashMap<>();
        result.put("operateResult", operateResult);
        feedbackCustomdata(result);
    }

    /**
     * Re-declared public and only delegating to the superclass, so code holding this task can
     * report progress.
     */
    @Override
    public void feedbackProgress(int progress) {
        super.feedbackProgress(progress);
    }

    /**
     * Public pass-through to the superclass stop check, for the same callers.
     */
    @Override
    public boolean isStop() {
        return super.isStop();
    }


}
