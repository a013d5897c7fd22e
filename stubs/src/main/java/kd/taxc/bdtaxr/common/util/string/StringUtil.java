package kd.taxc.bdtaxr.common.util.string;

/** Stand-in of the tax base library: text checks. */
public class StringUtil {

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
