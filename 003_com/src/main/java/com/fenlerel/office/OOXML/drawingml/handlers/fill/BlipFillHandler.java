package com.fenlerel.office.OOXML.drawingml.handlers.fill;

/**
 * a:blipFill, a picture (binary fill type 3).
 */
public class BlipFillHandler extends FillElementHandler {
	public BlipFillHandler(FillListener listener) {
		super(listener, 3);
	}
}
