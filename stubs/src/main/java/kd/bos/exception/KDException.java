package kd.bos.exception;

/** Stand-in of the host platform: the platform's unchecked exception. */
public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : String.format(errorCode.getMessage(), args), cause);
    }
}
