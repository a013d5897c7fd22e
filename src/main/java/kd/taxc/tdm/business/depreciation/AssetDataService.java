/*
 * Links chosen asset records to a source business record and, for fixed-asset basic info, adds a
 * change-range entry. updateAsset marks each asset with sourcestatus "1" and saves it. It then
 * finds the source record's entity from the first asset's sourcetype, appends one entry per asset,
 * and saves the record. For the fixed-asset entity, updateFcsbgentryentity and addEntity build the
 * new change entry, and an extension point wrapped by PluginProxy, whose default is
 * DefaultFcsBgentryUpdateService, can replace that step or add to it. All of this runs in one
 * transaction that is rolled back and logged on any exception. The last two methods are plain
 * lookups of assets and of the source record that holds them.
 */
package kd.taxc.tdm.business.depreciation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.taxc.tdm.extpoint.assetdata.IFcsBgentryUpdateService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.enums.TaxSourceEnum;

public class AssetDataService {

	private  static  final Log LOGGER= LogFactory.getLog(AssetDataService.class);
	private static final String ASSET_LIST_DATA = "tdm_asset_data";

	/**
	 * param sourceId 来源单据id
	 * point 指定功能
	 * 1、写入tdm_asset_data 已指定（sourcestatus） 1
	 * 2、tdm_asset_data关联业务单据，为每个资产新增一行资产数据
	 * 3、保存单据
	 * 如果单据是台账固资基础信息，需要自动插入新的变动范围
	 */
	public void updateAsset(Object[] assetIds, Long sourceId, IFormView view) {
		DynamicObject[] assetObjects = BusinessDataServiceHelper.load(assetIds, EntityMetadataCache.getDataEntityType(ASSET_LIST_DATA));
		// No loaded assets means no transaction and no notification.
		if (assetObjects == null || assetObjects.length == 0) {
			return;
		}
		try (TXHandle txHandle = TX.required()) {
			try {
				List<String> assetNumbers = new ArrayList<>(10);
				//更新指定状态
				for (DynamicObject dynamicObject : assetObjects) {
					dynamicObject.set("sourcestatus", "1");
					assetNumbers.add(dynamicObject.getString("assetcode"));
				}
				SaveServiceHelper.save(assetObjects);
				// The first asset's sourcetype alone decides which entity the sourceId is loaded
				// from, so all the given assets are expected to share one source type.
				String sourceType = assetObjects[0].getString("sourcetype");
				String typeName = TaxSourceEnum.getNameBySourceName(sourceType);
				String metadataName = TaxSourceEnum.getMetadataNameBySourceName(sourceType);
				// If no entity maps to the source type, only the status update is saved and no
				// notification is shown.
				if (StringUtil.isNotBlank(metadataName)) {
					DynamicObject sourceObject = BusinessDataServiceHelper.loadSingle(sourceId, metadataName);
					//更新单据资产数据
					if (sourceObject != null) {
						DynamicObjectCollection assetdatas = sourceObject.getDynamicObjectCollection("assetdatas");
						for (DynamicObject assetObject : assetObjects) {
							if (assetdatas != null) {
								// Each asset gets a new entry row whose base-data field points to
								// the asset itself.
								DynamicObject tempDyObj = new DynamicObject(assetdatas.getDynamicObjectType());
								tempDyObj.set("fbasedataid", assetObject);
								assetdatas.add(tempDyObj);
							}
						}
						sourceObject.set("assetdatas", assetdatas);
						// 台账固资基础信息自动写入变动范围到变动跟踪名细
						if ("tdm_fcs_basic_info".equals(metadataName)) {
							// 创建默认实现实例
							IFcsBgentryUpdateService defaultService = new DefaultFcsBgentryUpdateService();

							// 获取实例（包含插件或默认实现）
							PluginProxy<IFcsBgentryUpdateService> pluginProxy = PluginProxy.create(
									defaultService,
									IFcsBgentryUpdateService.class,
									"kd.sdk.taxc.tdm.extpoint.assetdata.IFcsBgentryUpdateService",
									null);

							// Without a plugin, the built-in change-range logic always runs before
							// the save.
							if (pluginProxy.getPlugins() == null || pluginProxy.getPlugins().isEmpty()) {
								//没实现覆盖插件，按照默认的逻辑跑
								updateFcsbgentryentity(sourceObject, assetObjects);
								SaveServiceHelper.save(new DynamicObject[] { sourceObject });
							}else {
								// 调用插件方法判断是否启用了覆盖更新
								List<Boolean> updateStatusList = pluginProxy.callReplaceIfPresent(plugin -> plugin.isUpdateOverwriteEnabled());
								// 未启用覆盖更新时，按照默认的逻辑跑
								if (updateStatusList.isEmpty() || !updateStatusList.get(0)) {
									updateFcsbgentryentity(sourceObject, assetObjects);
								}
								SaveServiceHelper.save(new DynamicObject[] { sourceObject });

								List<Long> assetIdList = Arrays.stream(assetObjects)
										.map(assetObject -> assetObject.getLong("id"))
										.collect(Collectors.toList());
								// 调用插件进行二开处理
								pluginProxy.callReplaceIfPresent(
										plugin -> {
											plugin.updateFcsBgentry(sourceId, assetIdList);
											return null;
										}
								);
							}
						}else {
							SaveServiceHelper.save(new DynamicObject[] { sourceObject });
						}
						view.showSuccessNotification(
								String.format(ResManager.loadKDString("指定税源成功。资产编码：“%1$s”已和“%2$s”编号：“%3$s”关联。", "AssetDataService_0", "taxc-tdm-business", new Object[0]), String.join("、", assetNumbers), typeName, sourceObject.getString("number")));
					}
				}
			} catch (Exception ex) {
				// The exception is not rethrown, so the caller sees a normal return with no
				// notification, and the status changes saved earlier are rolled back.
				txHandle.markRollback();
				LOGGER.error("appoint error", ex);
			}
		}
	}


	/**
	 * 更新固定资产基础数据中的变动范围信息。
	 * <p>
	 * 当满足以下条件时，系统将自动生成一条新的变动记录：
	 * 1. 当月及之后没有变动记录
	 * 2. 本月最后一天在资产的登记日期与实际清理日期范围内
	 * <p>
	 * 如果已有变动范围，则根据最新日期的变动记录自动生成新的变动记录；
	 * 否则根据参数配置"房产税从价采用原值+出租资产原值"，取原值或出租资产原值填充到变动范围中的房产原值字段。
	 *
	 * @param sourceObject 固定资产基础数据对象，用于存储变动范围信息。
	 * @param assetObjects 资产数据对象数组，取其中资产的原值。
	 */
	private void updateFcsbgentryentity(DynamicObject sourceObject, DynamicObject[] assetObjects) {
		Date date = new Date();
		Date lastDay = DateUtils.getLastDateOfMonth2(date);//本月最后一天
		//登记日期
		Date acquiredate = (Date) sourceObject.get("acquiredate");
		//实际清理日期
		Date changedate= (Date) sourceObject.get("changedate");
		// A true value means an entry already exists in the current month or on or after its last
		// day, which blocks a new entry. An empty list starts as false.
		boolean bgdatestatu = true;
		DynamicObjectCollection bgentryentity = sourceObject.getDynamicObjectCollection("bgentryentity");
		if (bgentryentity.size() == 0) {
			bgdatestatu = false;//没有变动范围记录
		}
		// The loop stops at the first entry that blocks, and otherwise ends with false after the
		// last entry.
		for (DynamicObject object : bgentryentity) {
			Date fcsbgdate = (Date) object.get("bgdate");
			if (DateUtils.format(date, "yyyy-MM").equals(DateUtils.format(fcsbgdate, "yyyy-MM"))
					|| (fcsbgdate != null && lastDay.compareTo(fcsbgdate) <= 0)) {
				bgdatestatu = true;
				break;
			}
			bgdatestatu = false;
		}
		// The last day of the month must fall on or after the registration date and on or before
		// the clearance date. A null clearance date means the asset is still in use, and a null
		// registration date blocks the entry.
		boolean checkAcquiredate = acquiredate != null && (lastDay.after(acquiredate) || lastDay.equals(acquiredate));
		boolean checkChangedate = changedate == null || lastDay.before(changedate) || lastDay.equals(changedate);
		boolean checkStartDate = checkAcquiredate && checkChangedate;
		//当月及之后没有变动记录，且本月最后一天在（登记日期,实际清理日期）之内，记录一条
		if (!bgdatestatu && checkStartDate) {
			//取该固定资产的房产申报组织
			Long orgid = sourceObject.getDynamicObject("org") != null ? sourceObject.getDynamicObject("org").getLong("id") : 0L;
			//取税费基础配置房产税从价采用原值+出租资产原值的数据
			Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", orgid);

			//计算所有选择资产的原值和
			BigDecimal assetDataAssetsValue = Arrays.stream(assetObjects)
					.map(a -> a.getBigDecimal("assetsvalue"))
					.reduce(BigDecimal.ZERO, BigDecimal::add);

			//变动范围为空，直接取原值|出租资产原值/房产原值
		    if (CollectionUtils.isEmpty(bgentryentity)) {
				BigDecimal assertvalue = sourceObject.getBigDecimal("assertvalue");   //非出租原值
				BigDecimal housevalue = sourceObject.getBigDecimal("housevalue");    //出租资产原值
				BigDecimal equipmentvalue = sourceObject.getBigDecimal("equipmentvalue"); //机器设备原值
				BigDecimal ytrtvalue = sourceObject.getBigDecimal("value");//延时清理注销场地原值
				BigDecimal bghireassertvalue = BigDecimal.ZERO;  //从表的出租资产原值
				// With asset values of 100 and 50 and a non-rental value of 1000, the house value
				// is 1150. When the tax parameter is true, the rental value is used in place of
				// the non-rental value.
				BigDecimal bghousevalue = assetDataAssetsValue.add(assertvalue);
				if (Boolean.TRUE.equals(assertvalueform)) {
					bghousevalue = assetDataAssetsValue.add(housevalue);
				}
				addEntity(lastDay, bgentryentity, bghousevalue, equipmentvalue, ytrtvalue,bghireassertvalue);
			} else {
				//取变动日期最新的变动记录
				Optional<DynamicObject> bgdateOpt = bgentryentity.stream().max(Comparator.comparing(a -> a.getDate("bgdate")));
				// The latest entry's values are carried over, and only its house value is
				// increased by the chosen assets' total.
				if (bgdateOpt.isPresent()) { //如果存在
					DynamicObject bgObj = bgdateOpt.get();
					BigDecimal bghousevalue = bgObj.getBigDecimal("bghousevalue");
					BigDecimal equipmentvalue = bgObj.getBigDecimal("bgequipmentvalue");
					BigDecimal ytrtvalue = bgObj.getBigDecimal("bgvalue");
					BigDecimal bghireassertvalue = bgObj.getBigDecimal("bghireassertvalue");
					BigDecimal bghousevalueSum = assetDataAssetsValue.add(bghousevalue);
					addEntity(lastDay, bgentryentity, bghousevalueSum, equipmentvalue, ytrtvalue,bghireassertvalue);
				}

			}
		}
		//对变动范围的日期排序
		if (!CollectionUtils.isEmpty(bgentryentity)) {
			// A null row sorts ahead of a non-null row. Renumbering seq from 1 keeps the entry
			// order consistent with the dates.
			bgentryentity.sort((a, b) -> {
				if (a == null && b != null) {
					return -1;
				} else if (a != null && b == null) {
					return 1;
				}
				return a.getDate("bgdate").compareTo(b.getDate("bgdate"));
			});
			// 设置顺序
			for (int i = 0; i < bgentryentity.size(); i++) {
				bgentryentity.get(i).set("seq", i + 1);
			}
		}
	}
	//新增从表记录
	private static void addEntity(Date bgdate, DynamicObjectCollection bgentryentity, BigDecimal bghousevalue, BigDecimal equipmentvalue, BigDecimal ytrtvalue,BigDecimal bghireassertvalue) {
		DynamicObject newEntry = bgentryentity.addNew();
		newEntry.set("bgdate", bgdate);
		newEntry.set("bgtype", "fcyz");// 变动类型
		newEntry.set("bghousevalue", bghousevalue);
		newEntry.set("bgequipmentvalue", equipmentvalue);
		newEntry.set("bgvalue", ytrtvalue);
		// The total is house plus equipment plus site value, for example 1150 + 200 + 0 = 1350.
		newEntry.set("bgassertvalue", bghousevalue.add(equipmentvalue).add(ytrtvalue));
		newEntry.set("bghireassertvalue", bghireassertvalue);
		newEntry.set("datasource","1");
		newEntry.set("remark", ResManager.loadKDString("资产信息变动", "AssetDataService_1", "taxc-tdm-business", new Object[0]));
	}

	public DynamicObject[] queryAssetData(Object[] array) {
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(array,
				MetadataServiceHelper.getDataEntityType(ASSET_LIST_DATA));
		// A null load result becomes an empty array, so callers can iterate without a null check.
		return dynamicObjects != null ? dynamicObjects : new DynamicObject[0];
	}

	public DynamicObject querySourceByAssetDataId(String entityname, List<Object> ids) {
		// Returns one row from a record whose asset entries contain any of the ids, with that
		// record's id and number.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityname, "id,number,assetdatas.fbasedataid.id",
				new QFilter[]{new QFilter("assetdatas.fbasedataid.id", "in", ids)});
		return dynamicObject;
	}
}
