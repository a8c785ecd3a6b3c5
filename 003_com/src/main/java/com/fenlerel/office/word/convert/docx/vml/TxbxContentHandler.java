/*
 * Parses a txbxContent element as an ordinary block container, then registers a new
 * TextboxProperties with the writer context and reports its id to the textbox callback.
 * startElement flushes the context's pending runs after the base start, and endElement adds the
 * textbox only after the base end has handled the content.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.BlockContainerHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TxbxContentHandler extends BlockContainerHandler {
    protected WeakReference<DocxWriterContext> ctx;

    protected WeakReference<TextboxHandler.TextboxCallback> callback;


    public TxbxContentHandler(DocxWriterContext ctx, TextboxHandler.TextboxCallback callback) {
        super("txbxContent", ctx);
        assert (ctx != null);
        this.ctx = new WeakReference<DocxWriterContext>(ctx);

        assert (callback != null);
        this.callback = new WeakReference<TextboxHandler.TextboxCallback>(callback);
    }

    public void startElement(String str, Attributes attributes, BaseOoxmlHandler hndlr) throws OOXMLException {
        super.startElement(str, attributes, hndlr);
        ctx.get().flushRuns();
    }

    @Override
    protected void endElement(BaseOoxmlHandler hndlr) throws OOXMLException {
        super.endElement(hndlr);
        TextboxProperties textboxProperties = new TextboxProperties();
        // addTextbox returning -1 means no id was given: neither id 1801 is set nor is the
        // callback told.
        int toxtboxId = ctx.get().addTextbox(textboxProperties);
        if (toxtboxId != (-1)) {
            textboxProperties.setProperty(1801, IntProperty.valueOf(toxtboxId));
            callback.get().setTextboxId(toxtboxId);
        }
    }

}
