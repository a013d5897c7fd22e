package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryQuery;
import kd.bos.db.MemoryStore;
import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform: deletes records from the in-memory store. */
public class DeleteServiceHelper {
    /** Removes the matching records and gives how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : MemoryQuery.load(entity, filters)) {
            MemoryStore.delete(entity, record.getPkValue());
            count++;
        }
        return count;
    }
}
