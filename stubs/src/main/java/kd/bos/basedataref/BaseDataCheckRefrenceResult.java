package kd.bos.basedataref;

/** Stand-in of the host platform: whether a base data record is referenced. */
public class BaseDataCheckRefrenceResult {
    private final boolean refence;

    public BaseDataCheckRefrenceResult(boolean refence) {
        this.refence = refence;
    }

    public boolean isRefence() {
        return refence;
    }
}
