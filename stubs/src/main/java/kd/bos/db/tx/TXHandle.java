package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

/**
 * Stand-in of the host platform: a transaction on the in-memory store. markRollback() then
 * close() puts the store back as it was when the transaction opened; a handle that joined an
 * open transaction marks that one.
 */
public class TXHandle implements AutoCloseable {
    private final TXHandle joined;
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle joined) {
        this.joined = joined;
        this.snapshot = joined == null ? MemoryStore.snapshot() : null;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (joined == null) {
            if (rollback) {
                MemoryStore.restore(snapshot);
            }
            TX.closed(this);
        }
    }
}
