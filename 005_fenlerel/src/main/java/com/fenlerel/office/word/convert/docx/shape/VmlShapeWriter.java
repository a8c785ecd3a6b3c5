/*
 * Abstract base for writing one VML shape element from a Shape. writeAttributes builds a random
 * id, the geometry attributes, a CSS-like style string and the stroke, fill, line and anchor
 * attributes. writeChildren hands the same shape to a fixed sequence of sub-writers and runs each
 * through resetState, then replays any unknown-data elements. setShape must be called before
 * resetState. The sub-writers are created once in the constructor and reused for every shape.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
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

import java.util.HashMap;
import java.util.UUID;

public abstract class VmlShapeWriter extends ElementWriter
{
	protected ShapeWrapWriter shadowWriter;
	protected VmlPathWriter strokeWriter;
	protected VmlFormulasWriter formulasWriter;
	protected VmlHandlesWriter pathWriter;
	protected VmlFillWriter fillWriter;
	protected ShapeInsetWriter textboxWriter;
	protected VmlImageDataWriter imageWriter;
	protected ShapeFrameWriter wrapWriter;

	/**
	 * Only codes 0 through 3 are mapped, so the anchor attribute is skipped for any other code.
	 */
	static HashMap<Integer, String> anchorNames = new HashMap();

	protected Shape shape;
	
	static 
	{
		anchorNames.put(0, DocxAttributeValues.anchorValues[0]);
		anchorNames.put(1, DocxAttributeValues.anchorValues[1]);
		anchorNames.put(2, DocxAttributeValues.anchorValues[2]);
		anchorNames.put(3, DocxAttributeValues.anchorValues[3]);
	}
	
	public VmlShapeWriter(byte[] name, byte[] ns, ExportContext context)
	{
		super(name, ns, context);
		shadowWriter = new ShapeWrapWriter(context);
		strokeWriter = new VmlPathWriter(context);
		formulasWriter = new VmlFormulasWriter(context);
		pathWriter = new VmlHandlesWriter(context);
		fillWriter = new VmlFillWriter(context);
		textboxWriter = new ShapeInsetWriter(context);
		imageWriter = new VmlImageDataWriter(context);	
		wrapWriter = new ShapeFrameWriter(context);
	}
	
	public void setShape(Shape shape)
	{
		this.shape = shape;
	}
	
	@Override
	public void resetState(XmlWriter writer)
	{
		// The id is cleared before each pass, so getId returns null until writeAttributes assigns
		// a fresh one.
		_id = null;
		super.resetState(writer);
	}
	
	public void writeChildren(XmlWriter writer)
	{	
		// The order of these calls fixes the order of the child elements. Each sub-writer gets
		// setShape again on every pass because sub-writers such as the fill and formulas writers
		// clear their shape in resetState.
		shadowWriter.setShape(shape);
		shadowWriter.resetState(writer);
		strokeWriter.setShape(shape);
		strokeWriter.resetState(writer);
		formulasWriter.setShape(shape);
		formulasWriter.resetState(writer);
		pathWriter.setShape(shape);
		pathWriter.resetState(writer);
		BooleanProperty p = (BooleanProperty)shape.getProperty(GraphicsProperties.hidden);
		// A shape marked hidden has the word namespace added to the writer at this point, between
		// the path and fill children.
		if (p != null && p.getValue())
			writer.addNamespace(writer.getNamespacePrefix("urn:schemas-microsoft-com:office:word"), DocxAttributeValues.wordNamespace);
		fillWriter.setShape(shape);
		fillWriter.resetState(writer);
		textboxWriter.setShape(shape);
		textboxWriter.resetState(writer);
		imageWriter.setShape(shape);
		imageWriter.resetState(writer);
		wrapWriter.setShape(shape);
		wrapWriter.resetState(writer);
		if (context.writesUnknownData())
		{
			// Unknown-data elements stored under property 2 are replayed in array order after all
			// the known children.
			UnknownDataArrayProperty udap = (UnknownDataArrayProperty)shape.getProperty(2, false);
			if (udap != null)
			{
				for(int i = 0 ; i < udap.size() ; ++i)
				{
					UnknownDataElement ude = udap.getElement(i);
					assert ude.getDataType() == DataTypes.unknownDataType;
					context.writeUnknownData(writer, ude);
				}
			}
		}
	}
	
	protected String _id;
	
	public String getId()
	{
		return _id;
	}

	@Override
	public void writeAttributes(XmlWriter writer)
	{
		super.writeAttributes(writer);
		// A new random UUID is made on every write, so the same shape written twice gets two
		// different ids.
		_id = UUID.randomUUID().toString();
		writer.writeAttribute(null, DocxAttributeValues.attrId, _id.getBytes());
		{
			AdjustmentProperty ap = (AdjustmentProperty)shape.findProperty(GraphicsProperties.adjustments, true, false);
			if (ap != null)
				writer.writeAttribute(null, DocxAttributeValues.attrAdj, ap.toString().getBytes());
		}
		{
			PointProperty pp = (PointProperty)shape.getPropertyInternal(GraphicsProperties.position, true, false);
			// Position and size are written only when they differ from the default origin and
			// extent.
			if (pp != null && !pp.isEqualTo(GraphicsProperties.defaultOrigin))
				writer.writeAttribute(null, DocxAttributeValues.attrPosition, pp.toString().getBytes());
		}
		{
			SizeProperty sp = (SizeProperty)shape.getPropertyInternal(GraphicsProperties.size, true, false);
			if (sp != null && !sp.isEqualTo(GraphicsProperties.defaultExtent))
				writer.writeAttribute(null, DocxAttributeValues.attrSize, sp.toString().getBytes());
		}
		// The style text builds up as "name:value;" pairs, and a missing flag counts as false.
		// Both flips give "flip:x y;", and only flipY gives "flip:y;".
		String style = new String();
		{
			BooleanProperty bp1 = (BooleanProperty)shape.getPropertyInternal(ShapeStyleProperties.flipX, true, false);
			BooleanProperty bp2 = (BooleanProperty)shape.getPropertyInternal(ShapeStyleProperties.flipY, true, false);
			boolean _x = bp1 != null && bp1.getValue();
			boolean _y = bp2 != null && bp2.getValue();
			String v = null;
			if (_x)
				if (_y)
					v = "x y";
				else
					v = "x";
			else
				if (_y)
					v = "y";
			if (v != null)
				style = style + "flip:" + v + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.position, true, false);
			// Position code 0 is left out, and any other code indexes positionValues directly.
			if (f != null && f.getValue() != 0)
				style = style + "position:" + DocxAttributeValues.positionValues[f.getValue()] + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.width, true, false);
			// Lengths go through toUnitString, so embedded and non-embedded shapes format them
			// differently.
			if (f != null)
				style = style + "width:" + toUnitString(f.getValue()) + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.height, true, false);
			if (f != null)
				style = style + "height:" + toUnitString(f.getValue()) + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.left, true, false);
			if (f != null)
				style = style + "left:" + toUnitString(f.getValue()) + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.top, true, false);
			if (f != null)
				style = style + "top:" + toUnitString(f.getValue()) + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.marginTop, true, false);
			if (f != null)
				style = style + "margin-top:" + toUnitString(f.getValue()) + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.marginBottom, true, false);
			if (f != null)
				style = style + "margin-bottom:" + toUnitString(f.getValue()) + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.marginRight, true, false);
			if (f != null)
				style = style + "margin-right:" + toUnitString(f.getValue()) + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.marginLeft, true, false);
			if (f != null)
				style = style + "margin-left:" + toUnitString(f.getValue()) + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.horizontalPosition, true, false);
			if (f != null && f.getValue() != 0)
				style = style + "mso-position-horizontal:" + DocxAttributeValues.horizontalPositionValues[f.getValue()] + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.horizontalRelative, true, false);
			if (f != null && f.getValue() != 2) // 2 = default value, not written
			{
				// Code 3 becomes "char" here instead of being looked up in relativeValues, and
				// other non-default codes index that table.
				if (f.getValue() == 3)
					style = style + "mso-position-horizontal-relative:char;";
				else
					style = style + "mso-position-horizontal-relative:" + DocxAttributeValues.relativeValues[f.getValue()] + ";";
			}
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.verticalPosition, true, false);
			if (f != null && f.getValue() != 0)
				style = style + "mso-position-vertical:" + DocxAttributeValues.verticalPositionValues[f.getValue()] + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.verticalRelative, true, false);
			if (f != null && f.getValue() != 2) // 2 = default value, not written
			{
				// In the vertical case, code 3 becomes "line" instead of "char".
				if (f.getValue() == 3)
					style = style + "mso-position-vertical-relative:line;";
				else
					style = style + "mso-position-vertical-relative:" + DocxAttributeValues.relativeValues[f.getValue()] + ";";
			}
		}
		{
			DoubleProperty f = (DoubleProperty)shape.getPropertyInternal(ShapeStyleProperties.rotation, true, false);
			if (f != null)
				style = style + "rotation:" + f.getValue() + ";";
		}
		{
			IntProperty f = (IntProperty)shape.getPropertyInternal(ShapeStyleProperties.zIndex, true, false);
			// z-index is appended last with no trailing semicolon. For example, flipX with zIndex
			// 5 gives "flip:x;z-index:5;" without the final semicolon, that is "flip:x;z-index:5".
			if (f != null)
				style = style + "z-index:" + f.getValue();
		}
		// The style attribute is always written, even as an empty string when no style property is
		// present.
		writer.writeAttribute(null, DocxAttributeValues.attrStyle, style.getBytes());
		{
			ArrayProperty<PointElement> ap = (ArrayProperty<PointElement>)shape.getPropertyInternal(GraphicsProperties.handles, true, false);
			if (ap != null)
			{
				// The style variable is reused here for the points text. Handles (0,0) and (10,20)
				// give "0 0 10 20" once the trailing space is trimmed.
				style = new String();
				for(int i = 0 ; i < ap.size() ; ++i)
				{
					PointElement pe = ap.getElement(i);
					style = style + pe.getX() + " " + pe.getY() + " ";
				}
				writer.writeAttribute(null, DocxAttributeValues.attrPoints, style.trim().getBytes());
			}
		}
		{
			VMLColorProperty vp = (VMLColorProperty)shape.findProperty(GraphicsProperties.strokeColor, true, false);
			if (vp != null)
			{
				// The stroke and fill colors share VmlFillWriter's conversion, and a null result
				// skips the attribute.
				String s = VmlFillWriter.toVmlColor(vp);
				if (s != null)
					writer.writeAttribute(null, DocxAttributeValues.attrStrokeColor, s.getBytes());
			}
		}
		{
			BooleanProperty bp = (BooleanProperty)shape.findProperty(GraphicsProperties.stroked, true, false);
			if (bp != null)
				writer.writeAttribute(null, DocxAttributeValues.attrStroked, bp.getValue() ? "t".getBytes() : "f".getBytes());
		}
		{
			BooleanProperty bp = (BooleanProperty)shape.findProperty(GraphicsProperties.filled, true, false);
			if (bp != null)
				writer.writeAttribute(null, DocxAttributeValues.attrFilled, bp.getValue() ? "t".getBytes() : "f".getBytes());
		}
		{
			VMLColorProperty vp = (VMLColorProperty)shape.findProperty(GraphicsProperties.fillColor, true, false);
			if (vp != null)
			{
				String s = VmlFillWriter.toVmlColor(vp);
				if (s != null)
					writer.writeAttribute(null, DocxAttributeValues.attrFillColor, s.getBytes());
			}
		}
		{
			IntProperty ip = (IntProperty)shape.getPropertyInternal(GraphicsProperties.lineWidth, true, false);
			if (ip != null)
				writer.writeAttribute(null, DocxAttributeValues.attrStrokeWeight, UnitConverter.formatUnits(ip.getValue()).getBytes());
		}
		{
			IntProperty ip = (IntProperty)shape.getPropertyInternal(GraphicsProperties.lineStyle, true, false);
			if (ip != null)
				writer.writeAttribute("o".getBytes(), DocxAttributeValues.attrLineStyle, Integer.toString(ip.getValue()).getBytes());
		}
		{
			IntProperty ip = (IntProperty)shape.getPropertyInternal(GraphicsProperties.zIndex, true, false);
			if (ip != null)
			{
				// The integer read here is looked up in anchorNames.
				String obj = anchorNames.get(ip.getValue());
				if (obj != null)
					writer.writeAttribute("o".getBytes(), DocxAttributeValues.attrAnchorName, obj.getBytes());
			}
		}
		// Shapes that VectorGraphic reports as special get o:oned="t".
		if (VectorGraphic.isSpecialShape(shape))
		{
			writer.writeAttribute("o".getBytes(), "oned".getBytes(), "t".getBytes());
		}
	}

	protected String toUnitString(int value)
	{
		return shape.isEmbedded() ? "" + value : UnitConverter.formatUnits(value); // embedded shapes take the plain number
	}
}
