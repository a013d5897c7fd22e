/*
 * Loads enabled element time calculation plans (tdm_ele_timecal) valid for a date range or a
 * single date. It picks out the element entries of a plan that are due for a given date and groups
 * elements by their time deviation type. A caller loads plans with loadValidTimeCal, filters each
 * plan with filterElementByComputingnode and can then group the result with
 * groupByTimedeviationtype.
 */
package kd.taxc.tdm.business.element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

/**
 * 要素任务计算
 */
public class ElementTimeCalBussiness {

	public static final String TDM_ELE_TIMECAL = "tdm_ele_timecal";
	public static final String SELECTFIELD = "id,billno,name,startdate,enddate,elemententity,"
			+ "elemententity.element,elemententity.computingnode,"
			+ "orgentity,orgentity.org";

	/**
	 * Loads the enabled plans that overlap [startDate, endDate]. It first collects the ids of
	 * plans lying wholly outside the range, those starting after endDate or ending before
	 * startDate, then loads every enabled plan whose id is not among them. For example, with a
	 * January–March range, an April–December plan is excluded and a February–June plan is kept.
	 */
	public static DynamicObject[] loadValidTimeCal(Date startDate, Date endDate) {
		QFilter q1= new QFilter("startdate", ">", endDate);
		QFilter q2= new QFilter("enddate", "<", startDate);
		q1.or(q2);
		DynamicObjectCollection queryOriginalArray = QueryServiceHelper.query(TDM_ELE_TIMECAL, "id", new QFilter[]{q1});
		List<Long> idList=new ArrayList<>(16);
		if(!ObjectUtils.isEmpty(queryOriginalArray)) {
			for (DynamicObject obj : queryOriginalArray) {
				idList.add(obj.getLong("id"));
			}
		}
		return BusinessDataServiceHelper.load(TDM_ELE_TIMECAL, SELECTFIELD,new QFilter[] { new QFilter("id", "not in", idList).and("enable", "=", "1") });
	}
	
	/**
	 * Loads enabled plans whose start is on or before currentDate and whose end is on or after it
	 * or is empty. An open-ended plan therefore stays valid indefinitely.
	 */
	public static DynamicObject[] loadValidTimeCal(Date currentDate) {
		QFilter q1= new QFilter("startdate", "<=", currentDate);
		QFilter q2= new QFilter("enddate", ">=", currentDate).or("enddate", "=", null);
		q1.and(q2);
		return BusinessDataServiceHelper.load(TDM_ELE_TIMECAL, SELECTFIELD,new QFilter[] {q1.and("enable", "=", "1") });
	}

	/**
	 * Returns the element entries due for computation. A node "0" means any time. Otherwise the
	 * month number of currentDate is compared with each comma separated item of computingnode;
	 * for example, month 3 with "3,6,9,12" is included, month 1 is not. The result is empty for a
	 * null record or when there are no orgs or no elements.
	 */
	public static List<DynamicObject> filterElementByComputingnode(DynamicObject obj, Date currentDate) {
		List<DynamicObject> elementList=new ArrayList<>(12);
		if(ObjectUtils.isEmpty(obj)) {
			return elementList;
		}
		DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("orgentity");
		List<Long> orgList = dynamicObjectCollection.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
		DynamicObjectCollection elementCollection = obj.getDynamicObjectCollection("elemententity");
		List<Long> elementIdList = elementCollection.stream().map(o -> o.getLong("element.id")).collect(Collectors.toList());
		// A plan with no org rows or no element rows yields no elements, even if it has element
		// entries with nodes.
		if(ObjectUtils.isEmpty(orgList) ||  ObjectUtils.isEmpty(elementIdList)) {
			return elementList;
		}
		for (DynamicObject element : elementCollection) {
			String computingnode = element.getString("computingnode");
			String[] split = computingnode.split(",");
			if(ObjectUtils.isEmpty(split)) {
				continue;
			}
			boolean flag=false;
			for (String s : split) {
				//按条件0：任意时刻计算
				if("0".equals(s)) {
						elementList.add(element);
						flag=true;
						break;
				}
			}
			//不是任意时刻计算走这
			if(!flag) {
				// The month number is compared as text, so an item matches only when written
				// exactly as that number. For example, "3" matches but "03" does not.
				int monthOfDate = DateUtils.getMonthOfDate(currentDate);
				//按同期同比
				if(Arrays.asList(split).contains(monthOfDate+"")) {
					elementList.add(element);
				}
			}
		}
		return elementList;
	}
	
	/**
	 * Groups element numbers by element.timedeviationtype, keeping input order within each group.
	 * Elements with the same type share one list, and a null type becomes a null key.
	 */
	public static Map<String,List<String>> groupByTimedeviationtype(List<DynamicObject> dynamicObjects) {
		Map<String,List<String>> resultMap=new HashMap<>(16);
		for (DynamicObject obj : dynamicObjects) {
			String timedeviationtype = obj.getString("element.timedeviationtype");
			if(!resultMap.containsKey(timedeviationtype)) {
				resultMap.put(timedeviationtype, new ArrayList<>());
			}
			resultMap.get(timedeviationtype).add(obj.getString("element.number"));
		}
		return resultMap;
		
	}
}
