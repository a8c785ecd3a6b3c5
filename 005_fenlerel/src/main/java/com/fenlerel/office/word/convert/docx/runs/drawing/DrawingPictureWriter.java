/*
 * Exports one Drawing as a WordprocessingML drawing run. setDrawing supplies the model object,
 * then write either copies its stored XML unknown data through the export context or builds a
 * picture. The picture path turns the image id into a relationship id, releases the image source,
 * and hands off to writeAnchor, which emits wp:inline for wrap type 0 or wp:anchor otherwise, then
 * the extent, effect extent, docPr and pic:pic graphic. The drawing field is shared between the
 * calls and is cleared at the end of write, except on the early return for a missing relationship
 * id, so setDrawing must come before every write.
 */
package com.fenlerel.office.word.convert.docx.runs.drawing;

import android.graphics.Rect;
import android.util.SparseArray;

import com.fenlerel.office.OOXML.XmlByteConstants;
import com.fenlerel.office.OOXML.geometry.AccountLocationFactory;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;

public class DrawingPictureWriter extends ElementWriter {

	/**
	 * Maps integer codes from RELATIVE_FROM to relativeFrom names for positionH; a code with no
	 * entry makes get return null, which writeAnchor turns into "page".
	 */
	static final SparseArray<String> horizontalRelativeNames;
	/**
	 * Same lookup for RELATIVE_Y and positionV, with its own code set, so equal codes can yield
	 * different names in the two tables.
	 */
	static final SparseArray<String> verticalRelativeNames;
	static {
		horizontalRelativeNames = new SparseArray<String>();
		horizontalRelativeNames.put(3, "character");
		horizontalRelativeNames.put(2, "column");
		horizontalRelativeNames.put(4, "insideMargin");
		horizontalRelativeNames.put(6, "leftMargin");
		horizontalRelativeNames.put(0, "margin");
		horizontalRelativeNames.put(7, "outsideMargin");
		horizontalRelativeNames.put(1, "page");
		horizontalRelativeNames.put(5, "rightMargin");

		verticalRelativeNames = new SparseArray<String>();
		verticalRelativeNames.put(8, "bottomMargin");
		verticalRelativeNames.put(4, "insideMargin");
		verticalRelativeNames.put(3, "line");
		verticalRelativeNames.put(0, "margin");
		verticalRelativeNames.put(7, "outsideMargin");
		verticalRelativeNames.put(1, "page");
		verticalRelativeNames.put(2, "paragraph");
		verticalRelativeNames.put(9, "topMargin");
	}

	/**
	 * Set by setDrawing and read by both write and writeAnchor; it must be non-null when write is
	 * called.
	 */
	protected Drawing drawing;

	public DrawingPictureWriter(ExportContext exportContext) {
		super(DocxAttributeValues.DRAWING, exportContext);
	}

	public void setDrawing(Drawing drawing) {
		this.drawing = drawing;
	}

	@Override
	public void write(XmlWriter writer) {

		/*
		 * If the unknown data property exists, it is exported as is
		 * instead of the picture
		 */
		final SimpleUnknownDataProperty p = (SimpleUnknownDataProperty)drawing
								.getProperty(1);

		// The unknown-data branch is taken only with image export enabled and a real property; in
		// that branch a non-XML_DATA property writes nothing at all, and no picture is written
		// either.
		if (exportContext.isImageExportEnabled() && p != null && !Property.nullProperty.isEqualTo(p)) {
			if (p.getDataType() == DataTypes.XML_DATA) {
				exportContext.writeUnknownData(writer, p);
			}

		} else {
			IntProperty id = (IntProperty) drawing.getProperty(DrawingProperties.IMAGE_ID);
			IntProperty width = (IntProperty) drawing.getProperty(DrawingProperties.WIDTH);
			IntProperty height = (IntProperty) drawing.getProperty(DrawingProperties.HEIGHT);
			// All three of id, width and height are required; if any is missing, nothing is
			// written for this drawing.
			if (id != null && width != null && height != null) {

				int imageId = id.getValue();
				IImageSource is = exportContext.getImageSources().getSource(imageId);
				String r_id = null;
				try {
					// for not-existing image relation ID will be null
					r_id = exportContext.getImageRelationId(is);
				} catch (Exception e) {
					e.printStackTrace();
					// we should not get here
					assert false;
				} finally {
					// Releasing in finally pairs every getSource with a release, even when the
					// relation lookup throws.
					exportContext.getImageSources().releaseSource(imageId);
				}
				// With no relationship id there is nothing for r:embed to point at, so no element
				// is written; this return skips the reset of drawing below.
				if (r_id == null) {
					return;
				}

				writeAnchor(writer, r_id, exportContext.nextDrawingId(), width.getValue(), height.getValue());
			}
		}

		// Clearing the field makes each write consume the drawing given to it, so a stale drawing
		// cannot be exported twice.
		drawing = null;
	}

	private void writeAnchor(XmlWriter writer, String r_id, int id, int width, int height) {

		// Wrap type 0 selects wp:inline; types 1 to 5 are anchored and pick a wrap element in the
		// switch further down.
		boolean inline = drawing.getWrapType() == 0;

		XMLNamespace wp = new XMLNamespace("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
		// The previous namespace is kept so it can be restored once the whole inline or anchor
		// element is closed.
		XMLNamespace wpParent = writer.setNamespace(wp);

		if (inline) {
			writer.startElement(AccountLocationFactory.INLINE);

		} else {

			writer.openElement(AccountLocationFactory.ANCHOR);

			IntProperty widthRelFrom = (IntProperty) drawing.getProperty(DrawingProperties.WIDTH_REL_FROM);
			IntProperty heightRelFrom = (IntProperty) drawing.getProperty(DrawingProperties.HEIGHT_REL_FROM);
			IntProperty topPos = (IntProperty) drawing.getProperty(DrawingProperties.TOP_POS);
			IntProperty leftPos = (IntProperty) drawing.getProperty(DrawingProperties.LEFT_POS);

			if (heightRelFrom != null) {
				writer.writeAttribute(null, AccountLocationFactory.HEIGHT_REL_FROM, Integer.toString(heightRelFrom.getValue()).getBytes());
			}

			if (leftPos != null) {
				writer.writeAttribute(null, AccountLocationFactory.LEFT_POS, Integer.toString(leftPos.getValue()).getBytes());
			}

			if (widthRelFrom != null) {
				writer.writeAttribute(null, AccountLocationFactory.WIDTH_REL_FROM, Integer.toString(widthRelFrom.getValue()).getBytes());
			}

			if (topPos != null) {
				writer.writeAttribute(null, AccountLocationFactory.TOP_POS, Integer.toString(topPos.getValue()).getBytes());
			}

			// simplePos="0" tells readers to use positionH and positionV rather than the simplePos
			// child written below.
			writer.writeAttribute(null, AccountLocationFactory.SIMPLE_POS, Integer.toString(0).getBytes());

			// a negative page index is written shifted by Integer.MAX_VALUE and flagged with 1
			int pageNo = drawing.getPageIndex();

			// For example, pageNo -1 is written as pageIndex 2147483646 with the negative flag 1,
			// while pageNo 3 is written as 3 with flag 0.
			if (pageNo < 0) {
				writer.writeAttribute(null, AccountLocationFactory.PAGE_INDEX, Integer.toString(pageNo + Integer.MAX_VALUE).getBytes());
				writer.writeAttribute(null, AccountLocationFactory.NEGATIVE_PAGE_INDEX, Integer.toString(1).getBytes());
			} else {
				writer.writeAttribute(null, AccountLocationFactory.PAGE_INDEX, Integer.toString(pageNo).getBytes());
				writer.writeAttribute(null, AccountLocationFactory.NEGATIVE_PAGE_INDEX, Integer.toString(0).getBytes());
			}
			// These three flags are fixed for every anchored picture, whatever the drawing holds.
			writer.writeAttribute(null, AccountLocationFactory.LOCKED, Integer.toString(0).getBytes());
			writer.writeAttribute(null, AccountLocationFactory.LAYOUT_IN_CELL, Integer.toString(1).getBytes());
			writer.writeAttribute(null, AccountLocationFactory.ALLOW_OVERLAP, Integer.toString(1).getBytes());

			// Every anchor attribute must be written before the start tag is closed; later child
			// elements cannot add attributes to it.
			writer.closeStartTag();

			writer.openElement(AccountLocationFactory.SIMPLE_POS);
			writer.writeAttribute(null, "x".getBytes(), Integer.toString(0).getBytes());
			writer.writeAttribute(null, "y".getBytes(), Integer.toString(0).getBytes());
			writer.closeEmptyElement();

			writer.openElement(AccountLocationFactory.POSITION_H);
			// positionH

			IntProperty p = (IntProperty) drawing.getProperty(DrawingProperties.RELATIVE_FROM);
			// Horizontal reads RELATIVE_FROM and vertical RELATIVE_Y, each through its own table:
			// code 2 is "column" here and "paragraph" below.
			String horizontalRelative = (p != null) ? horizontalRelativeNames.get(p.getValue()) : null;
			// For example, an unmapped horizontal code such as 8 falls back to "page", as does a
			// drawing without the property.
			if (horizontalRelative == null) {
				horizontalRelative = "page";
			}
			writer.writeAttribute(null, AccountLocationFactory.RELATIVE_FROM, horizontalRelative.getBytes());
			writer.closeStartTag();

			writer.startElement(AccountLocationFactory.POS_OFFSET);
			// Unlike the optional attributes above, HORIZONTAL_OFFSET is read without a null
			// check, so anchored drawings are expected to carry it.
			String dist = Integer.toString(((IntProperty)drawing.getProperty(DrawingProperties.HORIZONTAL_OFFSET)).getValue()).toString();
			writer.writeText(dist);
			writer.endElement(AccountLocationFactory.POS_OFFSET);
			writer.endElement(AccountLocationFactory.POSITION_H);

			// positionV
			writer.openElement(AccountLocationFactory.POSITION_V);
			p = (IntProperty) drawing.getProperty(DrawingProperties.RELATIVE_Y);
			String verticalRelative = (p != null) ? verticalRelativeNames.get(p.getValue()) : null;
			if (verticalRelative == null) {
				verticalRelative = "page";
			}
			writer.writeAttribute(null, AccountLocationFactory.RELATIVE_FROM, verticalRelative.getBytes());
			writer.closeStartTag();

			writer.startElement(AccountLocationFactory.POS_OFFSET);

			// VERTICAL_OFFSET is likewise read without a null check.
			dist = Integer.toString(((IntProperty)drawing.getProperty(DrawingProperties.VERTICAL_OFFSET)).getValue()).toString();
			writer.writeText(dist);
			writer.endElement(AccountLocationFactory.POS_OFFSET);
			writer.endElement(AccountLocationFactory.POSITION_V);

		}
		// The same cx and cy strings are reused later in a:ext, so the extent and the transform
		// always agree.
		writer.openElement(AccountLocationFactory.EXTENT);

		String cx = Integer.toString(width);
		String cy = Integer.toString(height);

		writer.writeAttribute(null, AccountLocationFactory.CX, cx.getBytes());
		writer.writeAttribute(null, AccountLocationFactory.CY, cy.getBytes());

		writer.closeEmptyElement();

		Rect r = drawing.getBoundingRect();
		// Negative bounding-rect edges become positive insets: a left of -12 gives l = 12, while a
		// left of 0 or more gives 0.
		int l = (r.left < 0) ? (r.left * -1) : 0;
		int top = (r.top < 0) ? (r.top * -1) : 0;
		// Example: bottom margin 50, top offset 30 and r.left -5 give 50 - 30 - 5 = 15; when the
		// bottom margin does not exceed the top offset, the value is 0.
		int rightInset = (drawing.getBottomMargin() > drawing.getTopOffset()) ?
				(drawing.getBottomMargin() - drawing.getTopOffset() - (-r.left)) :
				0;
		// Built like rightInset but from relativeX, width and r.top: relativeX 80, width 60 and
		// r.top -4 give 16.
		int bottomInset = (drawing.getRelativeX() > drawing.getWidth()) ?
				(drawing.getRelativeX() - drawing.getWidth() - (-r.top)) :
				0;

		writer.openElement(AccountLocationFactory.EFFECT_EXTENT);
		writer.writeAttribute(null, "l".getBytes(), Integer.toString(l).getBytes());
		writer.writeAttribute(null, "t".getBytes(), Integer.toString(top).getBytes());
		writer.writeAttribute(null, "r".getBytes(), Integer.toString(rightInset).getBytes());
		writer.writeAttribute(null, "b".getBytes(), Integer.toString(bottomInset).getBytes());
		writer.closeEmptyElement();

		if (!inline) {
			// Any wrap type outside 1 to 5 writes no wrap element and only trips the assertion
			// when assertions are enabled.
			switch (drawing.getWrapType()) {
			case 1: {
				writer.openElement(AccountLocationFactory.WRAP_TIGHT);
				writer.closeEmptyElement();
			}
				break;
			case 2: {
				writer.openElement(AccountLocationFactory.WRAP_SQUARE);
				writer.writeAttribute(null, "wrapText".getBytes(), "bothSides".getBytes());
				writer.closeEmptyElement();
			}
				break;
			case 3: {
				writer.openElement(AccountLocationFactory.WRAP_THROUGH);
				writer.closeEmptyElement();
			}
				break;
			case 4: {
				writer.openElement(AccountLocationFactory.WRAP_TOP_BOTTOM);
				writer.closeEmptyElement();
			}
				break;
			case 5: {
				writer.openElement(AccountLocationFactory.WRAP_BEHIND_TEXT);
				writer.closeEmptyElement();
			}
				break;
			default:
				assert false;
			}
		}

		writer.openElement(AccountLocationFactory.DOC_PROPERTIES);
		// The id comes from nextDrawingId; for example, id 7 yields id="7" and name="Picture 7".
		String picId = Integer.toString(id);
		String picName = "Picture ".concat(Integer.toString(id));
		writer.writeAttribute(null, XmlByteConstants.ID, picId.getBytes());
		writer.writeAttribute(null, XmlByteConstants.NAME, picName.getBytes());
		writer.closeEmptyElement();

		// <a:graphic>
		writer.write("<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">".getBytes());
		// <a:graphicData>
		writer.write("<a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">".getBytes());

		// pic:pic
		final XMLNamespace pic = new XMLNamespace("pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
		// Switching to the pic namespace makes openElement and endElement for PIC use the pic
		// prefix; the declaration is also written explicitly as an attribute.
		writer.setNamespace(pic);
		writer.openElement(AccountLocationFactory.PIC);
		writer.writeAttribute("xmlns".getBytes(), "pic".getBytes(), "http://schemas.openxmlformats.org/drawingml/2006/picture".getBytes());
		writer.closeStartTag();

		// pic:nvPicPr>
		// pic:cNvPr id="0" name="picture.jpg"/>
		// pic:cNvPicPr/>
		// </pic:nvPicPr>
		writer.write("<pic:nvPicPr><pic:cNvPr id=\"0\" name=\"picture.jpg\"/><pic:cNvPicPr/></pic:nvPicPr>".getBytes());

		// <pic:blipFill>
		// <a:blip r:embed="rId5"/>
		// <a:stretch>
		// <a:fillRect/>
		// </a:stretch>
		// </pic:blipFill>
		writer.write("<pic:blipFill><a:blip r:embed=\"".getBytes());
		// The relationship id from getImageRelationId ties this picture to its image part.
		writer.write(r_id.getBytes());
		writer.write("\"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>".getBytes());

		// pic:spPr
		// <a:xfrm>
		// <a:off x="0" y="0"/>
		// <a:ext cx="5429250" cy="3629025"/>
		// </a:xfrm>
		// <a:prstGeom prst="rect">
		// <a:avLst/>
		// </a:prstGeom>
		// </pic:spPr>
		writer.startPrefixedElement("pic".getBytes(), AccountLocationFactory.SHAPE_PROPERTIES);
		writer.openPrefixedElement("a".getBytes(), AccountLocationFactory.TRANSFORM);
		// Rotation is scaled to 60000ths of a degree and truncated: 90 becomes 5400000 and 45.5
		// becomes 2730000.
		writer.writeAttribute(null, AccountLocationFactory.ROTATION, Integer.toString((int) (drawing.getRotation() * 60000f)).getBytes());
		writer.closeStartTag();
		writer.openPrefixedElement("a".getBytes(), "off".getBytes());
		writer.writeAttribute(null, "x".getBytes(), Integer.toString(0).getBytes());
		writer.writeAttribute(null, "y".getBytes(), Integer.toString(0).getBytes());
		writer.closeEmptyElement();

		writer.openPrefixedElement("a".getBytes(), AccountLocationFactory.TRANSFORM_EXTENT);
		writer.writeAttribute(null, AccountLocationFactory.CX, cx.getBytes());
		writer.writeAttribute(null, AccountLocationFactory.CY, cy.getBytes());
		writer.closeEmptyElement();
		writer.endPrefixedElement("a".getBytes(), AccountLocationFactory.TRANSFORM);

		writer.openPrefixedElement("a".getBytes(), "prstGeom".getBytes());
		writer.writeAttribute(null, "prst".getBytes(), "rect".getBytes());
		writer.closeStartTag();
		writer.openPrefixedElement("a".getBytes(), "avLst".getBytes());
		writer.closeEmptyElement();
		writer.endPrefixedElement("a".getBytes(), "prstGeom".getBytes());
		writer.endPrefixedElement("pic".getBytes(), AccountLocationFactory.SHAPE_PROPERTIES);

		writer.endElement(AccountLocationFactory.PIC);
		// Switching back to wp is needed so the closing inline or anchor tag gets the wp prefix.
		writer.setNamespace(wp);

		writer.write("</a:graphicData>".getBytes());
		writer.write("</a:graphic>".getBytes());

		if (inline) {
			writer.endElement(AccountLocationFactory.INLINE);
		} else {
			writer.endElement(AccountLocationFactory.ANCHOR);
		}
		// Restores the namespace that was active before this drawing, so the caller's later
		// elements are unaffected.
		writer.setNamespace(wpParent);
	}
}
