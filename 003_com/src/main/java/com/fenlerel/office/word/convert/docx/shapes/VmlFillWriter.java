/*
 * Writes a "v"-prefixed fill element for a shape, and only when the shape has inherited property
 * 2220 or a textPath container property. When the context has pending content and property 2220
 * exists, that stored property is written back as-is. Otherwise each known entry of the container
 * becomes one attribute, and absent entries are skipped. The element never has children. The
 * static colorToString and gradientStopToString helpers turn colors into VML strings and are also
 * used by VmlShapeWriter.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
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

import java.io.IOException;
import java.util.HashMap;

public class VmlFillWriter extends ElementWriter {
	protected Shape shape;
	protected ContainerProperty colorContainer;
	protected SimpleUnknownDataProperty unknownData;
	/**
	 * Maps fill type values 0 to 8 to DocxTagNames.backgroundModes; any other value looks up null
	 * and no type attribute is written.
	 */
	static HashMap<Integer, String> fillTypeNames = new HashMap<Integer, String>();

	static {
		fillTypeNames.put(0, DocxTagNames.backgroundModes[0]);
		fillTypeNames.put(1, DocxTagNames.backgroundModes[1]);
		fillTypeNames.put(2, DocxTagNames.backgroundModes[2]);
		fillTypeNames.put(3, DocxTagNames.backgroundModes[3]);
		fillTypeNames.put(4, DocxTagNames.backgroundModes[4]);
		fillTypeNames.put(5, DocxTagNames.backgroundModes[5]);
		fillTypeNames.put(6, DocxTagNames.backgroundModes[6]);
		fillTypeNames.put(7, DocxTagNames.backgroundModes[7]);
		fillTypeNames.put(8, DocxTagNames.backgroundModes[8]);
	}

	/**
	 * Maps method values 0 to 4 to DocxTagNames.shadeTypes; other values give null and the method
	 * attribute is skipped.
	 */
	static HashMap<Integer, String> colorTypeNames = new HashMap<Integer, String>();

	static {
		colorTypeNames.put(0, DocxTagNames.shadeTypes[0]);
		colorTypeNames.put(1, DocxTagNames.shadeTypes[1]);
		colorTypeNames.put(2, DocxTagNames.shadeTypes[2]);
		colorTypeNames.put(3, DocxTagNames.shadeTypes[3]);
		colorTypeNames.put(4, DocxTagNames.shadeTypes[4]);
	}

	/**
	 * Supplies leading zeros: substring(0, pad) takes exactly as many zeros as the hex color
	 * lacks.
	 */
	private static String zeroColor = "000000";

	public VmlFillWriter(DocxExportContext context) {
		super(DocxTagNames.fillTag, "v".getBytes(), context);
	}

	/**
	 * Formats one stop as "<offset>f #rrggbb". The hex is lower case and left-padded to six
	 * digits, and the percentage is scaled by 65536 and truncated. For example, color 0xFF at 0.5
	 * gives "ff", padded to "0000ff", and offset 32768, so the result is "32768f #0000ff". The
	 * color must fit in six hex digits, as asserted.
	 */
	protected static String gradientStopToString(GradientColorElement stop) {
		String color = String.format("%x", stop.getColor());

		int pad = 6 - color.length();
		assert (pad >= 0);

		color = zeroColor.substring(0, pad) + color;

		int offset = (int) (stop.getPercentage() * 65536.0F);

		return offset + "f #" + color;
	}

	/**
	 * Kind 0 builds the hex color by inserting the hex digits before the last hex.length() zeros
	 * of "#000000" and keeping the first seven characters. For example, 0xABC turns "#000000" into
	 * "#000abc000", which is cut to "#000abc".
	 */
	public static String colorToString(VMLColorProperty color) {
		String colorStr = null;
		byte colorKind = color.getColorKind();
		byte transformation = color.getTransformation();
		int tint = color.getTint();

		if (colorKind == 0) {
			String hex = Integer.toHexString(color.getColor());
			StringBuilder builder = new StringBuilder("#000000");
			builder.insert(builder.length() - hex.length(), hex);
			colorStr = builder.substring(0, 7);
		} else {
			// Kind 1 returns a darken or lighten expression with the tint. Every other combination returns
			// null, and callers then write no attribute.
			if (colorKind == 1) {
				// The tint is written unchanged: transformation 0 with tint 128 gives "fill
				// darken(128)", and transformation 1 gives "fill lighten(128)".
				if (transformation == 0)
					return "fill darken" + "(" + tint + ")";
				else if (transformation == 1)
					return "fill lighten" + "(" + tint + ")";
			}
			assert (false);
		}

		return colorStr;
	}

	@Override
	public void beginWrite(XmlWriter writter) throws OOXMLCanceledException,
			IOException {

		unknownData = (SimpleUnknownDataProperty) shape.getPropertyInherited(
				2220, false);

		colorContainer = (ContainerProperty) shape.getPropertyInherited(
				GraphicsProperties.textPath, false);
		// If neither property exists, nothing at all is written for the fill, not even an empty
		// element.
		if (colorContainer != null || unknownData != null)
			super.beginWrite(writter);

		// The shape is cleared after each call, so setShape must come before every beginWrite;
		// VmlShapeWriter does this for every shape.
		shape = null;
	}

	@Override
	public void writeAttributes(XmlWriter writter) throws IOException {
		super.writeAttributes(writter);
		// Stored data takes precedence: when it is written back, the container's entries are
		// ignored even if the container exists. Without pending content, stored data alone gives
		// no attributes beyond the base ones.
		if (context.hasPendingContent() && unknownData != null) {
			context.writeUnknownProperty(writter, unknownData);
		} else if (colorContainer != null) {

			IntProperty type = (IntProperty) colorContainer.getProperties()
					.getProperty(2217);
			if (type != null) {
				// Looked up by value, so a value outside 0 to 8 gives null and the attribute is
				// left out.
				String text = fillTypeNames.get(type.getValue());
				if (text != null)
					writter.writeAttribute(null, DocxTagNames.vmlTypeTag,
							text.getBytes());
			}

			IntProperty method = (IntProperty) colorContainer.getProperties()
					.getProperty(2211);
			if (method != null) {
				String text = colorTypeNames.get(method.getValue());
				if (text != null)
					writter.writeAttribute(null, DocxTagNames.methodTag,
							text.getBytes());
			}

			VMLColorProperty color1 = (VMLColorProperty) colorContainer
					.getProperties().getProperty(2203);
			if (color1 != null) {
				// colorToString returns null for unsupported kinds or transformations, and the
				// attribute is then left out.
				String colorStr = colorToString(color1);
				if (colorStr != null)
					writter.writeAttribute(null, DocxTagNames.vmlColorTag,
							colorStr.getBytes());
			}

			DoubleProperty opacity1 = (DoubleProperty) colorContainer
					.getProperties().getProperty(2213);
			if (opacity1 != null) {
				// The double is written with String.valueOf, so 0.5 becomes "0.5".
				writter.writeAttribute(null, DocxTagNames.opacityTag,
						String.valueOf(opacity1.getValue()).getBytes());
			}

			VMLColorProperty color2 = (VMLColorProperty) colorContainer
					.getProperties().getProperty(2204);
			if (color2 != null) {
				String colorStr = colorToString(color2);
				if (colorStr != null)
					writter.writeAttribute(null, DocxTagNames.color2Tag,
							colorStr.getBytes());
			}

			DoubleProperty opacity2 = (DoubleProperty) colorContainer
					.getProperties().getProperty(2214);
			if (opacity2 != null) {
				// Unlike the other fill attributes, which have no prefix, this one is written with
				// the "o" prefix.
				writter.writeAttribute(
						"o".getBytes(),
						DocxTagNames.opacity2Tag,
						String.valueOf(opacity2.getValue()).getBytes());
			}

			// rotate
			BooleanProperty rotate = (BooleanProperty) colorContainer
					.getProperties().getProperty(2215);
			if (rotate != null) {
				// The boolean is written as "t" or "f".
				writter.writeAttribute(
						null,
						DocxTagNames.rotateTag,
						rotate.getValue() ? "t".getBytes() : "f"
								.getBytes());

			}

			// src
			IntProperty port = (IntProperty) colorContainer
					.getProperties().getProperty(2219);
			if (port != null) {
				// The image source is released in the finally block, so it is released even if
				// registerImage throws. The "r"-prefixed id is written only when registration
				// returns an id.
				IImageSource src = context.getDocumentModel().acquireImageSource(
						port.getValue());
				String id = null;
				try {
					id = context.registerImage(src);
				} finally {
					context.getDocumentModel().releaseImageSource(
							port.getValue());
				}
				if (id != null) {
					writter.writeAttribute("r".getBytes(),
							DocxTagNames.idTag, id.getBytes());
				}
			}

			DoubleProperty angle = (DoubleProperty) colorContainer
					.getProperties().getProperty(2201);
			if (angle != null) {
				writter.writeAttribute(null, DocxTagNames.angleTag,
						String.valueOf(angle.getValue()).getBytes());
			}

			IntProperty focus = (IntProperty) colorContainer.getProperties()
					.getProperty(2206);
			// An integer with a percent sign added, so 50 is written as "50%".
			if (focus != null)
				writter.writeAttribute(null, DocxTagNames.focusTag,
						(String.valueOf(focus.getValue()) + "%")
								.getBytes());

			DoubleProperty focusPointX = (DoubleProperty) colorContainer
					.getProperties().getProperty(2207);
			DoubleProperty focusPointY = (DoubleProperty) colorContainer
					.getProperties().getProperty(2208);

			// Written only when both coordinates exist, joined by a comma; for example, 0.5 and
			// 0.25 give "0.5,0.25".
			if (focusPointX != null && focusPointY != null)
				writter.writeAttribute(null, DocxTagNames.focuspositionTag, (""
						+ focusPointX.getValue() + "," + focusPointY.getValue())
						.getBytes());

			ArrayProperty colors = (ArrayProperty) colorContainer
					.getProperties().getProperty(2205);
			if (colors != null) {
				String colorStr = "";
				// Each stop is followed by ";", so two stops give, for example, "0f #ff0000;65536f
				// #0000ff;", and an empty array writes an empty attribute.
				for (int i = 0; i < colors.size(); i++) {
					GradientColorElement stop = (GradientColorElement) colors
							.getElement(i);
					colorStr += gradientStopToString(stop) + ";";
				}

				writter.writeAttribute(null, DocxTagNames.colorsTag,
						colorStr.getBytes());
			}

		}

	}

	@Override
	public void writeChildren(XmlWriter writter) {
		// no child elements
	}


	/**
	 * Must be called before each beginWrite, because beginWrite clears the shape.
	 */
	public void setShape(Shape shape) {
		this.shape = shape;

	}

}
