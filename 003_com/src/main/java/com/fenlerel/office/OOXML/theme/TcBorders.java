/*
 * Parses a tcBdr element. Each of its eight border children reports a LineStyle to one
 * BorderListener, tagged with a fixed index: left 0, right 1, top 2, bottom 3, insideH 4, insideV
 * 5, tl2br 6 and tr2bl 7.
 */
package com.fenlerel.office.OOXML.theme;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.shape.ThemeContext;
import com.fenlerel.office.OOXML.shape.base.BorderSink;

public class TcBorders extends SequentialElementHandler {
	public TcBorders(BorderListener listener) {
		super("tcBdr");
		rules = new ElementRule[] {
				new ElementRule("left", new CellBorderHandler(new BorderAdapter(0, listener)), false),
				new ElementRule("right", new CellBorderHandler(new BorderAdapter(1, listener)), false),
				new ElementRule("top", new CellBorderHandler(new BorderAdapter(2, listener)), false),
				new ElementRule("bottom", new CellBorderHandler(new BorderAdapter(3, listener)), false),
				new ElementRule("insideH", new CellBorderHandler(new BorderAdapter(4, listener)), false),
				new ElementRule("insideV", new CellBorderHandler(new BorderAdapter(5, listener)), false),
				new ElementRule("tl2br", new CellBorderHandler(new BorderAdapter(6, listener)), false),
				new ElementRule("tr2bl", new CellBorderHandler(new BorderAdapter(7, listener)), false)
		};
		
	}
	
	public interface BorderListener extends ThemeContext {
		void applyBorder(int index, LineStyle border);
	}
	
	/**
	 * Adapts BorderSink, whose setBorder has no index, to BorderListener by remembering which
	 * border it stands for; each CellBorderHandler gets its own adapter.
	 */
	public static class BorderAdapter implements BorderSink
	{
		public BorderAdapter(int index, BorderListener listener)
		{
			this.index = index;
			this.listener = listener;
		}
		
		@Override
		public void setBorder(LineStyle border) {
			listener.applyBorder(index, border);
		}
		
		@Override
		public BoxHost getHost()
		{
			// The host comes from the listener, so every adapter built by one TcBorders returns
			// the same host.
			return listener.getHost();
		}
		
		BorderListener listener;
		int index;
	}
	
}
