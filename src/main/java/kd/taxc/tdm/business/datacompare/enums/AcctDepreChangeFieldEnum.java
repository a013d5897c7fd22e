package kd.taxc.tdm.business.datacompare.enums;

/**
 * 固定资产折旧台账变更字段（tdm_accountdepre_change.entryentity.changefield）
 */
public enum AcctDepreChangeFieldEnum {
    /**
     * 资产原值
     */
    ASSETORIVALUE("assetorivalue");

    private final String fieldName;

    AcctDepreChangeFieldEnum(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
