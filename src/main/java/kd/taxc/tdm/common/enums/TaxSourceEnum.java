package kd.taxc.tdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 关联资产的税源：来源类型（tdm_asset_data.sourcetype 的值）、显示名称、税源实体
 */
public enum TaxSourceEnum {
    /**
     * 台账固资基础信息
     */
    FCS("fcs", "台账固资基础信息", "TaxSourceEnum_0", "tdm_fcs_basic_info"),
    /**
     * 船舶税费事实表
     */
    CCS("ccs", "船舶税费事实表", "TaxSourceEnum_1", "tdm_ship_tax_fund_info");

    private final String sourceName;

    private final String name;

    private final String nameResId;

    private final String metadataName;

    TaxSourceEnum(String sourceName, String name, String nameResId, String metadataName) {
        this.sourceName = sourceName;
        this.name = name;
        this.nameResId = nameResId;
        this.metadataName = metadataName;
    }

    /**
     * Each look-up gives "" for an unknown or null key.
     */
    public static String getNameByMetadataName(String metadataName) {
        TaxSourceEnum source = find(metadataName, false);
        return source == null ? "" : source.getName();
    }

    public static String getSourceNameByMetadataName(String metadataName) {
        TaxSourceEnum source = find(metadataName, false);
        return source == null ? "" : source.sourceName;
    }

    public static String getNameBySourceName(String sourceName) {
        TaxSourceEnum source = find(sourceName, true);
        return source == null ? "" : source.getName();
    }

    public static String getMetadataNameBySourceName(String sourceName) {
        TaxSourceEnum source = find(sourceName, true);
        return source == null ? "" : source.metadataName;
    }

    private String getName() {
        return ResManager.loadKDString(name, nameResId, "taxc-tdm-business");
    }

    private static TaxSourceEnum find(String key, boolean bySourceName) {
        for (TaxSourceEnum source : values()) {
            if ((bySourceName ? source.sourceName : source.metadataName).equals(key)) {
                return source;
            }
        }
        return null;
    }
}
