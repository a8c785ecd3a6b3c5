/*
 * Sends each child of a shape-properties element, by local name, to a child state that writes into
 * the ShapeState. The same TransformHandler and EffectListParser instances are started for every
 * xfrm and effectLst. Fill handlers get this object as their FillListener, so their result reaches
 * shape.setFill, and they resolve scheme colors through getBoxHost. Lines go through a LineHandler
 * subclass to setLineRef. The custom-geometry states share the current command, its points and the
 * pen position while they build one CustomGeometry, which is ended and stored when custGeom
 * closes.
 */
package com.fenlerel.office.OOXML.shape.handlers;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.BlipFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.FillListener;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.GradientFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.NoFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.PatternFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.SolidFillHandler;
import com.fenlerel.office.OOXML.geometry.GeometryTypeConstants;
import com.fenlerel.office.OOXML.shape.CustomGeometry;
import com.fenlerel.office.OOXML.shape.ShapeState;
import com.fenlerel.office.OOXML.shape.api.ContextSource;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.LineRef;
import com.fenlerel.office.powerpoint.formats.shapes2.EffectListParser;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Reads a shape's properties (p:spPr, p:grpSpPr): the transform, the preset geometry (its shape
 * type and adjust values) or the custom geometry (its first path), the fill, the line and the
 * shadow of the effect list, into the shape state.
 */
public class ShapePropertiesHandler extends ParseState implements FillListener {
	/**
	 * Created once in the constructor and reused as children, not rebuilt for each element.
	 */
	protected ShapeState shape;
	protected TransformHandler transform;
	protected EffectListParser effects;

	public ShapePropertiesHandler(ShapeState shape) {
		this.shape = shape;
		this.transform = new TransformHandler(shape);
		this.effects = new EffectListParser(shape);
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = plainName(qname);
		ParseState child = null;
		if (name.equals("xfrm")) {
			child = transform;
		} else if (name.equals("prstGeom")) {
			shape.setShapeType(GeometryTypeConstants.getShapeTypeByName(attrs.getValue("prst")));
			child = new PresetGeometryState();
		} else if (name.equals("custGeom")) {
			// A custom geometry is marked with shape type 0; the path itself is set when custGeom
			// closes.
			shape.setShapeType(0);
			child = new CustomGeometryState();
		} else if (name.equals("noFill")) {
			child = new NoFillHandler(this);
		} else if (name.equals("solidFill")) {
			child = new SolidFillHandler(this);
		} else if (name.equals("gradFill")) {
			child = new GradientFillHandler(this);
		} else if (name.equals("pattFill")) {
			child = new PatternFillHandler(this);
		} else if (name.equals("blipFill")) {
			// This is the fill-package BlipFillHandler imported above, not the same-named class in
			// this package.
			child = new BlipFillHandler(this);
		} else if (name.equals("ln")) {
			child = new LineHandler(shape) {
				// the line of the properties becomes the shape's line unless one is set already
				@Override
				protected void applyLine(LineRef line) {
					ShapePropertiesHandler.this.shape.setLineRef(line);
				}
			};
		} else if (name.equals("effectLst")) {
			child = effects;
		}
		if (child == null) {
			// Unknown children are skipped together with everything inside them.
			parser.redirectToSkip();
		} else {
			startChild(child, parser, qname, attrs);
		}
	}

	@Override
	public void applyFill(FillStyle fill) {
		shape.setFill(fill);
	}

	@Override
	public BoxHost getBoxHost() {
		// Fill handlers call this to resolve scheme colors in the shape's theme host.
		return shape.getShape();
	}

	/** The binary line dashing of a DrawingML preset dash. */
	static int dashStyle(String prstDash) {
		// The position in this list is the binary dash number: solid is 0, sysDash 1, lgDashDotDot
		// 10, so "dash" gives 6.
		String[] names = { "solid", "sysDash", "sysDot", "sysDashDot", "sysDashDotDot", "dot", "dash",
				"lgDash", "dashDot", "lgDashDot", "lgDashDotDot" };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(prstDash)) {
				return i;
			}
		}
		// An unknown or null name falls back to 0, solid.
		return 0;
	}

	/** a:prstGeom: the adjust values of its avLst (gd name and fmla). */
	class PresetGeometryState extends ParseState {
		/**
		 * Parallel lists: entry i of each comes from the same gd, with a missing attribute kept as
		 * null.
		 */
		Vector<String> names = new Vector<String>();
		Vector<String> values = new Vector<String>();

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			if (plainName(qname).equals("gd")) {
				names.add(attrs.getValue("name"));
				values.add(attrs.getValue("fmla"));
				parser.redirectToSkip();
			} else {
				// Any other child, such as avLst, is entered with Level, which forwards to this
				// method; so gd elements are collected at any depth.
				startChild(this.new Level(), parser, qname, attrs);
			}
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			// Without any gd, names is passed as null while values goes as an empty list.
			shape.setTags(names.isEmpty() ? null : names, values);
		}

		/** avLst: its gd children go to the geometry. */
		class Level extends ParseState {
			@Override
			public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
				PresetGeometryState.this.handleElement(parser, qname, attrs);
			}
		}
	}

	/**
	 * a:custGeom: the first path of its pathLst, in the path's own coordinate space (w, h).
	 * Quadratic curves become cubic ones; arcs are drawn as lines to their end.
	 */
	class CustomGeometryState extends ParseState {
		/**
		 * Shared by the nested states: path is null until the first path starts. points holds up
		 * to three x,y pairs of the current command. lastX and lastY are the pen position.
		 */
		CustomGeometry path;
		String command;
		int[] points = new int[6];
		int pointCount;
		int lastX;
		int lastY;

		@Override
		public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
			// A null path lets PathState accept the first path element.
			path = null;
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String name = plainName(qname);
			if (name.equals("pathLst")) {
				startChild(new PathState(), parser, qname, attrs);
			} else {
				parser.redirectToSkip();
			}
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			// Without a path element no geometry is set; end() is added once, after all commands.
			if (path != null) {
				path.end();
				shape.setGeometry(path);
			}
		}

		void startPath(Attributes attrs) {
			path = new CustomGeometry();
			path.width = TransformHandler.parse(attrs.getValue("w"));
			path.height = TransformHandler.parse(attrs.getValue("h"));
		}

		/**
		 * Turns the command just read into path calls. Take quadBezTo from pen (0,0) with control
		 * (300,600) and end (600,0): the cubic controls are (200,400) and (400,400). Integer
		 * division truncates toward zero.
		 */
		void endCommand() {
			// A command with the wrong number of points is dropped; for example, lnTo with two pt
			// children adds nothing.
			if (command.equals("moveTo") && pointCount == 1) {
				path.moveTo(points[0], points[1]);
			} else if ((command.equals("lnTo") || command.equals("arcTo")) && pointCount == 1) {
				path.lineTo(points[0], points[1]);
			} else if (command.equals("cubicBezTo") && pointCount == 3) {
				path.cubicTo(points[0], points[1], points[2], points[3], points[4], points[5]);
			} else if (command.equals("quadBezTo") && pointCount == 2) {
				// the control point taken two thirds of the way from each end
				path.cubicTo(lastX + 2 * (points[0] - lastX) / 3, lastY + 2 * (points[1] - lastY) / 3,
						points[2] + 2 * (points[0] - points[2]) / 3, points[3] + 2 * (points[1] - points[3]) / 3,
						points[2], points[3]);
			} else if (command.equals("close")) {
				path.close();
			}
			// The pen moves to the command's last point; close has no points, so the pen stays
			// put.
			if (pointCount > 0) {
				lastX = points[pointCount * 2 - 2];
				lastY = points[pointCount * 2 - 1];
			}
		}

		/** The end of an arcTo from the last point, taken as its one point. */
		private void arcEnd(Attributes attrs) {
			int wR = TransformHandler.parse(attrs.getValue("wR"));
			int hR = TransformHandler.parse(attrs.getValue("hR"));
			// Angles are in 60000ths of a degree, so stAng 0 and swAng 5400000 sweep from 0 to 90
			// degrees.
			double st = Math.toRadians(TransformHandler.parse(attrs.getValue("stAng")) / 60000.0);
			double en = st + Math.toRadians(TransformHandler.parse(attrs.getValue("swAng")) / 60000.0);
			// Converts both angles to the ellipse's own parameter angles; for a circle (wR = hR)
			// they are unchanged.
			st = Math.atan2(wR * Math.sin(st), hR * Math.cos(st));
			en = Math.atan2(wR * Math.sin(en), hR * Math.cos(en));
			// Moves from the pen by the change along the ellipse. With wR = hR = 100 and the sweep
			// above, the end is 100 left of and 100 below the pen.
			points[0] = (int) Math.round(lastX + wR * (Math.cos(en) - Math.cos(st)));
			points[1] = (int) Math.round(lastY + hR * (Math.sin(en) - Math.sin(st)));
			pointCount = 1;
		}

		/** pathLst: the first path is taken. */
		class PathState extends ParseState {
			@Override
			public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
				// Once a path has started, any later path is skipped.
				if (path == null && plainName(qname).equals("path")) {
					startPath(attrs);
					startChild(new CommandState(), parser, qname, attrs);
				} else {
					parser.redirectToSkip();
				}
			}
		}

		/** path: its commands. */
		class CommandState extends ParseState {
			@Override
			public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
				command = plainName(qname);
				// Each command starts with no points; arcTo then puts its computed end in as its
				// only point, before any children.
				pointCount = 0;
				if (command.equals("arcTo")) {
					arcEnd(attrs);
				}
				startChild(new PointState(), parser, qname, attrs);
			}
		}

		/** One command: its pt children. */
		class PointState extends ParseState {
			@Override
			public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
				// Only the first three pt children are kept, which is all the six-slot array can
				// hold; more are ignored.
				if (plainName(qname).equals("pt") && pointCount < 3) {
					points[pointCount * 2] = TransformHandler.parse(attrs.getValue("x"));
					points[pointCount * 2 + 1] = TransformHandler.parse(attrs.getValue("y"));
					pointCount++;
				}
				parser.redirectToSkip();
			}

			@Override
			protected void close(BaseOoxmlHandler parser) throws OOXMLException {
				// Runs when the command closes, after all of its pt children have been read.
				endCommand();
			}
		}
	}

	/**
	 * A line (a:ln, a table cell's a:lnL...): its width (EMU), dashing and color, or no line
	 * (noFill), handed to applyLine when it ends. Scheme colors resolve in the theme of the
	 * context source.
	 */
	public abstract static class LineHandler extends ParseState {
		protected ContextSource shape;
		protected LineRef line;

		public LineHandler(ContextSource shape) {
			this.shape = shape;
		}

		@Override
		public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
			// Each line element starts as a new, visible LineRef; a non-integer w throws
			// NumberFormatException.
			line = new LineRef();
			line.visible = 1;
			String w = attrs.getValue("w");
			if (w != null) {
				line.width = Integer.parseInt(w);
				line.rotation = line.width;
			}
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String name = plainName(qname);
			if (name.equals("noFill")) {
				// noFill makes the line invisible but keeps its width and dash.
				line.visible = 0;
			} else if (name.equals("prstDash")) {
				line.style = dashStyle(attrs.getValue("val"));
				line.flipFlags = line.style;
			} else if (name.equals("solidFill")) {
				// The color goes straight to line.color; scheme colors resolve in the context
				// source's theme host, or are null without one.
				startChild(new ColorElementHandler(new ColorElementHandler.ColorListener() {
					@Override
					public void setColor(String id, ArgbColor color) {
						line.color = color;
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
				}), parser, qname, attrs);
				// Return so the color element is not also skipped.
				return;
			}
			parser.redirectToSkip();
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			// Runs after all children, so the color, dash and visibility are final when the
			// subclass gets the line.
			applyLine(line);
		}

		protected abstract void applyLine(LineRef line);
	}
}
