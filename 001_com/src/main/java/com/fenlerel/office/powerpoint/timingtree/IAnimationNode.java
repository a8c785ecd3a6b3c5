package com.fenlerel.office.powerpoint.timingtree;

/**
 * A node of the animation timing tree, driven by tick with the global time.
 */
public interface IAnimationNode
{

    public enum Role
    {
        NORMAL, ROOT_NODE, MAIN_SEQUENCE, INTERACTIVE_SEQUENCE
    }

    public enum Status
    {
        WAITING, // waiting for a start event
        READY,
        STARTED, // waiting for the delay to elapse
        IN_PROGRESS,
        FINISHED
    }

    public void end();
    public void setStartTime(long startTime);
    public void tick(long globalTime);
    public Status getStatus();
    public boolean hasChanged();
    /**
     * Returns true when a pending start event of the same kind was consumed.
     */
    public boolean removeEvent(long time, AnimationEvent event);
    public long getDelay();
    public String toString(int indent);

    /** Prepares the node's effects before the timeline runs. */
    public void start();
    /** Starts the node's timeline at the given time. */
    public void start(long time);
    public void startAt(long time);
    /** Consumes a pending start event; true when the event was taken. */
    public boolean handleEvent(long time, AnimationEvent event);
    /** Starts the node when it is ready; parents then move their children on. */
    public void advanceChildren(long time);
    public void updateState(long time);
    /** The delay of the untriggered start condition, -1 when there is none. */
    public long getBeginTime();
    public void resetChildren();
    public boolean processEvents();
    public void prepareUpdate();
    public boolean refresh();
    public void onFinished();
    public void finished();
    public void cancel();
}
