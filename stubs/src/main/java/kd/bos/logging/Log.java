package kd.bos.logging;

/** Stand-in of the host platform: a logger writing lines to standard error. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO  " + name + " - " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(Throwable e) {
        error(String.valueOf(e));
    }

    /**
     * Only the exception's toString is written here, not the stack trace a platform logger
     * records.
     */
    public void error(String message, Throwable e) {
        error(message + ": " + e);
    }

    public void error(String format, Object... args) {
        error(String.format(format.replace("{}", "%s"), args));
    }
}
