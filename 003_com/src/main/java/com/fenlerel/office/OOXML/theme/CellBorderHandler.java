/*
 * Parses one cell border of a table style into a LineStyle and passes it to the sink. An a:ln
 * child is read by the shape line handler, whose result is routed back through applyLine. An
 * a:lnRef child is resolved against the theme held by the sink when it closes. The theme is
 * fetched from the sink at the moment of use, not when the handler is built.
 */
package com.fenlerel.office.OOXML.theme;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.api.ContextSource;
import com.fenlerel.office.OOXML.shape.base.BorderSink;
import com.fenlerel.office.OOXML.shape.handlers.ColorElementHandler;
import com.fenlerel.office.OOXML.shape.handlers.ShapePropertiesHandler;

import org.xml.sax.Attributes;

/**
 * One border of a table style's cell (a:left, a:right, a:top...): its line, given as a:ln or as
 * a reference to a theme line style (a:lnRef idx, with the reference's color where the style says
 * phClr), handed to the sink as a LineStyle.
 */
public class CellBorderHandler extends ParseState {
	protected BorderSink sink;
	protected ContextSource host;

	/**
	 * The anonymous ContextSource asks sink.getHost() on every call, so a theme attached to the
	 * sink later is still seen.
	 */
	public CellBorderHandler(final BorderSink sink) {
		this.sink = sink;
		this.host = new ContextSource() {
			@Override
			public BoxHost getShape() {
				return sink.getHost();
			}
		};
	}

	protected void applyLine(LineRef line) {
		LineStyle border = new LineStyle();
		border.line = line;
		sink.setBorder(border);
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		// Drops any namespace prefix. A name without a colon gives lastIndexOf -1, so the whole
		// name is kept.
		String name = qname.substring(qname.lastIndexOf(':') + 1);
		if (name.equals("ln")) {
			startChild(new ShapePropertiesHandler.LineHandler(host) {
				@Override
				protected void applyLine(LineRef line) {
					CellBorderHandler.this.applyLine(line);
				}
			}, parser, qname, attrs);
		} else if (name.equals("lnRef")) {
			String idx = attrs.getValue("idx");
			// A missing idx counts as 0, which later means an invisible line with no theme lookup.
			// A non-numeric idx throws NumberFormatException.
			startChild(new LineReference(idx != null ? Integer.parseInt(idx) : 0), parser, qname, attrs);
		} else {
			parser.redirectToSkip();
		}
	}

	/** a:lnRef: the theme's line style of the number and the reference's color. */
	class LineReference extends ColorElementHandler {
		int index;
		ArgbColor refColor;

		LineReference(int index) {
			super(null);
			this.index = index;
			// The listener is assigned after super(null), so it is in place before any color child
			// is read. The last color reported wins.
			this.listener = new ColorListener() {
				@Override
				public void setColor(String id, ArgbColor color) {
					refColor = color;
				}

				@Override
				public ArgbColor resolveColor(String id) {
					BoxHost theme = sink.getHost();
					return theme != null ? theme.findColor(id) : null;
				}

				@Override
				public BoxHost getShape() {
					return sink.getHost();
				}
			};
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			BoxHost theme = sink.getHost();
			LineRef line = new LineRef();
			line.index = index;
			// idx 0 marks the line as not visible.
			line.visible = index > 0 ? 1 : 0;
			// idx counts from 1 while the theme's line styles count from 0, so idx 1 reads style
			// 0. Without a theme, the style's values stay unset.
			LineStyle lineStyle = theme != null && index > 0 ? theme.getLineStyle(index - 1) : null;
			if (lineStyle != null && lineStyle.line != null) {
				line.width = lineStyle.line.width;
				line.rotation = Math.max(lineStyle.line.width, 0);
				line.style = lineStyle.line.style;
				line.color = lineStyle.line.color;
			}
			// The reference's own color is used only when the theme style gave no color, as with a
			// phClr line, whose color is stored as null.
			if (line.color == null) {
				line.color = refColor;
			}
			applyLine(line);
		}
	}
}
