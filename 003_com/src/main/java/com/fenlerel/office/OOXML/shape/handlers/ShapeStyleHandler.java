package com.fenlerel.office.OOXML.shape.handlers;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.ShapeState;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.LineRef;
import com.fenlerel.office.OOXML.theme.LineStyle;
import com.fenlerel.office.OOXML.theme.ThemeEntry;

import org.xml.sax.Attributes;

/**
 * Reads a shape's style (p:style): lnRef and fillRef take the theme's line and fill style of
 * their idx (0 is none), with the reference's color where the style says phClr; fontRef gives
 * the theme's major or minor font and a color for the shape's text. effectRef is skipped. A fill
 * or line that spPr gave stays.
 */
public class ShapeStyleHandler extends ParseState {
	protected ShapeState shape;

	public ShapeStyleHandler(ShapeState shape) {
		this.shape = shape;
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = plainName(qname);
		if (name.equals("lnRef") || name.equals("fillRef") || name.equals("fontRef")) {
			startChild(new ReferenceState(name, attrs.getValue("idx")), parser, qname, attrs);
		} else {
			parser.redirectToSkip();
		}
	}

	/** One reference; its color child, if any, is read by the color handler. */
	class ReferenceState extends ColorElementHandler {
		String name;
		String idx;
		ArgbColor refColor;

		ReferenceState(String name, String idx) {
			super(null);
			this.name = name;
			this.idx = idx;
			this.listener = new ColorListener() {
				@Override
				public void setColor(String id, ArgbColor color) {
					refColor = color;
				}

				@Override
				public ArgbColor resolveColor(String id) {
					BoxHost theme = shape.getShape();
					return theme != null ? theme.findColor(id) : null;
				}

				@Override
				public BoxHost getShape() {
					return shape.getShape();
				}
			};
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			BoxHost theme = shape.getShape();
			if (name.equals("fontRef")) {
				shape.setFontRef(theme != null ? theme.getVersion(idx) : null, refColor);
				return;
			}
			int index = idx != null ? Integer.parseInt(idx) : 0;
			if (name.equals("lnRef")) {
				LineRef line = new LineRef();
				line.index = index;
				line.visible = index > 0 ? 1 : 0;
				LineStyle lineStyle = theme != null && index > 0 ? theme.getLineStyle(index - 1) : null;
				if (lineStyle != null && lineStyle.line != null) {
					line.width = lineStyle.line.width;
					line.rotation = Math.max(lineStyle.line.width, 0);
					line.style = lineStyle.line.style;
					line.color = lineStyle.line.color;
				}
				if (line.color == null) {
					line.color = refColor;
				}
				shape.setLineRef(line);
			} else {
				FillStyle fill = new FillStyle();
				ThemeEntry entry = theme != null && index > 0 && index < 1000 ? theme.getElement(index - 1) : null;
				if (entry == null || entry.fill == null) {
					// no fill, or a fill the theme does not have: the reference's color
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
						fill.gradientColors.add(stop != null ? stop : refColor);
					}
					fill.gradientPositions.addAll(style.gradientPositions);
					fill.gradientAngle = style.gradientAngle;
				}
				shape.setFill(fill);
			}
		}
	}
}
