package kd.bos.exception;

/** Stand-in of the host platform: an error code and its message. */
public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
