/*
 * Fills import row maps from pollution-source base data. getPollutionBaseData fetches base records
 * by number. getBizDef maps a business definition's detail rows by sub-number. setColumnData
 * writes defaults, references taken from one base row, and a unit amount (dwse) into a row. It
 * then derives the amounts in a chain through the row map itself: quantities are rounded first,
 * the discharge amount is built from them, payable and reduced tax come from the discharge and
 * unit amount, and the amount still due comes from those. parseBigDecimal reads any row value as a
 * BigDecimal and falls back to zero.
 */
package kd.taxc.tdm.business.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class SolidWasteService {
    private static Log LOGGER = LogFactory.getLog(SolidWasteService.class);

    /**
     *
     * @param numberList 污染源基础资料编码
     */
    public static DynamicObjectCollection getPollutionBaseData(List<Object> numberList){
        QFilter filter = new QFilter("number", "in", numberList);
        // The aliases pfksszgswjgNumber, wrwlbNumber and wrwmcNumber are the keys setColumnData
        // and callers read back from each returned row.
        String selectPros = "id,org,org.number,number," +
                "pfksszgswjg,pfksszgswjg.number as pfksszgswjgNumber,pfknum,name," +
                "entryentity.wrwlb.number as wrwlbNumber," +
                "entryentity.swrwzl.number,entryentity.wrwpfljsff,entryentity.wrwpfljsff.number," +
                "entryentity.wrwmc,entryentity.wrwmc.number as wrwmcNumber,entryentity.zszm,entryentity.zszm.number," +
                "entryentity.bzndz," +
                "startdate,enddate,enable";
        DynamicObjectCollection datas = QueryServiceHelper.query("tcret_pollution_basedata", selectPros, new QFilter[]{filter});
        // Callers get an empty collection instead of null, so they can iterate without a null
        // check.
        return datas != null ? datas : new DynamicObjectCollection() ;
    }

    /**
     * Expects rowData to hold the raw imported values and pollutionBaseData to be one row from
     * getPollutionBaseData. bizDef is the sub-number map from getBizDef and is used only when the
     * base row has no levy sub-item. The row map is changed in place. The derived-amount steps at
     * the end must stay after dwse is set and in their present order, because each one reads
     * values written just before it.
     */
    public static void setColumnData(Map<String, Object> rowData,Map<String, DynamicObject> bizDef, DynamicObject pollutionBaseData){
        rowData.put("status","A");
        rowData.put("enable","1");
        rowData.put("sbbbillno", ResManager.loadKDString("未生成申报表","SolidWasteImportPlugin_11",
                "taxc-tdm-formplugin",new Object[0]));
        rowData.put("maindataid",0L); // 主表id
        Date date = null;
        // month may arrive as text or as a Date; any other type, or null, leaves endmonth unset.
        Object month = rowData.get("month");
        if (month instanceof String) {
            date = DateUtils.stringToDate2((String) month);
        } else if (month instanceof Date) {
            date = (Date) month;
        }
        if (date != null) {
            rowData.put("endmonth", DateUtils.trunc(DateUtils.getLastDateOfMonth(date)));
        }
        Map<String, Object> pfksszgswjg = new HashMap<>(2);
        pfksszgswjg.put("number", pollutionBaseData.getString("pfksszgswjgNumber"));
        rowData.put("pfksszgswjg",pfksszgswjg);
        rowData.put("pfknumber",pollutionBaseData.get("pfknum"));
        rowData.put("pfkname",pollutionBaseData.get("name"));
        Map<String, Object> wrwlb = new HashMap<>(2);
        wrwlb.put("number", pollutionBaseData.get("wrwlbNumber"));
        rowData.put("wrwlb",wrwlb);
        Map<String, Object> pollutiondata = new HashMap<>(2);
        pollutiondata.put("number", pollutionBaseData.get("number"));
        rowData.put("pollutiondataid",pollutiondata);
        // These four quantities are replaced by their six-decimal, half-up rounded values before
        // getWrwpfl reads them, so the discharge amount is built from the rounded figures; missing
        // or non-numeric entries become 0.000000.
        rowData.put("bydtfwcsl",getScale(parseBigDecimal(rowData,"bydtfwcsl"),6));
        rowData.put("bygtfwccl",getScale(parseBigDecimal(rowData,"bygtfwccl"),6));
        rowData.put("bygtfwczl",getScale(parseBigDecimal(rowData,"bygtfwczl"),6));
        rowData.put("bygtfwzhlyl",getScale(parseBigDecimal(rowData,"bygtfwzhlyl"),6));
        rowData.put("bqyjse",getScale(parseBigDecimal(rowData,"bqyjse"),2));
        // 单位税额：基础资料未配置征收子目时按污染物名称取业务定义值
        if (pollutionBaseData.get("entryentity.zszm") == null || pollutionBaseData.getLong("entryentity.zszm") == 0) {
            // wrwmc may be a fastjson JSONObject or a plain Map carrying a number; any other shape
            // yields an empty key. When the key has no entry in bizDef, dwse stays unset and later
            // counts as zero.
            Object object = rowData.get("wrwmc");
            String zszmNumber = "";
            if (object instanceof JSONObject){
                zszmNumber = ((JSONObject) object).getString("number");
            } else if (object instanceof Map){
                Object number = ((Map) object).get("number");
                zszmNumber = number != null ? number.toString() : "";
            }
            DynamicObject dynamicObject = bizDef.get(zszmNumber);
            if (dynamicObject != null) {
                rowData.put("dwse",dynamicObject.getBigDecimal("value"));
            }
        } else {
            // With a configured sub-item, the unit amount is the value of the first detail row
            // whose sub-number matches, searched across all business definitions; no match leaves
            // dwse unset.
            QFilter filter = new QFilter("entry_detail.subnumber", "=", pollutionBaseData
                    .getString("entryentity.zszm.number"));
            DynamicObjectCollection custConst = QueryServiceHelper.query("tpo_hbs_bizdef",
                    "entry_detail.value as value",
                    new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(custConst)) {
                rowData.put("dwse",custConst.get(0).getBigDecimal("value"));
            }
        }

        // Worked example: received 10, stored 3 and disposed 2 give a discharge of 5. With dwse 25
        // the payable tax is 125.00, a use amount of 1 gives a reduction of 25.00, and prepaid 10
        // leaves 90.00 due.
        rowData.put("wrwpfl",getScale(getWrwpfl(rowData),6));
        rowData.put("ynse",getScale(getYnse(rowData),2));
        rowData.put("jmse",getScale(getJmse(rowData),2));
        rowData.put("bqybtse",getScale(getBqybtse(rowData),2));
    }

    /**
     * Keys each detail row of the business definition with this number by its sub-number. The map
     * is empty when nothing matches, and Collectors.toMap throws IllegalStateException if two rows
     * share a sub-number.
     */
    public static Map<String,DynamicObject> getBizDef(String number){
        Map<String, DynamicObject> result = new HashMap<>(16);
        QFilter filter = new QFilter("number", "=", number);
        DynamicObjectCollection custConst = QueryServiceHelper.query("tpo_hbs_bizdef",
                "entry_detail.subnumber as subnumber," +
                        "entry_detail.value as value, entry_detail.projectname as projectname",
                new QFilter[]{filter});
        if (CollectionUtils.isEmpty(custConst)) {
            return result;
        }
        result = custConst.stream().collect(
                Collectors.toMap( e -> e.getString("subnumber"),e -> e));
        return result;
    }

    private static BigDecimal getWrwpfl(Map<String,Object> rowData){
        return parseBigDecimal(rowData,"bydtfwcsl").subtract(parseBigDecimal(rowData,"bygtfwccl"))
                .subtract(parseBigDecimal(rowData,"bygtfwczl"));
    }

    private static BigDecimal getYnse(Map<String,Object> rowData){
        return parseBigDecimal(rowData,"wrwpfl").multiply(parseBigDecimal(rowData,"dwse"));
    }

    private static BigDecimal getJmse(Map<String,Object> rowData){
        return parseBigDecimal(rowData,"bygtfwzhlyl").multiply(parseBigDecimal(rowData,"dwse"));
    }

    private static BigDecimal getBqybtse(Map<String,Object> rowData){
        return parseBigDecimal(rowData,"ynse").subtract(parseBigDecimal(rowData,"jmse"))
                .subtract(parseBigDecimal(rowData,"bqyjse"));
    }

    /**
     * Half-up rounding: 2.345 at scale 2 becomes 2.35, and -2.345 becomes -2.35.
     */
    private static BigDecimal getScale(BigDecimal decimal,int newScale){
        return decimal.setScale(newScale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Only BigDecimal values and strings of an optional minus, digits and an optional fractional
     * part are read. Null, other numeric types such as Integer or Double, and strings like "1e3",
     * "+5" or "1,000" all yield zero. The pattern already screens the text, so the catch is only a
     * fallback.
     */
    public static BigDecimal parseBigDecimal(Map<String,Object> rowData,String key) {
        Object object = rowData.get(key);
        if (object instanceof String){
            String string = (String)object;
            if (string.matches("-?\\d+(\\.\\d+)?")) {
                try {
                    return new BigDecimal(string);
                } catch (NumberFormatException e) {
                    LOGGER.error("NumberFormatException",e);
                }
            }
        } else if (object instanceof BigDecimal){
            return (BigDecimal)object;
        }
        return BigDecimal.ZERO;
    }
}
