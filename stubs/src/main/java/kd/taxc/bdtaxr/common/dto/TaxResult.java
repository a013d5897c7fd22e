package kd.taxc.bdtaxr.common.dto;

/** Stand-in of the tax base library: the result of a library query, a success flag and the data. */
public class TaxResult<T> {
    private final boolean success;
    private final T data;

    public TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
