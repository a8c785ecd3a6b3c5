/*
 * Writes the VML stroke element for a shape on behalf of the shape writers, which call setShape
 * and then loadProperties. loadProperties reads the inherited unknown array 2034, the inherited
 * unknown property 2033 and the shape's textBox container, runs the ElementWriter load step only
 * if any is present, and clears the shape. In pending-content mode the stored property and array
 * elements are replayed as an attribute and children. Otherwise each numbered property in the
 * container is translated through a static lookup table into a stroke attribute.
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
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;

import java.io.IOException;
import java.util.HashMap;

public class ShapeLineStyleWriter extends ElementWriter
{
	public ShapeLineStyleWriter(DocxExportContext context)
	{
		super(DocxTagNames.strokeTag, "v".getBytes(), context);
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter) throws IOException
	{
		// Children exist only in pending-content mode; otherwise, or when no array was loaded,
		// nothing is written here.
		if (context.hasPendingContent() && unknownDataArray != null)
		{
			for (int i = 0; i < unknownDataArray.size(); ++i)
			{
				UnknownDataElement el = unknownDataArray.getElement(i);

				// Each element is expected to carry unknownPropId7; with assertions disabled,
				// elements of other types are written anyway.
				assert el.getDataType() == DocxPropertyIds.unknownPropId7;
				context.writeUnknownElement(xmlWriter, el);
			}
		}
	}

	@Override
	public void loadProperties(XmlWriter xmlWriter) throws OOXMLCanceledException, IOException
	{
		// Reads this.shape, so setShape must come first. The field is nulled at the end, so each
		// load needs a fresh setShape.
		unknownDataArray = (UnknownDataArrayProperty) this.shape
				.getPropertyInherited(2034, false);

		unknownData = (SimpleUnknownDataProperty) this.shape
				.getPropertyInherited(2033, false);

		vmlColorContainer = (ContainerProperty) this.shape.findProperty(
				GraphicsProperties.textBox, false, false);
				
		// Any one of the three suffices, because the attribute and child writers below each test
		// their own field for null.
		if (unknownDataArray != null || unknownData != null || vmlColorContainer != null)
			super.loadProperties(xmlWriter);

		shape = null;
	}

	@Override
	public void writeAttributes(XmlWriter xmlWriter) throws IOException
	{
		super.writeAttributes(xmlWriter);

		// Pending content takes priority: the container attributes are not written in this branch
		// even when the container exists.
		if (context.hasPendingContent())
		{
			if (unknownData != null)
				context.writeUnknownProperty(xmlWriter, unknownData);
		} else if (vmlColorContainer != null)
		{
			// color
			VMLColorProperty colorProp = (VMLColorProperty) vmlColorContainer
					.getProperties().getProperty(2000);
			// Lowercase hex digits padded to six, so 0xFF0000 becomes "#ff0000".
			if (colorProp != null)
				xmlWriter.writeAttribute(null, DocxTagNames.vmlColorTag,
						String.format("#%06x", colorProp.getColor())
								.getBytes());

			// color2
			colorProp = (VMLColorProperty) vmlColorContainer.getProperties()
					.getProperty(2001);
			if (colorProp != null)
				xmlWriter.writeAttribute(null, DocxTagNames.color2Tag,
						String.format("#%06x", colorProp.getColor())
								.getBytes());

			// dashstyle
			DashStyleProperty dsProp = (DashStyleProperty) vmlColorContainer
					.getProperties().getProperty(2002);
			if (dsProp != null)
			{
				// Only predefined dash styles are written. A null id, or an id missing from
				// dashNames, yields no dashstyle attribute; for example, id 7 gives "longdash".
				Integer styleId = dsProp.getPredefinedStyle();
				if (styleId != null)
				{
					String style = dashNames.get(styleId);
					if (style != null)
						xmlWriter.writeAttribute(null,
								DocxTagNames.dashstyleTag, style.getBytes());
				}
			}

			IntProperty prop = null;

			// endarrow
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2003);
			// Each integer attribute below follows one pattern: the value is looked up in its
			// table and written only on a match, so unmapped values are dropped silently. For
			// example, an endarrow value of 2 yields endarrow="classic".
			if (prop != null)
			{
				String value = arrowTypes.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null, DocxTagNames.endarrowTag,
							value.getBytes());
			}
			// endarrow length
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2004);
			if (prop != null)
			{
				// Start and end arrows share arrowTypes, arrowLengths and arrowWidths. The same
				// number can map to different words: 0 gives "short" here but "narrow" in
				// arrowWidths.
				String value = arrowLengths.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null,
							DocxTagNames.endarrowlengthTag, value.getBytes());
			}
			// endarrow width
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2005);
			if (prop != null)
			{
				String value = arrowWidths.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null,
							DocxTagNames.endarrowwidthTag, value.getBytes());
			}
			// joinstyle
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2014);
			if (prop != null)
			{
				String value = joinTypes.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null, DocxTagNames.joinstyleTag,
							value.getBytes());
			}
			// linestyle
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2015);
			if (prop != null)
			{
				// Property 2015 feeds the linestyle attribute through compoundTypes; for example,
				// 4 gives "thickbetweenthin".
				String value = compoundTypes.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null, DocxTagNames.linestyleTag,
							value.getBytes());
			}
			// endcap
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2006);
			if (prop != null)
			{
				// lineCaps maps 0 to "round" and 2 to "flat", an order that differs from
				// joinTypes, where 0 is "bevel".
				String value = lineCaps.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null, DocxTagNames.endcapTag,
							value.getBytes());
			}
			// startarrow
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2020);
			if (prop != null)
			{
				String value = arrowTypes.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null, DocxTagNames.startarrowTag,
							value.getBytes());
			}
			// startarrow length
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2021);
			if (prop != null)
			{
				String value = arrowLengths.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null,
							DocxTagNames.startarrowlengthTag, value.getBytes());
			}
			// startarrow width
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2022);
			if (prop != null)
			{
				String value = arrowWidths.get(prop.getValue());
				if (value != null)
					xmlWriter.writeAttribute(null,
							DocxTagNames.startarrowwidthTag, value.getBytes());
			}
			// line weight
			prop = (IntProperty) vmlColorContainer.getProperties().getProperty(
					2024);
			if (prop != null)
			{
				// The weight is the only integer written without a table; it is converted by
				// UnitConverter.lengthToString, like the inset values in ShapeInsetWriter.
				xmlWriter.writeAttribute(null, DocxTagNames.weightTag,
						UnitConverter.lengthToString(prop.getValue()).getBytes());
			}
		}
	}

	/**
	 * Must be set before each loadProperties call, since that call reads the field and then clears
	 * it.
	 */
	public void setShape(Shape value)
	{
		shape = value;
	}

	protected Shape shape;

	protected UnknownDataArrayProperty unknownDataArray;
	protected SimpleUnknownDataProperty unknownData;
	protected ContainerProperty vmlColorContainer;

	/**
	 * Static tables shared by every instance and filled once in the static block below; dashNames
	 * is created here and the others inside the block.
	 */
	static HashMap<Integer, String> dashNames = new HashMap<Integer, String>();
	static HashMap<Integer, String> arrowTypes;
	static HashMap<Integer, String> arrowLengths;
	static HashMap<Integer, String> arrowWidths;
	static HashMap<Integer, String> lineCaps;
	static HashMap<Integer, String> joinTypes;
	static HashMap<Integer, String> compoundTypes;

	/**
	 * Keys are the integer values read from the container properties, and values are the literal
	 * attribute strings written out; a key not listed here produces no attribute.
	 */
	static
	{
		dashNames.put(6, "dash");
		dashNames.put(8, "dashdot");
		dashNames.put(5, "dot");
		dashNames.put(7, "longdash");
		dashNames.put(9, "longdashdot");
		dashNames.put(10, "longdashdotdot");
		dashNames.put(1, "shortdash");
		dashNames.put(4, "shortdashdotdot");
		dashNames.put(3, "shortdashdot");
		dashNames.put(2, "shortdot");
		dashNames.put(0, "solid");

		arrowTypes = new HashMap<Integer, String>();
		arrowTypes.put(1, "block");
		arrowTypes.put(2, "classic");
		arrowTypes.put(3, "diamond");
		arrowTypes.put(0, "none");
		arrowTypes.put(5, "open");
		arrowTypes.put(4, "oval");

		arrowLengths = new HashMap<Integer, String>();
		arrowLengths.put(2, "long");
		arrowLengths.put(1, "medium");
		arrowLengths.put(0, "short");

		arrowWidths = new HashMap<Integer, String>();
		arrowWidths.put(1, "medium");
		arrowWidths.put(0, "narrow");
		arrowWidths.put(2, "wide");

		lineCaps = new HashMap<Integer, String>();
		lineCaps.put(2, "flat");
		lineCaps.put(0, "round");
		lineCaps.put(1, "square");

		joinTypes = new HashMap<Integer, String>();
		joinTypes.put(0, "bevel");
		joinTypes.put(1, "miter");
		joinTypes.put(2, "round");

		compoundTypes = new HashMap<Integer, String>();
		compoundTypes.put(0, "single");
		compoundTypes.put(4, "thickbetweenthin");
		compoundTypes.put(2, "thickthin");
		compoundTypes.put(3, "thinthick");
		compoundTypes.put(1, "thinthin");
	}
}
