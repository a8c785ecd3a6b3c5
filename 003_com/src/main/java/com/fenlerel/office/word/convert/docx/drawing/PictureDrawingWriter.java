/*
 * Writes one picture from the document model as a DrawingML drawing element for DOCX export. A
 * caller stores a Drawing with setDrawing, and then writeContent either emits the drawing's
 * unknown-data property through the export context or registers the referenced image. Registering
 * the image yields a relationship id, which is handed to writePicture. writePicture emits a
 * wp:inline or wp:anchor block with position, extent, wrap and docPr data, then the pic:pic
 * graphic pointing at that relationship id. Namespaces are switched on the shared XmlWriter while
 * writing and restored before returning. Two static tables translate numeric positioning codes
 * into relativeFrom strings.
 */
package com.fenlerel.office.word.convert.docx.drawing;

import android.graphics.Rect;
import android.util.SparseArray;

import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.shape.DrawingTags;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DrawingProperties;

import java.io.IOException;

public class PictureDrawingWriter extends ElementWriter {

    /**
     * Set by setDrawing and cleared by writeContent once it has handled the drawing, so setDrawing
     * must be called before each writeContent call; a null value makes writeContent throw on its
     * first getProperty call.
     */
    protected Drawing drawing;

    public PictureDrawingWriter(DocxExportContext ctx) {
        super(DocxTagNames.drawingTag, ctx);
    }

    public void setDrawing(Drawing dr) {
        drawing = dr;
    }

    /**
     * Emits the whole drawing body for the current drawing; rId is the image relationship id from
     * writeContent, p_ID feeds the docPr id and name, and width and height become the cx and cy
     * values of both the extent and the picture's transform.
     */
    private void writePicture(
        XmlWriter xml,
        String rId,
        int p_ID,
        int width,
        int height
    ) throws IOException {
        // wrap type 0 is written as an inline drawing, everything else as an anchored one
        final boolean isDrawingInline = (drawing.getWrapType() == 0);
        final String wp_ns_prefix = "wp";
        final String wp_ns = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
        final XMLNamespace wp_namespace = new XMLNamespace(wp_ns_prefix, wp_ns);
        // Makes wp the active prefix for the DrawingTags names written below; the returned
        // namespace is put back at the very end so the caller's prefix is active again.
        final XMLNamespace opened_namespace = xml.setNamespace(wp_namespace);

        if (isDrawingInline) {
            xml.writeStartTag(DrawingTags.INLINE);
        } else {
            // The anchor start tag stays open here so that the distance, z-order and layout
            // attributes can be added before writeTagEnd closes it.
            xml.writeOpenTagName(DrawingTags.ANCHOR);
            final IntProperty extentWidth = (IntProperty)
                drawing.getProperty(DrawingProperties.PROPERTY_ID_11);
            final IntProperty extentHeight =  (IntProperty)
                drawing.getProperty(DrawingProperties.PROPERTY_ID_12);
            final IntProperty offsetX =  (IntProperty)
                drawing.getProperty(DrawingProperties.PROPERTY_ID_13);
            final IntProperty offsetY = (IntProperty)
                drawing.getProperty(DrawingProperties.PROPERTY_ID_14);
            // The four distance attributes come from properties 11 to 14 and are each written only
            // when that property is present.
            if (extentHeight != null)
                xml.writeAttribute(null, DrawingTags.DIST_TOP, Integer.toString(extentHeight.getValue()).getBytes());
            if (offsetY != null)
                xml.writeAttribute(null, DrawingTags.DIST_BOTTOM, Integer.toString(offsetY.getValue()).getBytes());
            if (extentWidth != null)
                xml.writeAttribute(null, DrawingTags.DIST_LEFT, Integer.toString(extentWidth.getValue()).getBytes());
            if (offsetX != null)
                xml.writeAttribute(null, DrawingTags.DIST_RIGHT, Integer.toString(offsetX.getValue()).getBytes());

            // simplePos is written as 0, so the simplePos element below with x and y both 0 is
            // only a placeholder, and the position comes from positionH and positionV.
            xml.writeAttribute(null, DrawingTags.SIMPLE_POS, Integer.toString(0).getBytes());
            int zValue = drawing.getZOrder();
            // a negative z-order puts the drawing behind the text
            if (zValue < 0) {
                // Shifts a negative z-order into the top of the int range while keeping its order;
                // for example z = -5 gives 2147483647 - 5 = 2147483642, and the sum cannot
                // overflow because zValue is negative.
                xml.writeAttribute(null, DrawingTags.RELATIVE_HEIGHT, Integer.toString(Integer.MAX_VALUE + zValue).getBytes());
                xml.writeAttribute(null, DrawingTags.BEHIND_DOC, Integer.toString(1).getBytes());
            } else {
                xml.writeAttribute(null, DrawingTags.RELATIVE_HEIGHT, Integer.toString(zValue).getBytes());
                xml.writeAttribute(null, DrawingTags.BEHIND_DOC, Integer.toString(0).getBytes());
            }
            // These zeros make locked 0 and layoutInCell and allowOverlap 1 for every anchored
            // drawing.
            int top = 0;
            int right = 0;
            int bottom = 0;
            xml.writeAttribute(null, DrawingTags.LOCKED, Integer.toString(top).getBytes());
            xml.writeAttribute(null, DrawingTags.LAYOUT_IN_CELL, Integer.toString(bottom + 1).getBytes());
            xml.writeAttribute(null, DrawingTags.ALLOW_OVERLAP, Integer.toString(right + 1).getBytes());

            xml.writeTagEnd();
            xml.writeOpenTagName(DrawingTags.SIMPLE_POS);
            xml.writeAttribute(null, "x".getBytes(), Integer.toString(0).getBytes());
            xml.writeAttribute(null, "y".getBytes(), Integer.toString(0).getBytes());
            xml.writeEmptyTagEnd();

            xml.writeOpenTagName(DrawingTags.POSITION_H);
            final IntProperty relativeHorizontalPositioning = (IntProperty)
                drawing.getProperty(DrawingProperties.PROPERTY_ID_08);
            // The code from property 8 is looked up in horizontalRelativeFrom; an absent property
            // or an unmapped code falls back to "page". For example, 0x02 gives "column" and 0x09
            // gives "page".
            String xmlRelativeHorizontalPositioning = (relativeHorizontalPositioning != null) ? horizontalRelativeFrom.get(relativeHorizontalPositioning.getValue()) : null;
            if (xmlRelativeHorizontalPositioning == null) xmlRelativeHorizontalPositioning = "page";
            xml.writeAttribute(null, DrawingTags.RELATIVE_FROM, xmlRelativeHorizontalPositioning.getBytes());
            xml.writeTagEnd();
            xml.writeStartTag(DrawingTags.POS_OFFSET);
                final IntProperty horizontalPositioning = (IntProperty)
                    drawing.getProperty(DrawingProperties.PROPERTY_ID_06);
                // The horizontal offset comes from property 6 and defaults to 0 when that property
                // is missing.
                xml.writeText(Integer.toString(horizontalPositioning != null ? horizontalPositioning.getValue() : 0).toString());
            xml.writeClosingTag(DrawingTags.POS_OFFSET);
            xml.writeClosingTag(DrawingTags.POSITION_H);

            xml.writeOpenTagName(DrawingTags.POSITION_V);
            final IntProperty verticalRelative = (IntProperty)
                drawing.getProperty(DrawingProperties.PROPERTY_ID_10);
            // Property 10 is resolved through verticalRelativeFrom with the same "page" fallback;
            // for example, 0x02 gives "paragraph".
            String xmlVerticalPositioning = (verticalRelative != null) ? verticalRelativeFrom.get(verticalRelative.getValue()) : null;
            if (xmlVerticalPositioning == null) xmlVerticalPositioning = "page";
            xml.writeAttribute(null, DrawingTags.RELATIVE_FROM, xmlVerticalPositioning.getBytes());
            xml.writeTagEnd();
            xml.writeStartTag(DrawingTags.POS_OFFSET);
                final IntProperty verticalPositioning = (IntProperty)
                    drawing.getProperty(DrawingProperties.PROPERTY_ID_05);
                // The vertical offset comes from property 5 and defaults to 0 when that property
                // is missing.
                xml.writeText(Integer.toString(verticalPositioning != null ? verticalPositioning.getValue() : 0).toString());
            xml.writeClosingTag(DrawingTags.POS_OFFSET);
            xml.writeClosingTag(DrawingTags.POSITION_V);
        }

        xml.writeOpenTagName(DrawingTags.EXTENT);
            // These strings are reused for the a:ext element inside the picture's transform, so
            // both extents always carry the same size.
            final String widthString = Integer.toString(width);
            final String heightString = Integer.toString(height);
            xml.writeAttribute(null, DrawingTags.CX, widthString.getBytes());
            xml.writeAttribute(null, DrawingTags.CY, heightString.getBytes());
        xml.writeEmptyTagEnd();

        // The effect extent records how far the bounding rectangle sticks out past the drawing on
        // each side. A negative left or top is negated, so left = -10 gives l = 10.
        Rect drawingRect = drawing.getBoundingRect();
        int leftoffset = 0;
        if (drawingRect.left < 0) leftoffset = drawingRect.left*-1;
        int topoffset = 0;
        if (drawingRect.top < 0) topoffset = drawingRect.top*-1;
        int rightoffset = 0;
        // When the bounds are wider than the drawing, the right overhang is the extra width plus
        // left. For example, bounds width 120, width 100 and left -10 give r = 120 - 100 - 10 =
        // 10; the bottom is computed the same way from heights and top.
        if (drawing.getBoundsWidth() > drawing.getWidth())
            rightoffset = drawing.getBoundsWidth()-drawing.getWidth()+drawingRect.left;
        int bottomoffset = 0;
        if (drawing.getBoundsHeight() > drawing.getHeight())
            bottomoffset = drawing.getBoundsHeight()-drawing.getHeight()+drawingRect.top;

        xml.writeOpenTagName(DrawingTags.EFFECT_EXTENT);
            xml.writeAttribute(null, "l".getBytes(), Integer.toString(leftoffset).getBytes()); // left
            xml.writeAttribute(null, "t".getBytes(), Integer.toString(topoffset).getBytes()); // top
            xml.writeAttribute(null, "r".getBytes(), Integer.toString(rightoffset).getBytes()); // right
            xml.writeAttribute(null, "b".getBytes(), Integer.toString(bottomoffset).getBytes()); // bottom
        xml.writeEmptyTagEnd();

        if (!isDrawingInline) {
            // Anchored drawings get exactly one wrap element for codes 1 to 5; square wrapping
            // always flows text on both sides, and any other code writes no wrap element.
            switch (drawing.getWrapType()) {
                case 1:
                    xml.writeOpenTagName(DrawingTags.WRAP_TOP_AND_BOTTOM);
                    xml.writeEmptyTagEnd();
                    break;
                case 2:
                    xml.writeOpenTagName(DrawingTags.WRAP_SQUARE);
                    xml.writeAttribute(null, "wrapText".getBytes(), "bothSides".getBytes());
                    xml.writeEmptyTagEnd();
                    break;
                case 3:
                    xml.writeOpenTagName(DrawingTags.WRAP_NONE);
                    xml.writeEmptyTagEnd();
                    break;
                case 4:
                    xml.writeOpenTagName(DrawingTags.WRAP_TIGHT);
                    xml.writeEmptyTagEnd();
                    break;
                case 5:
                    xml.writeOpenTagName(DrawingTags.WRAP_THROUGH);
                    xml.writeEmptyTagEnd();
                    break;
                default:
                    assert(false);
                    break;
            }
        }
        xml.writeOpenTagName(DrawingTags.DOC_PR);
            final String id = Integer.toString(p_ID);
            // For example, p_ID 3 produces id "3" and name "Picture 3".
            final String name = "Picture " + Integer.toString(p_ID);
            xml.writeAttribute(null, DocxTagNames.idTag, id.getBytes());
            xml.writeAttribute(null, DocxTagNames.nameTag, name.getBytes());
        xml.writeEmptyTagEnd();
        // The graphic wrapper is written as raw bytes with its own xmlns:a declaration, bypassing
        // the writer's namespace handling; the a prefix is also used by the blip, xfrm and
        // prstGeom elements below.
        xml.write("<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">".getBytes());
            xml.write("<a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">".getBytes());
                final String pic_ns_prefix = "pic";
                final String pic_ns = "http://schemas.openxmlformats.org/drawingml/2006/picture";
                // Switching to the pic namespace makes the PIC tag come out with the pic prefix,
                // and the next attribute declares xmlns:pic on that element.
                xml.setNamespace(new XMLNamespace(pic_ns_prefix, pic_ns));

                xml.writeOpenTagName(DrawingTags.PIC);
                    xml.writeAttribute("xmlns".getBytes(), pic_ns_prefix.getBytes(), pic_ns.getBytes());
                xml.writeTagEnd();
                    xml.write("<pic:nvPicPr><pic:cNvPr id=\"0\" name=\"picture.jpg\"/><pic:cNvPicPr/></pic:nvPicPr>".getBytes());
                    // The blip embeds the image through the relationship id returned by
                    // context.registerImage, and stretch/fillRect scales it to the frame.
                    xml.write("<pic:blipFill><a:blip r:embed=\"".getBytes());
                    xml.write(rId.getBytes());
                    xml.write("\"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>".getBytes());
                    xml.writePrefixedStartTag(pic_ns_prefix.getBytes(), DrawingTags.SP_PR);
                    xml.writeOpenTagStart("a".getBytes(), DrawingTags.XFRM);
                        // DrawingML angles are in 60000ths of a degree, so a rotation of 90 is
                        // written as 5400000; the float product is truncated toward zero by the
                        // int cast.
                        xml.writeAttribute(null, DrawingTags.ROT, Integer.toString((int)(drawing.getRotation()*60000.0F)).getBytes());
                        xml.writeTagEnd();
                            xml.writeOpenTagStart("a".getBytes(), "off".getBytes());
                            xml.writeAttribute(null, "x".getBytes(), Integer.toString(0).getBytes());
                            xml.writeAttribute(null, "y".getBytes(), Integer.toString(0).getBytes());
                            xml.writeEmptyTagEnd();
                            xml.writeOpenTagStart("a".getBytes(), DrawingTags.EXT);
                            xml.writeAttribute(null, DrawingTags.CX, widthString.getBytes());
                            xml.writeAttribute(null, DrawingTags.CY, heightString.getBytes());
                        xml.writeEmptyTagEnd();
                    xml.writeEndTag("a".getBytes(), DrawingTags.XFRM);
                    // The preset geometry is always a plain rectangle with an empty adjustment
                    // list.
                    xml.writeOpenTagStart("a".getBytes(), "prstGeom".getBytes());
                        xml.writeAttribute(null, "prst".getBytes(), "rect".getBytes());
                        xml.writeTagEnd();
                            xml.writeOpenTagStart("a".getBytes(), "avLst".getBytes());
                            xml.writeEmptyTagEnd();
                            xml.writeEndTag("a".getBytes(), "prstGeom".getBytes());
                    xml.writeEndTag(pic_ns_prefix.getBytes(), DrawingTags.SP_PR);
                xml.writeClosingTag(DrawingTags.PIC);

                // Puts wp back as the active namespace so the closing inline or anchor tag gets
                // the same prefix as its start tag.
                xml.setNamespace(wp_namespace);
            xml.write("</a:graphicData>".getBytes());
        xml.write("</a:graphic>".getBytes());

        if (isDrawingInline) {
            xml.writeClosingTag(DrawingTags.INLINE);
        } else {
            xml.writeClosingTag(DrawingTags.ANCHOR);
        }
        xml.setNamespace(opened_namespace);
    }


    @Override
    public void writeContent(XmlWriter xml) throws IOException {
        final SimpleUnknownDataProperty unknownProp = (SimpleUnknownDataProperty)
            drawing.getProperty(1);

        // NULL_PROPERTY is treated like an absent property here, so such a drawing falls through
        // to the picture path.
        if (context.hasPendingContent() &&
            unknownProp != null &&
            !Property.NULL_PROPERTY.isSameAs(unknownProp))
        {
            // Only unknown data of type unknownPropId0 is written out; any other data type is
            // dropped, and the drawing is cleared either way.
            if (unknownProp.getDataType() == DocxPropertyIds.unknownPropId0) {
                context.writeUnknownProperty(xml, unknownProp);
            }
            drawing = null;
            return;
        }

        IntProperty imageIndexProp = (IntProperty) drawing.getProperty(DrawingProperties.PROPERTY_ID_01);
        IntProperty widthProperty = (IntProperty) drawing.getProperty(DrawingProperties.PROPERTY_ID_02);
        IntProperty heightProperty = (IntProperty) drawing.getProperty(DrawingProperties.PROPERTY_ID_03);

        // Without an image index, width or height, nothing can be written, so the drawing is
        // dropped without output.
        if (imageIndexProp == null || widthProperty == null || heightProperty == null) {
            drawing = null;
            return;
        }

        int imageIndex = imageIndexProp.getValue();
        // Each acquireImageSource is paired with releaseImageSource in the finally block, so the
        // source is released whether registerImage returns or throws.
        IImageSource source = context.getDocumentModel().acquireImageSource(imageIndex);

        String rId = null;
        try {
            rId = context.registerImage(source);
        } catch (Exception e) {
            // A failed registration is only printed, and rId stays null so that the check below
            // skips writing.
            e.printStackTrace();
            assert(false);
        } finally {
            context.getDocumentModel().releaseImageSource(imageIndex);
        }
        if (rId == null) {
            return;
        }

        // The context's current table depth is passed as the picture's docPr id.
        writePicture(xml, rId, context.getTableDepth(), widthProperty.getValue(), heightProperty.getValue());

        drawing = null;
    }

    /**
     * Maps the numeric horizontal positioning code from property 8 to the relativeFrom value
     * written in positionH; codes 0x00 to 0x07 are covered.
     */
    static final SparseArray<String> horizontalRelativeFrom = new SparseArray<String>();
    static {
        horizontalRelativeFrom.put(0x03, "character");
        horizontalRelativeFrom.put(0x02, "column");
        horizontalRelativeFrom.put(0x04, "insideMargin");
        horizontalRelativeFrom.put(0x06, "leftMargin");
        horizontalRelativeFrom.put(0x00, "margin");
        horizontalRelativeFrom.put(0x07, "outsideMargin");
        horizontalRelativeFrom.put(0x01, "page");
        horizontalRelativeFrom.put(0x05, "rightMargin");
    }

    /**
     * Maps the numeric vertical positioning code from property 10 to positionV's relativeFrom; it
     * holds 0x00 to 0x04 and 0x07 to 0x09, so 0x05 and 0x06 fall back to "page".
     */
    static final SparseArray<String> verticalRelativeFrom = new SparseArray<String>();
    static {
        verticalRelativeFrom.put(0x08, "bottomMargin");
        verticalRelativeFrom.put(0x04, "insideMargin");
        verticalRelativeFrom.put(0x03, "line");
        verticalRelativeFrom.put(0x00, "margin");
        verticalRelativeFrom.put(0x07, "outsideMargin");
        verticalRelativeFrom.put(0x01, "page");
        verticalRelativeFrom.put(0x02, "paragraph");
        verticalRelativeFrom.put(0x09, "topMargin");
    }

}
