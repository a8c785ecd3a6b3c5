/*
 * Wraps the element's "val" attribute, or null when there is none, in a TextValue and passes it to
 * the callback if one is set.
 */
package com.fenlerel.office.word.convert.docx.handlers;

import com.fenlerel.office.OOXML.values.TextValue;

public class TextHandler extends FontRunList
{
	public Callback callback;
	
	public interface Callback {
		public void accept(TextValue value);
	}
	
	public TextHandler(String documentTag, Callback callback) {
		super(documentTag);
		this.callback = callback;
	}

	@Override
	public void handleValue(String value) {
		if (this.callback != null) {
			this.callback.accept(new TextValue(value));
		}
	}
}
