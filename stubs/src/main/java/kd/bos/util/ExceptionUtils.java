package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in of the host platform: exception helpers. */
public class ExceptionUtils {

    /** The exception's stack trace as text. */
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
