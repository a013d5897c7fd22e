/*
 * Holds only the fields the code reads; the platform's class carries more, such as validation
 * results.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host platform: the outcome of an operation (what succeeded and what failed). */
public class OperationResult {
    private boolean success;
    private String name;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private List<String> fatalErrors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** One line per fatal error. */
    public List<String> getFatalErrors() {
        return fatalErrors;
    }

    public void setFatalErrors(List<String> fatalErrors) {
        this.fatalErrors = fatalErrors;
    }
}
