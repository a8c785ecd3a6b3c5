/*
 * Base for writers of VML shape elements; subclasses supply the tag and prefix. The seven child
 * writers are created once in the constructor and reused for every shape. writeAttributes writes a
 * fresh random id, coordinate attributes that differ from their defaults, a style string built
 * from the shape's style properties, wrap coordinates, and fill and stroke attributes.
 * writeChildren passes the same shape to each child writer in a fixed order, then writes back
 * stored unknown elements. setShape must be called before beginWrite, and getId reports the id of
 * the element being written or last written.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PointElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;

import java.io.IOException;
import java.util.UUID;

public abstract class VmlShapeWriter extends ElementWriter {
	protected W10ShapeWriter positionWriter;
	protected PathWriter sizeWriter;
	protected FormulasWriter rotationWriter;
	/**
	 * Holds the VmlFillWriter, which writes the fill element during writeChildren.
	 */
	protected VmlFillWriter wrapWriter;
	protected ShapeInsetWriter textboxWriter;
	protected ImageShapeWriter clipWriter;
	protected ShapeBaseWriter anchorWriter;

	protected Shape shape;

	/**
	 * Set to null in beginWrite and filled in writeAttributes, so getId returns null until the
	 * current element's attributes have been written.
	 */
	protected String _id;

	public VmlShapeWriter(byte[] tag, byte[] prefix, DocxExportContext context) {
		super(tag, prefix, context);

		positionWriter = new W10ShapeWriter(context);
		sizeWriter = new PathWriter(context);
		rotationWriter = new FormulasWriter(context);
		wrapWriter = new VmlFillWriter(context);
		textboxWriter = new ShapeInsetWriter(context);
		clipWriter = new ImageShapeWriter(context);
		anchorWriter = new ShapeBaseWriter(context);
	}

	public String getId() {
		return _id;
	}

	@Override
	public void beginWrite(XmlWriter writer) throws OOXMLCanceledException,
			IOException {
		// Clearing the id first stops getId from reporting the previous shape's id while a new
		// write has not yet reached writeAttributes.
		_id = null;
		super.beginWrite(writer);
	}

	@Override
	public void writeAttributes(XmlWriter writer) throws IOException {
		super.writeAttributes(writer);

		// A new random UUID is made on every write, so writing the same shape twice gives two
		// different ids.
		_id = UUID.randomUUID().toString();
		writer.writeAttribute(null, DocxTagNames.idTag, _id.getBytes());

		AdjustmentProperty adjustments = (AdjustmentProperty) shape.findProperty(
				GraphicsProperties.adjustments, true, false);
		if (adjustments != null)
			writer.writeAttribute(null, DocxTagNames.adjTag, adjustments
					.toString().getBytes());

		PointProperty origin = (PointProperty) shape.findProperty(
				GraphicsProperties.origin, true, false);
		// The origin and the coordinate size are each written only when the property exists and
		// differs from its GraphicsProperties default.
		if (origin != null && !origin.isEqual(GraphicsProperties.defaultOrigin))
			writer.writeAttribute(null, DocxTagNames.coordoriginTag, origin
					.toString().getBytes());

		SizeProperty coordsize = (SizeProperty) shape.findProperty(
				GraphicsProperties.extent, true, false);
		if (coordsize != null && !coordsize.isEqual(GraphicsProperties.defaultExtent))
			writer.writeAttribute(null, DocxTagNames.coordsizeTag, coordsize
					.toString().getBytes());

		// write style
		String style = new String();

		BooleanProperty flipH = (BooleanProperty) shape.findProperty(
				ShapeStyleProperties.flipH, true, false);
		BooleanProperty flipV = (BooleanProperty) shape.findProperty(
				ShapeStyleProperties.flipV, true, false);
		String flipMode = null;

		// A missing flip property counts as false.
		boolean flipHorizontaly = (flipH != null && flipH.getValue()) ? true
				: false;
		boolean flipVeticaly = (flipV != null && flipV.getValue()) ? true
				: false;

		// Both flips give "x y", horizontal alone gives "x", vertical alone gives "y", and neither
		// adds no flip entry.
		if (flipHorizontaly)
			if (flipVeticaly)
				flipMode = "x y";
			else
				flipMode = "x";
		else if (flipVeticaly)
			flipMode = "y";

		if (flipMode != null)
			style += "flip:" + flipMode + ";";

		// Is position absolute or relative to parent
		IntProperty position = (IntProperty) shape.findProperty(
				ShapeStyleProperties.position, true, false);
		// Value 0 adds no entry; any other value indexes DocxTagNames.positionModes.
		if (position != null && position.getValue() != 0)
			style += "position:" + DocxTagNames.positionModes[position.getValue()] + ";";

		// width

		IntProperty width = (IntProperty) shape.findProperty(
				ShapeStyleProperties.width, true, false);
		// Lengths go through formatLength, so embedded shapes get raw numbers and others get
		// UnitConverter strings.
		if (width != null)
			style += "width:" + formatLength(width.getValue()) + ";";

		// height
		IntProperty height = (IntProperty) shape.findProperty(
				ShapeStyleProperties.height, true, false);
		if (height != null)
			style += "height:" + formatLength(height.getValue()) + ";";

		// left position
		IntProperty left = (IntProperty) shape.findProperty(
				ShapeStyleProperties.left, true, false);
		if (left != null)
			style += "left:" + formatLength(left.getValue()) + ";";

		// top position
		IntProperty top = (IntProperty) shape.findProperty(
				ShapeStyleProperties.top, true, false);
		if (top != null)
			style += "top:" + formatLength(top.getValue()) + ";";

		IntProperty topMargin = (IntProperty) shape.findProperty(
				ShapeStyleProperties.marginTop, true, false);
		if (topMargin != null)
			style += "margin-top:" + formatLength(topMargin.getValue()) + ";";

		IntProperty bottomMargin = (IntProperty) shape.findProperty(
				ShapeStyleProperties.marginBottom, true, false);
		if (bottomMargin != null)
			style += "margin-bottom:" + formatLength(bottomMargin.getValue())
					+ ";";

		IntProperty rightMargin = (IntProperty) shape.findProperty(
				ShapeStyleProperties.marginRight, true, false);
		if (rightMargin != null)
			style += "margin-right:" + formatLength(rightMargin.getValue())
					+ ";";

		IntProperty leftMargin = (IntProperty) shape.findProperty(
				ShapeStyleProperties.marginLeft, true, false);
		if (leftMargin != null)
			style += "margin-left:" + formatLength(leftMargin.getValue()) + ";";

		IntProperty horizontalAlignment = (IntProperty) shape.findProperty(
				ShapeStyleProperties.horizontalPosition, true, false);
		// Value 0 adds no entry; other values index DocxTagNames.horizontalAlignments.
		if (horizontalAlignment != null && horizontalAlignment.getValue() != 0)
			style += "mso-position-horizontal:"
					+ DocxTagNames.horizontalAlignments[horizontalAlignment.getValue()]
					+ ";";

		IntProperty horizontalRelative = (IntProperty) shape.findProperty(
				ShapeStyleProperties.horizontalRelative, true, false);
		// Value 2 adds no entry, value 3 writes char, and other values index
		// DocxTagNames.relativeToHorizontal.
		if (horizontalRelative != null && horizontalRelative.getValue() != 2)
			if (horizontalRelative.getValue() == 3)
				// value 3 is written as relative to the character
				style += "mso-position-horizontal-relative:char;";
			else
				style += "mso-position-horizontal-relative:"
						+ DocxTagNames.relativeToHorizontal[horizontalRelative
								.getValue()] + ";";

		IntProperty verticalAlignment = (IntProperty) shape.findProperty(
				ShapeStyleProperties.verticalPosition, true, false);
		if (verticalAlignment != null && verticalAlignment.getValue() != 0)
			style += "mso-position-vertical:"
					+ DocxTagNames.verticalAlignments[verticalAlignment.getValue()]
					+ ";";

		IntProperty verticalRelative = (IntProperty) shape.findProperty(
				ShapeStyleProperties.verticalRelative, true, false);
		// Value 2 adds no entry, value 3 writes line, and other values index
		// DocxTagNames.relativeToHorizontal.
		if (verticalRelative != null && verticalRelative.getValue() != 2)
			if (verticalRelative.getValue() == 3)
				// value 3 is written as relative to the line
				style += "mso-position-vertical-relative:line"
						+ ";";
			else
				style += "mso-position-vertical-relative:"
						+ DocxTagNames.relativeToHorizontal[verticalRelative.getValue()]
						+ ";";

		DoubleProperty rotation = (DoubleProperty) shape.findProperty(
				ShapeStyleProperties.rotation, true, false);
		// The double is appended by string concatenation, so 45.0 becomes "rotation:45.0;".
		if (rotation != null)
			style += "rotation:" + rotation.getValue() + ";";

		IntProperty zIndex = (IntProperty) shape.findProperty(
				ShapeStyleProperties.zIndex, true, false);
		// This is the only entry without a trailing semicolon, so the style ends here with no
		// separator.
		if (zIndex != null)
			style += "z-index:" + zIndex.getValue();

		// The style attribute is always written, even when no entry was added and the string is
		// empty.
		writer.writeAttribute(null, DocxTagNames.styleTag, style.getBytes());

		// write wrap coordinates as a space separated list of points
		ArrayProperty path = (ArrayProperty) shape.findProperty(
				GraphicsProperties.guides, true, false);
		// Points are written as "x y" pairs separated by spaces, and the trailing space is
		// trimmed. For example, (0,0) and (10,5) give "0 0 10 5".
		if (path != null) {
			String pathValue = new String();
			for (int i = 0; i < path.size(); ++i) {
				PointElement point = (PointElement) path.getElement(i);
				pathValue += point.getX() + " " + point.getY() + " ";
			}
			writer.writeAttribute(null, DocxTagNames.wrapcoordsTag,
					pathValue.trim().getBytes());
		}

		// fillcolor attribute
		VMLColorProperty fillColor = (VMLColorProperty) shape.findProperty(
				GraphicsProperties.strokeColor, true, false);
		// Written only when the color differs from defaultFillColor and colorToString returns a
		// non-null string.
		if (fillColor != null
				&& !fillColor.isEqual(GraphicsProperties.defaultFillColor)) {
			String color = VmlFillWriter.colorToString(fillColor);
			if (color != null)
				writer.writeAttribute(null, DocxTagNames.fillcolorTag,
						color.getBytes());
		}

		// filled attribute
		BooleanProperty filled = (BooleanProperty) shape.findProperty(
				GraphicsProperties.strokeEnabled, true, false);
		// Only the value "f" is ever written, and only when the property differs from its default.
		if (filled != null
				&& !filled.isEqual(GraphicsProperties.defaultStrokeEnabled))
			writer.writeAttribute(null, DocxTagNames.filledTag, "f".getBytes());

		// stroked attribute
		BooleanProperty stroked = (BooleanProperty) shape.findProperty(
				GraphicsProperties.fillEnabled, true, false);
		if (stroked != null
				&& !stroked.isEqual(GraphicsProperties.defaultFillEnabled))
			writer.writeAttribute(null, DocxTagNames.strokedTag, "f".getBytes());

		// strokecolor attribute
		VMLColorProperty strokeColor = (VMLColorProperty) shape.findProperty(
				GraphicsProperties.fillColor, true, false);
		if (strokeColor != null
				&& !strokeColor.isEqual(GraphicsProperties.defaultStrokeColor)) {
			String color = VmlFillWriter.colorToString(strokeColor);
			if (color != null)
				writer.writeAttribute(null, DocxTagNames.strokecolorTag,
						color.getBytes());
		}

		// strokeweight attribute
		IntProperty strokeWeight = (IntProperty) shape.findProperty(
				GraphicsProperties.strokeWeight, true, false);
		// The weight always goes through UnitConverter.lengthToString, even for embedded shapes,
		// unlike the style lengths.
		if (strokeWeight != null
				&& !strokeWeight.isEqual(GraphicsProperties.defaultStrokeWeight))
			writer.writeAttribute(null, DocxTagNames.strokeweightTag,
					UnitConverter.lengthToString(strokeWeight.getValue()).getBytes());
	}

	/**
	 * Must be called before beginWrite, because every attribute and child lookup reads this shape.
	 */
	public void setShape(Shape shape) {
		this.shape = shape;
	}

	@Override
	public void writeChildren(XmlWriter writer) throws OOXMLCanceledException,
			IOException {
		// Child elements are written in this fixed order: the W10ShapeWriter, PathWriter and
		// FormulasWriter output, then the anchorlock, fill, inset, image and base elements, and
		// last the stored unknown elements.
		positionWriter.setShape(shape);
		positionWriter.beginWrite(writer);

		sizeWriter.setShape(shape);
		sizeWriter.beginWrite(writer);

		// write formulas
		rotationWriter.setShape(shape);
		rotationWriter.beginWrite(writer);

		// write anchorlock
		BooleanProperty anchorLocked = (BooleanProperty) shape
				.getProperty(GraphicsProperties.stroked);

		// The property is read with getProperty, without the inherited lookup used elsewhere, and
		// the tag is written only when it is true. The prefix is whatever shortcut the writer has
		// mapped to the given namespace URN.
		if (anchorLocked != null && anchorLocked.getValue())
			writer.writeSelfClosingTag(
					writer.getNamespaceShortcut("urn:schemas-microsoft-com:office:word"),
					DocxTagNames.anchorlockTag);

		// write fill
		wrapWriter.setShape(shape);
		// VmlFillWriter clears its shape after each beginWrite, so the shape is passed to it again
		// for every element.
		wrapWriter.beginWrite(writer);

		textboxWriter.setShape(shape);
		textboxWriter.beginWrite(writer);

		clipWriter.setShape(shape);
		clipWriter.beginWrite(writer);

		anchorWriter.setShape(shape);
		anchorWriter.beginWrite(writer);

		// write back unknown elements kept from the source document
		if (context.hasPendingContent()) {
			// Stored elements are written back only when the context has pending content, and each
			// is expected to have type DocxPropertyIds.unknownPropId7, as asserted.
			UnknownDataArrayProperty unknownDataProperty = (UnknownDataArrayProperty) shape
					.getPropertyInherited(2, false);
			if (unknownDataProperty != null) {
				for (int i = 0; i < unknownDataProperty.size(); i++) {
					UnknownDataElement unknownDataElement = unknownDataProperty
							.getElement(i);
					assert (unknownDataElement.getDataType() == DocxPropertyIds.unknownPropId7);
					context.writeUnknownElement(writer, unknownDataElement);
				}
			}
		}

	}
	
	protected String formatLength(int value) {
		// Embedded shapes get the raw number, so 100 becomes "100"; other shapes get
		// UnitConverter.lengthToString of the value.
		return shape.isEmbedded() ? value + "" : UnitConverter.lengthToString(value);
		
	}
}
