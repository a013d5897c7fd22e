/*
 * Keeps land and house tax-source records consistent: it recomputes a land record's apportioning
 * ratio and each linked house's share of land value, then writes that share into the house's
 * change-register rows. It also turns monthly asset original-value changes from the depreciation
 * change ledger into new change-register rows on house records. Most flows follow the same order:
 * load records through BusinessDataServiceHelper, change them in memory, collect them in a list,
 * and save them with SaveServiceHelper. The rest is support for import and status handling:
 * choosing the accrual dimension, finding a default tax organization, flagging asset data as
 * referenced, and filling import maps from matched assets.
 */
package kd.taxc.tdm.business.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.datacompare.enums.AcctDepreChangeFieldEnum;
import kd.taxc.tdm.business.depreciation.AccountDepreciationChangeBusiness;

/**
 * 获取七税两费基础信息
 */
public class FcsTdsTaxsourceServiceHelper {
    /**
     * Loads one land record by primary key with all of its fields.
     */
    public static DynamicObject findTdsTaxsource(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tdm_tds_basic_info");
        return dynamicObject;
    }

    /**
     * Batch form of the single-id loader. The result holds one object per id that exists.
     */
    public static DynamicObject[] findTdsTaxsource(Object[] ids) {
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("tdm_tds_basic_info"));
        return dynamicObject;
    }

    //更新土地分摊系列 1.土地占地面积 2、房产占地面积
    public static BigDecimal updateLandPlotRatio(Long houseId
            , BigDecimal area
            , DynamicObjectCollection houseentryentity
            , DynamicObjectCollection bgentryentity
            , BigDecimal landarea) {
        //需要更新房产面积
        if (houseId != null) {
            // Only the house row whose linked house id equals houseId gets the new area. If no row
            // matches, the collection is left as it is.
            houseentryentity.forEach(entry -> {
                if (houseId.equals(entry.getDynamicObject("housenumber").getLong("id"))) {
                    entry.set("housearea", area);
                }
            });
        }
        // The ratio is recomputed only after the house area has been written into the rows.
        return updateLandPlotRatio(houseentryentity, bgentryentity, landarea);
    }

    /**
     * Sums the jyjzmj value of the house each row links to and divides that sum by the land area,
     * rounded to 2 places. The change-register rows passed in are not read. Example: linked values
     * 300 and 200 over a land area of 1000 give 0.50. When the divide helper returns null, zero is
     * returned.
     */
    public static BigDecimal updateLandPlotRatio(DynamicObjectCollection houseentryentity
            , DynamicObjectCollection bgentryentity
            , BigDecimal landarea) {
        //分子
        BigDecimal sumHousearea = houseentryentity.stream().map(entry -> entry.getBigDecimal("housenumber.jyjzmj")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return BigDecimalUtil.divideObject(sumHousearea, landarea, 2) == null ? BigDecimal.ZERO : BigDecimalUtil.divideObject(sumHousearea, landarea, 2);
    }

    //获取土地单价
    public static BigDecimal updateLandUnitPrice(DynamicObjectCollection bgentryentity, BigDecimal price, BigDecimal usagerightamount, BigDecimal landdevcost, BigDecimal landarea) {

        // The total land cost is price plus usage-right amount plus development cost. Example:
        // 100000 + 20000 + 30000 = 150000.
        BigDecimal add = price.add(usagerightamount).add(landdevcost);
        // With no change rows, the base land area is the divisor. Example: 150000 / 1000 =
        // 150.0000000000 at scale 10.
        if (bgentryentity.isEmpty()) {
            return BigDecimalUtil.divideObject(add, landarea, 10) == null ? BigDecimal.ZERO : BigDecimalUtil.divideObject(add, landarea, 10);
        } else {
            // Sorts change rows by bgmodifydate, newest first, so the area of the most recently
            // modified row replaces the base land area.
            List<DynamicObject> modifytimeList = bgentryentity.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("bgmodifydate")).reversed()).collect(Collectors.toList());
            BigDecimal bgLandarea = modifytimeList.get(0).getBigDecimal("bglandarea");
            return BigDecimalUtil.divideObject(add, bgLandarea, 10) == null ? BigDecimal.ZERO : BigDecimalUtil.divideObject(add, bgLandarea, 10);
        }
    }

    //房产价值=若土地分摊系数小于0.5，则：房产价值=份数*房产占地面积*土地单价；若土地分摊系数大于0.5，则：房产价值=（依据份数分摊的土地价值总额*房产占地面积）/房产占地面积合计值。
    public static BigDecimal updateValue(DynamicObjectCollection houseentryentity, BigDecimal landplotratio, BigDecimal housearea, BigDecimal landunitprice, BigDecimal price) {
        // Below 0.5, the value comes from this house's area alone. At 0.5 or above, the total land
        // cost is shared out in proportion to house areas.
        if (landplotratio.compareTo(BigDecimal.valueOf(0.5)) < 0) {
            // Twice the house area times the unit price, at scale 2. Example: 120 × 2 × 150 =
            // 36000.00.
            BigDecimal value = BigDecimalUtil.multiplyObject(housearea.multiply(BigDecimal.valueOf(2)), landunitprice, 2);
            return value;

        } else {
            // Sums the housearea held in the land's house rows, not the linked house's jyjzmj that
            // the ratio uses.
            BigDecimal sumHousearea = houseentryentity.stream().map(entry -> entry.getBigDecimal("housearea")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: a cost of 150000 with house area 120 out of a total of 400 gives 150000 ×
            // 120 / 400 = 45000.00. When the divide helper returns null, the result is zero.
            BigDecimal value = BigDecimalUtil.divideObject(price.multiply(housearea), sumHousearea, 2) == null ? BigDecimal.ZERO : BigDecimalUtil.divideObject(price.multiply(housearea), sumHousearea, 2);
            return value;
        }
    }

    /**
     * Loads one house record by id through the metadata type.
     */
    public static DynamicObject findFcsTaxsource(Long id) {
        DynamicObject fcsDynamicObject = BusinessDataServiceHelper.loadSingle(id,
                MetadataServiceHelper.getDataEntityType("tdm_fcs_basic_info"));
        return fcsDynamicObject;
    }

    /**
     * Batch load of house records by id.
     */
    public static DynamicObject[] findFcsTaxsource(Object[] ids) {
        return BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("tdm_fcs_basic_info"));
    }

    //获取房产对象地图
    public static Map<Long, DynamicObject> findFcsTaxsource(DynamicObjectCollection houseentryentity) {
        // Collects the house id of every land house row in row order. Duplicate ids are passed on
        // unchanged.
        List<Long> fcsIds = houseentryentity.stream().map(entry -> entry.getLong("housenumber.id")).collect(Collectors.toList());
        DynamicObject[] fcsDynamicObjects = BusinessDataServiceHelper.load(fcsIds.toArray(),
                MetadataServiceHelper.getDataEntityType("tdm_fcs_basic_info"));
        // If the loader returns the same id twice, the first object is kept.
        Map<Long, DynamicObject> fcsMaps = Arrays.stream(fcsDynamicObjects).collect(Collectors.toMap(fcs -> fcs.getLong("id"), fcs -> fcs, (a, b) -> a));
        return fcsMaps;
    }

    /**
     * Writes a land-value share into a house's change register and queues the house for saving. It
     * returns an error message when the house can't take the share, and null when it was queued or
     * the house is null.
     */
    public static String convert(List<DynamicObject> updateCollection, DynamicObject dynamicObject, BigDecimal value, Long tdsTaxsourceId) {
        if (dynamicObject != null) {

            Date date = new Date();
            //房产 增减日期校验
            DynamicObjectCollection bgentryentity = dynamicObject.getDynamicObjectCollection("bgentryentity");
            // The current month must be strictly after the acquisition month, compared at month
            // level. Example: acquired in March, now April: true. Now March: false.
            boolean checkAcquiredate = dynamicObject.getDate("acquiredate") != null && (DateUtils.stringToDate2(DateUtils.format(date, "yyyy-MM"), "yyyy-MM").after(DateUtils.stringToDate2(DateUtils.format(dynamicObject.getDate("acquiredate"), "yyyy-MM"), "yyyy-MM")));
            // There is no end limit when changedate is null. Otherwise the current month must be
            // strictly before the change month.
            boolean checkChangedate = dynamicObject.getDate("changedate") == null || (DateUtils.stringToDate2(DateUtils.format(date, "yyyy-MM"), "yyyy-MM").before(DateUtils.stringToDate2(DateUtils.format(dynamicObject.getDate("changedate"), "yyyy-MM"), "yyyy-MM")));

            if (checkAcquiredate && checkChangedate) {
                // Looks for a change row dated in the current calendar month. Only the first match
                // is used.
                Optional<DynamicObject> lastentity = bgentryentity.stream().filter(entry -> DateUtils.format(entry.getDate("bgdate"), "yyyy-MM").equals(DateUtils.format(date, "yyyy-MM"))).findFirst();
                DynamicObject entity = null;
                // With an empty register, the new row starts from the house's own base values.
                if (CollectionUtils.isEmpty(bgentryentity)) {
                    entity = bgentryentity.addNew();
                    setBgEntity(entity, dynamicObject.getBigDecimal("housevalue"),
                            dynamicObject.getBigDecimal("equipmentvalue"), value,
                            dynamicObject.getBigDecimal("hireassertvalue"));
                    entity.set("bgtype", "ytrtdjz");//依托土地等级值

                } else {
                    // A current-month row is updated in place, keeping its own house, equipment
                    // and rental values and replacing only the land value.
                    if (lastentity.isPresent()) {
                        entity = lastentity.get();
                        setBgEntity(entity, entity.getBigDecimal("bghousevalue"), entity.getBigDecimal("bgequipmentvalue"), value, entity.getBigDecimal("bghireassertvalue"));
                        // The land-value tag is put in front of an existing type list, and only
                        // once. Example: "fcyz" becomes "ytrtdjz,fcyz".
                        if (!entity.getString("bgtype").contains("ytrtdjz")) {
                            entity.set("bgtype", "ytrtdjz" + "," + entity.getString("bgtype"));
                        }
                    } else {
                        // Otherwise the new row copies values from the latest row dated before
                        // now. If every row is dated now or later, the house's base values are
                        // used.
                        List<DynamicObject> modifytimeList = bgentryentity.stream().filter(s -> (s.getDate("bgdate").before(date))).sorted(Comparator.comparing((DynamicObject s) -> s.getDate("bgdate")).reversed()).collect(Collectors.toList());
                        entity = bgentryentity.addNew();
                        if (modifytimeList.size() > 0) {
                            setBgEntity(entity, modifytimeList.get(0).getBigDecimal("bghousevalue"),
                                    modifytimeList.get(0).getBigDecimal("bgequipmentvalue"), value,
                                    modifytimeList.get(0).getBigDecimal("bghireassertvalue"));

                        } else {
                            {
                                setBgEntity(entity, dynamicObject.getBigDecimal("housevalue"),
                                        dynamicObject.getBigDecimal("equipmentvalue"), value,
                                        dynamicObject.getBigDecimal("hireassertvalue"));
                            }
                        }
                        entity.set("bgtype", "ytrtdjz");
                    }
                }
                // The data-source flag is set on every row touched here, new or updated.
                entity.set("datasource", "1");//数据来源（依托土地等级价值）
                // When the combined value falls below the rental value, the message is returned
                // and the house is not added to updateCollection, so the caller's save skips it.
                // The row changed above stays changed in memory.
                if (entity != null && entity.getBigDecimal("bgassertvalue").compareTo(entity.getBigDecimal("bghireassertvalue")) < 0) {
                    return String.format(ResManager.loadKDString("房产编号“%s”应摊入土地价值数据推送失败，调整后的房屋原值、房屋附属设备及配套设施与应摊入土地价值合计值只能大于等于变更后出租房产原值（元）。", "FcsTdsTaxsourceServiceHelper_3", "taxc-tdm-business", new Object[0]), dynamicObject.getString("number"));
                }
                // Links the house to the land record whose values it just received.
                dynamicObject.set("landtaxsource", tdsTaxsourceId);
                updateCollection.add(dynamicObject);

            } else {
                // This message is returned when the month checks fail. The register is not
                // touched.
                return String.format(ResManager.loadKDString("房产编号“%s”应摊入土地价值数据推送失败，“变更登记台账”变更时间（年、月）只能早于取得时间，或晚于纳税义务终止时间。", "FcsTdsTaxsourceServiceHelper_1", "taxc-tdm-business", new Object[0]), dynamicObject.getString("number"));
            }

        }
        return null;
    }

    /**
     * 设置变更实体
     */
    public static DynamicObject setBgEntity(DynamicObject entity,
                                            BigDecimal housevalue, BigDecimal equipmentvalue, BigDecimal value,
                                            BigDecimal hireassertvalue) {
        // The change row is always dated at the last day of the current month, whatever month the
        // data comes from.
        entity.set("bgdate", DateUtils.getLastDateOfMonth2(new Date()));
        entity.set("bghousevalue", housevalue);
        entity.set("bgequipmentvalue", equipmentvalue);
        entity.set("bgvalue", value);
        // The combined value is house + equipment + land share. Example: 500000 + 20000 + 80000 =
        // 600000. A null argument here makes add throw.
        entity.set("bgassertvalue", (housevalue.add(equipmentvalue)).add(value));
        entity.set("bghireassertvalue", hireassertvalue);
        entity.set("remark", ResManager.loadKDString("摊入土地价值变动", "FcsTdsTaxsourceServiceHelper_2", "taxc-tdm-business", new Object[0]));
        entity.set("bgmodifier", RequestContext.get().getCurrUserId());
        entity.set("bgmodifydate", new Date());
        return entity;
    }


    //1.房产更新 2、土地更换房产
    public static Map<Long, BigDecimal> updateTdsFcsInfo(Long fcsId, StringBuilder message) {
        // The house's own area and its linked land id drive the recalculation of the whole land
        // record.
        DynamicObject fcsDynamicObject = findFcsTaxsource(fcsId);
        Map<Long, BigDecimal> valueMap = updateTdsFcsInfo(message, fcsDynamicObject.getLong("landtaxsource.id"), fcsId, fcsDynamicObject.getBigDecimal("area"));
        return valueMap;
    }

    //1.房产更新 2、土地更新包含房产
    public static Map<Long, BigDecimal> updateTdsFcsInfo(StringBuilder stringBuilder, Long tdsId, Long houseId, BigDecimal area) {
        //土地中房产
        List<DynamicObject> updateCollection = new ArrayList<>(); //需要更新房产
        // A null or zero land id means the house has no land, and an empty map is returned.
        if (tdsId != null && 0 != tdsId) {
            DynamicObject tdsDynamicObject = findTdsTaxsource(tdsId);
            if (tdsDynamicObject != null) {
                //土地
                DynamicObjectCollection houseentryentity = tdsDynamicObject.getDynamicObjectCollection("houseentryentity");

                //获取房产map
                Map<Long, DynamicObject> fcsMaps = findFcsTaxsource(houseentryentity);
                //更新土地分摊系数
                BigDecimal landplotratio = updateLandPlotRatio(houseId, area, houseentryentity, tdsDynamicObject.getDynamicObjectCollection("bgentryentity"), tdsDynamicObject.getBigDecimal("zdtdmj"));
                // The ratio is stored on the land record before the per-house values are computed,
                // and every house value uses this one ratio.
                tdsDynamicObject.set("landplotratio", landplotratio);
                //更新房产依托土地值和摊销金额
                for (DynamicObject object : houseentryentity) {
                    //更新房产
                    BigDecimal sumPrice = tdsDynamicObject.getBigDecimal("price").add(tdsDynamicObject.getBigDecimal("usagerightamount")).add(tdsDynamicObject.getBigDecimal("landdevcost"));
                    // The total land cost is rebuilt for each house row from the same three land
                    // fields, so every row receives the same sumPrice.
                    BigDecimal value = FcsTdsTaxsourceServiceHelper.updateValue(houseentryentity, landplotratio, object.getBigDecimal("housearea"), tdsDynamicObject.getBigDecimal("landunitprice"), sumPrice);
                    object.set("value", value);
                    // A house missing from fcsMaps is passed as null, and convert then does
                    // nothing for it. Messages from failed houses are collected, and processing
                    // goes on with the next row.
                    String msg = convert(updateCollection, fcsMaps.get(object.getLong("housenumber.id")), value, tdsId);
                    if (StringUtil.isNotEmpty(msg)) {
                        stringBuilder.append(msg).append("\n");
                    }
                }
                // Both saves run in a new transaction. Any exception marks it for rollback and is
                // rethrown as a business exception with a generic message.
                TXHandle txHandle = TX.requiresNew();
                try {
                    // The land record is saved even when some houses returned messages. Only
                    // houses that passed are in updateCollection.
                    SaveServiceHelper.save(new DynamicObject[]{tdsDynamicObject});
                    SaveServiceHelper.save(updateCollection.toArray(new DynamicObject[updateCollection.size()]));
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new KDBizException(e, new ErrorCode("FcsTdsTaxsourceServiceHelper", ResManager.loadKDString("系统异常，请联系管理员。", "FcsTdsTaxsourceServiceHelper_0", "taxc-tdm-business", new Object[0])), new Object[0]);
                } finally {
                    txHandle.close();
                }

                // Maps each house id to the value just computed for it. For duplicate house rows
                // the first value is kept.
                return houseentryentity.stream().collect(Collectors.toMap(entry -> entry.getLong("housenumber.id"), entry -> entry.getBigDecimal("value"), (a, b) -> a));
            }
        }
        return new HashMap<>();

    }

    //清空房产土地账簿id
    public static void updateLandtaxsource(List<Long> updateHouseIdList) {
        // Loads only id and landtaxsource for the listed houses, enough to clear the link.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                "tdm_fcs_basic_info",
                "id,landtaxsource",
                new QFilter[]{
                        new QFilter("id", "in", updateHouseIdList)
                });

        for (DynamicObject object : dynamicObjects) {
            // Zero is the "no land" value that updateTdsFcsInfo checks for.
            object.set("landtaxsource", 0L);
        }
        SaveServiceHelper.save(dynamicObjects);
    }


    // 固定资产折旧台账中资产原值变更时 更新房产变更登记台账
    public static void sycnAssetdata() {
        // 获取本月固定资产折旧台账中资产原值变更的数据
        QFilter periodFilter = new QFilter("accountingperiod", ">=", DateUtils.getFirstDateOfMonth(new Date())).and(new QFilter("accountingperiod", "<=", DateUtils.getLastDateOfMonth(new Date())));
        // Only change entries on the asset original-value field, within the current calendar
        // month, are read.
        QFilter qFilter = new QFilter("entryentity.changefield", "=", AcctDepreChangeFieldEnum.ASSETORIVALUE.getFieldName());
        DynamicObjectCollection changeDataList = QueryServiceHelper.query("tdm_accountdepre_change",
                "id,org,assetcode,assetname,accountingperiod,preaccountdepreid,accountdepreid,entryentity,createdate,entryentity.seq,entryentity.changefield,entryentity.changefieldname,entryentity.oldvalue,entryentity.newvalue",
                new QFilter[]{periodFilter, qFilter});

        // 核算组织id
        List<Long> orgidList = new ArrayList<>(8);
        // 固定资产编号集合
        List<String> assetcodeList = new ArrayList<>(8);
        // 变更数据 map key is setKey(org, assetcode) value is dynamicObject
        Map<String, DynamicObject> tdsBasicMap = new HashMap<>(8);
        // One row comes back per matching change entry. For each org and asset code pair the map
        // keeps the last row read, so only one change per asset reaches addEntity.
        for (DynamicObject object : changeDataList) {
            orgidList.add(object.getLong("org"));
            assetcodeList.add(object.getString("assetcode"));

            long org = object.getLong("org");
            String assetcode = object.getString("assetcode");
            tdsBasicMap.put(setKey(org, assetcode), object);
        }

        // 固定资产
        QFilter orgFilter = new QFilter("taxorg", "in", orgidList);
        // Asset data is matched by tax org in one list and code in the other. Pairs that don't
        // belong together can match here too, but the org-and-code key lookup later filters them
        // out.
        QFilter assetcoedFilter = new QFilter("assetcode", "in", assetcodeList);
        DynamicObjectCollection assetdataList = QueryServiceHelper.query("tdm_asset_data",
                "id",
                new QFilter[]{orgFilter, assetcoedFilter});
        // These ids find the house records whose assetdatas reference any of the changed assets.
        List<Long> assetdataIds = assetdataList.stream().map(row -> row.getLong("id")).collect(Collectors.toList());

        // 七税两费基础信息
        DynamicObject[] fcsInfos = BusinessDataServiceHelper.load("tdm_fcs_basic_info",
                "bgentryentity,housevalue,equipmentvalue,value,assetdata,assetdatas,assertvalue,org,bgentryentity.bgdate,bgentryentity.bgassertvalue,bgentryentity.bghousevalue,bgentryentity.bgequipmentvalue,bgentryentity.bgvalue,bgentryentity.bghireassertvalue,bgentryentity.bgtype,bgentryentity.datasource,bgentryentity.remark,bgentryentity.bgmodifier,bgentryentity.bgmodifydate",
                new QFilter[]{
                        new QFilter("assetdatas.fbasedataid", "in", assetdataIds)});

        List<DynamicObject> updateData = new ArrayList<>(8);
        // Every loaded house is added to updateData, even when none of its assets has a change
        // row. With an empty list, addEntity adds no rows but still re-sorts and renumbers the
        // register.
        for (DynamicObject fcsInfo : fcsInfos) {
            List<DynamicObject> collect = new ArrayList<>(8);
            DynamicObjectCollection assetdatas = fcsInfo.getDynamicObjectCollection("assetdatas");
            for (DynamicObject assetdata : assetdatas) {
                String assetcode = assetdata.getDynamicObject("fbasedataid").getString("assetcode");
                Long assetOrgId = assetdata.getDynamicObject("fbasedataid").getLong("taxorg.id");
                DynamicObject changedFcsObj = tdsBasicMap.get(setKey(assetOrgId, assetcode));
                if (changedFcsObj == null) {
                    continue;
                }
                collect.add(changedFcsObj);
            }

            // Appends new change rows and re-sequences the register before the house is queued for
            // saving.
            addEntity(collect, fcsInfo);
            updateData.add(fcsInfo);
        }
        if (CollectionUtils.isEmpty(updateData)) {
            return;
        }
        SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
    }

    /**
     * Same sync as the no-argument form, but for chosen house ids and over a date window per
     * house, from the month after its latest change row up to now or the month before its change
     * date.
     */
    public static void sycnAssetdata(List<Object> successPkIds) {
        DynamicObject[] selectAccounts = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("tdm_fcs_basic_info"));

        // 七税两费 map key is setKey(org, assetcode) value is dynamicObject
        Map<String, DynamicObject> tdsBasicMap = new HashMap<>(selectAccounts.length);

        List<Map<String, Object>> paramsList = new ArrayList<>(selectAccounts.length);

        for (DynamicObject selectAccount : selectAccounts) {
            // 生成查询参数并且生成七税两费基础信息 map
            createParams(tdsBasicMap, paramsList, selectAccount);
        }

        // Houses whose window is empty add no parameters. When none are left, nothing is queried
        // or saved.
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }

        // Each returned collection answers one parameter map, one per org and asset code pair.
        List<DynamicObjectCollection> changeDataList = AccountDepreciationChangeBusiness.batchQueryChangeData(paramsList);

        List<DynamicObject> updateData = new ArrayList<>(8);

        // 处理数据并将数据存入updateData对象中
        handleData(selectAccounts, tdsBasicMap, changeDataList, updateData);
        if (CollectionUtils.isEmpty(updateData)) {
            return;
        }
        SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
    }

    /**
     * @description: 处理数据并将数据存入updateData对象中
     * @return: void
     */

    private static void handleData(DynamicObject[] selectAccounts, Map<String, DynamicObject> tdsBasicMap, List<DynamicObjectCollection> changeDataList, List<DynamicObject> updateData) {
        // Key is the org and asset code, value is every value-change row for that pair inside its
        // window.
        Map<String, List<DynamicObject>> changeDataMap = new HashMap<>(8);
        // key is setKey(org, assetcode) value is List<DynamicObject>
        for (DynamicObjectCollection objects : changeDataList) {
            if (CollectionUtils.isEmpty(objects)) {
                continue;
            }

            // Keeps only rows that changed the asset original value. Other field changes in the
            // same records are dropped.
            List<DynamicObject> collect = objects.stream().filter(row -> AcctDepreChangeFieldEnum.ASSETORIVALUE.getFieldName().equals(row.getString("entryentity.changefield"))).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(collect)) {
                continue;
            }

            // The key is taken from the first kept row. A later collection with the same org and
            // code replaces an earlier one.
            DynamicObject object = collect.get(0);
            long org = object.getLong("org");
            String assetcode = object.getString("assetcode");
            changeDataMap.put(setKey(org, assetcode), collect);
        }

        // Every selected house is queued for saving, whether or not any change row matched its
        // assets.
        for (DynamicObject selectAccount : selectAccounts) {
            List<DynamicObject> collectAll = new ArrayList<>(8);
            DynamicObjectCollection assetdatas = selectAccount.getDynamicObjectCollection("assetdatas");
            for (DynamicObject assetdata : assetdatas) {
                String assetcode = assetdata.getDynamicObject("fbasedataid").getString("assetcode");
                Long assetOrgId = assetdata.getDynamicObject("fbasedataid").getLong("taxorg.id");

                List<DynamicObject> changedObjectList = changeDataMap.get(setKey(assetOrgId, assetcode));

                if (changedObjectList == null) {
                    continue;
                }
                // Rows from all assets of one house are merged, so addEntity can sum them per
                // period.
                collectAll.addAll(changedObjectList);
            }

            // Appends change rows for this house, then re-sorts and renumbers its register.
            addEntity(collectAll, selectAccount);
            updateData.add(selectAccount);
        }
    }

    /**
     * @description: 生成查询参数并且生成七税两费基础信息 map
     * @return: void
     */

    private static void createParams(Map<String, DynamicObject> tdsBasicMap, List<Map<String, Object>> paramsList, DynamicObject selectAccount) {
        // Builds one query map per asset of the house and records which house each org and code
        // key belongs to.
        DynamicObjectCollection assetdatas = selectAccount.getDynamicObjectCollection("assetdatas");

        DynamicObjectCollection bgentryentity = selectAccount.getDynamicObjectCollection("bgentryentity");

        Date enddate = new Date();

        Date changedate = selectAccount.getDate("changedate");
        // The window ends at now, or one month before the change date if that is earlier. Example:
        // change date in June gives an end in May.
        if (changedate != null && (DateUtils.addMonth(changedate, -1).compareTo(enddate)) < 0) {
            enddate = DateUtils.addMonth(changedate, -1);
        }

        Date startdate;
        // With no change rows, the window starts at the acquisition date and is not checked
        // against its end.
        if (CollectionUtils.isEmpty(bgentryentity)) {
            startdate = selectAccount.getDate("acquiredate");
        } else {
            // The latest register date decides the start. The start is the first day of the
            // following month.
            Optional<DynamicObject> bgdate = bgentryentity.stream().max(Comparator.comparing(row -> row.getDate("bgdate")));
            if (!bgdate.isPresent()) {
                return;
            }
            Date latestBgdate = bgdate.get().getDate("bgdate");
            // Example: latest row dated 31 March gives a start of 1 April.
            startdate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(latestBgdate, 1));
            // A start after the end means there is nothing new to look for, and the house adds no
            // parameters.
            if (startdate.compareTo(enddate) > 0) {
                return;
            }
        }

        // Each asset gets its own query map with the same window.
        for (DynamicObject assetdata : assetdatas) {
            Map<String, Object> paramsMap = new HashMap<>(4);
            String assetcode = assetdata.getDynamicObject("fbasedataid").getString("assetcode");
            Long orgId = assetdata.getDynamicObject("fbasedataid").getLong("taxorg.id");
            paramsMap.put("orgId", orgId);
            paramsMap.put("assetcode", assetcode);
            paramsMap.put("startdate", startdate);
            paramsMap.put("enddate", enddate);

            paramsList.add(paramsMap);
            // If two houses share an org and code, the later house takes the key.
            tdsBasicMap.put(setKey(orgId, assetcode), selectAccount);
        }
    }

    /**
     * 反写“变更登记台账”寄存
     *
     * @param collect : assetcode相同的变更记录
     * @param fcsObj  : 七税两费 对象
     */
    private static void addEntity(List<DynamicObject> collect, DynamicObject fcsObj) {
        // 变更登记台账
        DynamicObjectCollection bgentryentity = fcsObj.getDynamicObjectCollection("bgentryentity");

        // This parameter is read per house org. True, false and null each lead to a different
        // choice of base house value below.
        Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", fcsObj.getDynamicObject("org").getLong("id"));

        // 如果是空 获取七税两费的
        if (CollectionUtils.isEmpty(bgentryentity)) {
            BigDecimal assertvalue = fcsObj.getBigDecimal("assertvalue");
            BigDecimal housevalue = fcsObj.getBigDecimal("housevalue");
            BigDecimal equipmentvalue = fcsObj.getBigDecimal("equipmentvalue");
            BigDecimal ytrtvalue = fcsObj.getBigDecimal("value");
            BigDecimal bghireassertvalue = BigDecimal.ZERO;
            // 如果是选择的原值类型 且选择的是分别反写
            // 当选的是分别反写 肯定优先取的是分别反写的字段
            // 分别反写的值存在 否则就是选择原值 原值存在 使用 二者都不存在 取七税两费中的
            if (assertvalueform == null || (!assertvalueform && (housevalue == null || BigDecimal.ZERO.compareTo(housevalue) == 0))) {
                // Example: parameter false, housevalue 0, assertvalue 600000 gives a base of
                // 600000. Parameter true keeps housevalue as is.
                housevalue = assertvalue;
            }
            addEntity(collect, bgentryentity, housevalue, equipmentvalue, ytrtvalue, bghireassertvalue);
        } else {
            // 如果非空 从变更登记台账中取值
            Optional<DynamicObject> bgdateOpt = bgentryentity.stream().max(Comparator.comparing(row -> row.getDate("bgdate")));
            // 走到这里 bgdateOpt必定有值
            if (bgdateOpt.isPresent()) {
                DynamicObject bgObj = bgdateOpt.get();
                BigDecimal bgassertvalue = bgObj.getBigDecimal("bgassertvalue");
                BigDecimal bghousevalue = bgObj.getBigDecimal("bghousevalue");
                BigDecimal equipmentvalue = bgObj.getBigDecimal("bgequipmentvalue");
                BigDecimal ytrtvalue = bgObj.getBigDecimal("bgvalue");
                BigDecimal bghireassertvalue = bgObj.getBigDecimal("bghireassertvalue");
                // In the same case, the latest row's combined value replaces the house value when
                // the house value is null or zero.
                if (assertvalueform == null || !assertvalueform) {
                    // Same choice as for an empty register, but using the latest row's values.
                    if (bghousevalue == null || BigDecimal.ZERO.compareTo(bghousevalue) == 0) {
                        bghousevalue = bgassertvalue;
                    }
                }
                addEntity(collect, bgentryentity, bghousevalue, equipmentvalue, ytrtvalue, bghireassertvalue);
            }
        }

        // 对bgentryentity中 bgdate 进行排序 且让他的值对应seq值
        if (!CollectionUtils.isEmpty(bgentryentity)) {
            // Rows are ordered by bgdate ascending, so rows added above fall into date order.
            bgentryentity.sort((first, second) -> {
                if (first == null && second != null) {
                    return -1;
                }
                if (first != null && second == null) {
                    return 1;
                }
                return first.getDate("bgdate").compareTo(second.getDate("bgdate"));
            });

            // seq is rewritten from 1 so its order matches date order after the sort.
            for (int i = 0; i < bgentryentity.size(); i++) {
                bgentryentity.get(i).set("seq", i + 1);
            }
        }

    }

    /**
     * @description: 反写工具方法
     * 反写期间从开始遍历到结束
     * 寻找固定资产折旧台账中记录本月以前出现原值的日期
     * 如果某个月份中没有查找到记录，使用变更后原值
     * @param bgdate: assetcode相同的变更记录
     * @param bgentryentity : 变更登记台账表格
     * @return: void
     */
    private static void addEntity(List<DynamicObject> bgdate, DynamicObjectCollection bgentryentity, BigDecimal housevalue, BigDecimal equipmentvalue, BigDecimal ytrtvalue, BigDecimal bghireassertvalue) {
        // 按日期排序
        List<DynamicObject> sortBgdata = bgdate.stream().sorted(Comparator.comparing(row -> row.getDate("accountingperiod"))).collect(Collectors.toList());

        // key accountingperiod    value DynamicObject
        Map<String, List<DynamicObject>> sortBgdataMap = sortBgdata.stream().collect(Collectors.groupingBy(s -> DateUtils.format(s.getDate("accountingperiod"), "yyyy-MM"), TreeMap::new, Collectors.toList()));
        //是否一直没变化
        boolean existChanged = true;
        // 遍历变更期间 看看在更改期间 也就是accountingperiod >= startdate accountingperiod <= enddate这个期间内 有没有记录
        // 因为变化过至少有更换记录
        for (Map.Entry<String, List<DynamicObject>> map : sortBgdataMap.entrySet()) {
            // Periods are visited in period order: the "yyyy-MM" keys sort.
            List<DynamicObject> changeObjects = map.getValue();
            // Both maps are rebuilt for each period, so the latest-value choice is made per asset
            // within one month.
            Map<String, Date> changeObjectMap = new HashMap<>(8);
            Map<String, BigDecimal> newvalueMap = new HashMap<>(8);
            // Empty groups can't occur after groupingBy, but they would be skipped.
            if (changeObjects == null || changeObjects.size() == 0) {
                continue;
            }
            // 如果changeObjects有记录的话,去该月份中取最后更换的房产原值
            for (DynamicObject changeObject : changeObjects) {
                String assetcode = changeObject.getString("assetcode");
                String accountingperiod = DateUtils.format(changeObject.getDate("accountingperiod"), "yyyy-MM");
                Date createdate = changeObject.getDate("createdate");
                // A row is skipped only when its createdate is not later than the last one taken
                // for the same asset and period. Otherwise its newvalue replaces the one taken.
                if (changeObjectMap.get(assetcode + "_" + accountingperiod) != null) {
                    Date oldCreatedate = changeObjectMap.get(assetcode + "_" + accountingperiod);
                    //创建日期老的大于等于新的，直接跳过该条数据
                    if (oldCreatedate != null && createdate != null && oldCreatedate.compareTo(createdate) >= 0) {
                        continue;
                    }
                }
                // newvalue is stored as text and must parse as a number, or BigDecimal throws
                // NumberFormatException.
                newvalueMap.put(assetcode + "_" + accountingperiod, new BigDecimal(changeObject.getString("entryentity.newvalue")));
                changeObjectMap.put(assetcode + "_" + accountingperiod, createdate);
            }
            // The values of all assets in the period are summed. For example, 300000 + 200000 gives 500000.
            BigDecimal newvalue = newvalueMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);

            // 如果印证发生改变 并且七税两费中是分别反写的值 且两者的值是相等的 跳过 否则走下面的逻辑
            if (existChanged && (housevalue.compareTo(newvalue) == 0)) {
                continue;
            }
            // 迭代多次 仅会在第一次迭代时进行相等比较
            existChanged = false;
            // Each kept period adds one row. The original-value tag fcyz is set alone, without
            // other types.
            DynamicObject newEntry = bgentryentity.addNew();
            // The row is dated at the end of the month of the period's first row.
            newEntry.set("bgdate", DateUtils.getLastDateOfMonth(changeObjects.get(0).getDate("accountingperiod")));
            newEntry.set("bgtype", "fcyz");
            newEntry.set("bghousevalue", newvalue);
            newEntry.set("bgequipmentvalue", equipmentvalue);
            newEntry.set("bgvalue", ytrtvalue);
            // Example: 550000 + 20000 + 80000 = 650000 as the combined value.
            newEntry.set("bgassertvalue", (newvalue.add(equipmentvalue)).add(ytrtvalue));
            newEntry.set("bghireassertvalue", bghireassertvalue);
            newEntry.set("datasource", "1");
            newEntry.set("remark", ResManager.loadKDString("资产信息变动", "FcsTdsTaxsourceServiceHelper_4", "taxc-tdm-business", new Object[0]));
        }
    }


    /**
     * Key shared by all maps here. Example: org 1001 and code A01 give "1001_A01". A null org
     * becomes "null_A01".
     */
    private static String setKey(Long orgId, String assetcode) {
        return orgId + "_" + assetcode;
    }

    /**
     * 根据核算组织判断是否按核算组织进行计提
     *
     * @param orgId     - 核算组织id
     * @param baseTaxId - 计提分类id
     * @return boolean true:按核算组织计提
     * false:按纳税组织计提
     */
    public static boolean isDimensionByAccountOrg(Long orgId, Long baseTaxId) {
        // Looks up the share plan for the org and category that is in force today, under the China
        // tax system.
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, new Date(), new Date());
        if (result != null && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject object = result.getData().get(0);
            // Only the first plan row is checked. The rule must be flagged as dimensional and its
            // dimension text must contain accountorg.
            boolean isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");
            String provisiondimension = object.getString("ruleentity.rule.provisiondimension");
            // Any other case, including no result, returns false, which means accrual by tax
            // organization.
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension)
                    && provisiondimension.contains("accountorg")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 资产状态更新
     */
    public static void updateAssetDataSourceStatus(DynamicObject[] dataEntities, String operateKey) {
        // Flags asset data referenced by the given records. Nothing happens for a null or empty
        // array.
        if (dataEntities != null && dataEntities.length > 0) {
            Set<Long> allBasedataidIds = new HashSet<>(8);
            Set<Long> fids = new HashSet<>(8);
            for (DynamicObject dynamicObject : dataEntities) {
                DynamicObjectCollection assetdatas = dynamicObject.getDynamicObjectCollection("assetdatas");
                if (assetdatas != null && assetdatas.size() > 0) {
                    // Collects the asset ids now in the records' assetdatas in memory.
                    Set<Long> fbasedataidIds = assetdatas.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    allBasedataidIds.addAll(fbasedataidIds);
                }
                fids.add(dynamicObject.getLong("id"));
            }

            // All records are assumed to share the first one's entity type, which is used for the
            // stored-state query.
            String entityName = dataEntities[0].getDataEntityType().getName();
            DynamicObjectCollection sourceObjects = QueryServiceHelper.query(entityName, "id,assetdatas.fbasedataid.id", new QFilter[]{
                    new QFilter("id", "in", fids)
            });
            // Asset ids held by the stored copies of the same records. Assets found only here are
            // no longer referenced.
            Set<Long> historyAssetdataIds = sourceObjects.stream().map(s -> s.getLong("assetdatas.fbasedataid.id")).collect(Collectors.toSet());
            // Loads both sets, current and stored, so that dropped assets can be reset too.
            DynamicObject[] assetdataObjects = BusinessDataServiceHelper.load("tdm_asset_data", "id,sourcestatus", new QFilter[]{
                    new QFilter("id", "in", allBasedataidIds).or(new QFilter("id", "in", historyAssetdataIds))
            });
            if (assetdataObjects != null && assetdataObjects.length > 0) {
                for (DynamicObject dynamicObject : assetdataObjects) {
                    // Currently referenced assets get "1" on the save operation and "0" on any
                    // other. Assets referenced only in the stored copies get "0".
                    if (allBasedataidIds.contains(dynamicObject.getLong("id"))) {
                        if ("save".equals(operateKey)) {
                            dynamicObject.set("sourcestatus", "1");
                        } else {
                            dynamicObject.set("sourcestatus", "0");
                        }
                    } else {
                        dynamicObject.set("sourcestatus", "0");

                    }
                }
                SaveServiceHelper.save(assetdataObjects);
            }
        }
    }

    /**
     * 查询核算组织下面的默认纳税组织
     */
    public static Long queryDefaultTaxOrgId(long accountOrgId) {
        // Asks the org relation service for the tax orgs tied to this accounting org.
        Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper.getOrgRelationAccountToTax(accountOrgId, true);
        List<HashMap<String, Object>> orglist = (List<HashMap<String, Object>>) orgRelationAccountToTax.get("data");
        if (!CollectionUtils.isEmpty(orglist)) {
            // A row flagged isDefault wins. Without one, the first row is used. A null isDefault
            // value makes the cast throw when unboxed.
            Optional<HashMap<String, Object>> first = orglist.stream().filter(o -> (Boolean) o.get("isDefault")).findFirst();
            if (first.isPresent()) {
                HashMap<String, Object> orgObj = first.get();
                return (Long) orgObj.get("orgId");
            } else {
                return (Long) orglist.get(0).get("orgId");
            }
        }

        // 如果在一户式下，核算组织就是纳税组织
        TaxResult<Boolean> taxcMainByOrgIdAndIsTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(accountOrgId);
        // With no relations, the accounting org is returned only when it is itself a tax main
        // body. Otherwise the result is null.
        if (taxcMainByOrgIdAndIsTaxpayer.isSuccess() && taxcMainByOrgIdAndIsTaxpayer.getData()) {
            return accountOrgId;
        }

        return null;
    }

    // 设置固定资产及资产数据的内容
    public static void setAssetdatas(boolean isApiSource, Map<String, Object> data, List<DynamicObject> orgObjects, DynamicObjectCollection assetObjects, StringBuilder errorsMsg) {
        // Fills an import row map from matched asset data and appends messages to errorsMsg.
        // Nothing is filled without assetdatas, accounting org and org.
        Object assetdatas = data.get("assetdatas");
        Map<String, Object> accountorg = (Map<String, Object>) data.get("accountorg");
        Map<String, Object> org = (Map<String, Object>) data.get("org");
        Long accountorgId = 0L;
        // Asset codes without an accounting org only add a message. The block below then does
        // nothing because accountorg is null.
        if (assetdatas != null && accountorg == null) {
            errorsMsg.append(ResManager.loadKDString("请先填写核算组织。", "FcsSourceInfoImportPlugin_11", "taxc-tdm-formplugin", new Object[0]));
        }
        if (assetdatas != null && accountorg != null && org != null) {
            // 获取七税两费的核算组织id
            String accountorgNumber = (String) accountorg.get("number");
            // The accounting org is found by number among orgObjects. A zero id means there is no
            // match.
            Optional<DynamicObject> accorgObjectOptional = orgObjects.stream().filter(s -> s.getString("taxorg.org.number") != null).filter(s -> s.getString("taxorg.org.number").equals(accountorgNumber)).findFirst();
            if (accorgObjectOptional.isPresent()) {
                accountorgId = accorgObjectOptional.get().getLong("orgid.id");
            }

            if (accountorgId == 0) {
                errorsMsg.append(String.format(ResManager.loadKDString("核算组织未审核或不可用，无法引入数据：编码%s。", "FcsSourceInfoImportPlugin_12", "taxc-tdm-formplugin", new Object[0]), accountorg.get("number")));
            } else {
                // 获取固定资产编码
                List<String> assetcodesList = new ArrayList<>();
                // API input holds a list of maps with one assetcode each. File import holds one
                // map with a comma-separated assetcode string.
                if (isApiSource) {
                    assetcodesList = (List<String>) (List<?>) ((List<Map<String, Object>>) assetdatas).stream().map(s -> s.get("assetcode")).collect(Collectors.toList());
                } else {
                    // Example: "A01,A02" becomes ["A01", "A02"]. Spaces are not trimmed.
                    String assetcodes = (String) ((Map<String, Object>) assetdatas).get("assetcode");
                    if (assetcodes != null) assetcodesList = Arrays.asList(assetcodes.split(","));
                }
                // 七税两费根据核算组织和固定资产编码自动带出固定资产
                Long finalAccountorgId = accountorgId;
                List<String> finalAssetcodesList = assetcodesList;
                // An asset matches only when its tax org equals the resolved accounting org id and
                // its code is in the list.
                List<DynamicObject> assetObject = assetObjects.stream().filter(s -> finalAccountorgId == s.getLong("taxorg.id") && finalAssetcodesList.contains(s.getString("assetcode"))).collect(Collectors.toList());
                if (assetObject == null || assetObject.isEmpty()) {
                    String assetcodes = String.join(",", assetcodesList);
                    errorsMsg.append(String.format(ResManager.loadKDString("未匹配到可用资产编码：%s。", "FcsSourceInfoImportPlugin_13", "taxc-tdm-formplugin", new Object[0]), assetcodes));
                } else {
                    // 自动填充取得时间
                    Optional<DynamicObject> startdateOpt = assetObject.stream()
                            .filter(a -> a.getDate("startdate") != null)
                            .min(Comparator.comparing(a -> a.getDate("startdate")));
                    // A given acquisition date is kept. Otherwise the earliest asset start date is
                    // used.
                    if (data.get("acquiredate") == null && startdateOpt.isPresent()) {
                        data.put("acquiredate", startdateOpt.get().getDate("startdate"));
                    }
                    // 根据【房产税原值口径设置】自动填充房产原值或原值
                    if (data.get("housevalue") == null) {
                        // The org used for the parameter is looked up by the row's org number.
                        // Zero is passed when there is no match.
                        Long orgId = 0L;
                        String orgNumber = (String) org.get("number");
                        Optional<DynamicObject> orgObjectOptional = orgObjects.stream().filter(s -> s.getString("taxorg.org.number") != null).filter(s -> s.getString("taxorg.org.number").equals(orgNumber)).findFirst();
                        if (orgObjectOptional.isPresent()) {
                            orgId = orgObjectOptional.get().getLong("orgid.id");
                        }
                        Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", orgId);
                        // 原值合计值：初始值
                        BigDecimal assetsvalue = assetObject.stream()
                                .map(a -> a.getBigDecimal("initval"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // 初始值为0时 取资产数据的资产原值
                        if (assetsvalue == null || assetsvalue.compareTo(BigDecimal.ZERO) == 0) {
                            // When the initial values add up to zero, the asset original values
                            // are summed instead. Example: 0 + 0 gives way to 300000 + 200000 =
                            // 500000.
                            assetsvalue = assetObject.stream()
                                    .map(a -> a.getBigDecimal("assetsvalue"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                        }
                        // 原值合并
                        if (assertvalueform != null && assertvalueform) {
                            // Parameter true puts the sum in housevalue. Otherwise it goes to
                            // assertvalue, and only if that key is missing or null.
                            data.put("housevalue", assetsvalue);
                        } else {
                            // 原值分别
                            data.putIfAbsent("assertvalue", assetsvalue);
                        }
                    }
                    // 自动填充清理日期所在月末为变更时间
                    Optional<DynamicObject> cleaningdateOpt = assetObject.stream()
                            .filter(a -> a.getDate("cleaningdate") != null)
                            .max(Comparator.comparing(a -> a.getDate("cleaningdate")));
                    // A given change date is kept. Otherwise it is the last day of the month of
                    // the latest cleaning date.
                    if (data.get("changedate") == null && cleaningdateOpt.isPresent()) {
                        data.put("changedate", DateUtils.getLastDateOfMonth(cleaningdateOpt.get().getDate("cleaningdate")));
                    }
                }
            }
        }
    }

    // 获取启用的固定资产数据
    public static DynamicObjectCollection getAssetDatas() {
        // Only enabled asset data whose status is not clean is returned. An empty collection is
        // returned instead of null, so callers can stream it directly.
        DynamicObjectCollection assetObjects = QueryServiceHelper.query("tdm_asset_data", "id,taxorg.id,startdate,initval,assetsvalue,cleaningdate,assetcode", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("assetstatus", "!=", "clean")
        });
        return assetObjects != null ? assetObjects : new DynamicObjectCollection();
    }

    // 获取七税两费征免信息
    public static DynamicObjectCollection getFcsApanage(List<String> nameList) {
        // Exemption entries are matched by name. An empty collection stands in for a null query
        // result.
        QFilter filter = new QFilter("name", "in", nameList);
        String selectFields = "id,name,fcsbypricelimit,declarebymonth,declarebyseason,declarebyyeartype,declarebyhalfyear,declarebyyearlimit,enable";
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tpo_tcret_fcs_apanage", selectFields, new QFilter[]{filter});
        return dynamicObjects != null ? dynamicObjects : new DynamicObjectCollection();
    }

}
