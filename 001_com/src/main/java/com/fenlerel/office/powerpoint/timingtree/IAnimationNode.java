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

    public void begin();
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
    public void reset();
    public boolean isActive();
    public String toString(int indent);
    public void finish();
}
