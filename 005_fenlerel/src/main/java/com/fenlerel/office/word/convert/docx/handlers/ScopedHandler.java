package com.fenlerel.office.word.convert.docx.handlers;

import java.lang.ref.WeakReference;

public class ScopedHandler<T> 
{
	/**
	 * Held weakly, so get() may return null once collected.
	 */
	protected WeakReference<T> target;
	// The same reference under the other names the handlers use for it.
	protected WeakReference<T> parent, owner, ownerRef, parentRef, ref;
	
	@SuppressWarnings("unused")
	private ScopedHandler() { }
	
	public ScopedHandler(T context)
	{
		assert(context != null);
		this.target = new WeakReference<T>(context);
		this.parent = this.owner = this.ownerRef = this.parentRef = this.ref = this.target;
	}
}
