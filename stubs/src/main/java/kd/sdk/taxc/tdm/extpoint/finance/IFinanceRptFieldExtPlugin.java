package kd.sdk.taxc.tdm.extpoint.finance;

import java.util.List;

/** Stand-in of the host platform (its SDK): the extra fields of a finance report type. */
public interface IFinanceRptFieldExtPlugin {

    List<String> getExtFieldList(String rptType);
}
