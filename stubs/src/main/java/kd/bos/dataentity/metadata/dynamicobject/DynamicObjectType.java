package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in of the host platform: the type of a record or of an entry row; its fields by name. */
public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The field of that name, or null. */
    public DynamicProperty getProperty(String field) {
        return properties.get(field);
    }

    /** The field of that name; an unknown field fails naming it. */
    public DynamicProperty findProperty(String field) {
        DynamicProperty property = properties.get(field);
        if (property == null) {
            throw new IllegalArgumentException("entity " + name + " has no field " + field);
        }
        return property;
    }
}
