package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in of the host platform: opens or joins transactions on the in-memory store. */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the open transaction, or opens one. */
    public static TXHandle required() {
        TXHandle open = OPEN.get().peek();
        return open == null ? requiresNew() : new TXHandle(open);
    }

    /** Always opens a transaction. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null);
        OPEN.get().push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
