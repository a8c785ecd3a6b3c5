/*
 * Ignores the element's value and only calls onSignal, once per started element that passes the
 * inherited "val" check.
 */
package com.fenlerel.office.word.convert.docx.handlers;

public class VoidHandler extends FontRunList
{
	public Callback callback;
	
	public interface Callback {
		public void onSignal();
	}
	
	public VoidHandler(String documentTag, Callback callback) {
		super(documentTag);
		this.callback = callback;
	}

	@Override
	protected void handleValue(String value) {
		if (this.callback != null) {
			this.callback.onSignal();
		}
	}
}
