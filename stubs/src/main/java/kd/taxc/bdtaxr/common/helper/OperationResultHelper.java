package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;

/** Stand-in of the tax base library: builds the result of an operation. */
public class OperationResultHelper {

    /**
     * A success when there is no error, with successMsg as its message; otherwise a failure whose
     * message counts the records, with one fatal error line per error message.
     */
    public static OperationResult getFatalErrorOperateResult(String opName, List<String> errors, String successMsg,
                                                             int total, List<Object> successPkIds) {
        OperationResult result = new OperationResult();
        result.setName(opName);
        result.setBillCount(total);
        result.setSuccessPkIds(new ArrayList<>(successPkIds));
        result.setFatalErrors(new ArrayList<>(errors));
        result.setSuccess(errors.isEmpty());
        result.setMessage(errors.isEmpty() ? successMsg : String.format(ResManager.loadKDString(
                "共%1$s条，成功%2$s条，失败%3$s条。", "OperationResultHelper_0", "taxc-tdm-business"),
                total, successPkIds.size(), total - successPkIds.size()));
        return result;
    }
}
