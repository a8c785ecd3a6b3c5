package com.fenlerel.office.transitions;

import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode.ShapeInfo;

/**
 * An effect that shows or hides a shape, or a range of its text, as its progress goes from 0 to 1.
 */
public interface Transition
{
    void apply(float progress, ShapeInfo info);
}
