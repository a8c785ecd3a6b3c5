package com.fenlerel.office;

public abstract class RangedValue {
	
	protected int minValue;
	protected int maxValue = 100;
	
	protected int _value;
		
	/**
	 * Throws a plain Exception when min exceeds max; the current value is not re-clamped.
	 */
	public final void setRange(int min, int max) throws Exception
	{
		if (min > max) {
			throw new Exception();
		}
		
		minValue = min;
		maxValue = max;
	}
	
	protected abstract void onValueChanged(int value);
	
	public final void refresh()
	{
		update();
	}
	
	public final void notifyBegin()
	{
		onBegin();
	}
	
	public final void notifyEnd()
	{
		onEnd();
	}
	
	public abstract void update();
	
	public void onBegin()
	{
	}
	
	public void onEnd()
	{
	}
	
	/**
	 * The value is clamped to the range first; onValueChanged gets the clamped value and is only
	 * called when the stored value actually changes. With range 0..100, setValue(150) stores and
	 * reports 100, and a repeat call does nothing.
	 */
	public final void setValue(int value) {
		int oldValue = _value;
		
		if (value < minValue) {
			_value = minValue;
		} else if (value > maxValue) {
			_value = maxValue;
		} else {
			_value = value;
		}

		if (_value == oldValue) return;

		onValueChanged(_value);
	}
}
