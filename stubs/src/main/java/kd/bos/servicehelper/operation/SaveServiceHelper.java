package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

/** Stand-in of the host platform: saves records into the in-memory store. */
public class SaveServiceHelper {
    /** Gives new records and entry rows their ids (also on the objects passed in) and stores copies. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            MemoryStore.save(record);
        }
        return records;
    }
}
