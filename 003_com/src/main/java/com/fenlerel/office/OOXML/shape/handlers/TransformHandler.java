package com.fenlerel.office.OOXML.shape.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.shape.ShapeState;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.util.UnitConverter;

import org.xml.sax.Attributes;

/**
 * Reads a shape's transform (a:xfrm, p:xfrm): rotation and flips from its attributes, off and ext
 * into the shape's position and size, chOff and chExt into a group's child coordinate space.
 * Inside a group with a child space (the drawing's flag set) the position and size are in that
 * space and are divided by the drawing's scale index; otherwise they are EMU and become master
 * units. The child space is kept as written.
 */
public class TransformHandler extends ParseState {
	protected ShapeState shape;

	public TransformHandler(ShapeState shape) {
		this.shape = shape;
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	@Override
	public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
		String val = attrs.getValue("rot");
		if (val != null) {
			// 60000ths of a degree to 16.16 fixed point degrees
			shape.setRotation((int) (Long.parseLong(val) * 65536 / 60000));
		}
		val = attrs.getValue("flipH");
		if (val != null) {
			shape.setFlipH(isTrue(val));
		}
		val = attrs.getValue("flipV");
		if (val != null) {
			shape.setFlipV(isTrue(val));
		}
	}

	static boolean isTrue(String val) {
		return val.equals("1") || val.equals("true");
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = plainName(qname);
		if (name.equals("off")) {
			shape.setOffset(toShapeUnits(attrs.getValue("x")), toShapeUnits(attrs.getValue("y")));
		} else if (name.equals("ext")) {
			shape.setExtent(toShapeUnits(attrs.getValue("cx")), toShapeUnits(attrs.getValue("cy")));
		} else if (name.equals("chOff")) {
			shape.setChildOffset(parse(attrs.getValue("x")), parse(attrs.getValue("y")));
		} else if (name.equals("chExt")) {
			shape.setChildExtent(parse(attrs.getValue("cx")), parse(attrs.getValue("cy")));
		}
		parser.redirectToSkip();
	}

	static int parse(String val) {
		return val != null ? (int) Long.parseLong(val) : 0;
	}

	protected int toShapeUnits(String val) {
		int value = parse(val);
		PresentationContext drawing = shape.getDrawing();
		if (drawing != null && drawing.isFlagSet()) {
			return value / drawing.getIndex();
		}
		return UnitConverter.fromEmu(value);
	}
}
