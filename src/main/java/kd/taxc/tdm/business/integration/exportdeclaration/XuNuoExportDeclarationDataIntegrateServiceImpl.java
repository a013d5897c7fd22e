/*
 * Supplies the XUNUO hooks. Consignor is resolved to an organisation id through BgdHelper, while
 * consignee and supervision are matched by number against bd_customer and bastax_supervision; each
 * falls back to 0L. Dates and trade terms are converted by mapping functions. Each entry's hscode
 * becomes a goods id. Records whose bill number already exists in status B or C are dropped.
 */
package kd.taxc.tdm.business.integration.exportdeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.business.integration.function.bgd.BgdHelper;
import kd.taxc.tdm.common.util.DateUtils;

/**
 * 迅诺三方接口实现
 */
public class XuNuoExportDeclarationDataIntegrateServiceImpl implements IExportDeclarationDataIntegrateService {

    @Override
    public List<BasedataFieldDto> getBasedataFieldList() {
        List<BasedataFieldDto> list = new ArrayList<>();
        list.add(new BasedataFieldDto().setFieldName(new HashSet<>(Collections.singletonList("consignor")))
        		.setFunction(BgdHelper::getOrgCodeIdMap)
        		.setDefaultValue(0L));
        list.add(new BasedataFieldDto().setFieldName(new HashSet<>(Collections.singletonList("consignee"))).setEntityName("bd_customer").setPkFieldName("id").setMappingFieldName("number")
        		.setDefaultValue(0L));
        list.add(new BasedataFieldDto().setFieldName(new HashSet<>(Collections.singletonList("supervision"))).setEntityName("bastax_supervision").setPkFieldName("id").setMappingFieldName("number")
        		.setDefaultValue(0L));
        return list;
    }

    @Override
    public Map<String, Function<Object,Object>> getFieldMappingFunction() {
        Map<String, Function<Object, Object>> result = new HashMap<>();
        result.put("exportdate",p -> DateUtils.stringToDate(p.toString()));
        result.put("declarationdate",p -> DateUtils.stringToDate(p.toString()));
        // Matching is case-sensitive, so "fob" or any unknown term becomes an empty string. The
        // lookup map is rebuilt on every call.
        result.put("tradeway",p -> {
            Map<String,String> map = new HashMap<>();
            map.put("CIF","cif");
            map.put("C&F","cf");
            map.put("FOB","fob");
            map.put("C&I","ci");
            map.put("EXW","exw");
            return map.getOrDefault(p.toString(), "");
        });
        return result;
    }

    @Override
    public void specialProcess(Map<String, Object> dataMap) {
        if (dataMap.isEmpty() || dataMap.get("entryentity") == null){
            return;
        }
        // Already a Date here, because the mapping function ran in dealData before specialProcess.
        Date declarationDate = (Date)dataMap.get("declarationdate");
        List<Map<String,Object>> entryEntities = (List<Map<String,Object>>)dataMap.get("entryentity");
        for (Map<String, Object> entryEntity : entryEntities) {
            // Only the first eight characters are used for the goods lookup; "8471300000" becomes
            // "84713000".
            String goodCode = entryEntity.get("hscode").toString().substring(0,8);
            Long goodId = BgdHelper.getGoods(declarationDate, goodCode);
            entryEntity.put("hscode",goodId);
        }

    }

    @Override
    public List<Map<String, Object>> filterData(List<Map<String, Object>> dataList) {
        // Records without billno are treated as bill number "".
        Set<String> billNoSet = dataList.stream().map(p -> p.getOrDefault("billno","").toString()).collect(Collectors.toSet());
        // One query finds which of these bill numbers already exist in tdm_export_declaration with
        // status B or C.
        Set<String> disableEditDataBillNos = QueryServiceHelper.query("tdm_export_declaration", "billno", new QFilter[]{new QFilter("billstatus", "in", Stream.of("B","C").collect(Collectors.toList())).and("billno", "in", billNoSet)})
                .stream().map(p -> p.getString("billno"))
                .collect(Collectors.toSet());

        // Keeps the records whose bill number is not among those found, in their original order.
        return dataList.stream().filter(p -> !disableEditDataBillNos.contains(p.getOrDefault("billno","").toString()))
                .collect(Collectors.toList());

    }
}
