/*
 * Extension point whose default implementation returns a new empty list of amount fields to
 * adjust, whatever the report type.
 */
package kd.taxc.tdm.business.subplugin;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IFinanceRptFieldSubPlugin {

    /**
     * 返回参与调整计算处理的字段
     *
     * @param rptType 财税模型字段来源
     * @return 字段列表
     */
    default List<String> getAmountFieldList(String rptType) {
        return new ArrayList<>();
    }
}
