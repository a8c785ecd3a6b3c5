/*
 * Each time the element starts, its "val" (null if absent) is parsed into a new SubtreeValue that
 * goes to the callback; a null callback skips the parse.
 */
package com.fenlerel.office.word.convert.docx.handlers;

import com.fenlerel.office.OOXML.values.SubtreeValue;

public class SubtreeHandler extends FontRunList
{
	public Callback callback;
	
	public interface Callback {
		public void accept(SubtreeValue value);
	}
	
	public SubtreeHandler(String documentTag, Callback callback) {
		super(documentTag);
		this.callback = callback;
	}

	@Override
	public void handleValue(String value) {
		if (this.callback != null) {
			SubtreeValue element = new SubtreeValue();
			element.parseValue(value);
			this.callback.accept(element);
		}
	}
}
