package kd.bos.orm.query;

/** Stand-in of the host platform: compare operators of a filter. */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
}
