package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FlexProp;

/**
 * Stand-in of the host platform: the filter columns of a schema, one map per field with the keys
 * fieldName, fieldCaption, type, entryEntity and entityId. A reference gives the columns
 * "&lt;field&gt;.number" and "&lt;field&gt;.name" of type "basedata".
 */
public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        return columns(entityType, false);
    }

    /** The filter columns; with flex expansion each flex field also gives "&lt;flex&gt;_&lt;dimension&gt;". */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        return columns(parameter.getMainEntityType(), parameter.isFlexFieldNeedExpand());
    }

    /** The type itself, with no extra filter (flex fields are plain fields here). */
    public static ExtendedEntityTypeByFlexPropResult extendMainEntityTypeByFlexProp(MainEntityType entityType,
            List<String> selectFields, List<String> selectFieldsWithNotCompare, List<String> registerPropertyListeners) {
        return new ExtendedEntityTypeByFlexPropResult(entityType);
    }

    private static List<Map<String, Object>> columns(MainEntityType entityType, boolean expandFlex) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, entityType, entityType.getName(), entityType.getName(), expandFlex);
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String table,
                                   String entityId, boolean expandFlex) {
        for (DynamicProperty property : type.getProperties().values()) {
            String name = property.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            if ("entry".equals(property.getKind())) {
                addColumns(columns, property.getEntryType(), name, entityId, expandFlex);
            } else if ("ref".equals(property.getKind())) {
                columns.add(column(name + ".number", "basedata", table, entityId));
                columns.add(column(name + ".name", "basedata", table, entityId));
            } else {
                columns.add(column(name, property.getKind(), table, entityId));
                if (expandFlex && property instanceof FlexProp) {
                    for (String dimension : ((FlexProp) property).getDimensions()) {
                        columns.add(column(name + "_" + dimension, "flex", table, entityId));
                    }
                }
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String type, String table, String entityId) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", fieldName);
        column.put("type", type);
        column.put("entryEntity", table);
        column.put("entityId", entityId);
        return column;
    }
}
