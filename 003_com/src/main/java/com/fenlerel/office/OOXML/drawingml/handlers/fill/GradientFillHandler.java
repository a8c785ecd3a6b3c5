package com.fenlerel.office.OOXML.drawingml.handlers.fill;

/**
 * a:gradFill, the gradient stops and angle (binary fill type 7).
 */
public class GradientFillHandler extends FillElementHandler {
	public GradientFillHandler(FillListener listener) {
		super(listener, 7);
	}
}
