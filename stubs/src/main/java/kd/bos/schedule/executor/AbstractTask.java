package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in of the host platform: a scheduled task. It plays the scheduler's side: feedback is
 * printed to standard output, and stop() ends the task with a KDException.
 */
public abstract class AbstractTask {
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    protected void feedbackProgress(int progress) {
        System.out.println("progress: " + progress);
    }

    protected void feedbackProgress(int progress, String message, Object data) {
        System.out.println("progress: " + progress + " " + message + (data == null ? "" : " " + data));
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        System.out.println("customdata: " + data);
    }

    protected boolean isStop() {
        return stopped;
    }

    /** Marks the task stopped and ends it with a KDException. */
    public void stop() {
        stopped = true;
        throw new KDException("task stopped: " + getClass().getName());
    }
}
