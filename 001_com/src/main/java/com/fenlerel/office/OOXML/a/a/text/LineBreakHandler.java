/*
 * A run handler for br whose text is preset to the Unicode line separator U+2028.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.drawing.ListState;

public class LineBreakHandler extends RunHandler {

	public LineBreakHandler(ListState host) {
		super(host);
		this._text = "\u2028";
	}
}
