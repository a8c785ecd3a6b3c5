/*
 * Declares what the timing tree needs from an animation node. It covers readiness and start or end
 * queries, a context setter, and apply to push the current frame onto the shape. It also covers
 * character-range setters, repeat and reverse flags, seeking, and the reset, start, finish and
 * cancel state changes.
 */
package com.fenlerel.office.powerpoint.timingtree;

public interface AnimationNode {
    public abstract boolean isReady();
    public abstract AbstractBehaviorNode.ShapeInfo getBehaviorState();
    public abstract void setContext(KeyframeCurve _context);
    public abstract void apply();
    public abstract void setRange(int firstChar, int lastChar);
    public abstract void setTextRange(int firstChar, int lastChar);
    public abstract void setRange2(int firstChar, int lastChar);
    public abstract void setRepeat(boolean f);
    public abstract void setReverse(boolean f);
    public abstract boolean hasEnded();
    public abstract boolean hasStarted();
    public abstract void start();
    public abstract void seekTo(long l);
    public abstract void resetState();
    public abstract void finishState();
    public abstract void cancelState();
    public abstract void resetChildren();
    public abstract void startState();
}
