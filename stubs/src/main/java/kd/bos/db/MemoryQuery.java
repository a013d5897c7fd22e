package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's query engine over the in-memory store: one row per record and
 * per combination of rows of the entries that the fields, filters or order name, as a SQL join
 * would give.
 */
public class MemoryQuery {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /** The result rows, each keyed by the alias or by the path as written. */
    public static List<Map<String, Object>> query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> select = parseSelect(fields);
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                if (!item.trim().isEmpty()) {
                    orders.add(item.trim().split("\\s+"));
                }
            }
        }
        Set<String> paths = new LinkedHashSet<>(select.values());
        orders.forEach(order -> paths.add(order[0]));
        collectPaths(filters, paths);
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject record : MemoryStore.records(entity)) {
            for (Map<String, DynamicObject> context : contexts(type, record, paths)) {
                if (matches(context, filters)) {
                    contexts.add(context);
                }
            }
        }
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i);
            Comparator<Map<String, DynamicObject>> comparator = Comparator.comparing(
                    context -> value(context, order[0]), Comparator.nullsFirst(MemoryQuery::compare));
            contexts.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, DynamicObject> context : contexts) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            select.forEach((key, path) -> row.put(key, value(context, path)));
            rows.add(row);
        }
        return rows;
    }

    /** The same rows as records of a query type whose fields are the row keys. */
    public static DynamicObjectCollection toCollection(String entity, List<Map<String, Object>> rows, String fields) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String key : parseSelect(fields).keySet()) {
            rowType.addProperty(new DynamicProperty(key, "any", null, null));
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(rowType);
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(rowType);
            row.forEach(object::set);
            collection.add(object);
        }
        return collection;
    }

    /** Copies of the stored records that any of their row combinations lets through the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<String> paths = new LinkedHashSet<>();
        collectPaths(filters, paths);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : MemoryStore.records(entity)) {
            for (Map<String, DynamicObject> context : contexts(type, record, paths)) {
                if (matches(context, filters)) {
                    result.add(record.copy());
                    break;
                }
            }
        }
        return result;
    }

    private static Map<String, String> parseSelect(String fields) {
        Map<String, String> select = new LinkedHashMap<>();
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String key = parts.length == 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts.length == 2 ? parts[1] : parts[0];
            select.put(key, parts[0]);
        }
        return select;
    }

    private static void collectPaths(QFilter[] filters, Set<String> paths) {
        if (filters == null) {
            return;
        }
        for (QFilter filter : filters) {
            if (filter != null) {
                paths.add(filter.getProperty());
                for (Object[] nest : filter.getNests()) {
                    collectPaths(new QFilter[]{(QFilter) nest[1]}, paths);
                }
            }
        }
    }

    /** One context per combination of rows of the entries named; the record itself under "". */
    private static List<Map<String, DynamicObject>> contexts(MainEntityType type, DynamicObject record, Set<String> paths) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put("", record);
        contexts.add(first);
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicProperty property = type.getProperty(path.split("\\.")[0]);
            if (property != null && "entry".equals(property.getKind()) && path.contains(".")) {
                entries.add(property.getName());
            }
        }
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                List<DynamicObject> rows = record.getDynamicObjectCollection(entry);
                for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(context);
                    copy.put(entry, row);
                    next.add(copy);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    private static boolean matches(Map<String, DynamicObject> context, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(context, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(Map<String, DynamicObject> context, QFilter filter) {
        boolean result = compare(value(context, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = test(context, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static Object value(Map<String, DynamicObject> context, String path) {
        if (NUMBER.matcher(path).matches()) {
            return new BigDecimal(path);
        }
        int dot = path.indexOf('.');
        if (dot > 0 && context.containsKey(path.substring(0, dot))) {
            DynamicObject row = context.get(path.substring(0, dot));
            return row == null ? null : resolve(row, path.substring(dot + 1));
        }
        return resolve(context.get(""), path);
    }

    /** A path's value on a record: a reference gives its id, unset fields their default. */
    public static Object resolve(DynamicObject object, String path) {
        DynamicObjectType type = object.getDynamicObjectType();
        int dot = path.indexOf('.');
        if (dot < 0) {
            DynamicProperty property = type.getProperty(path);
            if (property == null && path.endsWith("_id")) {
                return refId(object, type.findProperty(path.substring(0, path.length() - 3)));
            }
            property = type.findProperty(path);
            return "ref".equals(property.getKind()) ? refId(object, property) : object.get(path);
        }
        DynamicProperty property = type.findProperty(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if ("ref".equals(property.getKind())) {
            if ("id".equals(rest)) {
                return refId(object, property);
            }
            DynamicObject target = object.getDynamicObject(property.getName());
            return target == null ? null : resolve(target, rest);
        }
        if ("entry".equals(property.getKind())) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
            return rows.isEmpty() ? null : resolve(rows.get(0), rest);
        }
        throw new IllegalArgumentException(type.getName() + "." + property.getName() + " has no field " + rest);
    }

    private static Object refId(DynamicObject object, DynamicProperty property) {
        Object id = object.get(property.getName() + "_id");
        if (id != null) {
            return id;
        }
        return "text".equals(EntityMetadataCache.getDataEntityType(property.getRefEntity()).getPkKind()) ? "" : 0L;
    }

    /** Applies a compare operator; "=" and "!=" with a null value mean is null / is not null. */
    public static boolean compare(Object left, String cp, Object right) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "=":
                return right == null ? left == null : same(left, right);
            case "!=":
            case "<>":
                return right == null ? left != null : !same(left, right);
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : items(right)) {
                    found = found || same(left, item);
                }
                return "in".equals(op) == found;
            case "like":
            case "not like":
                boolean like = left != null && right != null && Pattern.compile(
                        ("\\Q" + right + "\\E").replace("%", "\\E.*\\Q"), Pattern.DOTALL).matcher(left.toString()).matches();
                return "like".equals(op) == like;
            default:
                if (left == null || right == null) {
                    return false;
                }
                int order = compare(left, right);
                switch (op) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("unknown compare operator " + cp);
                }
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (left instanceof Boolean || right instanceof Boolean) {
            return DynamicProperty.toBoolean(left) == DynamicProperty.toBoolean(right);
        }
        if (left instanceof String && right instanceof String) {
            return left.equals(right) || (((String) left).trim().isEmpty() && ((String) right).trim().isEmpty());
        }
        return compare(left, right) == 0;
    }

    /** Orders two values: dates as instants, numbers numerically (also numeric text), else as text. */
    public static int compare(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (left instanceof Date || right instanceof Date) {
            return DynamicProperty.toDate(left).compareTo(DynamicProperty.toDate(right));
        }
        if ((left instanceof Number || right instanceof Number) && isNumber(left) && isNumber(right)) {
            return DynamicProperty.toDecimal(left).compareTo(DynamicProperty.toDecimal(right));
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || NUMBER.matcher(value.toString().trim()).matches();
    }
}
