package kd.taxc.tdm.common.entity;

import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 重点群体减免分录导出行（tdm_tsqt_reduct.entryentity 的同名字段）
 */
public class TsqtZdqtInfoExportDto extends BaseRowModel {

    private String staffname;

    private String workyear;

    private Integer sjgzyfs;

    private BigDecimal bqkcjjmed;
}
