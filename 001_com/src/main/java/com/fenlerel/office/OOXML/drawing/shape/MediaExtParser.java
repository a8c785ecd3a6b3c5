/*
 * Looks for a media child under a shape's extension elements and links its embedded resource to
 * the shape given at construction. The anonymous handler for ext reads the embed attribute.
 * Depending on flags already set on the shape, it registers the resource through NvPrHandler
 * either as an audio file or as a media link. Everything under ext is skipped.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapeInfo;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: MediaExtParser </p>
 * <p> Description: Parses the media extension of a shape and links the embedded media </p>
 **************************************/
public class MediaExtParser extends MappedElementHandler {

    public MediaExtParser(ShapeInfo shapeBuilder) {
        super(null);
        shape = shapeBuilder;
        ElementRule[] ch0 = {
            new ElementRule(-1, "ext", new MappedElementHandler(null) {
                @Override
                public void startChildElement(BaseOoxmlHandler context, String name, Attributes attlist) {
                    String prefixedName = getLocalName(name);
                    if ("media".equals(prefixedName)) {
                        String embedId = getNamespacedAttribute(attlist, "embed", -200, context);
                        // The hidden flag takes precedence: a shape with both flags set gets only
                        // an audio file, and a shape with neither flag is not linked.
                        if (shape.getHidden())
                            NvPrHandler.addAudioFile(context, embedId, shape);
                        else if (shape.getLocked())
                            NvPrHandler.addMediaLink(context, embedId, shape);
                    }
                    // Every child is skipped after it is inspected, media or not, so nothing below
                    // it is parsed.
                    context.skipElement();
                }
            })
        };
        childElements = ch0;
    }

    @Override
    public void startElement(String itemName, Attributes attlist, BaseOoxmlHandler ctx) {
        super.startElement(itemName, attlist, ctx);
    }

    @Override
    public void startChildElement(BaseOoxmlHandler ctx, String itemName, Attributes attlist) {
        super.startChildElement(ctx, itemName, attlist);
    }

    ShapeInfo shape;

}
