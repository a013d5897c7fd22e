package kd.taxc.tdm.business.integration.constant;

/**
 * 外部供应商编码（tdm_setting_jldw.suppliernumber）
 */
public enum SupplierEnum {
    /**
     * 迅诺
     */
    XUNUO("XUNUO");

    private final String code;

    SupplierEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
