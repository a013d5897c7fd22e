/*
 * Static facade that passes element result queries straight to ElementResultService and returns
 * its list of maps.
 */
package kd.taxc.tdm.business.element;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ElementResultBusiness {

	public ElementResultBusiness() {
	}
	
	public static List<Map<String, Object>> queryData(List<String> elementCodes, List<Long> orgIds, Date startDate, Date endDate, String useScene){
		return ElementResultService.queryData(elementCodes, orgIds, startDate, endDate, useScene);
	}

}
