/*
 * Holds the ControlSink that subclass handlers write properties and column settings to; the null
 * check runs only when assertions are enabled.
 */
package com.fenlerel.office.word.convert.rtf.control;

import com.fenlerel.office.word.convert.rtf.ControlWordHandler;

public abstract class ControlHandlerBase implements ControlWordHandler
{
	protected ControlSink target;

	public ControlHandlerBase(ControlSink target)
	{
		assert (target!=null);
		this.target = target;
	}
}
