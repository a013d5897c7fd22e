package kd.bos.orm.util;

import java.util.Collection;

/** Stand-in of the host platform: collection checks. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
