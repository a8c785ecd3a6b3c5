package com.fenlerel.office.word.convert.docx.handlers;

import java.lang.ref.WeakReference;

public class ScopedHandler<T> 
{
	/**
	 * Held weakly, so get() may return null once collected.
	 */
	protected WeakReference<T> target;
	
	@SuppressWarnings("unused")
	private ScopedHandler() { }
	
	public ScopedHandler(T context)
	{
		assert(context != null);
		this.target = new WeakReference<T>(context);
	}
}
