/*
 * Scheduled task that computes tax data elements over past periods measured from the run time. It
 * loads the time-calculation configs valid now, picks each config's due elements and groups them
 * by time-offset type. For each group it derives a start and end date and passes the elements and
 * the config's org ids to EleCalDailogHelper.calculateElement. One currentDate is used throughout,
 * so every config in a run shares the same reference time.
 */
package kd.taxc.tdm.business.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tdm.business.element.ElementTimeCalBussiness;
import kd.taxc.tdm.common.helper.EleCalDailogHelper;

/**
 * 计算数据考核
 */
public class TdmElementTimeCalTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Date currentDate = new Date();

        //查询满足执行时间要素
        DynamicObject[] dynamicObjects = ElementTimeCalBussiness.loadValidTimeCal(currentDate);
        // With no valid config there is nothing to compute.
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            return;
        }
        for (DynamicObject dyn : dynamicObjects) {
            List<DynamicObject> dueElements = ElementTimeCalBussiness.filterElementByComputingnode(dyn, currentDate);

            Map<String, List<String>> groupByTimedeviationtypeMap = ElementTimeCalBussiness.groupByTimedeviationtype(dueElements);

            Set<Map.Entry<String, List<String>>> entries = groupByTimedeviationtypeMap.entrySet();

            //要素指标计算维度
            DynamicObjectCollection orgentity = dyn.getDynamicObjectCollection("orgentity");
            // Every time-offset group of this config is computed for this same org list.
            List<String> orgList = orgentity.stream().map(o -> o.getString("org.id")).collect(Collectors.toList());

            //进行要素指标计算
            for (Map.Entry<String, List<String>> entry : entries) {
                String timedeviationtype = entry.getKey();

                Date startDate = null;
                Date endDate = null;

                // For a run in month M, type 1 covers all of M-1, type 2 runs from the first day
                // of M-3 to the end of M-1 (three full months), and type 3 runs from the first day
                // of M-6 to the end of M-1. Type 4 covers the whole previous calendar year.
                if ("1".equalsIgnoreCase(timedeviationtype)) {
                    //上期月
                    startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(currentDate, -1));
                    endDate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(currentDate, -1));
                } else if ("2".equalsIgnoreCase(timedeviationtype)) {
                    //前3个月
                    startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(currentDate, -3));
                    endDate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(currentDate, -1));
                } else if ("3".equalsIgnoreCase(timedeviationtype)) {
                    //前6个月
                    startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(currentDate, -6));
                    endDate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(currentDate, -1));
                } else if ("4".equalsIgnoreCase(timedeviationtype)) {
                    //去年
                    startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(currentDate, -1));
                    endDate = DateUtils.getLastDateOfYear(DateUtils.addYear(currentDate, -1));
                }

                // An unrecognized type leaves both dates null, and the calculation is still
                // called.
                EleCalDailogHelper.calculateElement(entry.getValue(), orgList, startDate, endDate);
            }
        }
    }
}
