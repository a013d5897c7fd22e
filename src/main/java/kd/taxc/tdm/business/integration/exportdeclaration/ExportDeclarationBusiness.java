/*
 * Turns a supplier's JSON push into export declaration records and forwards them to an integration
 * service. The JSON is rendered through the supplier's template into XML and parsed into one or
 * more maps. The supplier service's stages then run in order: base-data replacement and field
 * mapping, per-record special processing, and filtering. The remaining records are pushed last.
 * dealData collects every value of each configured field across all records, resolves them with
 * one lookup per field, and only then rewrites the maps recursively.
 */
package kd.taxc.tdm.business.integration.exportdeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.business.integration.helper.BwSettingHelper;
import kd.taxc.tdm.common.util.XmlUtil;
import kd.taxc.tdm.common.util.velocity.VmTemplateUtils;

public class ExportDeclarationBusiness {

    /**
     * 报关单数据处理（包含取数、转换等）
     * @param strJsonData
     * 外部供应商推送的数据，json格式
     * @param orgId
     * 组织
     * @param supplier
     * 外部供应商
     */
    public static void processExportDeclarationData(String strJsonData, Long orgId, ExternalSupplierEnum supplier) {
        // Stage order matters. dealData runs before specialProcess, so special processing sees
        // converted values such as parsed dates and resolved ids, and filtering then works on the
        // fully processed records.
        String templateContent = BwSettingHelper.getBw(supplier.getvMMappingUrl());
        Map<String, Object> paramMap = supplier.getParamMap(strJsonData, orgId);
        StringBuilder data = VmTemplateUtils.generateFromTemplate(templateContent, "exportDeclaration", paramMap);
        Object exportDeclarationData = XmlUtil.parseXmlString(data.toString());
        List<Map<String, Object>> list = new ArrayList<>();
        // A parsed result that is neither a list nor a map leaves the list empty, so nothing is
        // pushed.
        if (exportDeclarationData instanceof List){
            list = (List<Map<String, Object>>) exportDeclarationData;
        }else if (exportDeclarationData instanceof Map){
            list.add((Map<String, Object>) exportDeclarationData);
        }
        // 数据处理
        dealData(list,supplier);
        // 特殊处理
        list.forEach(p -> supplier.getExportDeclarationDataIntegrateService().specialProcess(p));
        // 过滤数据
        list = supplier.getExportDeclarationDataIntegrateService().filterData(list);
        // 保存报关单数据
        saveExportDeclarationData(list);
    }

    /**
     * Example: for consignor values {"A","B"}, if the function returns {"A":101} and the default
     * is 0L, the final map becomes {"A":101,"B":0}, and every consignor key in every record is
     * replaced from it.
     */
    public static void dealData(List<Map<String, Object>> list,ExternalSupplierEnum supplier){
        List<BasedataFieldDto> basedataFieldList = supplier.getExportDeclarationDataIntegrateService().getBasedataFieldList();
        Map<String,Map<Object,Object>> basedataMap = new HashMap<>();
        for (BasedataFieldDto basedataFieldDto : basedataFieldList) {
            // Descriptors without field names are skipped and register no lookup.
            if (CollectionUtils.isEmpty(basedataFieldDto.getFieldName())){
                continue;
            }
            Set<Object> values = new HashSet<>();
            for (String fieldName : basedataFieldDto.getFieldName()) {
                // handleNestedMapData walks nested maps and lists, so a path like
                // entryentity.hscode gathers hscode from every entry of every record.
                values.addAll(list.stream().flatMap(p-> handleNestedMapData(p,fieldName.split("\\.")).stream()).collect(Collectors.toSet()));
            }
            // 基础资料数据
            Map<Object, Object> dataMap = new HashMap<>();
            // The function takes priority. The query runs only when entity, primary key and
            // mapping field are all non-blank; otherwise dataMap stays empty and every value gets
            // the default.
            if (basedataFieldDto.getFunction() != null) {
                dataMap = basedataFieldDto.getFunction().apply(values);
            }else if (StringUtils.isNotBlank(basedataFieldDto.getEntityName()) && StringUtils.isNotBlank(basedataFieldDto.getPkFieldName())
            && StringUtils.isNotBlank(basedataFieldDto.getMappingFieldName())){
                QFilter filter = new QFilter(basedataFieldDto.getMappingFieldName(),"in",values);
                if (basedataFieldDto.getExtendFilter() != null){
                    filter = filter.and(basedataFieldDto.getExtendFilter());
                }
                DynamicObjectCollection dataCollection = QueryServiceHelper.query(basedataFieldDto.getEntityName(),basedataFieldDto.getPkFieldName()+","+basedataFieldDto.getMappingFieldName(),new QFilter[]{filter});
                // When several rows share a mapping value, the first row's key is kept.
                dataMap = dataCollection.stream().collect(Collectors.toMap(k -> k.get(basedataFieldDto.getMappingFieldName()),
                        v -> v.get(basedataFieldDto.getPkFieldName()),(v1,v2) -> v1));
            }
            // Copying lets defaults be added without writing into the map the function returned.
            Map<Object, Object> finalDataMap = new HashMap<>(dataMap);
            for (Object value : values) {
                finalDataMap.put(value,finalDataMap.getOrDefault(value, basedataFieldDto.getDefaultValue()));
            }
            for (String fieldName : basedataFieldDto.getFieldName()) {
                String[] split = fieldName.split("\\.");
                // Keyed by the last path segment, so dealMapData replaces that key at any depth. A
                // later descriptor with the same last segment overwrites an earlier one.
                basedataMap.put(split[split.length-1],finalDataMap);
            }

        }

        for (Map<String, Object> mapData : list) {
            dealMapData(mapData, supplier, basedataMap);
        }

    }

    /**
     * Follows the path one segment per level. A single segment returns the non-null value at that
     * key. A map is recursed into, a list recurses into each of its map elements, and anything
     * else yields an empty set. Example: ["entryentity","hscode"] on
     * {entryentity:[{hscode:"x"},{hscode:null}]} returns {"x"}.
     */
    public static Set<Object> handleNestedMapData(Map<String,Object> mapData, String[] fieldName){
        Set<Object> result = new HashSet<>();
        if (fieldName.length == 1){
            if (mapData.get(fieldName[0]) != null){
                result.add(mapData.get(fieldName[0]));
            }
            return result;
        }
        // The remaining path, without its first segment, is passed to the next level.
        String[] fieldNames = new String[fieldName.length - 1];
        System.arraycopy(fieldName, 1, fieldNames, 0, fieldName.length-1);
        Object data = mapData.get(fieldName[0]);
        if (data instanceof Map){
            result.addAll(handleNestedMapData((Map<String, Object>) data, fieldNames));
        }else if (data instanceof List){
            for (Object dataItem : (List<?>) data) {
                if (dataItem instanceof Map){
                    result.addAll(handleNestedMapData((Map<String, Object>) dataItem, fieldNames));
                }
            }
        }
        return result;
    }

    /**
     * Rewrites the map in place. Base-data keys win over mapping functions, and a key matched by
     * either is not descended into. Nested maps and lists are processed recursively.
     */
    private static void dealMapData(Map<String,Object> mapData,ExternalSupplierEnum supplier,Map<String,Map<Object,Object>> basedataMap){
        for (Map.Entry<String, Object> entry : mapData.entrySet()) {
            if (basedataMap.containsKey(entry.getKey())){
                // Putting a key that is already present only replaces its value, which is not a
                // structural change, so iteration over the entry set can continue.
                mapData.put(entry.getKey(),basedataMap.get(entry.getKey()).get(entry.getValue()));
            }else if (supplier.getExportDeclarationDataIntegrateService().getFieldMappingFunction().containsKey(entry.getKey())){
                // Mapping functions receive the value's string form, not the original object.
                mapData.put(entry.getKey(),
                        supplier.getExportDeclarationDataIntegrateService().getFieldMappingFunction().get(entry.getKey())
                                .apply(entry.getValue().toString()));
            }else if (entry.getValue() instanceof Map){
                dealMapData((Map<String, Object>) entry.getValue(), supplier, basedataMap);
            }else if (entry.getValue() instanceof List){
                for (Object dataItem : (List<?>) entry.getValue()) {
                    if (dataItem instanceof Map){
                        dealMapData((Map<String, Object>) dataItem, supplier, basedataMap);
                    }
                }
            }
        }
    }

    /**
     * 保存数据
     * @param list
     */
    protected static void saveExportDeclarationData(List<Map<String, Object>> list) {
        // An empty list returns early, so no remote call is made.
        if (list.isEmpty()) {
            return;
        }
        String billFormId = "KD_ExportDeclarationUpdate";
        String number = "IERP";
        // Produces "KD_ExportDeclarationUpdate(IERP-IERP)".
        String code = billFormId + "(" + number + "-" + number + ")";
        Object[] params = new Object[]{code, list};
        // The code and the full record list go as the two arguments to the push method of
        // ISCDataCopyService in app iscb of cloud isc.
        DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "push", params);
    }
}
