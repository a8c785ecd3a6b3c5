/*
 * Base for effects that grow a single centred or edge-anchored figure, keeping the aspect ratio
 * and accumulated step count in ScaledState.
 */
package com.fenlerel.office.transitions;

public abstract class ScaledEffect extends ShapeEffect
{
    public ScaledEffect(boolean reverse)
    {
        super(reverse);
    }

    static class ScaledState extends EffectState
    {
        double aspectRatio;
        int progressSteps;
    }
}
