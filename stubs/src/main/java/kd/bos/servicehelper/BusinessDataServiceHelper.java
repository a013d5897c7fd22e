package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryQuery;
import kd.bos.db.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform: whole records out of the in-memory store, as copies. */
public class BusinessDataServiceHelper {
    /** The records of those ids, in the order asked; missing ids are skipped. */
    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pkId : pkIds) {
            DynamicObject record = MemoryStore.load(type.getName(), pkId);
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    /** The records that match the filters; the fields are not narrowed. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return MemoryQuery.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> records = MemoryQuery.load(entity, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
