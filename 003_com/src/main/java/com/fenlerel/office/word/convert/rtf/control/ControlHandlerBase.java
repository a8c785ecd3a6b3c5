package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.UriUtils;

public abstract class ControlHandlerBase implements UriUtils
{
	protected ControlSink target;

	public ControlHandlerBase(ControlSink target)
	{
		// Checked only when assertions are enabled; handlers call target without their own check.
		assert (target!=null);
		this.target = target;
	}
}
