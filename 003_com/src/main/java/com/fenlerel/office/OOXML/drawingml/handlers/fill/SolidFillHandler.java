package com.fenlerel.office.OOXML.drawingml.handlers.fill;

/**
 * a:solidFill, one color (binary fill type 0).
 */
public class SolidFillHandler extends FillElementHandler {
	public SolidFillHandler(FillListener listener) {
		super(listener, 0);
	}
}
