package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in of the host platform: one row of a DataSet, keyed by field name or alias. */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("no field " + field + " in the row " + values.keySet());
        }
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String field) {
        BigDecimal value = getBigDecimal(field);
        return value == null ? 0L : value.longValue();
    }

    public Integer getInteger(String field) {
        BigDecimal value = getBigDecimal(field);
        return value == null ? null : value.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value.toString().trim().isEmpty() ? null : DynamicProperty.toDecimal(value);
    }

    Map<String, Object> values() {
        return values;
    }
}
