/*
 * Computes and confirms monthly tax depreciation on asset tax accounting cards (entity
 * tdm_asset_taxc_card). calcdepreciation loads the cards and filters them through calcValidate. It
 * marks them in progress and runs calcDepreciation on each in ascending period order, so a card
 * can read the figures its previous month's card already saved. confirmdepreciation filters
 * through confirmValidate, then runs confirmDepreciation inside one transaction, which writes each
 * card's figures into the tax and actual depreciation tables keyed by organisation, asset code and
 * period. A card's depreciationstatus is "3" while calculating, "1" after calculation, "0" after a
 * failed calculation and "2" once confirmed.
 */
package kd.taxc.tdm.business.assettaxcard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * @description： 资产税会计卡片服务类
 */
public class AssetTaxCardService {

    /**
     * Used only by confirmdepreciation, to record the throwable of a rolled-back batch.
     */
    private static final Log log = LogFactory.getLog(AssetTaxCardService.class);

    // 折旧方法为“年限平均法”
    private static final String DEPRECIATION_METHOD_NXPJF = "TD-001";
    // 折旧方法为“年数总和法”
    private static final String DEPRECIATION_METHOD_NSZHF = "TD-002";
    // 折旧方法为“双倍余额递减法”
    private static final String DEPRECIATION_METHOD_SBYEDJF = "TD-003";
    // 一般折旧
    private static final String YBZJ = "ybzj";
    // 加速折旧
    private static final String JSZJ = "jszj";

    /**
     * 获取上一个月资产卡片数据
     * @param assetdataid 资产台账id
     * @param taxaccountingbook 核算账簿（税）
     * @param accountingperiod 核算期间
     * @return
     */
    public DynamicObject queryLastMonthTaxCardData(long assetdataid, String taxaccountingbook, Date accountingperiod) {
        // Steps back one month and filters on that whole month, from its first to its last date,
        // so a card stored on any day of the previous month matches.
        Date lastMonth = DateUtils.addMonth(accountingperiod, -1);
        QFilter q1 = new QFilter("assetdata", "=", assetdataid);
        QFilter q2 = new QFilter("taxaccountingbook", "=", taxaccountingbook);
        QFilter q3 = new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfMonth(lastMonth))
                .and("accountingperiod", "<=", DateUtils.getLastDateOfMonth(lastMonth));
        // queryOne fetches only the id; loadSingle then reads the full card, so callers can use
        // fields such as taxdepreciatedperiods, taxthisyeardepamount and taxaccumulateddepamount.
        DynamicObject object = QueryServiceHelper.queryOne("tdm_asset_taxc_card", "id", new QFilter[]{q1, q2, q3});
        if (EmptyCheckUtils.isNotEmpty(object)) {
            return BusinessDataServiceHelper.loadSingle(object.get("id"), "tdm_asset_taxc_card");
        }
        // Null means no card for this asset and book in the previous month; calcDepreciation then
        // treats the card as having no previous period.
        return null;
    }

    /**
     * 获取当月账套折旧数据
     * @param accountOrg 核算组织id
     * @param assetcode 资产编码
     * @param accountingperiod 核算期间
     * @return
     */
    private DynamicObject queryCurrentAccountDepreciationData(long accountOrg, String assetcode, Date accountingperiod) {
        // Reads the book depreciation row for the same organisation and asset code in the period's
        // month; it is used only when booktaxdifferent is "0".
        QFilter q1 = new QFilter("org", "=", accountOrg);
        QFilter q2 = new QFilter("assetcode", "=", assetcode);
        QFilter q3 = new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfMonth(accountingperiod))
                .and("accountingperiod", "<=", DateUtils.getLastDateOfMonth(accountingperiod));
        return QueryServiceHelper.queryOne("tdm_account_depreciation", "currentamount,yearamount,cumulativeamount", new QFilter[]{q1, q2, q3});
    }

    /**
     * 获取本年最后一次账套折旧数据
     * @param accountOrg 核算组织id
     * @param assetcode 资产编码
     * @param accountingperiod 核算期间
     * @return
     */
    private DynamicObject queryCurrentYearAccountDepreciationData(long accountOrg, String assetcode, Date accountingperiod) {
        QFilter q1 = new QFilter("org", "=", accountOrg);
        QFilter q2 = new QFilter("assetcode", "=", assetcode);
        // The range runs from the first date of the period's year to the end of the period's
        // month, and descending order with get(0) picks the latest row in it. A May period with
        // rows in January and March returns March's row.
        QFilter q3 = new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfYear(accountingperiod))
                .and("accountingperiod", "<=", DateUtils.getLastDateOfMonth(accountingperiod));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_account_depreciation", "currentamount,yearamount,cumulativeamount",
                new QFilter[]{q1, q2, q3}, "accountingperiod desc");
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            return dynamicObjects.get(0);
        }
        return null;
    }

    /**
     * 获取最近一次账套折旧数据
     * @param accountOrg 核算组织id
     * @param assetcode 资产编码
     * @param accountingperiod 核算期间
     * @return
     */
    private DynamicObject queryBeforeAccountDepreciationData(long accountOrg, String assetcode, Date accountingperiod) {
        QFilter q1 = new QFilter("org", "=", accountOrg);
        QFilter q2 = new QFilter("assetcode", "=", assetcode);
        // There is only an upper bound, so the newest row on or before the period's month is taken
        // from any year; its cumulativeamount becomes the tax accumulated amount.
        QFilter q3 = new QFilter("accountingperiod", "<=", DateUtils.getLastDateOfMonth(accountingperiod));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_account_depreciation", "currentamount,yearamount,cumulativeamount",
                new QFilter[]{q1, q2, q3}, "accountingperiod desc");
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            return dynamicObjects.get(0);
        }
        return null;
    }

    /**
     * 校验是否存在历史未确认的数据
     *
     * @param assetTaxCard
     * @return
     */
    public boolean existUnConfirmedCardInPrePeriod(DynamicObject assetTaxCard) {
        // Asset, book and period come from the card itself, so the check is limited to that one
        // asset in that one tax accounting book.
        long assetdataid = assetTaxCard.getLong("assetdata.id");
        String taxaccountingbook = assetTaxCard.getString("taxaccountingbook");
        Date accountingperiod = assetTaxCard.getDate("accountingperiod");
        QFilter q1 = new QFilter("assetdata", "=", assetdataid);
        QFilter q2 = new QFilter("taxaccountingbook", "=", taxaccountingbook);
        QFilter q3 = new QFilter("accountingperiod", "<", accountingperiod);
        // A strict "<" on the period plus a status other than "2" means any earlier card that is
        // not confirmed, whatever its state, makes this return true. The entity name is taken from
        // the card's own type.
        QFilter q4 = new QFilter("depreciationstatus", "!=", "2");
        return QueryServiceHelper.exists(assetTaxCard.getDataEntityType().getName(),
                new QFilter[]{q1, q2, q3, q4});
    }

    /**
     * 校验是否存在未来期间已确认数据
     *
     * @param assetTaxCard
     * @return
     */
    public boolean existConfirmedCardInFuturePeriod(DynamicObject assetTaxCard) {
        long assetdataid = assetTaxCard.getLong("assetdata.id");
        String taxaccountingbook = assetTaxCard.getString("taxaccountingbook");
        Date accountingperiod = assetTaxCard.getDate("accountingperiod");
        QFilter q1 = new QFilter("assetdata", "=", assetdataid);
        QFilter q2 = new QFilter("taxaccountingbook", "=", taxaccountingbook);
        // Mirror of the check above: any later-period card with status "2" makes this return true.
        QFilter q3 = new QFilter("accountingperiod", ">", accountingperiod);
        QFilter q4 = new QFilter("depreciationstatus", "=", "2");
        return QueryServiceHelper.exists(assetTaxCard.getDataEntityType().getName(),
                new QFilter[]{q1, q2, q3, q4});
    }

    /**
     * 计提执行前校验
     *
     * @param assetTaxCards
     * @return
     */
    public Map<String, Object> calcValidate(DynamicObject[] assetTaxCards) {
        // Results come back under the keys "errorMsgList" and "successList"; calcdepreciation
        // casts both by these keys, so the names and the list types must stay in step.
        Map<String, Object> result = new HashMap<>();
        List<String> errorMsgList = new ArrayList<>();
        List<DynamicObject> successList = new ArrayList<>();
        for (DynamicObject assetTaxCard : assetTaxCards) {
            // 判断折旧状态
            String depreciationstatus = assetTaxCard.getString("depreciationstatus");
            // Checks run in a fixed order and the first one that fails gives the card's only
            // message: in progress ("3"), then already confirmed ("2"), then policy confirmation,
            // then the history query. The query runs last, so only cards that pass the field
            // checks cost a database call.
            if ("3".equals(depreciationstatus)) {
                errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%s”：计算折旧中，请计算完成后再操作。", "AssetTaxCardService_0", "taxc-tdm-business"), assetTaxCard.getString("number")));
            } else if ("2".equals(depreciationstatus)) {
                errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%s”：已确认折旧，不允许重新计算折旧。", "AssetTaxCardService_5", "taxc-tdm-business"), assetTaxCard.getString("number")));
            } else if (!"1".equals(assetTaxCard.getString("policyconfirmationstatus"))) {
                // 判断政策确认状态
                errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%s”：政策未确认，请先确认。", "AssetTaxCardService_4", "taxc-tdm-business"), assetTaxCard.getString("number")));
            } else {
                // 校验是否存在历史未确认数据
                boolean exists = existUnConfirmedCardInPrePeriod(assetTaxCard);
                // A card joins successList only when no earlier-period card of the same asset and
                // book is unconfirmed.
                if (exists) {
                    errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%s”：计算折旧失败，存在历史期间卡片折旧未确认，请先计算折旧。", "AssetTaxCardService_1", "taxc-tdm-business"), assetTaxCard.getString("number")));
                } else {
                    successList.add(assetTaxCard);
                }
            }
        }
        result.put("errorMsgList", errorMsgList);
        result.put("successList", successList);
        return result;
    }

    /**
     * 税会计卡片计提
     * @param assetTaxCard 卡片
     */
    public void calcDepreciation(DynamicObject assetTaxCard) {
        // Fills the card's period counts and amounts in memory only; calcdepreciation saves the
        // card. The previous month's card is read from the database, so that card must already be
        // saved with its own results.
        long assetdataid = assetTaxCard.getLong("assetdata.id");
        String taxaccountingbook = assetTaxCard.getString("taxaccountingbook");
        Date accountingperiod = assetTaxCard.getDate("accountingperiod");
        // 计算已折旧期间
        // 获取上一个月的卡片
        DynamicObject prePeriodAssetTaxCard = queryLastMonthTaxCardData(assetdataid, taxaccountingbook, accountingperiod);
        int taxdepreciatedperiods;
        // With a previous card the count is its value plus one, capped at taxamortizationperiods.
        // With 60 periods, a previous 59 gives 60, and a previous 60 still gives 60, not 61.
        if (prePeriodAssetTaxCard != null) {
            // 上一个月的卡片已折旧期间+1
            taxdepreciatedperiods = prePeriodAssetTaxCard.getInt("taxdepreciatedperiods") + 1;
            taxdepreciatedperiods = Math.min(taxdepreciatedperiods, assetTaxCard.getInt("taxamortizationperiods"));
        } else {
            // Without a previous card the count starts at 1. It drops to 0 only when zjtxsd is not
            // "xzdy" and the period and startdate fall in the same year and month, compared as
            // yyyy-MM strings.
            taxdepreciatedperiods = 1;
            String zjtxsd = assetTaxCard.getString("zjtxsd");
            boolean dateEqual = DateUtils.format(assetTaxCard.getDate("accountingperiod"), "yyyy-MM").equals(DateUtils.format(assetTaxCard.getDate("startdate"), "yyyy-MM"));
            // 非新增调入 且 核算期间从购置日期当月开始 才没有已折旧期间
            if (!"xzdy".equals(zjtxsd) && dateEqual) {
                taxdepreciatedperiods = 0;
            }
        }
        assetTaxCard.set("taxdepreciatedperiods", taxdepreciatedperiods);
        // 计算剩余折旧期间
        int taxsurplusdepperiods = assetTaxCard.getInt("taxamortizationperiods") - assetTaxCard.getInt("taxdepreciatedperiods");
        // Remaining periods = amortisation periods minus the count just set, e.g. 60 - 12 = 48.
        assetTaxCard.set("taxsurplusdepperiods", taxsurplusdepperiods);
        // 判断账税差异
        String booktaxdifferent = assetTaxCard.getString("booktaxdifferent");
        // When booktaxdifferent is "0", the three amounts are copied from book depreciation rows.
        // When it is "1", they are computed by the tax method, but only for a depreciated count
        // above zero, so a zero-count period keeps the amounts the card already holds. Any other
        // value also leaves them unchanged.
        if ("0".equals(booktaxdifferent)) {
            long accountOrg = assetTaxCard.getLong("accountorg.id");
            String assetcode = assetTaxCard.getString("assetdata.assetcode");
            // 取当月账套折旧数据
            DynamicObject currentAccountDepreciation = queryCurrentAccountDepreciationData(accountOrg, assetcode, accountingperiod);
            // A missing book row gives zero for that amount, here and in the two copies below.
            assetTaxCard.set("taxcurrentdepamount", currentAccountDepreciation != null ? currentAccountDepreciation.get("currentamount") : BigDecimal.ZERO);
            // 取本年最后一次账套折旧数据
            DynamicObject currentYearAccountDepreciationData = queryCurrentYearAccountDepreciationData(accountOrg, assetcode, accountingperiod);
            assetTaxCard.set("taxthisyeardepamount", currentYearAccountDepreciationData != null ? currentYearAccountDepreciationData.get("yearamount") : BigDecimal.ZERO);
            // 取最近一次账套折旧数据
            DynamicObject beforeAccountDepreciationData = queryBeforeAccountDepreciationData(accountOrg, assetcode, accountingperiod);
            assetTaxCard.set("taxaccumulateddepamount", beforeAccountDepreciationData != null ? beforeAccountDepreciationData.get("cumulativeamount") : BigDecimal.ZERO);
        } else if ("1".equals(booktaxdifferent) && taxdepreciatedperiods > 0) {
            // 计算本期折旧额
            BigDecimal taxcurrentdepamount = calctaxcurrentdepamount(prePeriodAssetTaxCard, assetTaxCard);
            // calctaxcurrentdepamount returns null for cases it does not handle, such as "zstz" or
            // a zero divisor. The card then keeps its existing current amount, and the year and
            // accumulated sums below still add that amount.
            if (EmptyCheckUtils.isNotEmpty(taxcurrentdepamount)) {
                assetTaxCard.set("taxcurrentdepamount", taxcurrentdepamount);
            }
            // A January period restarts the year amount at the current amount. Other months add
            // onto the previous card's year amount, or onto zero when there is no previous card.
            if (DateUtils.getMonthOfDate(accountingperiod) == 1) {
                // 本年折旧额 = 本期折旧额
                assetTaxCard.set("taxthisyeardepamount", assetTaxCard.getBigDecimal("taxcurrentdepamount"));
            } else {
                // 本年折旧额 = 上期本年折旧额 + 本期折旧额
                BigDecimal lasttaxthisyeardepamount = prePeriodAssetTaxCard != null ? prePeriodAssetTaxCard.getBigDecimal("taxthisyeardepamount") : BigDecimal.ZERO;
                assetTaxCard.set("taxthisyeardepamount", BigDecimalUtil.addObjects(lasttaxthisyeardepamount, assetTaxCard.getBigDecimal("taxcurrentdepamount")));
            }
            // 累计折旧额 = 上期累计折旧额 + 本期折旧额
            BigDecimal lasttaxaccumulateddepamount = prePeriodAssetTaxCard != null ? prePeriodAssetTaxCard.getBigDecimal("taxaccumulateddepamount") : BigDecimal.ZERO;
            // Accumulated = previous accumulated + current, e.g. 2000.00 + 200.00 = 2200.00;
            // without a previous card it equals the current amount.
            assetTaxCard.set("taxaccumulateddepamount", BigDecimalUtil.addObjects(lasttaxaccumulateddepamount, assetTaxCard.getBigDecimal("taxcurrentdepamount")));
        }
        // 税务净值 = 计税基础 - 累计折旧额 - 税务残值
        BigDecimal netamount = BigDecimalUtil.addObjects(assetTaxCard.getBigDecimal("taxbase"),
                assetTaxCard.getBigDecimal("taxaccumulateddepamount").negate(),
                assetTaxCard.getBigDecimal("taxresidualvalue").negate());
        // Runs for every booktaxdifferent value: net = taxbase - accumulated - residual, e.g.
        // 12000 - 2200 - 600 = 9200.
        assetTaxCard.set("netamount", netamount);
    }

    /**
     * 计算本期折旧额
     *
     * @param prePeriodAssetTaxCard  上期资产卡片
     * @param assetTaxCard 本期资产卡片
     * @return
     */
    private BigDecimal calctaxcurrentdepamount(DynamicObject prePeriodAssetTaxCard, DynamicObject assetTaxCard) {
        // 若有上期卡片并且剩余折旧期间<=0 则本期折旧额为0
        if (prePeriodAssetTaxCard != null && prePeriodAssetTaxCard.getBigDecimal("taxsurplusdepperiods").compareTo(BigDecimal.ZERO) <= 0) {
            // A previous card with zero or negative remaining periods stops depreciation for this
            // period.
            return BigDecimal.ZERO;
        }
        Date startdate = assetTaxCard.getDate("startdate");
        Date accountingperiod = assetTaxCard.getDate("accountingperiod");
        // True when the period is the month right after startdate, compared as formatted months; a
        // March start makes April the first period.
        boolean isFirstPeriod = DateUtils.formatMonth(DateUtils.addMonth(startdate, 1)).equals(DateUtils.formatMonth(accountingperiod));
        String depreciationadjustmethod = assetTaxCard.getString("depreciationadjustmethod");
        DynamicObject taxdepreciation = assetTaxCard.getDynamicObject("taxdepreciation");
        String zjtxsd = assetTaxCard.getString("zjtxsd");
        // For zjtxsd "zxcy" with no previous card, any period other than the first after start
        // returns zero. This check comes before the method lookup, so it applies whatever the
        // method is.
        if ("zxcy".equals(zjtxsd) && prePeriodAssetTaxCard == null && !isFirstPeriod) {
            return BigDecimal.ZERO;
        } else if (taxdepreciation != null && "wlsy".equals(depreciationadjustmethod)) {
            String number = taxdepreciation.getString("number");
            // Only depreciationadjustmethod "wlsy" with a taxdepreciation set selects a formula by
            // the method number; a number matching none of the three constants ends with null.
            if (DEPRECIATION_METHOD_NXPJF.equals(number)) {
                // 年限平均法
                //本期折旧额 = （计税基础-税务残值-上期累计折旧）/(摊销期间-上期已折旧期间)
                BigDecimal taxbase = assetTaxCard.getBigDecimal("taxbase");
                BigDecimal taxresidualvalue = assetTaxCard.getBigDecimal("taxresidualvalue");
                //若无上期，上期累计折旧为0
                BigDecimal preTaxaccumulateddepamount = prePeriodAssetTaxCard != null ? prePeriodAssetTaxCard.getBigDecimal("taxaccumulateddepamount") : BigDecimal.ZERO;
                // Straight-line: the remaining depreciable amount is spread over the remaining
                // periods. The previous accumulated amount and count come from the previous card,
                // or are zero without one.
                int taxamortizationperiods = assetTaxCard.getInt("taxamortizationperiods");
                //若无上期，上期已折旧期间为0
                int taxdepreciatedperiods = prePeriodAssetTaxCard != null ? prePeriodAssetTaxCard.getInt("taxdepreciatedperiods") : 0;
                //除数不等于0
                if (taxamortizationperiods != taxdepreciatedperiods) {
                    // Example: taxbase 12000, residual 0, previous accumulated 2000, 60 periods
                    // and a previous count of 10 give (12000 - 0 - 2000) / 50 = 200.00 at scale 2.
                    // Equal period counts skip the division and return null.
                    return BigDecimalUtil.divideObject(taxbase.subtract(taxresidualvalue).subtract(preTaxaccumulateddepamount),
                            taxamortizationperiods - taxdepreciatedperiods, 2);
                }
            } else if (DEPRECIATION_METHOD_NSZHF.equals(number)) {
                // 年数总和法
                //取前13期内最早的卡片信息
                DynamicObject pre = findPreAssetTaxCard(assetTaxCard, 13);
                //预计使用年限，不足一年按一年计
                int yjsynx = (int) Math.ceil(BigDecimalUtil.divideObject(assetTaxCard.getInt("taxamortizationperiods"), 12, 10).doubleValue());
                //已使用年限 = (上期已折旧期间 + 1) / 12 向下取整
                int ysynx = Math.floorDiv(prePeriodAssetTaxCard != null ? prePeriodAssetTaxCard.getInt("taxdepreciatedperiods") + 1 : 1, 12);
                //剩余使用年限
                int sysynx = yjsynx - ysynx;
                //初始年折旧率为0
                BigDecimal yearDepreciationRate = BigDecimal.ZERO;
                //防止除0
                if (sysynx != 0) {
                    //年折旧率 = 剩余使用年限 /（剩余使用年限*（剩余使用年限+1)*0.5）
                    yearDepreciationRate = BigDecimalUtil.divideObject(
                            yjsynx - ysynx,
                            sysynx * (sysynx + 1) * 0.5,
                            10);
                }
                // 拟折旧金额 = 年折旧率*(计税基础 - 税务残值 - 累计折旧)，取前13期内最早卡片的数据
                BigDecimal taxbase = pre != null ? pre.getBigDecimal("taxbase") : assetTaxCard.getBigDecimal("taxbase");
                BigDecimal taxresidualvalue = pre != null ? pre.getBigDecimal("taxresidualvalue") : assetTaxCard.getBigDecimal("taxresidualvalue");
                //累计折旧，无卡片时为0
                BigDecimal taxaccumulateddepamount = pre != null ? pre.getBigDecimal("taxaccumulateddepamount") : BigDecimal.ZERO;
                // Sum-of-years example: 60 amortisation periods give ceil(60/12) = 5 planned
                // years. A previous count of 11 gives floorDiv(12, 12) = 1 used year, leaving 4,
                // so the rate is 4 / (4 * 5 * 0.5) = 0.4. Base, residual and accumulated come from
                // the earliest card within the last 13 months; without one, this card's base and
                // residual are used with zero accumulated.
                BigDecimal nzje = BigDecimalUtil.multiplyObject(
                        yearDepreciationRate,
                        BigDecimalUtil.addObjects(
                                taxbase,
                                taxresidualvalue.negate(),
                                taxaccumulateddepamount.negate()),
                        2);
                //本年可计提期间数
                Date lastDateOfYear = DateUtils.getLastDateOfYear(accountingperiod);
                // Periods chargeable this year are the smallest of DateUtils.getMonthDiff from
                // year end to startdate, the card's remaining periods, and 12. A month difference
                // of 30 with 48 remaining gives 12, so an nzje of 4800.00 becomes 400.00 per
                // period.
                int ndkjqjs = Math.min(Math.min(DateUtils.getMonthDiff(lastDateOfYear, startdate),
                        assetTaxCard.getInt("taxsurplusdepperiods")), 12);
                // A zero count skips the division, and the method ends with null.
                if (ndkjqjs != 0) {
                    //本期折旧额 = 拟折旧金额/本年可计提期间数
                    return BigDecimalUtil.divideObject(
                            nzje,
                            ndkjqjs,
                            2);
                }
            } else if (DEPRECIATION_METHOD_SBYEDJF.equals(number)) {
                // Double-declining uses two formulas. Above 24 remaining periods it applies a rate
                // of 2 / remaining years; at 24 or fewer it splits what is left evenly.
                int taxsurplusdepperiods = assetTaxCard.getInt("taxsurplusdepperiods");
                //剩余折旧超24
                if (taxsurplusdepperiods > 24) {
                    //查询前13个月的
                    DynamicObject pre = findPreAssetTaxCard(assetTaxCard, 13);
                    //剩余折旧月数转为年，不足一年按一年计
                    int sysynx = (int) Math.ceil(BigDecimalUtil.divideObject(assetTaxCard.getInt("taxsurplusdepperiods"), 12, 10).doubleValue());
                    //防止除0 2/剩余折旧年限
                    BigDecimal yearDepreciationRate = BigDecimal.ZERO;
                    // Remaining years round up: 36 periods give 3 years and a rate of 2/3 at scale
                    // 10, and 30 periods also give 3 years.
                    if (sysynx != 0) {
                        //年折旧率 = 2 / 剩余折旧年限
                        yearDepreciationRate = 
                                BigDecimalUtil.divideObject(
                                2,
                                sysynx,
                                10);
                    }
                    //拟折旧金额 = 年折旧率*（计税基础 - 税务残值 - 累计折旧）
                    BigDecimal taxbase = pre != null ? pre.getBigDecimal("taxbase") : assetTaxCard.getBigDecimal("taxbase");
                    BigDecimal taxresidualvalue = pre != null ? pre.getBigDecimal("taxresidualvalue") : assetTaxCard.getBigDecimal("taxresidualvalue");
                    BigDecimal taxaccumulateddepamount = pre != null ? pre.getBigDecimal("taxaccumulateddepamount") : BigDecimal.ZERO;
                    BigDecimal nzje = BigDecimalUtil.multiplyObject(
                            yearDepreciationRate,
                            BigDecimalUtil.addObjects(
                                    taxbase,
                                    taxresidualvalue.negate(),
                                    taxaccumulateddepamount.negate()),
                            2);
                    //这一年的年底
                    Date lastDateOfYear = DateUtils.getLastDateOfYear(accountingperiod);
                    //本年可计提期间数
                    int ndkjqjs = Math.min(Math.min(DateUtils.getMonthDiff(lastDateOfYear, startdate),
                            assetTaxCard.getInt("taxsurplusdepperiods")), 12);
                    // Example: 48 remaining periods give 4 years and a rate of 0.5; a remaining
                    // amount of 9000 gives nzje 4500.00, which over 12 chargeable periods is
                    // 375.00 per period.
                    if (ndkjqjs != 0) {
                        return BigDecimalUtil.divideObject(nzje, ndkjqjs, 2);
                    }
                } else {
                    //<=24
                    //本期折旧额= （计税基础 - 税务残值 - 累计折旧）/（2*本年可计提期间数），取前25期内最早卡片的数据
                    DynamicObject pre = findPreAssetTaxCard(assetTaxCard, 25);
                    //若非第一期 且 无25期信息 则是本期折旧额==0
                    if (pre == null && !isFirstPeriod) {return BigDecimal.ZERO;}
                    // At 24 or fewer remaining periods, the earliest card within 25 months is
                    // used. Without one, only the first period after start may still compute; any
                    // other period has already returned zero.
                    Date lastDateOfYear = DateUtils.getLastDateOfYear(accountingperiod);
                    int ndkjqjs = Math.min(Math.min(DateUtils.getMonthDiff(lastDateOfYear, startdate),
                            assetTaxCard.getInt("taxsurplusdepperiods")), 12);
                    BigDecimal taxbase = pre != null ? pre.getBigDecimal("taxbase") : assetTaxCard.getBigDecimal("taxbase");
                    BigDecimal taxresidualvalue = pre != null ? pre.getBigDecimal("taxresidualvalue") : assetTaxCard.getBigDecimal("taxresidualvalue");
                    BigDecimal taxaccumulateddepamount = pre != null ? pre.getBigDecimal("taxaccumulateddepamount") : BigDecimal.ZERO;
                    if (ndkjqjs != 0) {
                        // Example: base 3000, residual 0, accumulated 600 and 12 chargeable
                        // periods give (3000 - 0 - 600) / 24 = 100.00.
                        return BigDecimalUtil.divideObject(
                                BigDecimalUtil.addObjects(
                                        taxbase,
                                        taxresidualvalue.negate(),
                                        taxaccumulateddepamount.negate()),
                                2 * ndkjqjs,
                                2);
                    }
                }
            }
        } else if ("zstz".equals(depreciationadjustmethod)) {
        }
        // Reached for "zstz", for any adjust method other than "wlsy", for a missing
        // taxdepreciation, for an unknown method number and for zero divisors. The caller reads
        // null as leave the current amount unchanged.
        return null;
    }

    /**
     * 查询前monthBefore个月至上月期间内最早的卡片信息
     * @param assetTaxCard
     * @param monthBefore
     * @return
     */
    private DynamicObject findPreAssetTaxCard(DynamicObject assetTaxCard, int monthBefore) {
        // Matches the same asset and book as the given card. The window runs from the first day of
        // the month monthBefore months back to the last day of the previous month, so the current
        // month is excluded; 13 covers the 13 months before the period.
        long assetdataId = assetTaxCard.getLong("assetdata.id");
        String taxaccountingbook = assetTaxCard.getString("taxaccountingbook");
        Date accountingperiod = assetTaxCard.getDate("accountingperiod");
        // 前monthBefore个月的
        Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(accountingperiod, -monthBefore));
        Date end = DateUtils.getLastDateOfMonth(DateUtils.addMonth(accountingperiod, -1));
        QFilter q1 = new QFilter("assetdata", "=", assetdataId);
        QFilter q2 = new QFilter("taxaccountingbook", "=", taxaccountingbook);
        QFilter q3 = new QFilter("accountingperiod", ">=", start);
        QFilter q4 = new QFilter("accountingperiod", "<=", end);
        // Ascending order with a limit of 1 returns the earliest card in the window; only its id
        // is read, then loadSingle loads the full card.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_asset_taxc_card", "id",
                new QFilter[]{q1, q2, q3, q4}, "accountingperiod asc", 1);
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            return BusinessDataServiceHelper.loadSingle(dynamicObjects.get(0).getLong("id"), "tdm_asset_taxc_card");
        }
        return null;
    }

    /**
     * 税会计卡片确认执行前校验
     *
     * @param assetTaxCards
     * @return
     */
    public Map<String, Object> confirmValidate(DynamicObject[] assetTaxCards) {
        // Returns the same two-key result map as calcValidate, which confirmdepreciation reads by
        // those keys.
        Map<String, Object> result = new HashMap<>();
        List<String> errorMsgList = new ArrayList<>();
        List<DynamicObject> successList = new ArrayList<>();
        for (DynamicObject assetTaxCard : assetTaxCards) {
            // 判断折旧状态: a card being calculated or not calculated yet is not confirmed.
            String depreciationstatus = assetTaxCard.getString("depreciationstatus");
            if ("3".equals(depreciationstatus)) {
                errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%s”：计算折旧中，请计算完成后再操作。", "AssetTaxCardService_0", "taxc-tdm-business"), assetTaxCard.getString("number")));
            } else if (!"1".equals(depreciationstatus) && !"2".equals(depreciationstatus)) {
                // Only statuses "1" and "2" pass this test, so a card that is already confirmed
                // can be confirmed again. Status "0" or any other value asks for a calculation
                // first.
                errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%s”：未计算折旧，请先计算折旧。", "AssetTaxCardService_6", "taxc-tdm-business"), assetTaxCard.getString("number")));
            } else if (!"1".equals(assetTaxCard.getString("policyconfirmationstatus"))) {
                // 判断政策确认状态
                errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%s”：政策未确认，请先确认。", "AssetTaxCardService_4", "taxc-tdm-business"), assetTaxCard.getString("number")));
            } else {
                // 校验是否存在历史未确认数据
                boolean exists = existUnConfirmedCardInPrePeriod(assetTaxCard);
                // The check reads the database before anything in this batch is confirmed. A card
                // whose earlier-month card is in the same batch is therefore still rejected,
                // because that card is not yet saved as "2".
                if (exists) {
                    errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%s”：确认折旧失败，存在历史期间卡片未确认折旧，请先确认历史期间卡片折旧。", "AssetTaxCardService_3", "taxc-tdm-business"), assetTaxCard.getString("number")));
                } else {
                    successList.add(assetTaxCard);
                }
            }
        }
        result.put("errorMsgList", errorMsgList);
        result.put("successList", successList);
        return result;
    }

    /**
     * 批量确认折旧
     * @param dynamicObjects
     */
    public void confirmDepreciation(AssetTaxCardConfirmTask task, List<DynamicObject> dynamicObjects) {
        // total is the divisor for the progress percentage, which is reported only when a task is
        // given.
        int total = dynamicObjects.size();
        int progress = 0;
        // 按核算账簿分组
        Map<String, List<DynamicObject>> assetTaxCardGroupByMap = dynamicObjects.stream().collect(Collectors.groupingBy(a -> a.getString("taxaccountingbook")));
        //一般折旧 税务折旧、实际折旧
        Map<String, DynamicObject> taxDepreciations = getTaxDepreciation(assetTaxCardGroupByMap.get(YBZJ));
        // Cards are grouped by tax accounting book; a book with no cards gives a null group, and
        // each lookup method returns an empty map for null. Existing records are fetched before
        // the loop, so inside it only map lookups are needed.
        Map<String, DynamicObject> actualDepreciationsByYbzj = getActualDepreciation(assetTaxCardGroupByMap.get(YBZJ));
        // Holds accelerated-book cards for the same assets and periods as the general-book cards,
        // keyed by asset id plus period; whether one exists decides below if a general-book card
        // writes an actual depreciation record.
        Map<String, DynamicObject> taxCardsMap = getTaxCardWithoutAccelerate(assetTaxCardGroupByMap.get(YBZJ));
        //加速折旧 实际折旧
        Map<String, DynamicObject> actualDepreciationsByJszj = getActualDepreciation(assetTaxCardGroupByMap.get(JSZJ));
        for (DynamicObject d : dynamicObjects) {
            if (task != null && task.isStop()) {
                task.stop();
            }
            String key;
            DynamicObject taxDepreciation, actualDepreciation;
            // A general-book card always updates its tax depreciation record; the record is found
            // by getKey, and a new tdm_tax_depreciation object is created when none matches.
            if (YBZJ.equals(d.getString("taxaccountingbook"))) {
                key = getKey(d);
                taxDepreciation = taxDepreciations.get(key) != null ? taxDepreciations.get(key)
                        : BusinessDataServiceHelper.newDynamicObject("tdm_tax_depreciation");
                updateTaxDepreciation(taxDepreciation, d);
                confirmDepreciation(d);
                String taxCardKey = d.getLong("assetdata.id") + "_" + DateUtils.format(d.getDate("accountingperiod"));
                // Uses an asset-id-plus-period key, not getKey. The general-book card writes the
                // actual depreciation record only when no accelerated-book card exists for that
                // asset and period.
                if (taxCardsMap.get(taxCardKey) == null) {
                    actualDepreciation = actualDepreciationsByYbzj.get(key) != null ? actualDepreciationsByYbzj.get(key)
                            : BusinessDataServiceHelper.newDynamicObject("tdm_actual_depreciation");
                    updateActualDepreciation(actualDepreciation, d);
                    SaveServiceHelper.save(new DynamicObject[]{actualDepreciation});
                }
                SaveServiceHelper.save(new DynamicObject[]{taxDepreciation});
            } else if (JSZJ.equals(d.getString("taxaccountingbook"))) {
                // An accelerated-book card writes only an actual depreciation record, never a tax
                // depreciation record.
                key = getKey(d);
                actualDepreciation = actualDepreciationsByJszj.get(key) != null ? actualDepreciationsByJszj.get(key)
                        : BusinessDataServiceHelper.newDynamicObject("tdm_actual_depreciation");
                updateActualDepreciation(actualDepreciation, d);
                confirmDepreciation(d);
                SaveServiceHelper.save(new DynamicObject[]{actualDepreciation});
            }
            // Every card is saved, including a card from any other book, which reaches this point
            // without its status being set to "2".
            SaveServiceHelper.save(new DynamicObject[]{d});
            if (task != null) {
                progress++;
                // Integer percentage: after 1 of 3 cards, 1 * 100 / 3 = 33; the last card gives
                // 100.
                task.feedbackProgress(progress * 100 / total);
            }
        }
    }

    /**
     * 确认折旧失败：批次已回滚，每张卡片记一条错误，且不再计为成功
     * @param successList 本批次卡片
     * @param errorMsgList 错误信息
     * @param t 失败原因
     */
    public void failConfirmation(List<DynamicObject> successList, List<String> errorMsgList, Throwable t) {
        // Each message fills the positional arguments with the card number and the throwable's
        // message.
        successList.forEach(d -> errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%1$s”：%2$s。", "AssetTaxCardConfirmTask_3", "taxc-tdm-business"), d.getString("number"), t.getMessage())));
        // Clearing in place empties the caller's list, so confirmdepreciation then reports no
        // successful ids.
        successList.clear();
    }

    /**
     * 确认折旧
     * @param dynamicObject
     */
    public void confirmDepreciation(DynamicObject dynamicObject) {
        // Status "2" is what the history checks and calcValidate treat as confirmed; the change
        // stays in memory until the card is saved.
        dynamicObject.set("depreciationstatus", "2");
    }

    /**
     * Key of organisation id, asset code and formatted period. It must match the key built in
     * getTaxDepreciation and getActualDepreciation, or an existing record is missed and a second
     * one is created and saved.
     */
    private String getKey(DynamicObject d) {
        return d.getLong("accountorg.id") + "_" + d.getString("assetdata.assetcode") + "_" + DateUtils.format(d.getDate("accountingperiod"));
    }

    // 更新税务折旧表 所需要的字段操作
    private void updateTaxDepreciation(DynamicObject depreciationObject, DynamicObject taxCardObject) {
        // Copies the card's base, residual, periods and three amounts into the tax depreciation
        // record; the method name is taken from taxdepreciation.name.
        depreciationObject.set("org", taxCardObject.getLong("accountorg.id"));
        depreciationObject.set("taxassetcategory", taxCardObject.getString("taxassetclass.class"));
        depreciationObject.set("assetcode", taxCardObject.getString("assetdata.assetcode"));
        depreciationObject.set("assetname", taxCardObject.getString("assetdata.assetname"));
        depreciationObject.set("accountingperiod", taxCardObject.getDate("accountingperiod"));
        depreciationObject.set("calctaxbase", taxCardObject.getBigDecimal("taxbase"));
        depreciationObject.set("taxresidualvalue", taxCardObject.getBigDecimal("taxresidualvalue"));
        depreciationObject.set("taxamortizationmethod", taxCardObject.getString("taxdepreciation.name"));
        depreciationObject.set("taxamortizationperiods", taxCardObject.getInt("taxamortizationperiods"));
        depreciationObject.set("taxcurrentamount", taxCardObject.getBigDecimal("taxcurrentdepamount"));
        depreciationObject.set("taxyearamount", taxCardObject.getBigDecimal("taxthisyeardepamount"));
        depreciationObject.set("taxcumulativeamount", taxCardObject.getBigDecimal("taxaccumulateddepamount"));
        depreciationObject.set("datasource", "sysgen");
    }

    // 更新实际折旧表 所需要的字段操作
    private void updateActualDepreciation(DynamicObject depreciationObject, DynamicObject taxCardObject) {
        // Same mapping as the tax record plus the accelerated asset class; the period count goes
        // into the field named integerfield.
        depreciationObject.set("org", taxCardObject.getLong("accountorg.id"));
        depreciationObject.set("taxassetstype", taxCardObject.getString("taxassetclass.class"));
        depreciationObject.set("acceleratedepretype", taxCardObject.getString("quicktaxassetclass.class"));
        depreciationObject.set("assetcode", taxCardObject.getString("assetdata.assetcode"));
        depreciationObject.set("assetname", taxCardObject.getString("assetdata.assetname"));
        depreciationObject.set("accountingperiod", taxCardObject.getDate("accountingperiod"));
        depreciationObject.set("calctaxbase", taxCardObject.getBigDecimal("taxbase"));
        depreciationObject.set("taxresidualvalue", taxCardObject.getBigDecimal("taxresidualvalue"));
        depreciationObject.set("taxactualmethod", taxCardObject.getString("taxdepreciation.name"));
        depreciationObject.set("integerfield", taxCardObject.getInt("taxamortizationperiods"));
        depreciationObject.set("taxcurrentamount", taxCardObject.getBigDecimal("taxcurrentdepamount"));
        depreciationObject.set("taxyearamount", taxCardObject.getBigDecimal("taxthisyeardepamount"));
        depreciationObject.set("taxcumulativeamount", taxCardObject.getBigDecimal("taxaccumulateddepamount"));
        depreciationObject.set("datasource", "sysgen");
    }

    /**
     * 根据资产税会计卡片获取已存在的税务折旧数据
     * @param assetTaxCards
     * @return Map<key, DynamicObject>
     */
    public Map<String, DynamicObject> getTaxDepreciation(List<DynamicObject> assetTaxCards) {
        // A null list, which occurs when the batch has no card of the general book, gives an empty
        // map.
        if (assetTaxCards == null) {
            return new HashMap<>();
        }
        // The three lists feed separate "in" filters. The query can therefore also return rows
        // whose organisation, code and period each occur in the batch but never together on one
        // card; those rows stay in the map unused.
        List<Long> accorgIds = assetTaxCards.stream().map(a -> a.getLong("accountorg.id")).collect(Collectors.toList());
        List<String> assetcodes = assetTaxCards.stream().map(a -> a.getString("assetdata.assetcode")).collect(Collectors.toList());
        List<Date> accountingperiods = assetTaxCards.stream().map(a -> a.getDate("accountingperiod")).collect(Collectors.toList());
        DynamicObject[] objects = getTaxDepreciation(accorgIds, assetcodes, accountingperiods);
        Map<String, DynamicObject> map = new HashMap<>(objects.length);
        for (DynamicObject object : objects) {
            // Built in the same shape as getKey so cards find their records by direct lookup; if
            // two rows share a key, the later one in the array replaces the earlier.
            map.put(object.getLong("org.id") + "_" + object.getString("assetcode") + "_" + DateUtils.format(object.getDate("accountingperiod")), object);
        }
        return map;
    }

    /**
     * 获取已存在的税务折旧数据
     * @param accorgIds
     * @param assetcodes
     * @param accountingperiods
     * @return
     */
    public DynamicObject[] getTaxDepreciation(List<Long> accorgIds, List<String> assetcodes, List<Date> accountingperiods) {
        // 查询核算组织+资产编码+核算期间对应数据
        QFilter qFilter = new QFilter("org", "in", accorgIds);
        qFilter.and("assetcode", "in", assetcodes);
        qFilter.and("accountingperiod", "in", accountingperiods);
        // The field list includes every field that updateTaxDepreciation sets.
        DynamicObject[] objects = BusinessDataServiceHelper.load("tdm_tax_depreciation",
                "id,org,taxassetcategory,assetcode,assetname,accountingperiod,calctaxbase,taxresidualvalue,taxamortizationmethod,taxamortizationperiods,taxcurrentamount,taxyearamount,taxcumulativeamount,datasource,modifytime,modifier",
                new QFilter[]{qFilter});
        return objects;
    }

    /**
     * 根据资产税会计卡片获取已存在的实际折旧数据
     * @param assetTaxCards
     * @return Map<key, DynamicObject>
     */
    public Map<String, DynamicObject> getActualDepreciation(List<DynamicObject> assetTaxCards) {
        // Same null handling and key shape as getTaxDepreciation, but reads
        // tdm_actual_depreciation.
        if (assetTaxCards == null) {
            return new HashMap<>();
        }
        List<Long> accorgIds = assetTaxCards.stream().map(a -> a.getLong("accountorg.id")).collect(Collectors.toList());
        List<String> assetcodes = assetTaxCards.stream().map(a -> a.getString("assetdata.assetcode")).collect(Collectors.toList());
        List<Date> accountingperiods = assetTaxCards.stream().map(a -> a.getDate("accountingperiod")).collect(Collectors.toList());
        DynamicObject[] objects = getActualDepreciation(accorgIds, assetcodes, accountingperiods);
        Map<String, DynamicObject> map = new HashMap<>(objects.length);
        for (DynamicObject object : objects) {
            map.put(object.getLong("org.id") + "_" + object.getString("assetcode") + "_" + DateUtils.format(object.getDate("accountingperiod")), object);
        }
        return map;
    }

    /**
     * 获取已存在的实际折旧数据
     * @param accorgIds
     * @param assetcodes
     * @param accountingperiods
     * @return
     */
    public DynamicObject[] getActualDepreciation(List<Long> accorgIds, List<String> assetcodes, List<Date> accountingperiods) {
        // 查询核算组织+资产编码+核算期间对应数据
        QFilter qFilter = new QFilter("org", "in", accorgIds);
        qFilter.and("assetcode", "in", assetcodes);
        qFilter.and("accountingperiod", "in", accountingperiods);
        // The field list includes every field that updateActualDepreciation sets.
        DynamicObject[] objects = BusinessDataServiceHelper.load("tdm_actual_depreciation",
                "id,org,taxassetstype,acceleratedepretype,assetcode,assetname,accountingperiod,calctaxbase,taxresidualvalue,taxactualmethod,integerfield,taxcurrentamount,taxyearamount,taxcumulativeamount,datasource,modifytime,modifier",
                new QFilter[]{qFilter});
        return objects;
    }

    /**
     * 根据资产税会计卡片获取同资产同期间的加速折旧卡片信息
     * @param bodyData
     * @return Map<资产id_核算期间, DynamicObject>
     */
    public Map<String, DynamicObject> getTaxCardWithoutAccelerate(List<DynamicObject> bodyData) {
        // Returns cards of the accelerated-depreciation book for the given cards' assets and
        // periods, keyed by asset id plus formatted period; a null list gives an empty map.
        if (bodyData == null) {
            return new HashMap<>();
        }
        List<Long> assetdataIds = bodyData.stream().map(a -> a.getLong("assetdata.id")).collect(Collectors.toList());
        List<Date> accountingperiods = bodyData.stream().map(a -> a.getDate("accountingperiod")).collect(Collectors.toList());
        DynamicObject[] objects = getTaxCardWithoutAccelerate(assetdataIds, accountingperiods);
        Map<String, DynamicObject> map = new HashMap<>(objects.length);
        for (DynamicObject object : objects) {
            map.put(object.getLong("assetdata.id") + "_" + DateUtils.format(object.getDate("accountingperiod")), object);
        }
        return map;
    }

    /**
     * 根据资产Id、核算期间获取加速折旧账簿的卡片信息
     * @param assetdataIds
     * @param accountingperiods
     * @return
     */
    public DynamicObject[] getTaxCardWithoutAccelerate(List<Long> assetdataIds, List<Date> accountingperiods) {
        // 查询资产+核算期间+加速折旧账簿对应数据
        QFilter qFilter = new QFilter("assetdata.id", "in", assetdataIds);
        qFilter.and("accountingperiod", "in", accountingperiods);
        // Limits the query to the accelerated book, passed to "in" as a single value.
        qFilter.and("taxaccountingbook", "in", JSZJ);
        DynamicObject[] objects = BusinessDataServiceHelper.load("tdm_asset_taxc_card",
                "id,assetdata.id,accountingperiod",
                new QFilter[]{qFilter});
        return objects;
    }

    /**
     * 执行计算折旧
     *
     * @param pkIds
     * @return
     * @throws KDException
     */
    public OperationResult calcdepreciation(List<Object> pkIds) throws KDException {
        // 查询资产卡片信息
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card");
        // Cards are loaded with their full entity type because the validators and calcDepreciation
        // read many fields.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkIds.toArray(), mainEntityType);
        // 执行前校验
        Map<String, Object> validateMap = calcValidate(dynamicObjects);
        List<DynamicObject> successList = (List<DynamicObject>) validateMap.get("successList");
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
        // 折旧状态置为 计算中
        successList.forEach(d -> d.set("depreciationstatus", "3"));
        // Status "3" is saved before any calculation, so a second request reaching calcValidate
        // meanwhile rejects these cards as in progress.
        SaveServiceHelper.save(successList.toArray(new DynamicObject[0]));
        // 按核算期间升序排序
        successList.sort(Comparator.comparing(d -> d.getDate("accountingperiod")));
        List<DynamicObject> errorList = new ArrayList<>();
        // 成功数据pkId
        List<Object> successPkIds = new ArrayList<>();
        // successList is sorted by period before this loop, so an earlier month's card is
        // calculated and saved before a later card of the same asset reads it as its previous
        // month. Each card is saved on its own.
        for (DynamicObject dynamicObject : successList) {
            try {
                //计提折旧
                calcDepreciation(dynamicObject);
                // 计提成功 折旧状态 已计提
                dynamicObject.set("depreciationstatus", "1");
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                successPkIds.add(dynamicObject.getPkValue());
            } catch (Exception e) {
                // A failing card is collected and reported with its exception message, and the
                // loop goes on to the next card.
                errorList.add(dynamicObject);
                errorMsgList.add(String.format(ResManager.loadKDString("卡片编码“%1$s”：%2$s。", "AssetTaxCardCalcTask_3", "taxc-tdm-business"), dynamicObject.getString("number"), e.getMessage()));
            }
        }
        // 失败的 折旧状态 未计提
        errorList.forEach(d -> d.set("depreciationstatus", "0"));
        // Failed cards are reset from "3" to "0", so they are not left marked as in progress.
        SaveServiceHelper.save(errorList.toArray(new DynamicObject[0]));
        String successMsg = ResManager.loadKDString("计算折旧成功。", "AssetTaxCardCalcTask_1", "taxc-tdm-business");
        String operateName = ResManager.loadKDString("计算折旧", "AssetTaxCardCalcTask_2", "taxc-tdm-business");
        // The result sets the count of all requested ids, including those rejected by validation,
        // against the ids that were calculated and saved.
        OperationResult operateResult = OperationResultHelper.getFatalErrorOperateResult(operateName, errorMsgList, successMsg, pkIds.size(), successPkIds);
        return operateResult;
    }

    /**
     * 执行确认折旧
     *
     * @param pkIds 资产税会计卡片
     * @return
     * @throws KDException
     */
    public OperationResult confirmdepreciation(List<Object> pkIds) throws KDException {
        // 查询资产卡片信息
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkIds.toArray(), mainEntityType);
        // 执行前校验
        Map<String, Object> validateMap = confirmValidate(dynamicObjects);
        List<DynamicObject> successList = (List<DynamicObject>) validateMap.get("successList");
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
        // When no card passes validation, no transaction is opened and only the validation errors
        // are reported.
        if (EmptyCheckUtils.isNotEmpty(successList)) {
            // Every save in the batch shares one transaction. Any throwable marks it for rollback,
            // is logged and reported for every card of the batch, none of which is confirmed.
            try (TXHandle h = TX.required()) {
                // Catching inside the try-with-resources lets the handle mark rollback before it
                // closes.
                try {
                    confirmDepreciation(null, successList);
                } catch (Throwable t) {
                    h.markRollback();
                    log.error("任务失败", t);
                    failConfirmation(successList, errorMsgList, t);
                }
            }
        }
        // Built after any failure handling, so a rolled-back batch adds no success ids.
        List<Object> successPkIds = successList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        String successMsg = ResManager.loadKDString("确认折旧成功。", "AssetTaxCardConfirmTask_1", "taxc-tdm-business");
        String operateName = ResManager.loadKDString("确认折旧", "AssetTaxCardConfirmTask_2", "taxc-tdm-business");
        OperationResult operateResult = OperationResultHelper.getFatalErrorOperateResult(operateName, errorMsgList, successMsg, pkIds.size(), successPkIds);
        return operateResult;
    }
}
