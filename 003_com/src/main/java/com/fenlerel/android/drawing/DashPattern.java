/*
 * Dash path effect that also keeps its own copy of the intervals and phase it was built with, so
 * they can be read back later.
 */
package com.fenlerel.android.drawing;

import android.graphics.DashPathEffect;

public class DashPattern extends DashPathEffect
{
	private float[] intervals;
	private float phase;
	
	public DashPattern(float[] intervals, float phase)
	{
		super(intervals, phase);
		this.intervals = new float[intervals.length];
		System.arraycopy(intervals, 0, this.intervals, 0, intervals.length);
		this.phase = phase;
	}
	
	public float[] getIntervals()
	{
		return intervals;
	}
	
	public float getPhase()
	{
		return phase;
	}
}
