/*
 * Background task that calculates depreciation for the asset tax cards whose ids arrive under
 * pkIds. Cards passing calcValidate are saved with status "3", then calculated one by one in
 * accounting-period order and saved with status "1" on success; the ones that fail are reset to
 * "0" together at the end. Validation and calculation errors are merged into one OperationResult
 * and sent back as JSON custom data.
 */
package kd.taxc.tdm.business.assettaxcard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;

/**
 * @description: 固定资产模板 计算折旧后台任务
 */
public class AssetTaxCardCalcTask extends AbstractTask {

    public static final String TASK_PARAM_PKIDS = "pkIds";

    private AssetTaxCardService assetTaxCardService = new AssetTaxCardService();

    private static final Log log = LogFactory.getLog(AssetTaxCardCalcTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "AssetTaxCardCalcTask_0", "taxc-tdm-business", new Object[0]), null);
        List<Object> pkIds = (List<Object>) map.get(TASK_PARAM_PKIDS);

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkIds.toArray(), mainEntityType);
        Map<String, Object> validateMap = assetTaxCardService.calcValidate(dynamicObjects);
        List<DynamicObject> successList = (List<DynamicObject>) validateMap.get("successList");
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
        // Validated cards are saved with status "3" before any calculation starts, so they carry
        // it while the loop runs.
        successList.forEach(d -> d.set("depreciationstatus", "3"));
        SaveServiceHelper.save(successList.toArray(new DynamicObject[0]));
        // Sorting by accounting period, earliest first, makes the cards calculate in period order.
        successList.sort(Comparator.comparing(d -> d.getDate("accountingperiod")));

        //计算失败的卡片
        List<DynamicObject> errorList = new ArrayList<>();
        List<Object> successPkIds = new ArrayList<>();
        int total = successList.size();
        int progress = 0;
        for (DynamicObject dynamicObject : successList) {
            // A stop request is checked before each card, and stop() is called when one is seen.
            if (isStop()) {//停止检查
                this.stop();
            }
            // Each card is calculated and saved on its own, so one failure leaves earlier cards
            // saved; the exception message is recorded with the card number.
            try {
                //计算折旧
                assetTaxCardService.calcDepreciation(dynamicObject);

                //修改计算折旧状态
                dynamicObject.set("depreciationstatus", "1");
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                successPkIds.add(dynamicObject.getPkValue());
            } catch (Exception e) {
                errorList.add(dynamicObject);
                errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%1$s”：%2$s。", "AssetTaxCardCalcTask_3", "taxc-tdm-business", new Object[0]), dynamicObject.getString("number"), e.getMessage()));
            }
            progress++;
            // Progress is the share of validated cards processed, in whole percent: card 3 of 7
            // gives 300 / 7 = 42. The loop runs only when total is above zero, so there is no
            // division by zero.
            feedbackProgress(progress * 100 / total);
        }
        errorList.forEach(d -> d.set("depreciationstatus", "0"));
        SaveServiceHelper.save(errorList.toArray(new DynamicObject[0]));

        String successMsg = ResManager.loadKDString("计算折旧成功。", "AssetTaxCardCalcTask_1", "taxc-tdm-business", new Object[0]);
        String operateName = ResManager.loadKDString("计算折旧", "AssetTaxCardCalcTask_2", "taxc-tdm-business", new Object[0]);
        // The total counts all requested ids, including those rejected by validation.
        OperationResult operateResult = OperationResultHelper.getFatalErrorOperateResult(operateName, errorMsgList, successMsg, pkIds.size(), successPkIds);
        feedbackCustomdata(SerializationUtils.toJsonString(operateResult));
    }

    /**
     * Wraps the serialized result under the key operateResult for the task's caller.
     */
    private void feedbackCustomdata(String operateResult) {
        Map<String, Object> result = new HashMap<>();
        result.put("operateResult", operateResult);
        feedbackCustomdata(result);
    }
}
