package kd.taxc.bdtaxr.common.util;

import kd.taxc.bdtaxr.common.utils.ObjectUtils;

/** Stand-in of the tax base library: emptiness checks, as ObjectUtils.isEmpty. */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !ObjectUtils.isEmpty(value);
    }
}
