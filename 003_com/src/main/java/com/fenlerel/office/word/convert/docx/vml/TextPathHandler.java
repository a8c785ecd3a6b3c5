/*
 * Reads a VML textpath element's attributes into a new TextPathProperties table and hands it to a
 * TextPathCallback. The string attribute becomes id 2501, selected entries of the CSS-like style
 * attribute become font-family and letter flags, and the span the writer context produces for the
 * attributes is stored as id 2500. The callback fires at the end of startElement, as soon as the
 * attributes are read; no end or child handling is defined here.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.TextPathProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TextPathHandler extends ElementHandler {
    protected WeakReference<DocxWriterContext> ctx;
    protected WeakReference<TextPathCallback> callback;
    protected TextPathProperties textPathProperties;
    protected ArrayList<UnknownDataElement> unknownData;

    public static interface TextPathCallback {
        /**
         * Called once parsing of &lt;v:textpath/&gt; has finished.
         * @param textPathProperties details of the text path.
         */
        void onTextPathReady(TextPathProperties textPathProperties);
    }

    /**
     * Both collaborators are held weakly and dereferenced without null checks, so the caller keeps
     * them alive during parsing.
     */
    public TextPathHandler(DocxWriterContext ctx, TextPathCallback callback) {
        super(-5, "textpath");

        assert (null != ctx);
        this.ctx = new WeakReference<DocxWriterContext>(ctx);

        assert (null != callback);
        this.callback = new WeakReference<TextPathCallback>(callback);
    }

    @Override
    public void startElement(String str, Attributes attributes, BaseOoxmlHandler hndlr) throws OOXMLException {
        super.startElement(str, attributes, hndlr);
        textPathProperties = textPathProperties = new TextPathProperties();
        String string = getAttribute(attributes, "string", hndlr);
        if (string != null) {
            textPathProperties.setProperty(2501, new StringProperty(string));
        }
        String style = getAttribute(attributes, "style", hndlr);
        if (style != null) {
            // style is split on ";" and each entry on ":"; an entry with no colon, or with a
            // second colon in its value, is skipped. Names are compared case-insensitively, but
            // neither the name nor any value other than font-family is trimmed first.
            String[] names = style.split(";");
            for (int i =0; i < names.length; i++) {
                String pair[] = names[i].split(":");
                if (pair.length == 2) {
                    if (pair[0].equalsIgnoreCase("font-family")) {
                        pair[1] = pair[1].trim();
                        // One leading and one trailing double quote are removed after trimming,
                        // e.g. "\"My Font\"" becomes My Font; single quotes are kept.
                        if (pair[1].startsWith("\""))
                            pair[1] = pair[1].substring(1, pair[1].length());
                        if (pair[1].endsWith("\""))
                            pair[1] = pair[1].substring(0, pair[1].length()-1);

                        textPathProperties.setProperty(2503, new StringProperty(pair[1]));
                    } else if (pair[0].equalsIgnoreCase("font-style")) {
                        // font-style: bold and font-weight: bold both set id 2504, only
                        // font-style: italic sets id 2505, and other values set nothing; neither
                        // flag is ever set to false here.
                        if (pair[1].equalsIgnoreCase("bold")) {
                            textPathProperties.setProperty(2504, BooleanProperty.trueValue);
                        } else if (pair[1].equalsIgnoreCase("italic")) {
                            textPathProperties.setProperty(2505, BooleanProperty.trueValue);
                        }
                    } else if (pair[0].equalsIgnoreCase("v-same-letter-heights")) {
                        ValueParser.setBooleanProperty(pair[1], textPathProperties, 2507);
                    } else if (pair[0].equalsIgnoreCase("v-rotate-letters")) {
                        ValueParser.setBooleanProperty(pair[1], textPathProperties, 2506);
                    } else if (pair[0].equalsIgnoreCase("font-weight")) {
                        if (pair[1].equalsIgnoreCase("bold")) {
                            textPathProperties.setProperty(2504, BooleanProperty.trueValue);
                        }
                    }
                }
            }
        }

        unknownData = new ArrayList<UnknownDataElement>();
        try {
            // The two positions bracket onAttributes exactly; the property holds the start and
            // endPos - startPos, with IOException rethrown as OOXMLException.
            int startPos = ctx.get().getCurrentPosition();
            ctx.get().onAttributes(attributes);
            int endPos = ctx.get().getCurrentPosition();
            SimpleUnknownDataProperty prop = new SimpleUnknownDataProperty(DocxPropertyIds.unknownPropId8, startPos, endPos - startPos);

            textPathProperties.setProperty(2500, prop);
        } catch (IOException ex) {
            throw new OOXMLException(ex);
        }

        // Called from startElement, so the receiver gets the table at the element's start, with
        // the attribute span already set.
        callback.get().onTextPathReady(textPathProperties);
    }

}
