/*
 * Reads tdm_element_result records through QueryServiceHelper. The filters are built from element
 * codes, orgs, use scene and a date window.
 */
package kd.taxc.tdm.business.element;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElementResultDao {
	public static final String ELEMENT_RESULT_ENTITY_NAME = "tdm_element_result";

	public ElementResultDao() {
	}
	
	public static DynamicObjectCollection queryData(List<String> elementCodes, List<Long> orgIds, Date startDate, Date endDate, String useScene, String selectFields) {
		// A record qualifies when its element, org and usetype match and elestartdate lies within
		// [startDate, endDate] inclusive. Its eleenddate must also be no later than endDate. For
		// example, with a January–March window, a February–March record qualifies and a
		// March–April record does not.
		QFilter filter = buildEqualInFilter("element", elementCodes).and(buildEqualInFilter("org.id", orgIds))
			.and(buildEqualInFilter("usetype", useScene)).and("elestartdate", ">=", startDate).and("elestartdate", "<=", endDate)
			.and("eleenddate", "<=", endDate);
		return queryData(selectFields, new QFilter[]{filter});
	}
	
	/**
	 * A Collection value gives an "in" condition and anything else gives "=". So the list
	 * arguments become "in" filters and the single useScene string becomes an equality.
	 */
	public static QFilter buildEqualInFilter(String field, Object value) {
		if (value instanceof Collection) {
			return new QFilter(field, "in", value);
		}
		return new QFilter(field, "=", value);
	}
	
	public static DynamicObjectCollection queryData(String selectFields, QFilter[] filters) {
		return QueryServiceHelper.query(ELEMENT_RESULT_ENTITY_NAME, selectFields, filters);
	}
}
