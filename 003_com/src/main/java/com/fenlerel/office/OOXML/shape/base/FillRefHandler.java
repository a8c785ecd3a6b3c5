/*
 * Turns a theme fill-style reference into a finished fill. open reads idx and clears the reference
 * color. The inherited color handling reads the reference's color child into refColor through the
 * listener set up in the constructor. close takes the theme entry numbered idx, fills every null
 * color of that style with refColor, and hands a new FillStyle to the FillListener.
 */
package com.fenlerel.office.OOXML.shape.base;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.FillListener;
import com.fenlerel.office.OOXML.shape.handlers.ColorElementHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.ThemeEntry;

import org.xml.sax.Attributes;

/**
 * A reference to a theme fill style (a:fillRef idx): the theme's fill of that number (0 is no
 * fill), with the reference's color where the style says phClr, handed to the listener.
 */
public class FillRefHandler extends ColorElementHandler {
	protected FillListener fillListener;
	protected int index;
	protected ArgbColor refColor;

	public FillRefHandler(final FillListener fillListener) {
		// The color listener needs fillListener, so it is built in the body and replaces the null
		// passed here.
		super(null);
		this.fillListener = fillListener;
		this.listener = new ColorListener() {
			@Override
			public void setColor(String id, ArgbColor color) {
				// Each color child overwrites the last one, so the last color read wins.
				refColor = color;
			}

			@Override
			public ArgbColor resolveColor(String id) {
				BoxHost theme = fillListener.getBoxHost();
				return theme != null ? theme.findColor(id) : null;
			}

			@Override
			public BoxHost getShape() {
				return fillListener.getBoxHost();
			}
		};
	}

	@Override
	public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
		String idx = attrs.getValue("idx");
		// A missing idx counts as 0, which selects no theme fill; a non-integer idx throws
		// NumberFormatException.
		index = idx != null ? Integer.parseInt(idx) : 0;
		// Clearing refColor stops a color from an earlier reference from leaking into this one.
		refColor = null;
	}

	@Override
	protected void close(BaseOoxmlHandler parser) throws OOXMLException {
		BoxHost theme = fillListener.getBoxHost();
		// Only idx 1 to 999 selects an entry, at index idx - 1, so idx 3 reads getElement(2).
		ThemeEntry entry = theme != null && index > 0 && index < 1000 ? theme.getElement(index - 1) : null;
		FillStyle fill = new FillStyle();
		if (entry == null || entry.fill == null) {
			// With no style found, idx 0 gives fillType -1 and no fill. idx 5 with a red color
			// child gives fillType 0, fillFlag true and a red foreColor.
			fill.fillType = index > 0 && refColor != null ? 0 : -1;
			fill.fillFlag = fill.fillType != -1;
			fill.foreColor = refColor;
		} else {
			FillStyle style = entry.fill;
			fill.fillType = style.fillType;
			fill.fillFlag = style.fillFlag;
			fill.foreColor = style.foreColor != null ? style.foreColor : refColor;
			fill.backColor = style.backColor != null ? style.backColor : refColor;
			fill.picture = style.picture;
			for (int i = 0; i < style.gradientColors.size(); i++) {
				ArgbColor stop = style.gradientColors.get(i);
				// Null gradient stops take the reference color; positions are copied as they are,
				// so the two lists stay parallel.
				fill.gradientColors.add(stop != null ? stop : refColor);
			}
			fill.gradientPositions.addAll(style.gradientPositions);
			fill.gradientAngle = style.gradientAngle;
		}
		// The theme's own FillStyle is never changed; the listener gets the copy.
		fillListener.applyFill(fill);
	}
}
