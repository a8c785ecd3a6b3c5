/*
 * Turns the fill data of a shape into the attributes of a VML fill element in the "v" namespace.
 * Callers either call setShape, so that resetState loads an unknown-data blob and a property
 * container from the shape, or call setFillContainer directly before resetState. writeAttributes
 * takes one of two paths. It replays the blob when the context writes unknown data, and otherwise
 * turns each known property id found in the container into one attribute. The static helpers
 * toVmlColor and formatGradientStop build the color text, and VmlShapeWriter also calls toVmlColor
 * for its own stroke and fill colors.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GradientColorElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;

import java.util.HashMap;

public class VmlFillWriter extends ElementWriter
{
	/**
	 * Only codes 0 through 8 are mapped here, copied index for index from DocxAttributeValues, so
	 * the fill-type code read in writeAttributes must fall in that range.
	 */
	static HashMap<Integer, String> fillTypes = new HashMap();
	/**
	 * Only shade codes 0 through 4 are mapped, and they are filled in the static block below.
	 */
	static HashMap<Integer, String> shadeTypes;

	static 
	{
		fillTypes.put(0, DocxAttributeValues.fillTypeValues[0]);
		fillTypes.put(1, DocxAttributeValues.fillTypeValues[1]);
		fillTypes.put(2, DocxAttributeValues.fillTypeValues[2]);
		fillTypes.put(3, DocxAttributeValues.fillTypeValues[3]);
		fillTypes.put(4, DocxAttributeValues.fillTypeValues[4]);
		fillTypes.put(5, DocxAttributeValues.fillTypeValues[5]);
		fillTypes.put(6, DocxAttributeValues.fillTypeValues[6]);
		fillTypes.put(7, DocxAttributeValues.fillTypeValues[7]);
		fillTypes.put(8, DocxAttributeValues.fillTypeValues[8]);
		
		shadeTypes = new HashMap();
		shadeTypes.put(0, DocxAttributeValues.shadeTypeValues[0]);
		shadeTypes.put(1, DocxAttributeValues.shadeTypeValues[1]);
		shadeTypes.put(2, DocxAttributeValues.shadeTypeValues[2]);
		shadeTypes.put(3, DocxAttributeValues.shadeTypeValues[3]);
		shadeTypes.put(4, DocxAttributeValues.shadeTypeValues[4]);
	}

	protected SimpleUnknownDataProperty unknownData;
	protected Shape shape = null;
	protected ContainerProperty fillContainer;
	
	public VmlFillWriter(ExportContext context)
	{
		super(DocxAttributeValues.elementFill, "v".getBytes(), context);
	}
	
	public void setShape(Shape shape)
	{
		this.shape = shape;
	}
	
	public void setFillContainer(ContainerProperty fillContainer)
	{
		this.fillContainer = fillContainer;
	}
	
	@Override
	public void resetState(XmlWriter writer)
	{
		if (shape != null)
		{
			// Once a shape is set, both fields are overwritten from it and become null for
			// properties it lacks, so a container passed through setFillContainer is replaced.
			unknownData = (SimpleUnknownDataProperty)shape.getProperty(2220, false);
			fillContainer = (ContainerProperty)shape.getProperty(GraphicsProperties.strokeProps, false); 
		}
		// The base resetState runs only when one of the two data sources exists.
		if (fillContainer != null || unknownData != null)
			super.resetState(writer);
		// The shape is cleared after each pass, so the next resetState reads from a shape only if
		// setShape is called again.
		shape = null;
	}

	public void writeChildren(XmlWriter writer)
	{
	}
	
	@Override
	public void writeAttributes(XmlWriter writer)
	{
		super.writeAttributes(writer);
		// The blob wins: when the context writes unknown data and a blob is present, none of the
		// container properties below are written.
		if (context.writesUnknownData() && unknownData != null)
			context.writeUnknownData(writer, unknownData);
		else if (fillContainer != null)
		{
			IntProperty ip = (IntProperty)fillContainer.getProperties().getProperty(2217);
			if (ip != null)
			{
				String attr = fillTypes.get(ip.getValue());
				writer.writeAttribute(null, DocxAttributeValues.attrFillType, attr.getBytes());
			}
			ip = (IntProperty)fillContainer.getProperties().getProperty(2211);
			if (ip != null)
			{
				String attr = shadeTypes.get(ip.getValue());
				writer.writeAttribute(null, DocxAttributeValues.attrShadeType, attr.getBytes());
			}
			VMLColorProperty cp = (VMLColorProperty)fillContainer.getProperties().getProperty(2203);
			if (cp != null)
			{
				String val = toVmlColor(cp);
				if (val != null)
					writer.writeAttribute(null, DocxAttributeValues.attrColor, val.getBytes());
			}
			DoubleProperty dp1 = (DoubleProperty)fillContainer.getProperties().getProperty(2213);
			if (dp1 != null)
				writer.writeAttribute(null, DocxAttributeValues.attrOpacity, String.valueOf(dp1.getValue()).getBytes());
			cp = (VMLColorProperty)fillContainer.getProperties().getProperty(2204);
			if (cp != null)
			{
				String val = toVmlColor(cp);
				if (val != null)
					writer.writeAttribute(null, DocxAttributeValues.attrColor2, val.getBytes());
			}
			dp1 = (DoubleProperty)fillContainer.getProperties().getProperty(2214);
			// This second opacity goes in the "o" namespace, while the first opacity has no
			// prefix.
			if (dp1 != null)
				writer.writeAttribute("o".getBytes(), DocxAttributeValues.attrOpacity2, String.valueOf(dp1.getValue()).getBytes());
			BooleanProperty bp = (BooleanProperty)fillContainer.getProperties().getProperty(2215);
			if (bp != null)
				writer.writeAttribute(null, DocxAttributeValues.attrOn, bp.getValue() ? "t".getBytes() : "f".getBytes());
			ip = (IntProperty)fillContainer.getProperties().getProperty(2219);
			if (ip != null)
			{
				// The image source is looked up by its integer id. The finally block releases it
				// even if registerImage throws, and the "r" id attribute is written only when
				// registration returns an id.
				IImageSource iis = context.getImageSources().acquire(ip.getValue());
				String id;
				try
				{
					id = context.registerImage(iis);
				}
				finally
				{
					context.getImageSources().release(ip.getValue());
				}
				if (id != null)
					writer.writeAttribute("r".getBytes(), DocxAttributeValues.attrId, id.getBytes());
			}
			DoubleProperty dp2 = (DoubleProperty)fillContainer.getProperties().getProperty(2201);
			if (dp2 != null)
				writer.writeAttribute(null, DocxAttributeValues.attrAngle, String.valueOf(dp2.getValue()).getBytes());
			ip = (IntProperty)fillContainer.getProperties().getProperty(2206);
			if (ip != null)
				writer.writeAttribute(null, DocxAttributeValues.attrFocus, (String.valueOf(ip.getValue()) + "%").getBytes());
			dp1 = (DoubleProperty)fillContainer.getProperties().getProperty(2207);
			dp2 = (DoubleProperty)fillContainer.getProperties().getProperty(2208);
			// Focus position needs both coordinates. For example, 0.5 and 0.25 give "0.5,0.25",
			// and if either one is missing nothing is written.
			if (dp1 != null && dp2 != null)
				writer.writeAttribute(null, DocxAttributeValues.attrFocusPosition, (dp1.getValue()+","+dp2.getValue()).getBytes());
			ArrayProperty<GradientColorElement> gap = (ArrayProperty<GradientColorElement>)fillContainer.getProperties().getProperty(2205);
			if (gap != null)
			{
				// Every stop is followed by ";", the last one too. Stops at 0.0 red and 1.0 blue
				// give "0f #ff0000;65536f #0000ff;", and an empty array writes an empty attribute.
				String val = "";
				for(int i = 0 ; i < gap.size(); ++i)
				{
					GradientColorElement gce = gap.getElement(i);
					val = val + formatGradientStop(gce) + ";";
				}
				writer.writeAttribute(null, DocxAttributeValues.attrColors, val.getBytes());
			}
		}
	}

	private static String zeroPad = "000000";
	
	/**
	 * The color is padded to six hex digits, and the percentage is scaled by 65536, truncated and
	 * given an "f" suffix. For example, color 0xff at 0.5 gives "32768f #0000ff". Colors wider
	 * than 24 bits make the pad length negative, and the assert checks this only when assertions
	 * are enabled.
	 */
	protected static String formatGradientStop(GradientColorElement gce)
	{
		String hex = Integer.toHexString(gce.getColor());
		int num = 6 - hex.length();
		assert num >= 0;
		hex = zeroPad.substring(0, num) + hex;
		String pos = String.valueOf((int)(gce.getPercentage() * 65536.0F))+"f";
		return pos+" #"+hex;
	}
	
	/**
	 * Type 0 gives a "#rrggbb" string. Type 1 with modifier 0 or 1 gives "fill darken(n)" built
	 * from the amount, for example "fill darken(128)". Any other combination returns null, and
	 * callers then skip the attribute.
	 */
	public static String toVmlColor(VMLColorProperty vp)
	{
		byte type = vp.getColorType();
		byte modifier = vp.getModifier();
		int percent = vp.getAmount();
		if (type == 0)
		{
			String rgb = Integer.toHexString(vp.getColorValue());
			StringBuilder rgbb = new StringBuilder("#000000");
			// The hex digits are inserted before the last digits of "#000000" and the result is
			// cut to seven characters. For example, 0xff gives "#0000ff00" and then "#0000ff",
			// while 0x123456 gives "#123456".
			rgbb.insert(rgbb.length() - rgb.length(), rgb);
			return rgbb.substring(0, 7);
		}
		else
		{
			String str = new String();
			if (type == 1)
				if (modifier == 0)
				{
					str = str + "fill darken";
					return str + "("+percent+")";
				}
				else if (modifier == 1)
				{
					str = str + "fill darken";
					return str + "("+percent+")";
				}
			assert false;
		}
		return null;
	}
}
