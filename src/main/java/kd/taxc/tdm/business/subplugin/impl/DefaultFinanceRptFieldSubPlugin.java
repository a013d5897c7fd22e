package kd.taxc.tdm.business.subplugin.impl;

import kd.taxc.tdm.business.subplugin.IFinanceRptFieldSubPlugin;

/**
 * 默认实现，不返回金额字段
 */
public class DefaultFinanceRptFieldSubPlugin implements IFinanceRptFieldSubPlugin {
}
