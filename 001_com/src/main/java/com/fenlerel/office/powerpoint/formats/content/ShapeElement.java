/*
 * Base handler for drawn shapes that carry text. The constructor binds "p" and "list" child
 * handlers to shapeBuilder's list state. startElement resets that state and sets its vertical
 * alignment from the style stack, and the child elements fill it. endElement ensures there is at
 * least one paragraph, then has the state's shape builder create the shape on the current slide
 * and register it before the base handler finishes.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.drawing.model.text.ListEntry;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;
import com.fenlerel.office.powerpoint.formats.odp.ShapeConverter;

import java.util.HashMap;

import org.apache.poi.hslf.model.p;
import org.apache.poi.hslf.model.w;
import org.xml.sax.Attributes;

public class ShapeElement extends FrameHandler {

    private ListState textBuilder;
    /**
     * Shared parse state, taken in startElement and read again in endElement.
     */
    private OdpSlideShowState context;

    public ShapeElement(String nodeName) {
        super(nodeName);

        HashMap childLoaders = new HashMap<>();
        childLoaders.put("p", new ParagraphHandler(shapeBuilder.getListState()));
        childLoaders.put("list", new ListHandler(shapeBuilder.getListState()));
        namespaceHandlers.put(-600, childLoaders);
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(uri, attributes, context);
        this.context = (OdpSlideShowState) context.getState();
        this.styles = this.context.getStyleStack();

        // Cached here so endElement checks the same list state the children filled.
        textBuilder = shapeBuilder.getListState();
        textBuilder.reset();

        String anchor = styles.getPropertyValue(StyleProperty.TEXTAREA_VERTICAL_ALIGN);
        textBuilder.setVerticalAlignment(anchor);
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        // A shape with no parsed text still gets one paragraph. On a p-type slide it receives the
        // host's placeholder text for the builder's crop alignment, but only when the builder is
        // cropped. On other slides it gets an empty entry.
        if ((textBuilder.getParagraphs().isEmpty() == true)) {
            textBuilder.addParagraph();
            ListEntry listEntry = ListState.parseRunStyle(styles);

            if (this.context.getCurrentSlide() instanceof p) {
                if (this.context.getShapeBuilder().isCropped()) {
                    int alignment = ShapeConverter.mapAlignment(this.context.getShapeBuilder().getCropX());
                    CharSequence text = this.context.getHost().getPlaceholderText(alignment);

                    textBuilder.addEntry(text.toString(), listEntry);
                }
            } else {
                textBuilder.addEntry("", listEntry);
            }
        }

        OdpSlideShowState state = (OdpSlideShowState) context.getState();
        w shape = state.getShapeBuilder().createShape(state.getCurrentSlide());
        state.addShape(shape);

        super.endElement(context);
    }

    @Override
    protected String defaultFillColorName() {
        return "#99ccff";
    }

    @Override
    protected String defaultFillStyleName() {
        return "solid";
    }
}
