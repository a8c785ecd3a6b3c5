/*
 * Base transition that records the latest progress and converts progress into a whole step count.
 */
package com.fenlerel.office.transitions;

import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode.ShapeInfo;

public abstract class EffectBase implements Transition
{
    protected float progress;

    EffectBase()
    {

    }

    protected int scaleByProgress(float progress, int directionSteps)
    {
        // Truncates toward zero; progress 0.333 of 100 steps gives 33, and zero or negative
        // progress gives 0.
        return progress > 0 ? (int)(directionSteps * progress) : 0;
    }

    @Override
    public void apply(float progress, ShapeInfo info)
    {
        this.progress = progress;
    }
}
