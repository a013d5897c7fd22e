package kd.bos.context;

/** Stand-in of the host platform: the request context, here the one current user of this process. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext(1L);

    private final long userId;

    private RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }
}
