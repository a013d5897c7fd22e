/*
 * Fallback implementation of the report field extension point: it returns a new, empty, mutable
 * list for any report type.
 */
package kd.taxc.tdm.business.finance;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.taxc.tdm.extpoint.finance.IFinanceRptFieldExtPlugin;

/**
 * 默认实现，不返回报表外可扩展项目
 */
public class DefaultFinanceRptFieldExtPlugin implements IFinanceRptFieldExtPlugin {
    @Override
    public List<String> getExtFieldList(String rptType) {
        return new ArrayList<>();
    }
}
