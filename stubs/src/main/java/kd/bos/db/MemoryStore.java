package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in of the host platform's database: one process-wide in-memory store, entity -> id ->
 * record. It keeps deep copies, with references as ids.
 */
public class MemoryStore {
    private static final AtomicLong SEQUENCE = new AtomicLong(1000000L);
    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized Set<String> entityNames() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(tables.keySet()));
    }

    /** The stored records of an entity, in the order they were first saved. */
    public static synchronized Collection<DynamicObject> records(String entity) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table == null ? Collections.<DynamicObject>emptyList() : new ArrayList<>(table.values());
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    /** Gives the record and its new entry rows ids, then stores a copy. */
    public static synchronized void save(DynamicObject record) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(record.getDataEntityType().getName());
        if (isEmptyId(record.getPkValue())) {
            record.set("id", "text".equals(type.getPkKind()) ? String.valueOf(nextId()) : nextId());
        }
        assignRowIds(record);
        tables.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>()).put(record.getPkValue(), record.copy());
    }

    private static void assignRowIds(DynamicObject owner) {
        for (DynamicProperty property : owner.getDynamicObjectType().getProperties().values()) {
            if ("entry".equals(property.getKind())) {
                int seq = 0;
                for (DynamicObject row : owner.getDynamicObjectCollection(property.getName())) {
                    seq++;
                    if (isEmptyId(row.getPkValue())) {
                        row.set("id", nextId());
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        Map<Object, DynamicObject> table = tables.get(entity);
        DynamicObject record = table == null ? null : table.get(toId(entity, id));
        return record == null ? null : record.copy();
    }

    public static synchronized void delete(String entity, Object id) {
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table != null) {
            table.remove(toId(entity, id));
        }
    }

    /** The store as it is now, for a transaction to put back. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : tables.entrySet()) {
            Map<Object, DynamicObject> records = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> record : table.getValue().entrySet()) {
                records.put(record.getKey(), record.getValue().copy());
            }
            copy.put(table.getKey(), records);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** An id in the form the entity's primary key takes: Long, or String for text keys. */
    public static Object toId(String entity, Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if ("text".equals(EntityMetadataCache.getDataEntityType(entity).getPkKind())) {
            return id.toString();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static boolean isEmptyId(Object id) {
        return id == null || id.toString().trim().isEmpty() || (id instanceof Number && ((Number) id).longValue() == 0L);
    }
}
