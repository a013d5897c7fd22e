package kd.bos.servicehelper;

import kd.bos.db.MemoryStore;

/** Stand-in of the host platform: ids from the store's sequence. */
public class DBServiceHelper {
    public static long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
