package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FlexProp;

/**
 * Stand-in of the host platform: an entity's schema, read from metadata/&lt;entity&gt;.json
 * ({"pk", "codeRule", "flexDimensions", "fields"}).
 */
public class MainEntityType extends DynamicObjectType {
    private static final List<String> SCALARS = java.util.Arrays.asList("text", "int", "long", "decimal", "date", "boolean");
    private final String pkKind;
    private final String codeRule;

    public MainEntityType(String name, JSONObject schema) {
        super(name);
        this.pkKind = schema.getString("pk") == null ? "long" : schema.getString("pk");
        this.codeRule = schema.getString("codeRule");
        JSONObject flexDimensions = schema.getJSONObject("flexDimensions");
        addProperty(new DynamicProperty("id", pkKind, null, null));
        readFields(this, schema.getJSONObject("fields"), flexDimensions);
    }

    private static void readFields(DynamicObjectType type, JSONObject fields, JSONObject flexDimensions) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                DynamicObjectType entryType = new DynamicObjectType(name);
                entryType.addProperty(new DynamicProperty("id", "long", null, null));
                entryType.addProperty(new DynamicProperty("seq", "int", null, null));
                readFields(entryType, (JSONObject) field.getValue(), flexDimensions);
                type.addProperty(new DynamicProperty(name, "entry", null, entryType));
            } else if ("flex".equals(field.getValue())) {
                List<String> dimensions = new ArrayList<>();
                if (flexDimensions != null && flexDimensions.getJSONArray(name) != null) {
                    dimensions = flexDimensions.getJSONArray(name).toJavaList(String.class);
                }
                type.addProperty(new FlexProp(name, dimensions));
            } else {
                String kind = (String) field.getValue();
                boolean scalar = SCALARS.contains(kind);
                type.addProperty(new DynamicProperty(name, scalar ? kind : "ref", scalar ? null : kind, null));
            }
        }
    }

    public String getPkKind() {
        return pkKind;
    }

    public String getCodeRule() {
        return codeRule;
    }

    /** The header fields, entries included, in schema order. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : getProperties().values()) {
            if (!"id".equals(property.getName())) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** The header fields and the fields of every entry. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        for (DynamicProperty property : getProperties().values()) {
            if (property.getEntryType() != null) {
                for (DynamicProperty entryField : property.getEntryType().getProperties().values()) {
                    if (!"id".equals(entryField.getName()) && !"seq".equals(entryField.getName())) {
                        fields.put(entryField.getName(), entryField);
                    }
                }
            }
        }
        return fields;
    }
}
