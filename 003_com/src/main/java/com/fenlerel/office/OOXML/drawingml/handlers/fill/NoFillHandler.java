package com.fenlerel.office.OOXML.drawingml.handlers.fill;

/**
 * a:noFill, no fill (binary fill type -1).
 */
public class NoFillHandler extends FillElementHandler {
	public NoFillHandler(FillListener listener) {
		super(listener, -1);
	}
}
