/*
 * Turns element result records into plain maps with stable key names. It queries ElementResultDao
 * with a fixed field list and copies each selected field into a map under a friendlier key.
 */
package kd.taxc.tdm.business.element;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ElementResultService {

	public ElementResultService() {
	}

	public static List<Map<String, Object>> queryData(List<String> elementCodes, List<Long> orgIds, Date startDate, Date endDate, String useScene) {
		// The selected fields listed here line up, by position, with the dataKeys array passed
		// below.
		DynamicObjectCollection dataCollection = ElementResultDao.queryData(elementCodes, orgIds, startDate, endDate, useScene
			, "elementdef.number,elementdef.name,numericvalue,org.id,elestartdate,eleenddate,usetype,runtime");
		return transDynamicObjectToMap(dataCollection, new String[]{"elementCode", "elementName", "value", "org", "startDate"
			, "endDate", "useScene", "runtime"}
			, new String[]{"elementdef.number", "elementdef.name", "numericvalue", "org.id", "elestartdate", "eleenddate", "usetype", "runtime"});
	}
	
	/**
	 * mapKeys[i] receives the value of dataKeys[i], so the two arrays are paired by index.
	 * dataKeys must be at least as long as mapKeys. An empty collection gives an empty list.
	 */
	public static List<Map<String, Object>> transDynamicObjectToMap(DynamicObjectCollection dataCollection, String[] mapKeys, String[] dataKeys){
		List<Map<String, Object>> result = new ArrayList<>(dataCollection.size());
		for(DynamicObject data : dataCollection) {
			Map<String, Object> mapData = new HashMap<>(mapKeys.length);
			for(int i = 0; i < mapKeys.length; i++) {
				mapData.put(mapKeys[i], data.get(dataKeys[i]));
			}
			result.add(mapData);
		}
		return result;
	}
}
