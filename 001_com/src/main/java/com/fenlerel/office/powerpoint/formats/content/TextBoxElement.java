/*
 * Collects a text box's paragraphs into a shared ListState and turns them into a shape of type
 * 202. startElement turns on text wrapping in the shape builder, clears the list state and sets
 * its vertical alignment, and child p and list handlers fill it. endElement adds a fallback
 * paragraph when none was parsed, then creates and registers the shape. On a p-type slide with
 * crop type 8, it hands the list state to the shared state as master text, which
 * PageElement.addPlaceholder later reads.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.drawing.model.text.ListEntry;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;
import com.fenlerel.office.powerpoint.formats.odp.ShapeConverter;

import java.util.HashMap;

import org.apache.poi.hslf.model.p;
import org.apache.poi.hslf.model.w;
import org.xml.sax.Attributes;

public class TextBoxElement extends MappedElementHandler {

    private StyleStack styleContext;
    private OdpSlideShowState context;
    private ListState textBuilder;

    public TextBoxElement(ListState text) {
        super("text-box");
        textBuilder = text;

        HashMap childLoaders = new HashMap<>();
        childLoaders.put("p", new ParagraphHandler(textBuilder));
        childLoaders.put("list", new ListHandler(textBuilder));
        namespaceHandlers.put(-600, childLoaders);
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(uri, attributes, context);
        this.context = (OdpSlideShowState) context.getState();
        this.styleContext = this.context.getStyleStack();
        this.context.getShapeBuilder().setWrapText(true);
        textBuilder.reset();

        String anchor = styleContext.getPropertyValue(StyleProperty.TEXTAREA_VERTICAL_ALIGN);
        textBuilder.setVerticalAlignment(anchor);
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        super.endElement(context);

        // Same fallback as ShapeElement: placeholder text on a cropped p-type slide, an empty
        // entry on other slides, and nothing on an uncropped p-type slide.
        if ((textBuilder.getParagraphs().isEmpty() == true)) {
            textBuilder.addParagraph();
            ListEntry listEntry = ListState.parseRunStyle(styleContext);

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
        state.getShapeBuilder().setShapeType(202);
        w shape = state.getShapeBuilder().createShape(state.getCurrentSlide());
        state.addShape(shape);

        if ((this.context.getCurrentSlide() instanceof p)) {
            if ((this.context.getShapeBuilder().isCropped()) && (this.context.getShapeBuilder().getCropX() == 8)) {
                // The stored list must no longer belong to this handler, since the next
                // startElement resets textBuilder. So a new ListState replaces it in the builder,
                // and the child handlers are rebuilt to write into it.
                this.context.setMasterText(this.context.getCurrentSlide(), textBuilder);
                textBuilder = new ListState();
                state.getShapeBuilder().setListState(textBuilder);

                HashMap childLoaders = new HashMap<>();
                childLoaders.put("p", new ParagraphHandler(textBuilder));
                childLoaders.put("list", new ListHandler(textBuilder));
                namespaceHandlers.put(-600, childLoaders);
            }
        }
    }
}
