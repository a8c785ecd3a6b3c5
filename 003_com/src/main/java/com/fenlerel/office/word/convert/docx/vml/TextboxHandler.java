/*
 * Handles a VML textbox element: its inset and style attributes become graphics properties sent
 * straight to a TextboxCallback, and a txbxContent child goes to a TxbxContentHandler sharing that
 * callback, while other children are skipped. Nothing is collected in this class; every result
 * leaves through callback.setProperty, ending with the span the writer context produces for the
 * attributes, reported as GraphicsProperties.unknownPropertyTwo. The textbox id arrives separately
 * through setTextboxId once the content handler finishes.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TextboxHandler extends ElementHandler {
    protected WeakReference<DocxWriterContext> ctx;

    protected WeakReference<TextboxCallback> callback;
    /**
     * Created once in the constructor and reused for every txbxContent child of this handler.
     */
    TxbxContentHandler txbxContentHandler;

    public static interface TextboxCallback {
        void setTextboxId(int textboxId);

        void setProperty(int propId, Property prop);
    }

    /**
     * The content handler gets the same ctx and callback, so the textbox id and the inset and
     * style properties reach one receiver.
     */
    public TextboxHandler(DocxWriterContext ctx, TextboxCallback callback) {
        super(-5, "textbox");

        assert (ctx != null);
        this.ctx = new WeakReference<DocxWriterContext>(ctx);

        assert (callback != null);
        this.callback = new WeakReference<TextboxCallback>(callback);
        txbxContentHandler = new TxbxContentHandler(ctx, callback);
    }


    /**
     * The local name is taken against the namespace with id -1, and only an exact, case-sensitive
     * match of txbxContent is delegated; any other child is skipped.
     */
    @Override
    public void onChildElement(BaseOoxmlHandler hndlr, String str, Attributes attributes) throws OOXMLException {
        String xstr = getLocalName(str, hndlr.findNamespaceById(-1));

        if (xstr.compareTo("txbxContent") == 0)
            delegate(txbxContentHandler, hndlr, str, attributes);
        else
            hndlr.redirectToSkip();
    }

    public void startElement(String str, Attributes attributes, BaseOoxmlHandler hndlr) throws OOXMLException {
        super.startElement(str, attributes, hndlr);
        String inset = getAttribute(attributes, "inset", hndlr);
        if (inset != null) {
            // inset lists up to four comma-separated lengths in the order left, top, right,
            // bottom; items past the fourth are ignored. An empty item, or one toEmuOrDefault
            // turns into -1, sends nothing for that side, so ",x" reports only the top inset,
            // provided x converts.
            String[] param = inset.split(",");
            for (int i=0; i<param.length;i++) {
                switch (i) {
                    case 0:
                        int left = -1;
                        if (param[0].length() > 0)
                            left = ValueParser.toEmuOrDefault(param[0], -1);

                        if (left != (-1)) {
                            callback.get().setProperty(GraphicsProperties.leftInset, IntProperty.valueOf(left));
                        }
                        break;
                    case 1:
                        int top = -1;
                        if (param[1].length() > 0)
                            top = ValueParser.toEmuOrDefault(param[1], -1);
                        if (top != (-1)) {
                            callback.get().setProperty(GraphicsProperties.topInset, IntProperty.valueOf(top));
                        }
                        break;
                    case 2:
                        int right = -1;
                        if (param[2].length() > 0)
                            right = ValueParser.toEmuOrDefault(param[2], -1);
                        if (right != (-1)) {
                            callback.get().setProperty(GraphicsProperties.rightInset, IntProperty.valueOf(right));
                        }
                        break;
                    case 3:
                        int bottom = -1;
                        if (param[3].length() > 0)
                            bottom = ValueParser.toEmuOrDefault(param[3], -1);
                        if (bottom != (-1)) {
                            callback.get().setProperty(GraphicsProperties.bottomInset, IntProperty.valueOf(bottom));
                        }
                        break;
                }
            }//for
        }
        String style = getAttribute(attributes, "style", hndlr);
        if (style != null) {
            // Keys and values are trimmed but compared case-sensitively. Only the exact value "t"
            // sets the properties.
            String[] rules = style.split(";");
            // Entries are split on ";" and then on ":"; an entry without exactly one colon is
            // skipped.
            for (int i = 0; i < rules.length; i++) {
                String[] keyValue = rules[i].split(":");
                if (keyValue.length == 2) {
                    if (keyValue[0].trim().equals("mso-fit-shape-to-text"))
                        if (keyValue[1].trim().equals("t")) {
                            callback.get().setProperty(GraphicsProperties.fitShapeToText, BooleanProperty.trueValue);
                            // The .doc writer takes its fit-to-text option (191) from filled.
                            callback.get().setProperty(GraphicsProperties.filled, BooleanProperty.trueValue);
                        }
                }//if
            }//for
        }//if
        // Reported last, after the inset and style properties; the span runs from the context
        // position before onAttributes to the position after it, with IOException rethrown as
        // OOXMLException.
        try {
            int startPos = ctx.get().getCurrentPosition();
            ctx.get().onAttributes(attributes);
            int endPos = ctx.get().getCurrentPosition();
            SimpleUnknownDataProperty prop = new SimpleUnknownDataProperty(DocxPropertyIds.unknownPropId8, startPos, endPos - startPos);

            callback.get().setProperty(GraphicsProperties.unknownPropertyTwo, prop);
        } catch (IOException ex) {
            throw new OOXMLException(ex);
        }

    }
}
