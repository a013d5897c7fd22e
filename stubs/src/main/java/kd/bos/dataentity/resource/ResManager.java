package kd.bos.dataentity.resource;

/** Stand-in of the host platform: texts are not translated; the given text is returned. */
public class ResManager {

    /** The text, formatted with String.format when arguments are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
