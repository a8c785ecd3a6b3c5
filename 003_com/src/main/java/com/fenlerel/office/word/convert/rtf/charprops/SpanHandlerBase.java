/*
 * Stores the span sink that every character handler writes to; the null check runs only when
 * assertions are enabled.
 */
package com.fenlerel.office.word.convert.rtf.charprops;

import com.fenlerel.office.word.convert.rtf.ControlWordHandler;

public abstract class SpanHandlerBase implements ControlWordHandler
{
	protected SpanSink target;

	public SpanHandlerBase(SpanSink target)
	{
		assert(target != null);
		this.target = target;
	}
}
