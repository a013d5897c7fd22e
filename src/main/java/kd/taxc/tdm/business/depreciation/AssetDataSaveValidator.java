/*
 * Checks the asset entries of records about to be saved and blocks the save when an asset is
 * unusable or already taken. validate reads the entity type from the first record and queries
 * every stored record of that type that has asset entries. For each record in the batch it then
 * runs checkAssetdata for status and organization mismatches, compares the record's assets with
 * stored records through filterAssetData, and compares them with earlier records in the same
 * batch. For the batch comparison, existMap and holderMap are shared across the loop and keyed by
 * the org number plus the account-org number, so the first record in the batch that takes an asset
 * keeps it.
 */
package kd.taxc.tdm.business.depreciation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.tdm.common.enums.TaxSourceEnum;

public class AssetDataSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		// An empty batch returns before any query runs.
		if (dataEntities == null || dataEntities.length <= 0) {
			return;
		}
		
		//导入过程中已经指定使用的资产编码
		Map<String, Set<Long>> existMap = new HashMap<>(8);
		// The record number that holds each asset so far, keyed like existMap plus the asset id.
		Map<String, String> holderMap = new HashMap<>(8);
		
		// The whole batch is treated as one entity type, so this name drives both the
		// stored-record query and the ship-tax branch below.
		String entityname = dataEntities[0].getDataEntity().getDynamicObjectType().getName();
		
		//已使用的所有资产编码
		DynamicObjectCollection sources = QueryServiceHelper.query(entityname, "id,number,assetdatas.fbasedataid.id",
				new QFilter[] { new QFilter("assetdatas.fbasedataid.id", "!=", null) });
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			
			DynamicObject currentObj = dataEntity.getDataEntity();
			
			//当前数据编码
			String number = currentObj.getString("number");
			Long id = currentObj.getLong("id");
			//当前单据代账会计所
			DynamicObject accountOrg = currentObj.getDynamicObject("accountorg");
			// A missing account org becomes an empty string, so the batch key is just the org
			// number and an underscore, for example "A01_".
			String accountOrgNumber = accountOrg != null ? accountOrg.getString("number") : "";
			//当前数据申报组织
			DynamicObject org;
			// The ship tax fund entity keeps its declaring org in a different field from the other
			// entities.
			if("tdm_ship_tax_fund_info".equals(entityname)) {
				// 船舶税费事实表中当前组织在orgfield字段上
				org = currentObj.getDynamicObject("orgfield");
			}else {
				org = currentObj.getDynamicObject("org");
			}
			
			//当前单据资产列表
			DynamicObjectCollection assetdatas = currentObj.getDynamicObjectCollection("assetdatas");
			// A record with no asset entries or no org skips every check, including the duplicate
			// tracking.
			if (assetdatas != null && org != null) {
				// Invalid asset codes are joined with "、" into one message, and the check goes on
				// to the other tests.
				List<String> errorAssetNumbers = checkAssetdata(entityname, assetdatas, accountOrg, org);
				if(errorAssetNumbers.size() > 0) {
					addErrorMessage(dataEntity, String.format(
							ResManager.loadKDString("“资产编码”数据不存在：编码“%s”。", "AssetDataSaveValidator_0", "taxc-tdm-business", new Object[0]), String.join("、", errorAssetNumbers)));
				}
				// Collecting the ids into a set collapses an asset that is chosen twice on the
				// same record.
				Set<Long> assetdataIds = assetdatas.stream().map(s -> s.getLong("fbasedataid.id"))
						.collect(Collectors.toSet());
				if (sources != null) {
					// The query returns one row per asset entry, so the first matching row gives
					// the number of a stored record that already holds one of these assets.
					Optional<DynamicObject> result = sources.stream()
							.filter(s -> filterAssetData(s, assetdataIds, id)).findFirst();
					// 系统已存在使用的资产，不允许增加
					if (result.isPresent()) {
						// Only the first clash is reported, even if several stored records hold
						// these assets.
						addFatalErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("“资产编码”已被%1$s编号“%2$s”使用，请修改。", "AssetDataSaveValidator_11", "taxc-tdm-business", new Object[0]),
										//打印的名称，台账、发票、报关单、发票清单
										TaxSourceEnum.getNameByMetadataName(entityname), result.get().getString("number")));
					}
				}
				// holderMap keys append the asset id to this prefix, for example "A01_B02_" + 1001
				// gives "A01_B02_1001", which maps to the number of the record that first took
				// that asset.
				String holderKeyPrefix = org.getString("number") + "_" + accountOrgNumber + "_";
				// The first record for an org pair stores its own id set, and later records in the
				// batch add to that same set object.
				if (!existMap.containsKey(org.getString("number") + "_" + accountOrgNumber)) {
					existMap.put(org.getString("number") + "_" + accountOrgNumber, assetdataIds);
					assetdataIds.forEach(a -> holderMap.put(holderKeyPrefix + a, number));
				} else {
					Set<Long> existImportAssetDataIds = existMap.get(org.getString("number") + "_" + accountOrgNumber);
					if (existImportAssetDataIds != null) {
						// 已导入的所有资产编码与当前单据资产编码产生交集，不允许增加
						Set<Long> assetdataIdsNew = new HashSet<>(assetdataIds);
						// With held ids {1, 2} and current ids {2, 3}, the overlap is {2}, and the
						// error names the holder of asset 2. A record that clashes adds none of
						// its ids, so it cannot block later records.
						assetdataIdsNew.retainAll(existImportAssetDataIds);
						if (assetdataIdsNew.size() > 0) {
							// The message names the earlier record that already holds the asset.
							addFatalErrorMessage(dataEntity,
									String.format(
											ResManager.loadKDString("“资产编码”已被%1$s编号“%2$s”使用，请修改。", "AssetDataSaveValidator_11", "taxc-tdm-business", new Object[0]),
											TaxSourceEnum.getNameByMetadataName(entityname), holderMap.get(holderKeyPrefix + assetdataIdsNew.iterator().next())));
						} else {
							// 未产生交集则记录本次导入的所有资产编码
							existImportAssetDataIds.addAll(assetdataIds);
							// The holders are recorded only after a record passes, so each asset
							// stays linked to the first record that took it.
							assetdataIds.forEach(a -> holderMap.put(holderKeyPrefix + a, number));
							existMap.put(org.getString("number") + "_" + accountOrgNumber, existImportAssetDataIds);
						}
					}
				}
			}
		}
	}

	/**
	 * A row belonging to the record being validated is skipped, so saving the record again does
	 * not flag its own assets.
	 */
	private boolean filterAssetData(DynamicObject dynamicObject, Set<Long> assetdataIds, Long id) {
		if (dynamicObject.getLong("id") == id) {
			return false;
		}
		if (assetdataIds.contains(dynamicObject.getLong("assetdatas.fbasedataid.id"))) {
			return true;
		}
		return false;
	}

	/**
	 * 验证选择的资产编码的状态是否可用，并且根据資產編碼档案中组织进行匹配，不相等则报错
	 */
	private List<String> checkAssetdata(String entityname, DynamicObjectCollection assetdatas,
			DynamicObject accountorg, DynamicObject org) {
		// A code can appear twice in this list if it fails both the status test and the org test.
		List<String> assetcodeList = new ArrayList<>();
		//存所有单据选择的资产编码数据
		Map<String,Long> assetOrgIdMap = new HashMap<>();
		for (DynamicObject assetdata : assetdatas) {
			String assetcode = assetdata.getDynamicObject("fbasedataid").getString("assetcode");
			String assetstatus = assetdata.getDynamicObject("fbasedataid").getString("assetstatus");
			String assetenable = assetdata.getDynamicObject("fbasedataid").getString("enable");
			String sourcetype = assetdata.getDynamicObject("fbasedataid").getString("sourcetype");
			Long assetOrgId = assetdata.getDynamicObject("fbasedataid").getLong("taxorg.id");
			assetOrgIdMap.put(assetcode, assetOrgId);
			// An asset passes only if its status is not "clean", its enable flag is "1", and its
			// sourcetype matches the source name of this entity; otherwise its code is listed.
			if (!"clean".equals(assetstatus) && "1".equals(assetenable)
					&& TaxSourceEnum.getSourceNameByMetadataName(entityname).equals(sourcetype)) {

			} else {
				assetcodeList.add(assetcode);
			}
		}
		// With no account org, the asset's tax org must be among the orgs related to the declaring
		// org as of today. With an account org, it must equal the account org's id.
		Long orgId = org.getLong("id");        
		if (accountorg == null) {                       
			Date now = new Date();
			List<Long> orgids = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgId), now,
					now);
			// If the relation lookup returns nothing, no org check is made on this path.
			if (!CollectionUtils.isEmpty(orgids)) {
				//判断所有资产组织是否在对应组织的代理关系中，组织不相等的对应的数据，存入返回list中
				for(Map.Entry<String, Long> entry : assetOrgIdMap.entrySet()) {
					if(!orgids.contains(entry.getValue())) {
						assetcodeList.add(entry.getKey());
					}
				}
			}                                                                                                  
		} else {
			Long accountorgId = accountorg.getLong("id");
			//判断所有资产组织是否在对应业务单据代账会计所下，组织不相等的对应的数据，存入返回list中
			for(Map.Entry<String, Long> entry : assetOrgIdMap.entrySet()) {
				if(!accountorgId.equals(entry.getValue())) {
					assetcodeList.add(entry.getKey());
				}
			}
		}
		return assetcodeList;
	}
}
