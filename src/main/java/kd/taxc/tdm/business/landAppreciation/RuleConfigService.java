/*
 * Turns land-appreciation rule configurations into range conditions and matches a sale record
 * against them to get tax states. queryOneFitRuleByProject finds the rule for an org and project.
 * loadRuleConfig converts each of that rule's entry rows into a RulesDto holding Guava ranges
 * keyed by the constants below. getSaleStateByRuleConfig then filters those DTOs against one
 * record's values. The service keeps no instance state, and the RulesDto list is the only data
 * passed between the steps.
 */
package kd.taxc.tdm.business.landAppreciation;

import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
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

public class RuleConfigService {

    public static final String AREA = "area";
    public static final String PRICE = "price";
    public static final String TOTALPRICE = "totalprice";
    public static final String PLOTRATIO = "plotratio";
    public static final String MINAREA = "minarea";
    public static final String MAXAREA = "maxarea";
    public static final String MINPRICE = "minprice";
    public static final String MAXPRICE = "maxprice";
    public static final String MINTOTALPRICE = "mintotalprice";
    public static final String MAXTOTALPRICE = "maxtotalprice";
    public static final String MINPLOTRATIO = "minplotratio";
    public static final String MAXPLOTRATIO = "maxplotratio";
    public static final String TAXSTATE = "taxstate";
    public static final String ENTRYENTITYMAP = "entryentitymap";
    /**
     * Used in place of a zero maximum, so a max of zero in the configuration means no upper limit.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.9999999999");
    public static final String SIGNING = "signing";
    private static final String TCEPT_RULE_CONFIG = "tcept_rule_config";
    private static final String TCEPT_PROJ_SHARPLAN = "tcept_proj_sharplan";


    /**
     * 加载规则配置条件
     *
     * @param rule 计税单元所适用的规则配置
     * @return 将规则配置映射为列表 并且将数字转为范围对象
     */
    public List<RulesDto> loadRuleConfig(DynamicObject rule) {
        DynamicObjectCollection entryentitymap = rule.getDynamicObjectCollection(ENTRYENTITYMAP);
        List<RulesDto> list = new ArrayList<>();
        for (DynamicObject object : entryentitymap
        ) {
            // getSaleStateByRuleConfig reads these ranges back under the same constant keys.
            Map<String, Range> map = new HashMap<>(16);
            map.put(AREA, getRange(object.getBigDecimal(MINAREA), object.getBigDecimal(MAXAREA)));
            map.put(PRICE, getRange(object.getBigDecimal(MINPRICE), object.getBigDecimal(MAXPRICE)));
            map.put(TOTALPRICE, getRange(object.getBigDecimal(MINTOTALPRICE), object.getBigDecimal(MAXTOTALPRICE)));
            map.put(PLOTRATIO, getRange(object.getBigDecimal(MINPLOTRATIO), object.getBigDecimal(MAXPLOTRATIO)));
            map.put(SIGNING, getRangeDate(object.getDate("signingstart"), object.getDate("signingend")));
            RulesDto rulesDto = new RulesDto();
            rulesDto.setTaxState(object.getString(TAXSTATE));
            rulesDto.setMap(map);
            // Each sale-use entry in the multi-select field contributes its base-data id. A
            // condition applies only to records whose sale-use id is in this list.
            rulesDto.setSalestateIds(object.getDynamicObjectCollection("salestate").stream().map(ss -> ss.getLong("fbasedataid_id")).collect(Collectors.toList()));
            rulesDto.setKszc(object.getString("selfholdstate"));
            list.add(rulesDto);
        }
        return list;
    }

    /**
     * @param xsytId      销售用途
     * @param kszc        是否自持
     * @param qyrq        签约日期
     * @param conditions  来自于用loadRuleConfig的结果
     * @param area        实际面积
     * @param totalprice  合同签订总价
     * @param price       单价=总价/面积
     * @param plotratio   容积率
     * @return 满足条件的计税状态
     */
    public List<String> getSaleStateByRuleConfig(Long xsytId, String kszc, Date qyrq, List<RulesDto> conditions, BigDecimal area, BigDecimal totalprice, BigDecimal price, BigDecimal plotratio) {
        // A condition passes only if it lists the sale-use id, its self-held flag equals kszc, and
        // area, unit price and total price all fall inside their ranges. A null area, price or
        // total price rejects every condition, while a null signing date skips the date check. Tax
        // states are returned in condition order, with duplicates kept.
        return conditions
                .stream()
                .filter(s -> s.getSalestateIds().contains(xsytId))
                .filter(s -> s.getKszc().equals(kszc))
                .filter(s -> {
                    Map<String, Range> map = s.getMap();
                    boolean areaMatched = area != null ? map.get(AREA).test(area) : false;
                    boolean priceMatched = price != null ? map.get(PRICE).test(price) : false;
                    boolean totalpriceMatched = totalprice != null ? map.get(TOTALPRICE).test(totalprice) : false;
                    boolean signingMatched = qyrq != null ? map.get(SIGNING).test(qyrq) : true;
                    return areaMatched && priceMatched && totalpriceMatched && signingMatched;
                })
                .map(s -> s.getTaxState()).collect(Collectors.toList());
    }

    /**
     * The range is open at min and closed at the effective max. For example, min 100 and max 0
     * give (100, MAX_VALUE], so 100 fails and 100.01 passes, while min 0 and max 200 give (0,
     * 200], so 200 passes. Guava throws IllegalArgumentException when min exceeds the effective
     * max.
     */
    private Range<BigDecimal> getRange(BigDecimal min, BigDecimal max) {
        return Range.openClosed(min, BigDecimal.ZERO.compareTo(max) == 0 ? MAX_VALUE : max);
    }

    /**
     * Unlike getRange, this range is closed at both ends, and a missing bound leaves that side
     * open. Only a start gives [start, +inf), only an end gives (-inf, end], and neither gives a
     * range that matches every date.
     */
    private Range<Date> getRangeDate(Date min, Date max) {
        if (min == null && max != null)
            return Range.atMost(max);
        else if (min != null && max == null)
            return Range.atLeast(min);
        else if (min == null && max == null)
            return Range.all();
        else
            return Range.closed(min, max);

    }

    /**
     * 根据项目id查询适用的规则配置
     *
     * @param orgId     组织id
     * @param projectid 项目id
     * @return 适用的规则配置，没有则返回null
     */
    public DynamicObject queryOneFitRuleByProject(Long orgId, Long projectid) {
        // The first query looks only for a private rule bound directly to this org and project
        // that is approved (status C), enabled, and has a purpose containing nssb.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter proFilter = new QFilter("project", "=", projectid);
        QFilter ruleFilter = new QFilter("ruletype", "in", "private");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFiler = new QFilter("enable", "=", "1");
        QFilter rulepurposeFiler = new QFilter("rulepurpose", "like", "%nssb%");
        DynamicObject queryOne = QueryServiceHelper.queryOne(TCEPT_RULE_CONFIG, "id",
                new QFilter[]{orgFilter, ruleFilter, proFilter, statusFilter, enableFiler, rulepurposeFiler});
        Long resultPk;
        if (queryOne != null) {
            resultPk = queryOne.getLong("id");
        } else {
            //获取共享项目的id的数据
            QFilter shareOrgFilter = new QFilter("orgentity.org", "=", orgId);
            QFilter shareProFilter = new QFilter("projectentity.project", "=", projectid);
            // Matching share plans must themselves be approved and enabled. Each one yields the
            // rule ids in its rule entry, and the private ruletype filter is not applied to those
            // rules.
            DynamicObjectCollection sharePlans = QueryServiceHelper.query(TCEPT_PROJ_SHARPLAN, "ruleentity.rule ruleid",
                    new QFilter[]{shareOrgFilter, shareProFilter, statusFilter,enableFiler});
            List<Long> ruleid = sharePlans.stream().map(a -> a.getLong("ruleid")).collect(Collectors.toList());
            QFilter ids = new QFilter("id", "in", ruleid);
            // queryOne returns a single row, so if several shared rules pass the filters, only one
            // is used.
            DynamicObject queryRule = QueryServiceHelper.queryOne(TCEPT_RULE_CONFIG, "id",
                    new QFilter[]{ids, statusFilter, enableFiler, rulepurposeFiler});
            resultPk = queryRule != null ? queryRule.getLong("id") : null;
        }

        // Only the id was queried above. The full rule, including its entry rows, is loaded here
        // so that loadRuleConfig can read entryentitymap.
        if (resultPk != null) {
            return BusinessDataServiceHelper.loadSingle(resultPk, TCEPT_RULE_CONFIG);
        } else {
            return null;
        }
    }

}
