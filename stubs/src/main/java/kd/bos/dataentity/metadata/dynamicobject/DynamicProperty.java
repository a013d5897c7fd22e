package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host platform: a field of a schema. Its kind is one of text, int, long, decimal,
 * date, boolean, flex, ref (a reference to another entity) or entry (child rows).
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType entryType;
    private String alias;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The value an unset field reads as (entries are made by the record itself). */
    public Object getDefaultValue() {
        switch (kind) {
            case "text":
            case "flex":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value to this field's kind; references and entries are handled by the record. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "text":
            case "flex":
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : blankOr(value, 0, Integer::valueOf);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : blankOr(value, 0L, Long::valueOf);
            case "decimal":
                return toDecimal(value);
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    private static <T> T blankOr(Object value, T blank, java.util.function.Function<String, T> parse) {
        String text = value.toString().trim();
        return text.isEmpty() ? blank : parse.apply(text);
    }

    public static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return value == null ? null : new Date(((Date) value).getTime());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : text.length() > 7 ? "yyyy-MM-dd" : "yyyy-MM";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
