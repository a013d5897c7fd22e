/*
 * Fills and computes one imported air/water pollution tax row, writing results back into the same
 * map. setColumnData first finds the enabled pollution base record whose org, wrwlb and wrwmc
 * numbers match the row, and stops with an error if there is none. It then derives the emission
 * amount wrwpfl according to templatefrom, along with equivalents, payable tax, reduction and the
 * amount still due. Rule violations are appended to the shared errors builder without stopping.
 * The helpers read numbers out of nested reference maps, parse decimals, compare strings with
 * blank-equals-blank semantics and take a bill number from the code rule service.
 */
package kd.taxc.tdm.business.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;

public class AirWaterTaxSourceService {
    /**
     * Used only by parseBigDecimal to log a failed decimal conversion.
     */
    private static Log LOGGER = LogFactory.getLog(AirWaterTaxSourceService.class);
    /**
     * Entity name used both to create a blank object and to ask the code rule service for a bill
     * number.
     */
    public final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";

    /**
     * Maps a templatefrom value to the wrwpfljsff numbers for which bzndz is copied from the base
     * record. Templates 4, 5 and 6 have no entry, so they never receive that copy.
     */
    private final Map<String, List<String>> templatefromMap = new HashMap<>();
    public AirWaterTaxSourceService() {
        templatefromMap.put("1", Arrays.asList("201", "202"));
        templatefromMap.put("2", Collections.singletonList("203"));
        templatefromMap.put("3", Collections.singletonList("204"));
    }

    /**
     * Mutates data in place. Callers must pass the candidate base records already loaded with the
     * fields read below, and read errors afterwards, because only a missing base record ends the
     * method early.
     */
    public void setColumnData(Map<String, Object> data, List<DynamicObject> pollutionBaseDatas, StringBuilder errors) {
        String wrwlbNumber = getBaseDataNumber(data, "wrwlb");
        String swrzlNumber = getBaseDataNumber(data, "swrzl");
        String wrwmcNumber = getBaseDataNumber(data, "wrwmc");
        String wrwzszmNumber = getBaseDataNumber(data, "wrwzszm");
        String templatefrom = (String) data.get("templatefrom");

        String orgNumber = getBaseDataNumber(data, "org");
        String jmxzdmhxmmcNumber = getBaseDataNumber(data, "jmxzdmhxmmc");

        DynamicObject pollutionBaseData = null;
        // The first matching record wins. Through isequal, a row with no org number matches a
        // record whose org number is blank.
        for (DynamicObject object : pollutionBaseDatas) {
            boolean isOrgNumber = isequal(object.getString("org.number"), orgNumber);
            boolean isWrwlbNumber = isequal(object.getString("wrwlbNumber"), wrwlbNumber);
            boolean isWrwmcNumber = isequal(object.getString("wrwmcNumber"), wrwmcNumber);
            boolean isEnable = "1".equals(object.getString("enable"));
            if (isOrgNumber && isWrwlbNumber && isWrwmcNumber && isEnable) {
                pollutionBaseData = object;
                break;
            }
        }
        if (pollutionBaseData == null) {
            String error = ResManager.loadKDString("当前排污口数据不存在或排污口数据的数据状态不可用，请前往“涉税数据管理>污染排放信息>排污口基础信息”中维护排污口数据。", "AirWaterTaxSourceService_0", "taxc-tdm-business", new Object[0]);
            errors.append(error).append("\n");
            return;
        }
        // 从排污口基础信息带出标准浓度值
        if (EmptyCheckUtils.isNotEmpty(templatefrom) && EmptyCheckUtils.isNotEmpty(templatefromMap.get(templatefrom))){
            if (swrzlNumber == null) swrzlNumber = "408";
            List<String> codes = templatefromMap.get(templatefrom);

            //水污染种类
            boolean isSwrzlNumber = isequal(pollutionBaseData.getString("entryentity.swrwzl.number"), swrzlNumber);
            //污染物产排放系数来源
            boolean isWrwpfljsffNumber = codes != null && codes.contains(pollutionBaseData.getString("entryentity.wrwpfljsff.number"));
            if (isSwrzlNumber && isWrwpfljsffNumber){
                // The value is stored as a string, and zero is used when the record has no bzndz.
                String bzndz =pollutionBaseData.getBigDecimal("entryentity.bzndz")!=null ? pollutionBaseData.getBigDecimal("entryentity.bzndz").toString() : BigDecimal.ZERO.toString();
                data.put("bzndz",  bzndz);
            }
        }

        Object swrwzl = data.get("swrzl");
        if (swrwzl==null){
            Map<String, Object> swrwzlMap=new HashMap<>(2);
            swrwzlMap.put("importprop", "number");
            swrwzlMap.put("number", "408");
            data.put("swrzl", swrwzlMap);
        }
        DynamicObject wrwzszmObject = null;
        if (wrwzszmNumber != null) {
            wrwzszmObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id,projectname,parent", new QFilter[]{new QFilter("number", "=", wrwzszmNumber)});
        }
        DynamicObject wrwmcObject = null;
        if (wrwmcNumber != null) {
            wrwmcObject = QueryServiceHelper.queryOne("tpo_hbs_bizdef_entry", "id,projectname,parent", new QFilter[]{new QFilter("number", "=", wrwmcNumber)});
        }
        // A found wrwzszm entry takes priority over the wrwmc entry. With neither found there is
        // no equivalent value to look up.
        QFilter[] qFilters = new QFilter[1];
        if (wrwzszmNumber != null && !StringUtils.isEmpty(wrwzszmNumber) && wrwzszmObject != null) {
            qFilters[0] = new QFilter("entry_detail.id", "in", wrwzszmObject.getLong("id"));
        } else if (wrwmcObject != null) {
            qFilters[0] = new QFilter("entry_detail.id", "in", wrwmcObject.getLong("id"));
        }
        DynamicObject tpoHbsBizdef = qFilters[0] == null ? null : QueryServiceHelper.queryOne("tpo_hbs_bizdef", "entry_detail.value", qFilters);
        // Only a positive looked-up value replaces the row's wrwdlz. Otherwise any imported wrwdlz
        // is kept, and it is parsed again later.
        if (tpoHbsBizdef != null && tpoHbsBizdef.getBigDecimal("entry_detail.value") != null && BigDecimal.ZERO.compareTo(tpoHbsBizdef.getBigDecimal("entry_detail.value")) < 0) {
            data.put("wrwdlz", tpoHbsBizdef.getBigDecimal("entry_detail.value").setScale(10, RoundingMode.HALF_UP).toString());
        }

        //移动源：合计C排放量 = 季度使用数量 * 稳定系数
        if ("2".equals(templatefrom)) {
            String wrwdw = (String) data.get("wrwdw");
            // 季度使用数量
            BigDecimal jsjc = parseBigDecimal(data, "jsjc");
            // 颗粒物稳定系数 cpwxs   nox总稳定系数cwxs
            BigDecimal cpwxs;
            // cwxs takes precedence over pwxs, and syxs records which of the two was used.
            if (data.get("cwxs")==null){
                cpwxs = parseBigDecimal(data, "pwxs").setScale(8, RoundingMode.HALF_UP);
                data.put("syxs", "pwxs");
            }else {
                cpwxs = parseBigDecimal(data, "cwxs").setScale(8, RoundingMode.HALF_UP);
                data.put("syxs", "cwxs");
            }

            // Unit factor relative to kg = 1. Any unit other than ton, kg or g uses 0.000001.
            // Example: jsjc 200, coefficient 0.5 and unit g give 200 × 0.5 × 0.001 = 0.100000000.
            BigDecimal hsz;
            if ("ton".equals(wrwdw)) {
                hsz = BigDecimal.valueOf(1000);
            } else if ("kg".equals(wrwdw)) {
                hsz = BigDecimal.ONE;
            } else if ("g".equals(wrwdw)) {
                hsz = BigDecimal.valueOf(0.001);
            } else {
                hsz = BigDecimal.valueOf(0.000001);
            }
            data.put("wrwpfl", jsjc.multiply(cpwxs).multiply(hsz).setScale(9, RoundingMode.HALF_UP));
        }

        // Parsed before the template branches. The same value is written back at the end, after
        // the reduction logic.
        BigDecimal dwseNumber = parseBigDecimal(data, "dwse").setScale(6, RoundingMode.HALF_UP);

        if ("4".equals(templatefrom)) {
            // 排放量alias天然气使用量
            BigDecimal emissionsNumber = parseBigDecimal(data, "emissions").setScale(6, RoundingMode.HALF_UP);
            data.put("emissions", emissionsNumber);

            // Only this pollutant multiplies by sdcbbs, e.g. 1000 × 0.0025 = 2.500000000. Every
            // other pollutant uses the emissions figure directly.
            if ("4020307".equals(wrwmcNumber)) {
                BigDecimal sdcbbsNumber = parseBigDecimal(data, "sdcbbs").setScale(8, RoundingMode.HALF_UP);
                data.put("sdcbbs", sdcbbsNumber);
                BigDecimal wrwpfl4 = emissionsNumber.multiply(sdcbbsNumber).setScale(9, RoundingMode.HALF_UP);
                data.put("wrwpfl", wrwpfl4);
            } else {
                data.put("wrwpfl", emissionsNumber);
            }
        }

        BigDecimal jmbl = BigDecimal.ZERO;
        if ("1".equals(templatefrom)) {
            //固定源数据处理
            // 排放量alias煤、油炭炉灶耗用量
            BigDecimal emissionsNumber = parseBigDecimal(data, "emissions").setScale(6, RoundingMode.HALF_UP);
            data.put("emissions", emissionsNumber);
            // DZ实测浓度均值
            BigDecimal scndzNumber = parseBigDecimal(data, "scndz").setScale(8, RoundingMode.HALF_UP);
            data.put("scndz", scndzNumber);
            // DZ颗粒物浓度
            BigDecimal yjndzNumber = parseBigDecimal(data, "yjndz").setScale(8, RoundingMode.HALF_UP);
            data.put("yjndz", yjndzNumber);

            // DZ折算浓度
            BigDecimal zgndzNumber = parseBigDecimal(data, "zgndz").setScale(8, RoundingMode.HALF_UP);
            data.put("zgndz", zgndzNumber);
            BigDecimal bzndzNumber = parseBigDecimal(data, "bzndz").setScale(8, RoundingMode.HALF_UP);
            if (jmxzdmhxmmcNumber != null) {
                if ("16064006".equals(jmxzdmhxmmcNumber)) {// 减征25%
                    // Passes only when zgndz ≤ bzndz and 0.5·bzndz ≤ yjndz < 0.7·bzndz. With bzndz
                    // 100, yjndz 60 passes and 70 fails. The ratio is set even when the error is
                    // appended.
                    if (bzndzNumber.compareTo(zgndzNumber) < 0 || yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.5))) < 0 || (yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.7))) >= 0)) {
                        String error = ResManager.loadKDString("当前排放数据不满足减免税政策条件，请确认已录入的信息。", "NewAirWaterPollutionImportPlugin_42", "taxc-tdm-formplugin", new Object[0]);
                        errors.append(error).append("\n");
                    }
                    jmbl = BigDecimal.valueOf(0.25);
                } else if ("16064007".equals(jmxzdmhxmmcNumber)) {// 减征50%
                    // Passes only when zgndz ≤ bzndz and yjndz < 0.5·bzndz. As above, 0.5 is
                    // applied even when the check fails.
                    if (bzndzNumber.compareTo(zgndzNumber) < 0 || yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.5))) >= 0) {
                        String error = ResManager.loadKDString("当前排放数据不满足减免税政策条件，请确认已录入的信息。", "NewAirWaterPollutionImportPlugin_42", "taxc-tdm-formplugin", new Object[0]);
                        errors.append(error).append("\n");
                    }
                    jmbl = BigDecimal.valueOf(0.5);
                }
            }

            // With a test report and three positive concentrations, the code is derived from the
            // figures and overrides any declared code and ratio, also for the checks below.
            if (data.get("testreport") != null && ((Boolean) data.get("testreport"))) {
                if ((BigDecimal.ZERO.compareTo(zgndzNumber) < 0) && (BigDecimal.ZERO.compareTo(bzndzNumber) < 0) && (BigDecimal.ZERO.compareTo(yjndzNumber) < 0)) {
                    HashMap<Object, Object> jmxzdmhxmmcAdd = new HashMap<>();
                    jmxzdmhxmmcAdd.put("importprop", "number");
                    // 折算浓度 小于等于 标准浓度 并且 大于等于 标准的50%，小于标准的70%       减征25%
                    if ((bzndzNumber.compareTo(zgndzNumber) >= 0) && (yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.5))) >= 0) && (yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.7))) < 0)) {
                        jmxzdmhxmmcAdd.put("number", "16064006");
                        data.put("jmxzdmhxmmc", jmxzdmhxmmcAdd);
                        jmbl = BigDecimal.valueOf(0.25);
                        jmxzdmhxmmcNumber = "16064006";
                    }

                    // 折算浓度 小于等于 标准浓度 并且 小于标准浓度50%       减征50%
                    if ((bzndzNumber.compareTo(zgndzNumber) >= 0) && (yjndzNumber.compareTo(bzndzNumber.multiply(BigDecimal.valueOf(0.5))) < 0)) {
                        jmxzdmhxmmcAdd.put("number", "16064007");
                        data.put("jmxzdmhxmmc", jmxzdmhxmmcAdd);
                        jmbl = BigDecimal.valueOf(0.5);
                        jmxzdmhxmmcNumber = "16064007";
                    }
                }
            }
            // Template 1 takes wrwpfl from the row as given and only rescales it.
            data.put("wrwpfl", parseBigDecimal(data, "wrwpfl").setScale(9, RoundingMode.HALF_UP));
        }
        if ("5".equals(templatefrom)) {
            // Template 5 multiplies tzl by qcpwxs. Missing or unparseable inputs count as zero, so
            // the result is zero.
            data.put("wrwpfl", parseBigDecimal(data, "tzl").multiply(parseBigDecimal(data, "qcpwxs")).setScale(9, RoundingMode.HALF_UP));// 排放量  = 吨重*重型稳定系数
        }

        if (jmxzdmhxmmcNumber != null) {
            // 其他减免性质  减免比例为100%
            if (StringUtils.isNotEmpty(jmxzdmhxmmcNumber) && !"16064006".equals(jmxzdmhxmmcNumber) && !"16064007".equals(jmxzdmhxmmcNumber)) {
                jmbl = BigDecimal.ONE;
            }

            // 无依据减免
            if ("16064004".equals(jmxzdmhxmmcNumber)) {
                // Removing the key means the row carries no reduction code at all, and the ratio
                // falls back to zero.
                data.remove("jmxzdmhxmmc");
                jmbl = BigDecimal.ZERO;
            }
        }

        if ("6".equals(templatefrom)) {
            // 使用面积
            BigDecimal constructionarea = parseBigDecimal(data, "constructionarea");
            // 特征系数
            BigDecimal characteristiccoefficien = parseBigDecimal(data, "characteristiccoefficien");
            // Unlike the other templates, this product is stored without rescaling.
            data.put("wrwpfl", constructionarea.multiply(characteristiccoefficien)); // 排放量
            if (wrwzszmObject != null) {
                // Checked only when the wrwzszm number resolved to an entry. An unresolved number
                // skips the check.
                boolean isWrwzszmNumber = isequal(pollutionBaseData.getString("entryentity.zszm.number"), wrwzszmNumber);
                if (!isWrwzszmNumber) {
                    String error = ResManager.loadKDString("税源编号与征收子目不匹配。", "NewAirWaterPollutionImportPlugin_68", "taxc-tdm-formplugin", new Object[0]);
                    errors.append(error).append("\n");
                }
            }
        }

        Date date = null;
        Object month = data.get("month");
        // Accepts either a date string or a Date. Any other type leaves date null when it is
        // passed to DateUtils.
        if (month instanceof String) {
            date = DateUtils.stringToDate2((String) month);
        } else if (month instanceof Date) {
            date = (Date) month;
        }
        // Normalizes the row to a whole month: month becomes its first day and monthend its last.
        data.put("month", DateUtils.format(DateUtils.getFirstDateOfMonth(date)));
        data.put("monthend", DateUtils.format(DateUtils.getLastDateOfMonth1(date)));
        // Links the row to the matched base record by id rather than by number.
        HashMap<Object, Object> number1 = new HashMap<>();
        number1.put("importprop", "id");
        number1.put("id", pollutionBaseData.get("id"));
        data.put("number1", number1);
        data.put("name", pollutionBaseData.get("name"));
        HashMap<Object, Object> pfksszgswjg = new HashMap<>();
        pfksszgswjg.put("id", pollutionBaseData.get("pfksszgswjg"));
        data.put("pfksszgswjg", pfksszgswjg);
        data.put("pfknum", pollutionBaseData.get("pfknum"));
        //污染物名称
        String wrwname = wrwmcObject != null ? wrwmcObject.getString("projectname") : "";
        String hygcpfwrwmc = (String) data.get("hygcpfwrwmc");
        String sbbnum=(String)data.get("sbbnum");
        if ("407".equals(wrwmcNumber)) {// 移动源，合计C情况下，污染物名称随相关的取值变动
            wrwname = hygcpfwrwmc;
        }
        if ("405".equals(wrwmcNumber)) {// 固定源，合计C情况下，污染物名称随相关的取值变动
            wrwname = sbbnum;
        }
        data.put("wrwname", wrwname);

        HashMap<Object, Object> wrwpfljsff = new HashMap<>();
        wrwpfljsff.put("id", pollutionBaseData.get("entryentity.wrwpfljsff"));
        data.put("wrwpfljsff", wrwpfljsff);
        data.put("wrwdlz", parseBigDecimal(data, "wrwdlz").setScale(10, RoundingMode.HALF_UP));
        BigDecimal wrwdls = BigDecimal.ZERO;
        // A zero wrwdlz leaves wrwdls at zero instead of dividing. Example: wrwpfl 2.5 and wrwdlz
        // 0.95 give 2.631579.
        if (!(BigDecimal.ZERO.compareTo(parseBigDecimal(data, "wrwdlz")) == 0)){
            wrwdls = parseBigDecimal(data, "wrwpfl").divide(parseBigDecimal(data, "wrwdlz"), 6, RoundingMode.HALF_UP);
        }
        data.put("wrwdls", wrwdls);
        dwseNumber = dwseNumber.setScale(6, RoundingMode.HALF_UP);
        data.put("dwse", dwseNumber);
        // Continuing the example with dwse 1.2: ynse = 3.16. A ratio of 0.25 then gives jmse 0.79,
        // and with bqyjse 0 the amount due, bqybtse, is 2.37.
        BigDecimal ynse = wrwdls.multiply(dwseNumber).setScale(2, RoundingMode.HALF_UP);
        data.put("ynse", ynse);
        data.put("jmbl", jmbl);
        BigDecimal jmse = ynse.multiply(jmbl).setScale(2, RoundingMode.HALF_UP);
        data.put("jmse", jmse);
        // For template 1 without a test report, there is no reduction.
        if ("1".equals(templatefrom) && !Boolean.TRUE.equals(data.get("testreport"))){
            // Only a Boolean TRUE counts as a test report here. The reduction is cleared after
            // jmse was computed, so jmse is reassigned so that bqybtse below uses zero.
            data.put("jmxzdmhxmmc",null);
            data.put("jmbl",BigDecimal.ZERO);
            data.put("jmse",jmse = BigDecimal.ZERO);
        }
        BigDecimal bqyjse = parseBigDecimal(data, "bqyjse").setScale(2, RoundingMode.HALF_UP);
        data.put("bqyjse", bqyjse);
        data.put("bqybtse", ynse.subtract(jmse).subtract(bqyjse).setScale(2, RoundingMode.HALF_UP));
        // Fixed status values mark the row as imported, enabled and not yet on a declaration.
        data.put("sbbbillno", ResManager.loadKDString("未生成申报表", "NewAirWaterPollutionImportPlugin_66", "taxc-tdm-formplugin", new Object[0]));
        data.put("datasource", "2");
        data.put("enable", "1");
        // A new bill number is requested for every processed row.
        data.put("billno", getBillNo());
    }

    private String getBaseDataNumber(Map<String, Object> data, String name) {
        Object object = data.get(name);
        // JSONObject is tested first because it is itself a Map. A Map without a number key yields
        // the string "null", not null, and any other type or a missing key yields null.
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject != null) {
                return jsonObject.getString("number");
            }
        } else if (object instanceof Map) {
            Map<String, Object> mapObject = (Map<String, Object>) object;
            if (mapObject != null) {
                return String.valueOf(mapObject.get("number"));
            }
        }
        return null;
    }

    private String getBillNo() {
        // A blank entity of the target type is built only to give the code rule service an object
        // to number.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(TDM_POLLUTION_AIR_WATER);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(TDM_POLLUTION_AIR_WATER, object, null);
    }

    private boolean isequal(String sourceField, String targetField) {
        // A non-blank source must equal the target exactly. A blank or null source matches only a
        // blank or null target.
        if (StringUtils.isNotBlank(sourceField)) {
            return sourceField.equals(targetField);
        } else {
            return StringUtils.isBlank(targetField);
        }
    }

    public static BigDecimal parseBigDecimal(Map<String, Object> rowData, String key) {
        Object object = rowData.get(key);
        if (object instanceof String) {
            String string = (String) object;
            // Only plain decimals with an optional leading minus are parsed, so "1e3", "+5", ".5",
            // "1,000" and padded strings become zero. Non-String, non-BigDecimal values such as
            // Double or Integer also become zero.
            if (string.matches("-?\\d+(\\.\\d+)?")) {
                try {
                    return new BigDecimal(string);
                } catch (NumberFormatException e) {
                    LOGGER.error("NumberFormatException", e);
                    return BigDecimal.ZERO;
                }
            }
        } else if (object instanceof BigDecimal) {
            // A BigDecimal is returned as the same instance, and callers rescale it into a new
            // value.
            return (BigDecimal) object;
        }
        return BigDecimal.ZERO;
    }
}
