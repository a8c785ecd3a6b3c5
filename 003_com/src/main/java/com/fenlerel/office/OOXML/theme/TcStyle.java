/*
 * Parses a tcStyle element by sending its tcBdr, fill and fillRef children to handlers that all
 * report to the same TcStyleListener.
 */
package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.shape.base.FillRefHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.FillListener;

public class TcStyle extends SequentialElementHandler
{
	public TcStyle(TcStyleListener listener) {
		super("tcStyle");
		rules = new ElementRule[] {
				new ElementRule("tcBdr", new TcBorders(listener), false),
				new ElementRule("fill", new FillHandler(listener), false),
				new ElementRule("fillRef", new FillRefHandler(listener), false)
		};
	}
	
	/**
	 * Combines the fill and border callbacks so one object can receive both.
	 */
	public interface TcStyleListener extends FillListener, TcBorders.BorderListener
	{
		
	}
	
}
