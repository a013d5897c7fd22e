/*
 * Builds filter column lists for declaration and custom data source setups, and expands flexible
 * (auxiliary group) fields into their per-dimension filter columns. Column metadata comes from
 * EntityTypeUtil and is matched against the fields stored in data source entries, either loaded by
 * table id or passed in. For entities listed in FLEX_FIELD_MAP,
 * getDatasourceFilterColumnsExpandFlexField replaces the chosen flex columns with the expanded
 * columns produced through the FilterGrid. buildFlexFiledFilter builds a FilterBuilder with flex
 * fields and extends an ORM entity type for each flex result. FLEX_FIELD_MAP is static and filled
 * once in the static initializer.
 */
package kd.taxc.tdm.business.element;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ExtendedEntityTypeByFlexPropResult;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.CreateExtendFilterFieldsResult;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IUserService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tdm.business.customdatasource.CustomDatasourceDao;

public class ElementBusiness {

    /**
     * Maps an entity number to its flex field names. It serves both as the fallback list of flex
     * fields and as the set of entities for which flex expansion applies. It is filled only in the
     * static block, with immutable lists.
     */
    private static final Map<String, List<String>> FLEX_FIELD_MAP = new HashMap<>();
    private static final String FLEX_FIELD = "assgrp";
    private static final String FLEX_MAINCFASSGRP ="maincfassgrp";
    private static final String UNDERLINE = "_";
    private static final String GL_VOUCHER ="gl_voucher";
    //账簿科目余额表
    private static final String GL_BALANCE ="gl_balance";

    static {
        FLEX_FIELD_MAP.put(GL_VOUCHER, ImmutableList.of(FLEX_FIELD, FLEX_MAINCFASSGRP));
        FLEX_FIELD_MAP.put(GL_BALANCE, ImmutableList.of(FLEX_FIELD));
    }

	/**
	 * Returns the entity's filter columns that match a field stored in data source entries with
	 * the given tableid and wherestate "1". Columns keep the order in which EntityTypeUtil
	 * produced them.
	 */
	public static List<Map<String, Object>> getDeclareModelDatasourceFilterColumns(String entityName, Long tableId) {
		// 通过实体获取元数据信息
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		// Only when both fields exist, each one's alias is set to its own name before the columns
		// are generated.
		if(entityType.getFields().containsKey("fetchitemtype")&&entityType.getFields().containsKey("fetchitem")) {
			((DynamicProperty) entityType.getFields().get("fetchitemtype")).setAlias("fetchitemtype");
			((DynamicProperty) entityType.getFields().get("fetchitem")).setAlias("fetchitem");
		}
		List<Map<String, Object>> filterFields = new EntityTypeUtil().getFilterColumns(entityType);
		// 根据分录查询出已选择的字段
		QFilter tableIdFilter = new QFilter("tableid", "=", tableId).and("wherestate", "=", "1");
		DynamicObjectCollection datasourceEntryCollection = CustomDatasourceDao
				.queryDatasourceEntry(new QFilter[] { tableIdFilter }, "fieldname,bizsubname,fieldsubname");
		List<Map<String, Object>> resultFileds = new ArrayList<>(filterFields.size());
		// 匹配字段
		for (Map<String, Object> field : filterFields) {
			for (DynamicObject obj : datasourceEntryCollection) {
				String fieldnameDb = obj.getString("fieldname");
				String fieldName = field.get("fieldName").toString();
				// A column matches a stored field when its name equals that field or is a
				// sub-property of it. For example, stored "org" matches "org" and "org.name", but
				// not "orgx". The longnumber and fullname sub-columns are excluded even when their
				// base field matches.
				if (!fieldName.contains(".longnumber")
						&& !fieldName.contains(".fullname")
						&& (fieldName.startsWith(fieldnameDb + ".") || fieldName.equals(fieldnameDb))) {
					resultFileds.add(field);
					// Stops at the first matching entry, so each column is added at most once.
					break;
				}
			}
		}
		return resultFileds;
	}

	/**
	 * Returns the filter columns of an entity whose key matches an entry in the given data source
	 * collection. Each column's caption is replaced with the entry's bizsubname. When isChild is
	 * "false" and subFixEntityName is set, the columns come from subFixEntityName instead of
	 * entityName.
	 */
	public static List<Map<String, Object>> getDatasourceFilterColumns(DynamicObjectCollection datasourceEntryCollection, String isChild, String entityName, String subFixEntityName) {
		String entityNameNeedFilterColum=entityName;
		if(Boolean.FALSE.toString().equals(isChild)&& StringUtils.isNotEmpty(subFixEntityName)){
			entityNameNeedFilterColum=subFixEntityName;
		}
		// 通过实体获取元数据信息
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNameNeedFilterColum);
		List<Map<String, Object>> filterFields = new EntityTypeUtil().getFilterColumns(entityType);
		// 弄成map
		Map<String, String> collect = datasourceEntryCollection.stream().collect(
				Collectors.toMap(k -> k.getString("entryentity.fieldsubname")+UNDERLINE+k.getString("entryentity.fieldname"),
						v -> v.getString("entryentity.bizsubname")));
		List<Map<String, Object>> resultFileds = new ArrayList<>(filterFields.size());
		HashSet<String> added = new HashSet<>(16);
		// 匹配字段
		for (Map<String, Object> field : filterFields) {
			String table = (String) field.get("entryEntity");
			String fielName = (String) field.get("fieldName");
			// The primary key joins the column's entry entity with the first segment of its field
			// name. For example, entry "entryentity" and field "org.name" give "entryentity_org".
			// The fallback key2 joins entityId with the full field name.
			String key = table + UNDERLINE + fielName.split("\\.")[0];
			String entityId = (String) field.get("entityId");
			String key2 = entityId + UNDERLINE + fielName;
			boolean bizSubNameOringalMatched=false;
			String bizSubName="";
			// The primary key is tried first. key2 is consulted only when the primary key is
			// absent, and that case sets the flag used for de-duplication below.
			if(collect.containsKey(key)){
				bizSubName = collect.get(key);
			}else {
				bizSubName = collect.get(key2);
				bizSubNameOringalMatched=true;
			}
			// A column with no bizsubname under either key is not part of the data source and is
			// skipped.
			if (StringUtils.isEmpty(bizSubName)) {
				continue;
			}
			// Base data columns keep their own caption with every dot removed. Other columns take
			// the bizsubname, and if it contains a dot only its second dot-separated segment is
			// kept, so "a.b" becomes "b".
			if ("basedata".equals(field.get("type"))) {
				String fieldCaption = (String) field.get("fieldCaption");
				field.put("fieldCaption", fieldCaption.replaceAll("\\.", ""));
			} else {
				if(bizSubName.contains(".")) {
					bizSubName=bizSubName.split("\\.")[1];
				}
				field.put("fieldCaption", bizSubName);
			}
			// Each key is added at most once. For primary key matches, this means several
			// sub-columns of one base field, such as "org.name" and "org.number", both map to
			// "entryentity_org" and only the first one is kept. Captions are still rewritten on
			// skipped columns, because the maps are changed in place.
			if(bizSubNameOringalMatched&&!added.contains(key2)) {
				resultFileds.add(field);
				added.add(key2);
			}else if(!added.contains(key)){
				resultFileds.add(field);
				added.add(key);
			} 
		}
		return resultFileds;
	}
	
	/**
	 * Creates a FilterBuilder for the entity with input checking on, registers every given flex
	 * field, uses the view's user service and builds the filter. The builder is then returned to
	 * the caller.
	 */
	public static FilterBuilder buildFlexFiledFilter(FilterCondition filterCondition,IFormView view,String entityName,List<String> flexFieldList) {
		FilterBuilderParameter filterBuilderParameter = new FilterBuilderParameter(
                EntityMetadataCache.getDataEntityType(entityName), filterCondition)
                .setCheckInput(true);
        flexFieldList.forEach(filterBuilderParameter::addFlexField);
        FilterBuilder filterBuilder = new FilterBuilder(filterBuilderParameter);
        filterBuilder.setUserService((IUserService) view.getService(IUserService.class));
        filterBuilder.buildFilter(true);
        Map<String, CreateExtendFilterFieldsResult> flexPropExtendResultMap = filterBuilder.getFlexPropExtendResultMap();
        // The ORM instance is local and only passed to resolveFlexPropExtendResult, so the entity
        // types set on it are not returned with the builder.
        ORM orm = ORM.create();
        if (EmptyCheckUtils.isNotEmpty(flexPropExtendResultMap)) {
            for (Map.Entry<String, CreateExtendFilterFieldsResult> entry : flexPropExtendResultMap.entrySet()) {
            	// Each flex property extension result is resolved in turn against the same builder
            	// and ORM.
            	resolveFlexPropExtendResult(entityName, filterBuilder, orm, entry.getValue());
            }
        }
        return filterBuilder; 
	}
	
	/**
	 * A null result leaves the ORM unchanged. Otherwise the builder's filter is joined with the
	 * flex conditions and the ORM gets a cloned entity type extended by the flex properties.
	 */
	private static void resolveFlexPropExtendResult(String entityName, FilterBuilder filterBuilder, ORM orm, CreateExtendFilterFieldsResult createExtendFilterFieldsResult) {
		        QFilter qFilter = filterBuilder.getFilterObject().getQFilter();
		        if (createExtendFilterFieldsResult != null) {
		            ExtendedEntityTypeByFlexPropResult extendedEntityTypeByFlexPropResult = EntityTypeUtil.extendMainEntityTypeByFlexProp(EntityMetadataCache.getDataEntityType(entityName), filterBuilder.getFilterObject().getSelectFields(), filterBuilder.getFilterObject().getSelectFieldsWithNotCompare(), createExtendFilterFieldsResult.getRegisterPropertyListeners());
		            extendedEntityTypeByFlexPropResult.getQFilters().forEach(qFilter::and);
		            orm.setDataEntityType(entityName, extendedEntityTypeByFlexPropResult.getCloneEntityType());
		        }
	}

	/**
	 * Points the grid at the entity's metadata and builds the filter columns with flex fields
	 * expanded. For gl_voucher it also requests alias-empty field properties. The columns are set
	 * on the grid and returned.
	 */
	private static  List<Map<String, Object>>  bulidFilterColumsExpandFlexField(FilterGrid filterGrid,String fetchEntity) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(fetchEntity);
		filterGrid.setMainEntityType(mainEntityType);
		GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
		getFilterFieldsParameter.setFlexFieldNeedExpand(true);
        if(GL_VOUCHER.equals(fetchEntity)) {
        	getFilterFieldsParameter.setNeedAliasEmptyFieldProp(true);
        }
		List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
		filterGrid.setFilterColumns(filterColumns);
		return filterColumns;
	}
	
	/**
	 * Gets the matched data source columns first, then expands their flex fields when the entity
	 * is listed in FLEX_FIELD_MAP. The check uses entityName even when the columns were taken from
	 * subFixEntityName.
	 */
	public static List<Map<String, Object>> getDatasourceFilterColumnsExpandFlexField(FilterGrid filterGrid, DynamicObjectCollection datasourceEntryCollection, String isChild, String entityName,String subFixEntityName) {
		List<Map<String, Object>> filterFields = getDatasourceFilterColumns(datasourceEntryCollection, isChild, entityName, subFixEntityName);
		if (checkFlexFieldEntity(entityName)) {
		   expandFlexFieldAndMergeSelectedColums(filterGrid, entityName, filterFields);
		}
		return filterFields;
	}

	/**
	 * Finds which of the selected columns are flex fields and registers only those on the grid.
	 * From the fully expanded column set it keeps the columns that belong to them. The original
	 * flex columns are then removed from filterFields and the expanded ones appended at the end,
	 * so the list is changed in place and its order changes. Nothing happens when no selected
	 * column is a flex field.
	 */
	private static void expandFlexFieldAndMergeSelectedColums(FilterGrid filterGrid, String fetchEntity, List<Map<String, Object>> filterFields) {
		List<String> flexFieldList = collectFlexFields(fetchEntity);
		Set<String> finalFlexFieldList = filterFields.stream().filter(v -> flexFieldList.contains(String.valueOf(v.get("fieldName")))).map(v -> String.valueOf(v.get("fieldName"))).collect(Collectors.toSet());
		if (EmptyCheckUtils.isNotEmpty(finalFlexFieldList)) {
			filterGrid.setEntityNumber(fetchEntity);
			setFlexField(filterGrid, finalFlexFieldList);
			List<Map<String, Object>> filterColumnsExpandFlexField = bulidFilterColumsExpandFlexField(filterGrid, fetchEntity);
			// Keeps only expanded columns named "<flex field>_..." for a selected flex field; see
			// checkFlexFieldColumn.
			List<Map<String, Object>> assgrp = filterColumnsExpandFlexField.stream().filter(v -> checkFlexFieldColumn(String.valueOf(v.get("fieldName")), finalFlexFieldList)).collect(Collectors.toList());
			filterFields.removeIf(v -> flexFieldList.contains(String.valueOf(v.get("fieldName"))));
			filterFields.addAll(assgrp);
		}
	}

	/**
	 * Flex field names come from the FlexProp fields in the entity metadata. When the entity has
	 * none, the FLEX_FIELD_MAP entry is used. That entry is null for unlisted entities, but the
	 * private caller runs only for listed ones.
	 */
	private static List<String> collectFlexFields(String fetchEntity) {
		Collection<IDataEntityProperty> values = EntityMetadataCache.getDataEntityType(fetchEntity).getAllFields().values();
		List<String> collectFlexFields = values.stream().filter(e -> e instanceof FlexProp).map(IMetadata::getName).collect(Collectors.toList());
		return EmptyCheckUtils.isNotEmpty(collectFlexFields)?collectFlexFields:getFlexFieldList(fetchEntity);
	}
	
	/**
	 * Returns null for an entity that is not in FLEX_FIELD_MAP.
	 */
	public static List<String> getFlexFieldList(String fetchEntity) {
		return FLEX_FIELD_MAP.get(fetchEntity);
	}

	/**
	 * The entity is "selectedEntityName" from the page cache when present. Otherwise it is the
	 * "entityname" of the "table" value at the cached "rowIndex", with row 0 used when no index is
	 * cached. An empty or unlisted name falls back to the single field "assgrp".
	 */
	private static List<String> getFlexField(IPageCache pageCache, IDataModel dataModel) {
		int rowIndex = EmptyCheckUtils.isNotEmpty(pageCache.get("rowIndex")) ? Integer.parseInt(pageCache.get("rowIndex")) : 0;
        String entityName = "";
        if (EmptyCheckUtils.isEmpty(pageCache.get("selectedEntityName"))) {
            DynamicObject dynamicObject = (DynamicObject) dataModel.getValue("table", rowIndex);
            if (EmptyCheckUtils.isNotEmpty(dynamicObject)) {
                entityName = dynamicObject.getString("entityname");
            }
        }else {
        	entityName=pageCache.get("selectedEntityName");
        }    
        return FLEX_FIELD_MAP.getOrDefault(entityName, ImmutableList.of(FLEX_FIELD));
    }
	
	public static boolean checkFlexFieldEntity(String entityName) {
		return FLEX_FIELD_MAP.containsKey(entityName);
	}

	/**
	 * Registers the flex fields of the entity currently chosen on the page, as resolved by
	 * getFlexField, on the grid.
	 */
	public static void setFlexField(FilterGrid filterGrid, IPageCache pageCache, IDataModel dataModel) {
        List<String> flexFieldList = getFlexField(pageCache, dataModel);
        if (EmptyCheckUtils.isNotEmpty(flexFieldList)) {
            flexFieldList.forEach(filterGrid::addFlexField);
        }
    }
	
	/**
	 * Set-based overload used during expansion. It registers only the flex fields actually
	 * selected among the columns.
	 */
	private static void setFlexField(FilterGrid filterGrid, Set<String> flexFieldList) {
        if (EmptyCheckUtils.isNotEmpty(flexFieldList)) {
            flexFieldList.forEach(filterGrid::addFlexField);
        }
    }
	
	/**
	 * True when the column name starts with a flex field name followed by an underscore. For
	 * example, "assgrp_x" matches {"assgrp"} but "assgrp" alone does not. An empty name or set
	 * gives false.
	 */
	private static boolean checkFlexFieldColumn(String fileName, Set<String> flexFieldList) {
		if (EmptyCheckUtils.isNotEmpty(fileName) && EmptyCheckUtils.isNotEmpty(flexFieldList)) {
			Optional<String> condition = flexFieldList.stream().filter(v -> fileName.startsWith(v + UNDERLINE)).findFirst();
			return condition.isPresent();
		}
		return false;
	}

}
