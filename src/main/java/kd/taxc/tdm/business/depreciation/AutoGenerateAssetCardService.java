/*
 * Generates tax asset cards for accounting organisations and a period, then assigns tax
 * depreciation policies to them. generateData maps each accounting org to a usable tax org,
 * taxation system and tax area. It queries the qualifying asset data that has no "ybzj" card for
 * the period and builds one new card per row, using that period's account depreciation figures and
 * the previous month's card where they exist. identifyGeneralPolicy reloads cards by id, resolves
 * each card's tax asset type and the policy valid for its period, and fills in depreciation
 * fields. identifyAccelerationPolicy derives new "jszj" cards from the same kind of input, either
 * continuing last month's "jszj" card or applying a fixed policy when thresholds are met. Every
 * path hands its cards to a PartitionSaveTask on ThreadPoolsService and reports back through a map
 * with successList and errorMsgList, which the three get*OperationResult methods turn into an
 * OperationResult.
 */
package kd.taxc.tdm.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.OperationResultHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 自动生成税务资产卡片
 */
public class AutoGenerateAssetCardService {
	
	/**
	 * Name of the card entity; every card query, new card object and id generation in this class
	 * uses it.
	 */
	private static String CARDENTITY = "tdm_asset_taxc_card";
	/**
	 * 根据核算组织和会计期间生成
	 */
    public static Map<String,Object> generateData(Map<String, String> orgmap, String accountingperiod) {
        Map<String, Object> result = new HashMap<>(8);
        List<String> errorMsgList = new ArrayList<>(8);
        result.put("successList", new ArrayList<>());
        result.put("errorMsgList", errorMsgList);
        result.put("accountingperiod", accountingperiod);
        // Maps an accounting org id to the taxOrgId, taxationsysId and taxareId found for it. Its
        // keys drive every later query, and handlerData reads the three ids back from it for each
        // card.
        Map<Long,Object> enableAccoutOrgMap = new HashMap<>(8);
        Date periods = DateUtils.stringToDate2(accountingperiod);
        for (Map.Entry<String, String> entry : orgmap.entrySet()) {
            String orgName = entry.getValue();
            // A non-numeric key throws NumberFormatException here and ends the whole call, not
            // just this org.
            long accountOrgId = Long.parseLong(entry.getKey());
            // Null means the org has no account-to-tax relation and is not itself a taxpayer tax
            // main.
            Long taxOrgId = queryDefaultTaxOrgId(accountOrgId);
			if (taxOrgId == null) {
				errorMsgList.add(String.format(ResManager.loadKDString("核算组织[%s]没有匹配到对应的税务组织。",
						"AutoGenerateAssetCardService_1", "taxc-tdm-business"),orgName));
				continue;
			}
			TaxResult<Boolean> taxcMainByOrgIdAndIsTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(taxOrgId);
            // A failed service call is treated the same as an org that is not a taxpayer.
            if(!(taxcMainByOrgIdAndIsTaxpayer.isSuccess() && taxcMainByOrgIdAndIsTaxpayer.getData())) {
            	errorMsgList.add(String.format(ResManager.loadKDString("核算组织[%s]匹配到的税务组织不可用。",
						"AutoGenerateAssetCardService_9", "taxc-tdm-business"),orgName));
				continue;
			}
			// The helper is called twice with a flag; each call reloads the tax org record, and
			// the taxation system check runs first so its message wins.
			Long taxationsysId = getTaxareIdAndTaxationsysIdByOrgId(taxOrgId,true);
			if (taxationsysId == null) {
				errorMsgList.add(String.format(ResManager.loadKDString("核算组织[%s]委托的税务组织匹配的税收制度不可用。",
						"AutoGenerateAssetCardService_8", "taxc-tdm-business"),orgName));
				continue;
			}
			Long taxareId = getTaxareIdAndTaxationsysIdByOrgId(taxOrgId,false);
			if (taxareId == null) {
				errorMsgList.add(String.format(ResManager.loadKDString("核算组织[%s]委托的税务组织没有完善辖区字段，请先前往税务组织信息维护。",
						"AutoGenerateAssetCardService_2", "taxc-tdm-business"),orgName));
				continue;
			}
			Map<String,Object> taxorgmap = new HashMap<>(8);
			taxorgmap.put("taxOrgId", taxOrgId);
			taxorgmap.put("taxationsysId", taxationsysId);
			taxorgmap.put("taxareId", taxareId);
            enableAccoutOrgMap.put(accountOrgId, taxorgmap);
        }
        // If every org failed, this set is empty and the queries below still run with it.
        Set<Long> enableAccountOrgIds = enableAccoutOrgMap.keySet();
		// The DataSet is closed when this block ends, so handlerData must consume all rows inside
		// it.
		try (DataSet assetDatas = queryAssetData(enableAccountOrgIds,periods)) {
			// With no rows, datasize is set to 0 and successList stays empty; the message shows
			// the period as year and month.
			if (!assetDatas.hasNext()) {
				result.put("datasize", 0);
				errorMsgList.add(String.format(ResManager.loadKDString(
						"选择的核算组织在该会计期间【%s】内均无符合的资产清单数据。",
						"AutoGenerateAssetCardService_0", "taxc-tdm-business"),
						DateUtils.format(periods, "yyyy-MM")));
				return result;
			}
			Date lastPeroids = DateUtils.addMonth(periods, -1);
			// Previous-month "ybzj" cards, keyed so that handlerData can find the card for the
			// same org and asset.
			Map<String, DynamicObject> assetIdMap = queryLastCardDatas(enableAccountOrgIds, lastPeroids);
			// Account depreciation rows for the current period. Their original value, periods,
			// residual value and method override the asset-data values in handlerData when they
			// are positive or non-blank.
			DynamicObjectCollection query = QueryServiceHelper.query("tdm_account_depreciation",
					"org.id,accountingperiod,assetcode,assetorivalue,amortizationperiods,residualvalue,amortizationmethod",
					new QFilter[]{new QFilter("org", "in", enableAccountOrgIds),
							new QFilter("accountingperiod", "=", periods)});
			// Keyed by org id, asset code and period via getKey; if two rows share a key, the
			// later one is kept.
			Map<String, DynamicObject> depreciationMap = query.stream()
					.collect(Collectors.toMap(s -> getKey(s.getLong("org.id"),
							s.getString("assetcode"), s.getDate("accountingperiod")), s -> s, (m, n) -> n));
			// handlerData appends to the same list object already stored under successList, so the
			// result sees the new cards without a second put.
			int count = handlerData(assetDatas, depreciationMap, assetIdMap, periods, lastPeroids, enableAccoutOrgMap, (List<DynamicObject>) result.get("successList"));
			result.put("datasize", count);
			result.put("errorMsgList", errorMsgList);
		}
        return result;
    }

    /**
     * Returns asset-data rows for the given orgs that are enabled and have a non-blank asset
     * class. Each row must also have started by the last day of the period's month and be "on" or
     * "stop", or be "clean" with a cleaning date on or after periods. Rows that already have a
     * "ybzj" card for periods are removed.
     */
    private static DataSet queryAssetData(Set<Long> accountOrgIds, Date periods) {
        String entity = "tdm_asset_data";
        String selectField = "id,taxorg,assetcode,assetname,startdate,assetclass,assetstatus,cleaningdate,assetsvalue,"
            + "nodepreciation,rdaddition,storagelocation,assetuse,initval,"
            + "accamortizationperiods,accresidualvalue,accdepreciationmethod";
        QFilter orgFilter = new QFilter("taxorg", "in", accountOrgIds);
        QFilter accountingperiodFilter = new QFilter("startdate", "<=", DateUtils.getLastDateOfMonth(periods));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Example: an asset cleaned on or after periods is kept so it gets a card for its last
        // month, while one cleaned before periods is excluded.
        QFilter statusFilter =  new QFilter("assetstatus", "in", Arrays.asList("on","stop"))
                .or(new QFilter("assetstatus", "=", "clean").and(new QFilter("cleaningdate", ">=", periods)));
		// Both conditions are needed: a null class and a class holding a single space are each
		// excluded.
		QFilter assetclassFilter = new QFilter("assetclass", "is not null", null)
				.and(new QFilter("assetclass", "!=", " "));
        DataSet assetData = QueryServiceHelper.queryDataSet("queryAssetData",entity,selectField,
                new QFilter[]{orgFilter,accountingperiodFilter,enableFilter,statusFilter,assetclassFilter},null);
        DataSet cardDatas = queryCurrentPeroidsCards(accountOrgIds, periods);
        // Left join on asset id against the card's assetdata keeps only rows with no matching card
        // (accountingperiod is null). This makes a second run for the same period skip assets that
        // already got a card.
        DataSet result = assetData.leftJoin(cardDatas)
            .on("id","assetdata")
            .select(selectField.split(","),new String[]{"accountingperiod"})
            .finish()
            .where("accountingperiod is null");
        return result;
    }

    /**
     * Cards in the "ybzj" book for the given orgs at exactly this period; used only as the join
     * side of queryAssetData.
     */
    private static DataSet queryCurrentPeroidsCards(Set<Long> accountOrgIds, Date periods) {
        String selectField = "accountorg,assetdata,accountingperiod";
        QFilter accountorgFilter = new QFilter("accountorg", "in", accountOrgIds);
        QFilter preiodFilter = new QFilter("accountingperiod", "=", periods);
        QFilter taxaccountingbookFilter = new QFilter("taxaccountingbook", "=", "ybzj");
        DataSet cardDatas = QueryServiceHelper.queryDataSet("queryCurrentPeroidsCards",CARDENTITY,selectField,
            new QFilter[]{accountorgFilter,preiodFilter,taxaccountingbookFilter},null);
        return cardDatas;
    }

    /**
     * Prefers the relation flagged isDefault, then the first relation. With no relations, it
     * returns the accounting org itself if it is a taxpayer tax main, and otherwise null.
     */
    private static Long queryDefaultTaxOrgId (long accountOrgId){
	    Map<String,Object> orgRelationAccountToTax = OrgRelationDataServiceHelper.getOrgRelationAccountToTax(accountOrgId, true);
		// The relation service result carries a "data" list of maps read for isDefault and orgId.
		List<HashMap<String,Object>> orglist = (List<HashMap<String,Object>>)orgRelationAccountToTax.get("data");
		if(!CollectionUtils.isEmpty(orglist)){
			Optional<HashMap<String, Object>> first = orglist.stream().filter(o -> (Boolean)o.get("isDefault")).findFirst();
			if(first.isPresent()){
				HashMap<String, Object> orgObj = first.get();
				return (Long)orgObj.get("orgId");
			}
			return (Long)orglist.get(0).get("orgId");
		}
		TaxResult<Boolean> taxcMainByOrgIdAndIsTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(accountOrgId);
		
		if(taxcMainByOrgIdAndIsTaxpayer.isSuccess() && taxcMainByOrgIdAndIsTaxpayer.getData()) {
			return accountOrgId;
		}
		return null;
    }


    /**
     * Loads last month's "ybzj" cards. The key is accountorg, assetdata and formatted period
     * joined by "_", and must match the key built in handlerData. On duplicates the first card is
     * kept.
     */
    private static Map<String, DynamicObject> queryLastCardDatas(Set<Long> accountOrgIds, Date lastPeroids) {
        QFilter accountorgFilter = new QFilter("accountorg", "in", accountOrgIds);
        QFilter lastPreiodFilter = new QFilter("accountingperiod", "=", lastPeroids);
        QFilter taxaccountingbookFilter = new QFilter("taxaccountingbook", "=", "ybzj");
        String selectField = "assetdata,accountorg,accountingperiod,taxassetclass,taxassetclass.zjtxsd,taxbase,taxresidualvalue,taxdepreciation," +
                "taxamortizationperiods,depreciationadjustmethod,taxdepreciatedperiods, booktaxdifferenttype";
        DynamicObjectCollection lastCardDatas = QueryServiceHelper.query(CARDENTITY, selectField,
                new QFilter[]{accountorgFilter,lastPreiodFilter,taxaccountingbookFilter});
        return lastCardDatas.stream()
                .collect(Collectors.toMap(k -> k.getString("accountorg")
                        +"_"+k.getString("assetdata")
                        +"_"+DateUtils.format(k.getDate("accountingperiod")),v -> v,(k1,k2) -> k1));

    }

    /**
     * Reads only the first entry row of the tax org record. With the flag true, it returns that
     * row's taxation system id if bd_taxationsys has it enabled. With the flag false, it returns
     * the first tax area id if bastax_taxareagroup has it enabled. Otherwise it returns null.
     */
    private static Long getTaxareIdAndTaxationsysIdByOrgId(long taxOrgId, boolean isTaxationsys) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle("bastax_taxorg",
            new QFilter[]{new QFilter("org", "=", taxOrgId)});
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        DynamicObject taxationsys = entryentity.get(0).getDynamicObject("entry_taxationsys");
		long taxationsysId = taxationsys.getLong("id");
		boolean exists = QueryServiceHelper.exists("bd_taxationsys",
				new QFilter[] { new QFilter("id", "=", taxationsysId),
						new QFilter("enable", "=", "1") });
		if (isTaxationsys) {
			if (exists) {
				return taxationsysId;
			}
			return null;
		}
        DynamicObjectCollection taxarea = entryentity.get(0).getDynamicObjectCollection("entry_taxarea");
		// An empty tax area collection also returns null, which generateData reports as an
		// unmaintained tax area.
		if (taxarea.size() > 0) {
			exists = QueryServiceHelper.exists("bastax_taxareagroup",
					new QFilter[] { new QFilter("id", "=", taxarea.get(0).getLong("fbasedataid_id")),
							new QFilter("enable", "=", "1") });
			if (exists) {
				return taxarea.get(0).getLong("fbasedataid_id");
			}
		}
		return null;
    }

    /**
     * Builds the depreciationMap key as org id, asset code and formatted period joined by "_". The
     * same helper builds and reads the map, so the two always agree on the format.
     */
    private static String getKey(long orgId,String assetcode,Date periods){
        return orgId+"_"+assetcode+"_"+DateUtils.format(periods);
    }

    /**
     * Builds one new card per remaining asset row, appends it to cardObjList and returns the
     * number of rows handled.
     */
    private static int handlerData(DataSet assetDatas, Map<String, DynamicObject> depreciationMap, 
    		Map<String, DynamicObject> assetIdMap, Date periods, Date lastPeroids, Map<Long,Object> enableAccoutOrgMap, List<DynamicObject> cardObjList) {
        // Copied by field name from the asset row. Four of them (value, periods, residual, method)
        // are replaced by the account depreciation figures when those are set.
        List<String> assignmentFieldList = Arrays.asList("startdate","assetclass","assetsvalue","nodepreciation","rdaddition","assetuse",
            "accamortizationperiods","accresidualvalue","accdepreciationmethod");
        String lastPeroidsStr = DateUtils.format(lastPeroids);
        int count = 0;
        for (Row assetData : assetDatas) {
            long orgId = assetData.getLong("taxorg");
            String assetcode = assetData.getString("assetcode");
            // Uses the asset id rather than the code, because queryLastCardDatas keys on the
            // card's assetdata reference.
            String key = orgId+"_"+assetData.get("id") + "_" + lastPeroidsStr;
            DynamicObject cardObj = BusinessDataServiceHelper.newDynamicObject(CARDENTITY);
            DynamicObject depreciationEntry = depreciationMap.get(getKey(orgId,assetcode,periods));
            // With no depreciation row, the zero and blank defaults make every override test below
            // fail, so the asset-data values are used.
            BigDecimal assetorivalue = depreciationEntry != null ? depreciationEntry.getBigDecimal("assetorivalue") : BigDecimal.ZERO;
            String amortizationmethod = depreciationEntry != null ? depreciationEntry.getString("amortizationmethod") : "";
            int amortizationperiods = depreciationEntry != null ? depreciationEntry.getInt("amortizationperiods") : 0;
            BigDecimal residualvalue = depreciationEntry != null ? depreciationEntry.getBigDecimal("residualvalue") : BigDecimal.ZERO;
            for (String field : assignmentFieldList) {
                if ("assetsvalue".equals(field)) {
                    // Example: an assetorivalue of 0 keeps the asset's assetsvalue, while 1200
                    // replaces it with 1200.
                    cardObj.set(field, assetorivalue.compareTo(BigDecimal.ZERO) > 0 ? assetorivalue : assetData.getBigDecimal(field));
                } else if ("accdepreciationmethod".equals(field)){
                    cardObj.set(field, StringUtil.isNotBlank(amortizationmethod) ? amortizationmethod : assetData.getString(field));
                } else if ("accamortizationperiods".equals(field)){
                    cardObj.set(field, amortizationperiods > 0 ? Integer.valueOf(amortizationperiods) : assetData.getInteger(field));
                } else if ("accresidualvalue".equals(field)){
                    cardObj.set(field, residualvalue.compareTo(BigDecimal.ZERO) > 0 ? residualvalue : assetData.getBigDecimal(field));
                } else {
                    cardObj.set(field, assetData.get(field));
                }
            }
            // One generated id per card is used as both id and number.
            long maindataid = DBServiceHelper.genLongIds(CARDENTITY, 1)[0];
            cardObj.set("assetdata", assetData.get("id"));
            cardObj.set("id", maindataid);
            cardObj.set("number", maindataid);
            cardObj.set("creator", RequestContext.get().getUserId());
            cardObj.set("createtime", new Date());
            cardObj.set("status", "A");
            cardObj.set("enable", "1");
            cardObj.set("assetstatus","on");
            cardObj.set("accountingperiod", periods);
            cardObj.set("accountorg", assetData.get("taxorg"));
            // The map entry always exists, because queryAssetData only returns rows whose taxorg
            // is a key of enableAccoutOrgMap.
            Map<String,Object> taxorgMap = (Map<String,Object>) enableAccoutOrgMap.get(assetData.getLong("taxorg"));
            cardObj.set("taxorg", taxorgMap.get("taxOrgId"));
            cardObj.set("taxationsys", taxorgMap.get("taxationsysId"));
            cardObj.set("taxarea", taxorgMap.get("taxareId"));
            cardObj.set("policyconfirmationstatus", "0");
            cardObj.set("datasource", "system");
            cardObj.set("currency", 1L);
            cardObj.set("taxaccountingbook", "ybzj");
            cardObj.set("depreciationstatus", "0");
            BigDecimal accresidualvalue = Optional.ofNullable(assetData.getBigDecimal("accresidualvalue")).orElse(BigDecimal.ZERO);

            // A card for the same org and asset last month means this card continues it. Otherwise
            // tax class and amortization are left for the identification step.
            DynamicObject lastCardObj = assetIdMap.get(key);
            if (lastCardObj != null){
                cardObj.set("taxassetclass", lastCardObj.get("taxassetclass"));
                // A booktaxdifferenttype containing "0" makes taxbase and taxresidualvalue come
                // from last month's card. Otherwise the new values are used unless they are null
                // or zero.
                boolean inheritFromLastCard = lastCardObj.getString("booktaxdifferenttype").contains("0");
                cardObj.set("taxbase", resolveAmountWithFallback(inheritFromLastCard, cardObj.getBigDecimal("assetsvalue"), lastCardObj.getBigDecimal("taxbase")));
                cardObj.set("taxresidualvalue", resolveAmountWithFallback(inheritFromLastCard, cardObj.getBigDecimal("accresidualvalue"), lastCardObj.getBigDecimal("taxresidualvalue")));
                cardObj.set("zjtxsd", lastCardObj.getString("taxassetclass.zjtxsd"));
                cardObj.set("taxdepreciation", lastCardObj.get("taxdepreciation"));
                cardObj.set("depreciationadjustmethod", lastCardObj.get("depreciationadjustmethod"));
                int taxamortizationperiods = lastCardObj.getInt("taxamortizationperiods");
                // Example: 59 of 60 periods last month gives 60 and a surplus of 0. At 60 of 60,
                // the count stays capped at 60.
                int taxdepreciatedperiods = Math.min(lastCardObj.getInt("taxdepreciatedperiods") + 1, taxamortizationperiods);
                cardObj.set("taxamortizationperiods", taxamortizationperiods);
                cardObj.set("taxdepreciatedperiods", taxdepreciatedperiods);
                cardObj.set("taxsurplusdepperiods", taxamortizationperiods-taxdepreciatedperiods);
                // Example: a taxbase of 10000 and a residual of 500 give a netamount of 9500.
                cardObj.set("netamount", cardObj.getBigDecimal("taxbase").subtract(cardObj.getBigDecimal("taxresidualvalue")));
            } else {
                // First card for the asset: taxbase and residual prefer positive account
                // depreciation figures over asset data, and the depreciated period count starts at
                // 0.
                cardObj.set("taxbase", assetorivalue.compareTo(BigDecimal.ZERO) > 0 ? assetorivalue : assetData.getBigDecimal("assetsvalue"));
                cardObj.set("taxresidualvalue", residualvalue.compareTo(BigDecimal.ZERO) > 0 ? residualvalue : assetData.getBigDecimal("accresidualvalue"));
                cardObj.set("taxdepreciatedperiods", 0);
                cardObj.set("netamount", cardObj.getBigDecimal("taxbase").subtract(cardObj.getBigDecimal("taxresidualvalue")));
            }
            cardObjList.add(cardObj);
            count += 1;
        }
        // All cards are submitted together as one save task after the loop. The returned count and
        // successList describe the cards built here.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(cardObjList));
        return count;
    }

    /**
     * Example: with inherit false, a new value of 0 and a last value of 800, the result is 800.
     * With a new value of 1000, the result is 1000. With inherit true, the result is always the
     * last value.
     */
    private static BigDecimal resolveAmountWithFallback(boolean inheritFromLastCard, BigDecimal newValue, BigDecimal lastCardValue) {
        if (inheritFromLastCard || newValue == null || newValue.compareTo(BigDecimal.ZERO) == 0) {
            return lastCardValue;
        }
        return newValue;
    }

    /**
     * Each loaded card must reference an accountorg, taxationsys, taxarea and assetdata. A card
     * whose tax asset type or currently valid policy cannot be found gets an error naming its
     * asset code and is left unchanged.
     */
    public static Map<String,Object> identifyGeneralPolicy (List<Object> successPkIds){
        DynamicObject[] selectCardObjs = BusinessDataServiceHelper.load(successPkIds.toArray(), 
        		EntityMetadataCache.getDataEntityType(CARDENTITY));
        Map<String, Object> result = new HashMap<>();
        List<String> errorMsgList = new ArrayList<>();
        List<Object> successList = new ArrayList<>();
        // Last month's "ybzj" cards, keyed by org id, asset id and formatted period concatenated
        // without separators.
        Map<String, DynamicObject> lastCardMap = queryCardDatas(selectCardObjs, "ybzj", true);
        // Tax asset types keyed by taxation system id, tax area id and accounting asset class
        // concatenated.
        Map<String, Long> taxAssetTypeMap = queryTaxAssetType(selectCardObjs);
        for (DynamicObject object : selectCardObjs) {
            String accountorg = object.getDynamicObject("accountorg").getString("id");
            String taxationsys = object.getDynamicObject("taxationsys").getString("id");
            String taxarea = object.getDynamicObject("taxarea").getString("id");
            String assetdata = object.getDynamicObject("assetdata").getString("id");
            String assetclass = object.getString("assetclass");
            Date accountingperiod = object.getDate("accountingperiod");
            String lastPeriod = DateUtils.format(DateUtils.addMonth(accountingperiod,-1));
            // Must use the same separator-free concatenation as queryCardDatas, or no last card is
            // found.
            String lastCardKey = accountorg+assetdata+lastPeriod;
            DynamicObject lastCard = lastCardMap.get(lastCardKey);
            String taxAssetTypeKey = taxationsys + taxarea + assetclass;
            Long taxAssetTypeId = taxAssetTypeMap.get(taxAssetTypeKey);
            DynamicObject generatePolicy = null;
            if (taxAssetTypeId != null) {
                generatePolicy = queryGeneratePolicyByTaxAssetTypeId(taxAssetTypeId,accountingperiod);
            }
            if (generatePolicy == null) {
                String msgerr = String.format(ResManager.loadKDString("识别失败，资产编码%1$s未匹配到对应的税务资产类别。","AutoGenerateAssetCardService_5",
                        "taxc-tdm-business"),object.getDynamicObject("assetdata").getString("assetcode"));
                errorMsgList.add(msgerr);
                continue;
            }
            object.set("taxassetclass", taxAssetTypeId);
            object.set("zjtxsd", generatePolicy.getString("zjtxsd"));
            object.set("taxdepreciation", generatePolicy.get("depreciation"));
            int period = generatePolicy.getInt("period");
            int accamortizationperiods = object.getInt("accamortizationperiods");
            // The card keeps the larger of the policy period and its own accounting periods.
            // Example: policy 36 and card 60 keep 60, while policy 120 and card 60 give 120.
            if (period > accamortizationperiods){
                accamortizationperiods = period;
            }
            if (lastCard != null) {
                String booktaxdifferenttype = lastCard.getString("booktaxdifferenttype");
                object.set("depreciationadjustmethod", lastCard.get("depreciationadjustmethod"));
                // A last card whose difference type contains "1" keeps last month's tax
                // amortization periods. Otherwise the value computed above is used. Either way,
                // the adjust method comes from the last card.
                if (booktaxdifferenttype.contains("1")) {
                    object.set("taxamortizationperiods", lastCard.get("taxamortizationperiods"));
                } else {
                    object.set("taxamortizationperiods", accamortizationperiods);
                }
                successList.add(object.get("id"));
            } else {
                // With no last card, the adjust method comes from the policy's adjustway.
                object.set("depreciationadjustmethod", generatePolicy.get("adjustway"));
                object.set("taxamortizationperiods", accamortizationperiods);
                successList.add(object.get("id"));
            }
        }
        // The whole loaded array is submitted for saving, including cards skipped with an error,
        // which carry no new values.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(selectCardObjs)));
        result.put("successList", successList);
        result.put("errorMsgList", errorMsgList);
        return result;
    }

    /**
     * Source cards are not modified; for each one a new "jszj" card may be built from it. Cards
     * that already have a "jszj" card in their period are reported and excluded. The others either
     * continue last month's "jszj" card or, if they meet the thresholds, get a new one from a
     * fixed policy. Anything left over is reported as unmatched.
     */
    public static Map<String,Object> identifyAccelerationPolicy (List<Object> successPkIds){
    	DynamicObject[] selectCardObjs = BusinessDataServiceHelper.load(successPkIds.toArray(), 
    			EntityMetadataCache.getDataEntityType(CARDENTITY));
        Map<String, Object> result = new HashMap<>(8);
        List<String> errorMsgList = new ArrayList<>(8);
        List<Object> successList = new ArrayList<>(8);
        Map<String, DynamicObject> lastCardMap = queryCardDatas(selectCardObjs, "jszj", true);
        Map<String, DynamicObject> currentCardMap = queryCardDatas(selectCardObjs, "jszj", false);
        //对于当前会计期间已经存在加速卡片的数据,记录失败信息
        for (Map.Entry<String, DynamicObject> object : currentCardMap.entrySet()) {
            DynamicObject value = object.getValue();
            String number = value.getString("number");
            // The existing card's number is expected to contain "-", and the text before the last
            // one is reported as the asset code.
            int index = number.lastIndexOf("-");
            String assetcode = number.substring(0, index);
            String msgerr = String.format(ResManager.loadKDString("识别失败，资产编码%1$s在%2$s会计期间已存在加速卡片数据。","AutoGenerateAssetCardService_6",
                    "taxc-tdm-business"),assetcode,DateUtils.format(value.getDate("accountingperiod")));
            errorMsgList.add(msgerr);
        }
        //剔除当前会计期间已存在的加速卡片数据
        List<DynamicObject> needHandleDatas = Arrays.stream(selectCardObjs).filter(e -> !currentCardMap.containsKey(e.getDynamicObject("accountorg").getString("id")
            + e.getDynamicObject("assetdata").getString("id") + DateUtils.format(e.getDate("accountingperiod")))).collect(Collectors.toList());
        List<DynamicObject> saveDataList = new ArrayList<>();
        for (DynamicObject object : needHandleDatas) {
            String accountorg = object.getDynamicObject("accountorg").getString("id");
            String assetdata = object.getDynamicObject("assetdata").getString("id");
            String taxassetclassNumber = object.getDynamicObject("taxassetclass") != null ? object.getDynamicObject("taxassetclass").getString("classnumber") : "";
            BigDecimal taxbase = object.getBigDecimal("taxbase");
            Date accountingperiod = object.getDate("accountingperiod");
            int taxamortizationperiods = object.getInt("taxamortizationperiods");
            String lastPeriod = DateUtils.format(DateUtils.addMonth(accountingperiod,-1));
            // An id is generated for every remaining card, including ones that end up with an
            // error.
            long maindataid = DBServiceHelper.genLongIds(CARDENTITY, 1)[0];
            String lastCardKey = accountorg + assetdata + lastPeriod;
            DynamicObject lastCard = lastCardMap.get(lastCardKey);
            if (lastCard != null) {
                DynamicObject target = BusinessDataServiceHelper.newDynamicObject(CARDENTITY);
                BeanCopyUtils.copyDynamicObject(object, target);
                // Unlike generateData, the number comes from the entity's code rule evaluated on
                // the copied card.
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(target.getDataEntityType().getName(), target, null);
                String number = CodeRuleServiceHelper.getNumber(codeRule, target);
                target.set("id", maindataid);
                target.set("number", number);
                target.set("datasource", "system");
                target.set("creator", RequestContext.get().getCurrUserId());
                target.set("createtime", new Date());
                target.set("taxaccountingbook", "jszj");
                target.set("policyconfirmationstatus", "0");
                target.set("booktaxdifferent", " ");
                target.set("booktaxdifferenttype", " ");
                target.set("depreciationstatus", "0");
                target.set("taxcurrentdepamount", BigDecimal.ZERO);
                target.set("taxthisyeardepamount", BigDecimal.ZERO);
                target.set("taxaccumulateddepamount", BigDecimal.ZERO);
                target.set("quicktaxassetclass", lastCard.get("quicktaxassetclass"));
                target.set("taxdepreciation", lastCard.get("taxdepreciation"));
                target.set("taxamortizationperiods", lastCard.get("taxamortizationperiods"));
                // Example: 11 of 12 last month gives 12. At 12 of 12, the count would reach 13 and
                // is capped back to 12, leaving a surplus of 0.
                target.set("taxdepreciatedperiods", lastCard.getInt("taxdepreciatedperiods") + 1);
                if (target.getInt("taxdepreciatedperiods") > target.getInt("taxamortizationperiods")) {
                    target.set("taxdepreciatedperiods", target.getInt("taxamortizationperiods"));
                }
                target.set("taxsurplusdepperiods", target.getInt("taxamortizationperiods")-target.getInt("taxdepreciatedperiods"));
                target.set("depreciationadjustmethod", lastCard.get("depreciationadjustmethod"));
                // With accumulated depreciation reset to zero, netamount is taxbase minus the
                // residual value copied from the source card.
                target.set("netamount", target.getBigDecimal("taxbase").subtract(target.getBigDecimal("taxaccumulateddepamount")).subtract(target.getBigDecimal("taxresidualvalue")));
                saveDataList.add(target);
                successList.add(object.get("id"));
                continue;
            } 
            // Requires a taxbase of at most 5000000, more than 12 amortization periods and one of
            // the listed class numbers. Example: 4000000 over 36 periods in a listed class
            // qualifies, while 6000000 does not.
            if (BigDecimal.valueOf(5000000).compareTo(taxbase) >= 0 && taxamortizationperiods > 12 && 
            		Arrays.asList("701020102","701020103","701020104","701020105").contains(taxassetclassNumber)) {//加速资产类别
                // The same fixed tax asset type id is used for the policy lookup and as the card's
                // quicktaxassetclass.
                DynamicObject generatePolicy = queryGeneratePolicyByTaxAssetTypeId(1873325183838727169L,accountingperiod);
                if (generatePolicy != null) {
                    DynamicObject target = BusinessDataServiceHelper.newDynamicObject(CARDENTITY);
                    BeanCopyUtils.copyDynamicObject(object, target);
                    CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(target.getDataEntityType().getName(), target, null);
                    String number = CodeRuleServiceHelper.getNumber(codeRule, target);
                    target.set("id", maindataid);
                    target.set("number", number);
                    target.set("datasource", "system");
                    target.set("creator", RequestContext.get().getCurrUserId());
                    target.set("createtime", new Date());
                    target.set("taxaccountingbook", "jszj");
                    target.set("policyconfirmationstatus", "0");
                    target.set("booktaxdifferent", " ");
                    target.set("booktaxdifferenttype", " ");
                    target.set("depreciationstatus", "0");
                    target.set("taxcurrentdepamount", BigDecimal.ZERO);
                    target.set("taxthisyeardepamount", BigDecimal.ZERO);
                    target.set("taxaccumulateddepamount", BigDecimal.ZERO);
                    // A fresh accelerated card starts with 0 periods depreciated and no residual,
                    // so its surplus equals the policy period and its netamount equals taxbase.
                    target.set("taxdepreciatedperiods", 0);
                    target.set("quicktaxassetclass", 1873325183838727169L);
                    target.set("taxdepreciation", generatePolicy.get("depreciation"));
                    target.set("taxamortizationperiods", generatePolicy.get("period"));
                    target.set("taxresidualvalue", BigDecimal.ZERO);
                    target.set("taxsurplusdepperiods", target.getInt("taxamortizationperiods")-target.getInt("taxdepreciatedperiods"));
                    target.set("netamount", target.getBigDecimal("taxbase").subtract(target.getBigDecimal("taxaccumulateddepamount")).subtract(target.getBigDecimal("taxresidualvalue")));
                    target.set("depreciationadjustmethod", generatePolicy.get("adjustway"));
                    saveDataList.add(target);
                    successList.add(object.get("id"));
                    continue;
                }
            }
            // Reached when there is no last "jszj" card and the thresholds or the policy lookup
            // failed.
            String msgerr = String.format(ResManager.loadKDString("识别失败，资产编码%1$s未匹配到对应的加速折旧类别。","AutoGenerateAssetCardService_7",
                    "taxc-tdm-business"),object.getDynamicObject("assetdata").getString("assetcode"));
            errorMsgList.add(msgerr);
        }
        // Only the newly built "jszj" cards are submitted; the loaded source cards are not saved.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(saveDataList));
        result.put("errorMsgList", errorMsgList);
        result.put("successList", successList);
        return result;
    }
    
    /**
     * Finds an enabled policy entry for the type whose start date is on or before the period and
     * whose end date is on or after it or empty. The end-date "or" is nested inside the "and".
     * Returns null when nothing matches, which both callers treat as a failure.
     */
    private static DynamicObject queryGeneratePolicyByTaxAssetTypeId(Long taxAssetTypeId,Date accountingperiod) {
    	QFilter calssFilter = new QFilter("entryentity.id", "=", taxAssetTypeId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter dateFilter = new QFilter("entryentity.startdate", "<=", accountingperiod)
            .and(new QFilter("entryentity.enddate",">=",accountingperiod)
                .or((new QFilter("entryentity.enddate","is null",null))));
        String field = "entryentity.depreciation as depreciation,entryentity.period as period,"
        		+"entryentity.adjustway as adjustway,entryentity.zjtxsd as zjtxsd";
        return QueryServiceHelper.queryOne("tpo_yb_depreciation", field, new QFilter[]{calssFilter,enableFilter,dateFilter});
    }

    /**
     * The three IN filters are independent, so rows for any mix of the cards' values can come
     * back. The concatenated key then picks the exact triple, and on duplicates the first mapping
     * is kept.
     */
    private static Map<String, Long> queryTaxAssetType(DynamicObject[] selectCardObjs) {
        List<Long> taxationsysList = Arrays.stream(selectCardObjs)
            .map(e -> e.getDynamicObject("taxationsys").getLong("id")).collect(Collectors.toList());
        List<Long> taxareaList = Arrays.stream(selectCardObjs)
            .map(e -> e.getDynamicObject("taxarea").getLong("id")).collect(Collectors.toList());
        List<String> assetclassList = Arrays.stream(selectCardObjs)
            .map(e -> e.getString("assetclass")).collect(Collectors.toList());
        QFilter taxationsysFilter = new QFilter("taxationsys", "in", taxationsysList);
        QFilter taxareaFilter = new QFilter("taxarea","in",taxareaList);
        QFilter enableFilter = new QFilter("enable","=","1");
        QFilter accountassettypeFilter = new QFilter("entryentity.accountassettype","in", assetclassList);
        String field = "taxationsys,taxarea,entryentity.accountassettype as accountassettype,entryentity.taxassettype as taxassettype";
        DynamicObjectCollection tdmAssetMapping = QueryServiceHelper.query("tdm_asset_mapping", field,
            new QFilter[]{taxationsysFilter, taxareaFilter,accountassettypeFilter,enableFilter});
        return tdmAssetMapping.stream()
            .collect(Collectors.toMap(k -> k.getString("taxationsys")+ k.getString("taxarea") + k.getString("accountassettype")
            ,v -> v.getLong("taxassettype"),(k1,k2) -> k1));
    }

    /**
     * Loads cards in the given book for all the cards' orgs, assets and periods. The periods are
     * the card's own or the month before when isLastPeriod is true. The filters are independent
     * lists, so the key of org id, asset id and formatted period narrows results to exact
     * combinations, keeping the first on duplicates.
     */
    private static Map<String, DynamicObject> queryCardDatas(DynamicObject[] selectCardObjs,String taxaccountingbook,Boolean isLastPeriod) {
        List<Long> orgidList = Arrays.stream(selectCardObjs)
            .map(e -> e.getDynamicObject("accountorg").getLong("id")).collect(Collectors.toList());
        List<Date> periodsList;
        if (isLastPeriod){
            periodsList = Arrays.stream(selectCardObjs)
                .map(e -> DateUtils.addMonth(e.getDate("accountingperiod"),-1)).collect(Collectors.toList());
        } else {
            periodsList = Arrays.stream(selectCardObjs)
                .map(e -> e.getDate("accountingperiod")).collect(Collectors.toList());
        }
        List<Long> assetcodeList = Arrays.stream(selectCardObjs)
            .map(e -> e.getDynamicObject("assetdata").getLong("id")).collect(Collectors.toList());
        QFilter taxaccountingbookFilter = new QFilter("taxaccountingbook","=", taxaccountingbook);
        QFilter orgFilter = new QFilter("accountorg","in",orgidList);
        QFilter assetFilter = new QFilter("assetdata","in",assetcodeList);
        QFilter periodsFilter = new QFilter("accountingperiod","in",periodsList);
        String field = "number,accountorg,assetdata,accountingperiod,taxbase,taxamortizationperiods,depreciationadjustmethod,booktaxdifferenttype,"
        		+ "quicktaxassetclass,taxdepreciatedperiods,taxdepreciation";
        DynamicObject[] lastCard = BusinessDataServiceHelper.load(CARDENTITY, field,
            new QFilter[]{taxaccountingbookFilter, orgFilter, assetFilter, periodsFilter});
        return Arrays.stream(lastCard)
            .collect(Collectors.toMap(k -> k.getDynamicObject("accountorg").getString("id") 
            		+ k.getDynamicObject("assetdata").getString("id") + DateUtils.format(k.getDate("accountingperiod"))
                ,v -> v,(k1,k2) -> k1));
    }

    /**
     * Expects a generateData result: successList holds card objects, which are reduced to their
     * ids, and datasize must be present as an Integer.
     */
    public static OperationResult getOperationResult(Map<String, Object> validateMap) {
        List<DynamicObject> successList = (List<DynamicObject>) validateMap.get("successList");
        List<Object> successPkIds = successList.stream().map(e -> e.get("id")).collect(Collectors.toList());
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
        int datasize = (Integer) validateMap.get("datasize");
        String successMsg = ResManager.loadKDString("自动生成数据成功。", "AutoGenerateAssetCardService_10", 
        		"taxc-tdm-business");
		String operateName = ResManager.loadKDString("数据生成", "AutoGenerateAssetCardService_11", 
				"taxc-tdm-business");
        return OperationResultHelper.getFatalErrorOperateResult(operateName,errorMsgList, successMsg,datasize, successPkIds);
    }

    /**
     * Here successList already holds card ids, and size is supplied by the caller.
     */
    public static OperationResult getGeneralOperationResult(int size, Map<String, Object> validateMap) {
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
        List<Object> successList = (List<Object>) validateMap.get("successList");
        String successMsg = ResManager.loadKDString("一般政策识别成功。", "AutoGenerateAssetCardService_12",
                "taxc-tdm-business");
        String operateName = ResManager.loadKDString("一般政策识别", "AutoGenerateAssetCardService_13",
                "taxc-tdm-business");
        return OperationResultHelper.getFatalErrorOperateResult(operateName, errorMsgList, successMsg, size, successList);
    }

    /**
     * Same map shape as the general-policy result, with the accelerated-policy messages.
     */
    public static OperationResult getAccelerationOperationResult(int size, Map<String, Object> validateMap) {
        List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
        List<Object> successList = (List<Object>) validateMap.get("successList");
        String successMsg = ResManager.loadKDString("加速折旧政策识别成功。", "AutoGenerateAssetCardService_14",
                "taxc-tdm-business");
        String operateName = ResManager.loadKDString("加速折旧政策识别", "AutoGenerateAssetCardService_15",
                "taxc-tdm-business");
        return OperationResultHelper.getFatalErrorOperateResult(operateName, errorMsgList, successMsg, size, successList);
    }
    
}
