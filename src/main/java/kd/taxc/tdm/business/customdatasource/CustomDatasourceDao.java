package kd.taxc.tdm.business.customdatasource;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自定义数据源字段
 */
public class CustomDatasourceDao {

    /**
     * 数据源字段行：tableid（数据表）、wherestate（"1" 可作过滤条件）、fieldname、bizsubname、fieldsubname
     */
    private static final String DATASOURCE_ENTRY = "tdm_datasource_entry";

    public static DynamicObjectCollection queryDatasourceEntry(QFilter[] filters, String selectFields) {
        return QueryServiceHelper.query(DATASOURCE_ENTRY, selectFields, filters);
    }
}
