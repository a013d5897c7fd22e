/*
 * Describes one base-data lookup run by ExportDeclarationBusiness.dealData: which parsed fields to
 * collect values from, and how to turn those values into record ids. Either a custom function maps
 * the raw values to ids, or entityName, pkFieldName and mappingFieldName drive a query that
 * extendFilter can narrow. Values with no match receive defaultValue. Setters return this, so a
 * whole lookup can be configured in one chained expression.
 */
package kd.taxc.tdm.business.integration.exportdeclaration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料字段处理
 */
public class BasedataFieldDto implements Serializable {

	private static final long serialVersionUID = 1L;

    /**
     * 字段名【支持递归取值】
     */
    private Set<String> fieldName;

    /**
     * 基础资料元数据
     */
    private String entityName;

    /**
     * 主键字段
     */
    private String pkFieldName;

    /**
     * 映射字段
     */
    private String mappingFieldName;

    /**
     * 自定义函数
     */
    Function<Collection<Object>, Map<Object,Object>> function;

    /**
     * 扩展过滤
     */
    private QFilter extendFilter;

    /**
     * 基础资料取不到，默认值
     */
    private Object defaultValue;

    public Set<String> getFieldName() {
        return fieldName;
    }

    /**
     * Each entry is a dot-separated path. dealData files the resolved map under the last path
     * segment only, so paths ending in the same segment share one result.
     */
    public BasedataFieldDto setFieldName(Set<String> fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public BasedataFieldDto setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public String getPkFieldName() {
        return pkFieldName;
    }

    public BasedataFieldDto setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
        return this;
    }

    public String getMappingFieldName() {
        return mappingFieldName;
    }

    public BasedataFieldDto setMappingFieldName(String mappingFieldName) {
        this.mappingFieldName = mappingFieldName;
        return this;
    }

    public Function<Collection<Object>, Map<Object, Object>> getFunction() {
        return function;
    }

    /**
     * When set, this function takes precedence over the entity query settings. It receives the
     * distinct collected values and returns a map from raw value to id.
     */
    public BasedataFieldDto setFunction(Function<Collection<Object>, Map<Object, Object>> function) {
        this.function = function;
        return this;
    }

    public QFilter getExtendFilter() {
        return extendFilter;
    }

    public BasedataFieldDto setExtendFilter(QFilter extendFilter) {
        this.extendFilter = extendFilter;
        return this;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Given to every collected value that the lookup map lacks, including values the custom
     * function leaves out.
     */
    public BasedataFieldDto setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }
}
