package com.fenlerel.office.OOXML.drawingml.handlers.fill;

/**
 * a:pattFill, its fgClr and bgClr (binary fill type 1).
 */
public class PatternFillHandler extends FillElementHandler {
	public PatternFillHandler(FillListener listener) {
		super(listener, 1);
	}
}
