package kd.taxc.bdtaxr.common.threadpools;

/** Stand-in of the tax base library: the thread pool; a submitted task runs at once, in the caller's thread. */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public void submit(Runnable task) {
        task.run();
    }
}
