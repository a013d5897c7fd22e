/*
 * Runs a scheduled job that chooses one of three asset card routines from the "method" parameter.
 * It gathers their error messages into one validation map and sends the built OperationResult back
 * to the caller as JSON. For "auto", generateData runs once for each date in the range, all with
 * the same org map. For "general" and "acceleration", the policy is identified over the passed ids
 * and the caller's own error list is added to the errors. The three method values are checked one
 * after another, so a value that matches none of them produces no feedback.
 */
package kd.taxc.tdm.business.depreciation.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tdm.business.depreciation.AutoGenerateAssetCardService;

public class AutoGenerateTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
		String method=(String) customParams.get("method");
		if("auto".equals(method)) {
			Map<String,String> orgmap=(Map<String,String>) customParams.get("orgmap");
			List<String> daterange=(List<String>) customParams.get("daterange");
			Map<String,Object> validateMap=new HashMap<>(16);
			for (String date : daterange) {
				Map<String,Object> dateValidateMap=AutoGenerateAssetCardService.generateData(orgmap,date);
				// The first non-empty per-date map becomes the aggregate. Later dates add only
				// their "errorMsgList" entries to it, so their other keys are dropped. If the
				// first dates return empty maps, the aggregate stays empty until a date returns
				// data.
				if(validateMap.isEmpty()) {
					validateMap.putAll(dateValidateMap);
				}else {
					List<String> errorMsgList=(List<String>) dateValidateMap.get("errorMsgList");
					((List<String>) validateMap.get("errorMsgList")).addAll(errorMsgList);
				}
			}
			OperationResult operateResult=AutoGenerateAssetCardService.getOperationResult(validateMap);
			feedbackCustomdata(SerializationUtils.toJsonString(operateResult));
		}
		if("general".equals(method)) {
			List<Object> successPkIds=(List<Object>) customParams.get("successPkIds");
			List<String> errorList=(List<String>)customParams.get("errorList");
			Map<String,Object> validateMap=AutoGenerateAssetCardService.identifyGeneralPolicy(successPkIds);
			List<String> errorMsgList=(List<String>)validateMap.get("errorMsgList");
			errorMsgList.addAll(errorList);
			// The total is the number of successful ids plus the number of errors passed in. For
			// example, 8 ids and 2 errors give 10, which the result builder gets together with the
			// merged map.
			OperationResult operateResult=AutoGenerateAssetCardService.getGeneralOperationResult(successPkIds.size()+errorList.size(),validateMap);
			feedbackCustomdata(SerializationUtils.toJsonString(operateResult));
		}
		if("acceleration".equals(method)) {
			List<Object> successPkIds=(List<Object>) customParams.get("successPkIds");
			List<String> errorList=(List<String>)customParams.get("errorList");
			Map<String,Object> validateMap=AutoGenerateAssetCardService.identifyAccelerationPolicy(successPkIds);
			List<String> errorMsgList=(List<String>)validateMap.get("errorMsgList");
			errorMsgList.addAll(errorList);
			// This mirrors the "general" branch, but uses the acceleration identification and the
			// acceleration result builder.
			OperationResult operateResult=AutoGenerateAssetCardService.getAccelerationOperationResult(successPkIds.size()+errorList.size(),validateMap);
			feedbackCustomdata(SerializationUtils.toJsonString(operateResult));
		}
	}
	
	/**
	 * Puts the serialized result under the key "operateResult" and hands it to the inherited
	 * map-based feedbackCustomdata overload.
	 */
	private void feedbackCustomdata(String operateResult) {
		Map<String,Object> result=new HashMap<>(8);
		result.put("operateResult", operateResult);
		feedbackCustomdata(result);
	}
 
}
