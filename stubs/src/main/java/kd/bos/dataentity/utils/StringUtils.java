package kd.bos.dataentity.utils;

/** Stand-in of the host platform: string checks. */
public class StringUtils {
    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static boolean isBlank(String value) {
        return !isNotBlank(value);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isEmpty(String value) {
        return !isNotEmpty(value);
    }
}
