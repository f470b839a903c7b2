package org.veldenex.peerconnector.task;

import java.io.Serializable;

/**
 * A task that runs in the background for one peer. It can be cancelled while it runs, and a stop
 * is requested once its time-out has passed since it was created.
 */
public abstract class BaseBackgroundTask implements Serializable, Runnable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final long timeOutMS;
    private final int peerId;
    /**
     * Set when the object is built, so the time-out counts from creation, not from when run
     * starts.
     */
    private final long timeCreated = System.currentTimeMillis();
    /**
     * The flags are volatile so that a cancel or result set from another thread is seen by the
     * running task.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean cancelled = false;
    private volatile boolean done = false;
    private volatile String failureMessage = null;

    /**
     * @param type the kind of task
     * @param timeOutMS how long after its creation the task is asked to stop
     * @param peerId the peer that the task works with
     */
    public BaseBackgroundTask(final String type, final long timeOutMS, final int peerId) {
        this.type = type;
        this.timeOutMS = timeOutMS;
        this.peerId = peerId;
    }

    public String getType() { return type; }
    public int getPeerId() { return peerId; }
    public long getTimeCreated() { return timeCreated; }

    /** Asks a running task to stop; the task then counts as cancelled. */
    public void cancel() {
        // Both flags are set. isCancelled tells a cancel apart from a time-out, which only
        // isStopRequested reports.
        cancelled = true;
        stopRequested = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** @return true once the task was cancelled or its time-out has passed */
    public boolean isStopRequested() {
        // The time-out is worked out on each call, not stored. With timeOutMS 0, elapsed time 0
        // already meets it, so a stop is requested at once.
        return stopRequested || System.currentTimeMillis() - timeCreated >= timeOutMS;
    }

    public boolean isDone() { return done; }
    public void setDone(final boolean done) { this.done = done; }
    public String getFailureMessage() { return failureMessage; }
    public void setFailureMessage(final String failureMessage) { this.failureMessage = failureMessage; }
}
