package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.MemoryStore;

/**
 * Stand-in of the host platform: a record or an entry row. Unset fields read as their kind's
 * default; a reference holds the target's id and loads the target when asked; "a.b" follows
 * references and "x_id" reads the raw id of reference x.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> targets = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                String head = name.substring(0, dot);
                String rest = name.substring(dot + 1);
                if ("id".equals(rest) && "ref".equals(type.findProperty(head).getKind())) {
                    return values.get(head);
                }
                DynamicObject target = getDynamicObject(head);
                return target == null ? null : target.get(rest);
            }
            if (name.endsWith("_id")) {
                return values.get(refProperty(name).getName());
            }
            property = type.findProperty(name);
        }
        switch (property.getKind()) {
            case "entry":
                return getDynamicObjectCollection(name);
            case "ref":
                return getDynamicObject(name);
            default:
                Object value = values.get(name);
                return value == null ? property.getDefaultValue() : value;
        }
    }

    private DynamicProperty refProperty(String idName) {
        DynamicProperty property = type.findProperty(idName.substring(0, idName.length() - 3));
        if (!"ref".equals(property.getKind())) {
            throw new IllegalArgumentException(type.getName() + "." + property.getName() + " is no reference");
        }
        return property;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")) {
            property = refProperty(name);
        } else if (property == null) {
            property = type.findProperty(name);
        }
        String field = property.getName();
        if ("ref".equals(property.getKind())) {
            targets.remove(field);
            if (value instanceof DynamicObject) {
                targets.put(field, (DynamicObject) value);
                value = ((DynamicObject) value).getPkValue();
            }
            values.put(field, MemoryStore.toId(property.getRefEntity(), value));
        } else if ("entry".equals(property.getKind())) {
            values.put(field, value);
        } else {
            values.put(field, property.convert(value));
        }
    }

    /** The value to convert for a typed getter: a reference gives its id. */
    private Object raw(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null && "ref".equals(property.getKind())) {
            return values.get(name);
        }
        Object value = get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String name) {
        Object value = raw(name);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String name) {
        Object value = raw(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicProperty.toDecimal(raw(name));
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(raw(name));
    }

    public Date getDate(String name) {
        Object value = raw(name);
        return value instanceof Date ? (Date) value : DynamicProperty.toDate(value);
    }

    /** The referenced record, loaded from the store when first asked; null when unset or missing. */
    public DynamicObject getDynamicObject(String name) {
        if (name.indexOf('.') > 0) {
            return (DynamicObject) get(name);
        }
        DynamicProperty property = type.findProperty(name);
        if (!"ref".equals(property.getKind())) {
            Object value = get(name);
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        Object id = values.get(name);
        DynamicObject target = targets.get(name);
        if (target == null && !MemoryStore.isEmptyId(id)) {
            target = MemoryStore.load(property.getRefEntity(), id);
            if (target != null) {
                targets.put(name, target);
            }
        }
        return target;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicProperty property = type.findProperty(name);
        DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection(property.getEntryType());
            values.put(name, rows);
        }
        return rows;
    }

    /** A deep copy as the store keeps it: references as ids, entries copied row by row. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType());
                for (DynamicObject row : source) {
                    rows.add(row.copy());
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }
}
