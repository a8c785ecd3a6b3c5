/*
 * Parses an element's "val" into a new ModelValue and passes it to the callback each time the
 * element starts; with a null callback nothing is parsed.
 */
package com.fenlerel.office.word.convert.docx.handlers;

import com.fenlerel.office.OOXML.values.ModelValue;

public class ModelHandler extends FontRunList
{
	public Callback callback;
	
	public interface Callback {
		public void accept(ModelValue value);
	}
	
	public ModelHandler(String documentTag, Callback callback) {
		super(documentTag);
		this.callback = callback;
	}

	@Override
	public void handleValue(String value) {
		if (this.callback != null) {
			ModelValue element = new ModelValue();
			element.parseValue(value);
			this.callback.accept(element);
		}
	}
}
