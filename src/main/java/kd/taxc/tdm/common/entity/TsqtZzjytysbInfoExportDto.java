package kd.taxc.tdm.common.entity;

import java.math.BigDecimal;

import kd.taxc.bdtaxr.common.dto.BaseRowModel;

/**
 * 自主就业退役士兵减免分录导出行（tdm_tsqt_reduct.entryentity 的同名字段）
 */
public class TsqtZzjytysbInfoExportDto extends BaseRowModel {

    private String staffname;

    private String workyear;

    private Integer sjgzyfs;

    private BigDecimal bqkcjjmed;
}
