/*
 * Starts the document background. On the background element it stores a fresh FillProperties as
 * document property 606, holding the parsed color under key 2221 when present, and tells the
 * context that the background was parsed. A nested element whose local name is background goes to
 * a BackgroundFillHandler, which adds its attributes to that stored fill. Every other nested
 * element is skipped.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ParentElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.vml.FillHandler;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BackgroundHandler extends ParentElementHandler implements FillHandler.FillListener {
    protected WeakReference<DocxContext> document;
    protected BackgroundFillHandler fillHandler;

    public BackgroundHandler(DocxContext document) {
        super("background");
        assert document != null;
        this.document = new WeakReference<>(document);
        this.fillHandler = new BackgroundFillHandler(document);
    }

    public void dispatchBackground(ParseContext ctx, String uri, Attributes attributes) {
        // Only the nested background element is handled, anything else is skipped
        if (stripPrefix(uri, ctx.getNamespace(-5)).compareTo("background") == 0) {
            delegateElement(this.fillHandler, ctx, uri, attributes);
        } else {
            ctx.skipElement();
        }
    }

    @Override
    public void startElement(String uri, Attributes attributes, ParseContext ctx) {
        super.startElement(uri, attributes, ctx);
        DocxContext ctx2 = this.document.get();
        FillProperties bfi = new FillProperties();
        ColorProperty clr = ColorAttributes.parseColor(attributes, ctx, "color", ctx2.getContextSource());
        if (clr != null) {
            bfi.putProperty(2221, clr);
        }
        // This store must come before the nested element is dispatched, because
        // BackgroundFillHandler reads key 606 and casts it to ContainerProperty.
        ctx2.setDocumentProperty(606, new ContainerProperty(bfi));
        ctx2.onBackgroundParsed();
    }

    @Override
    public void onFillParsed(FillProperties fi) {
        // Stores a new container wrapping the given fill under 606, in place of the one built in
        // startElement.
        this.document.get().setDocumentProperty(606, new ContainerProperty(fi));
    }
}
