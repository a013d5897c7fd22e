/*
 * Sample extension that returns the single field bqlj for report type lrb, matched
 * case-insensitively. Any other type, including null, gets an empty list.
 */
package kd.taxc.tdm.business.finance;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.taxc.tdm.extpoint.finance.IFinanceRptFieldExtPlugin;

/**
 * 测试用扩展插件：利润表(lrb)返回扩展字段bqlj
 */
public class TestFinanceRptFieldExtPlugin implements IFinanceRptFieldExtPlugin {
    @Override
    public List<String> getExtFieldList(String rptType) {
        List<String> fieldList = new ArrayList<>();
        if("lrb".equalsIgnoreCase(rptType)){
            fieldList.add("bqlj");
        }

        return fieldList;
    }
}
