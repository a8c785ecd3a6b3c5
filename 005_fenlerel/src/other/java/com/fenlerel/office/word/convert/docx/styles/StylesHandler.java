/*
 * Dispatches the children of the styles element. A docDefaults child goes to the defaults handler.
 * The first child that is not docDefaults switches dispatch to a mode that accepts only style
 * elements. Each finished style takes its fallback name if it has no name, and is then added to
 * the document. One StyleHandler and one DocDefaults instance are reused for all children.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.ElementEndContext;
import com.fenlerel.office.OOXML.ElementListener;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.OOXML.ContainerHandler;
import com.fenlerel.office.word.convert.docx.DocumentRef;
import com.fenlerel.office.word.convert.docx.ParserContext;
import com.fenlerel.office.word.convert.docx.StyleEntry;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * This contexthandler parses a "styles" document.
 *
 */
public class StylesHandler extends ContainerHandler {
    /**
     * Initial dispatcher. On the first element that is not docDefaults, it creates a
     * StyleChildHandler, passes it that element and installs it as elementHandler. From then on,
     * later docDefaults elements are skipped instead of parsed.
     */
    static class StylesChildHandler implements ElementListener {
        WeakReference<StylesHandler> stylesRef;

        /**
         * StylesChildHandler constructor.
         */
        public StylesChildHandler(StylesHandler styles) {
            stylesRef = new WeakReference<StylesHandler>(styles);
        }

        @Override
        public void onElement(ParseContext context, String ns, Attributes attrs) {
            StylesHandler styles = stylesRef.get();
            String localName = styles.getLocalName(ns, context);

            if (localName.compareTo("docDefaults") == 0) {
                styles.startChildElement(styles.docDefaultsHandler, context, ns, attrs);
            } else {
                StyleChildHandler childHandler = new StyleChildHandler(styles);
                childHandler.onElement(context, localName, attrs);

                styles.elementHandler = childHandler;
            }
        }

    }

    /**
     * Starts the shared style handler for style elements and skips every other element through
     * context.skipElement.
     */
    static class StyleChildHandler implements ElementListener {
        WeakReference<StylesHandler> stylesRef;

        /**
         * StyleChildHandler constructor.
         */
        public StyleChildHandler(StylesHandler styles) {
            stylesRef = new WeakReference<StylesHandler>(styles);
        }

        @Override
        public void onElement(ParseContext context, String ns, Attributes attrs) {
            StylesHandler styles = stylesRef.get();

            if (styles.getLocalName(ns, context).compareTo("style") == 0) {
                styles.startChildElement(styles.styleHandler, context, ns, attrs);
            } else {
                context.skipElement();
            }
        }

    }

    /**
     * Current dispatcher used by handleElement; it starts as a StylesChildHandler and is swapped
     * for a StyleChildHandler on the first child that is not docDefaults.
     */
    protected ElementListener elementHandler;

    protected StyleHandler styleHandler;
    protected DocDefaults docDefaultsHandler;
    /**
     * Held weakly and used only to add each finished style entry.
     */
    protected WeakReference<DocumentRef> docRef;

    /**
     * StylesHandler constructor.
     */
    public StylesHandler(ParserContext context, DocumentRef doc) {
        super("styles");

        assert (context != null);

        docRef = new WeakReference<DocumentRef>(doc);

        elementHandler = new StylesChildHandler(this);
        styleHandler = new StyleHandler(context);
        docDefaultsHandler = new DocDefaults(doc, context);
    }

    /**
     * end element handler
     */
    @Override
    public void endChildElement(ParseContext context, ElementEndContext elCtx) {
        super.endChildElement(context, elCtx);

        // Only style elements are collected here; the defaults handler reports to the document in
        // its own endElement.
        if (elCtx instanceof StyleHandler) {
            StyleEntry currentStyle = ((StyleHandler) elCtx).currentStyle;

            if (currentStyle != null) {
                // A style left unnamed takes the entry's fallback name before it is added.
                if ((currentStyle.style != null) && (currentStyle.style.getName() == null))
                    currentStyle.style.setName(currentStyle.fallbackName);
            }

            docRef.get().addStyle(currentStyle);
        }
    }

    /**
     * Every child element of styles goes through whichever dispatcher is current.
     */
    public void handleElement(ParseContext context, String ns, Attributes atts) {
        elementHandler.onElement(context, ns, atts);
    }

}
