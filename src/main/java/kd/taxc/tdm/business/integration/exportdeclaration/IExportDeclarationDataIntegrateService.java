/*
 * Hooks a supplier overrides to customise ExportDeclarationBusiness. The defaults change nothing:
 * no base-data lookups, no field mappings, no special processing, and filtering returns the given
 * list.
 */
package kd.taxc.tdm.business.integration.exportdeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 三方数据接收接口
 * 接入流程：[前置数据处理]①基础资料处理 ；[中置数据处理]②字段映射，添加更改数据；[后置数据处理]③特殊处理，过滤数据
 */
public interface IExportDeclarationDataIntegrateService {

    /**
     * 获取需要提前处理的基础资料字段集合
     * @return
     */
    default List<BasedataFieldDto> getBasedataFieldList(){
        // A new list on each call, so callers may add to it.
        return new ArrayList<>();
    }

    /**
     * 字段映射函数
     * @return
     */
    default Map<String, Function<Object,Object>> getFieldMappingFunction(){
        return new HashMap<>();
    }

    /**
     * 特殊处理字段，添加更改数据
     */
    default void specialProcess(Map<String,Object> dataMap){

    }

    /**
     * 过滤数据
     * @return
     */
    default List<Map<String,Object>> filterData(List<Map<String,Object>> dataList){
        return dataList;
    }

}
