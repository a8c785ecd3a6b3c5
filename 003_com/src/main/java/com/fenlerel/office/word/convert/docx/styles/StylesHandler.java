/*
 * Drives parsing of the styles root element. Child elements are routed through a swappable
 * dispatcher, and each completed style is handed to the style sink. The first dispatcher sends
 * docDefaults to the shared defaults handler. The first child with any other name installs a
 * dispatcher that starts the single reused style handler for style elements and skips everything
 * else. When a style child ends, onChildEnd copies the entry's name onto a style that has none and
 * adds the entry to the sink.
 */
package com.fenlerel.office.word.convert.docx.styles;

import com.fenlerel.office.OOXML.ElementDispatcher;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.SimpleElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.StyleEntry;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.StyleSink;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class StylesHandler extends SimpleElementHandler
{
    /**
     * Held weakly, so the sink must stay reachable elsewhere for the whole parse.
     */
    protected WeakReference<StyleSink> documentRef;
    protected ElementDispatcher currentDispatcher;
    protected StyleHandler styleHandler;
    protected DocDefaultsHandler docDefaultsHandler;

    public StylesHandler(DocxIdResolver resolver, StyleSink stylesheet)
    {
        super("styles");
        assert resolver != null;

        documentRef = new WeakReference<StyleSink>(stylesheet);
        // Parsing starts in the state that still accepts docDefaults.
        currentDispatcher = new StylesRootDispatcher(this);

        styleHandler = new StyleHandler(resolver);
        docDefaultsHandler = new DocDefaultsHandler(stylesheet, resolver);
    }

    @Override
    public void onChildStart(BaseOoxmlHandler view, String fqName, Attributes attrs) throws OOXMLException
    {
        currentDispatcher.dispatch(view, fqName, attrs);
    }

    @Override
    public void onChildEnd(BaseOoxmlHandler view, ParseState child) throws OOXMLException
    {
        super.onChildEnd(view, child);
        if(child instanceof StyleHandler)
        {
            StyleEntry style = ((StyleHandler)child).currentStyle;
            // When no name child set a name on the style, the entry's name fills it.
            if(style != null && style.style != null && style.style.getName() == null)
                style.style.setName(style.name);
            // addStyle is reached even when the entry or its style is null; the checks above guard
            // only the name fallback.
            documentRef.get().addStyle(style);
        }
    }

    static class StylesRootDispatcher implements ElementDispatcher
    {
        /**
         * The dispatcher holds its handler weakly, while the handler holds the dispatcher
         * strongly.
         */
        WeakReference<StylesHandler> stylesRef;

        public StylesRootDispatcher(StylesHandler handler)
        {
            stylesRef = new WeakReference<StylesHandler>(handler);
        }

        @Override
        public void dispatch(BaseOoxmlHandler view, String fqName, Attributes attrs) throws OOXMLException
        {
            StylesHandler handler = stylesRef.get();
            String localName = handler.getLocalName(fqName, view);
            if(localName.compareTo("docDefaults") == 0)
                handler.startChild(handler.docDefaultsHandler, view, fqName, attrs);
            else
            {
                // from the first other child on, only style elements are handled
                StyleDispatcher styleDispatcher = new StyleDispatcher(handler);
                // The element that triggered the switch is handed to the new dispatcher as well,
                // so a style that appears as the first child is still parsed.
                styleDispatcher.dispatch(view, localName, attrs);
                handler.currentDispatcher = styleDispatcher;
            }
        }
    }

    static class StyleDispatcher implements ElementDispatcher
    {
        WeakReference<StylesHandler> stylesRef;

        public StyleDispatcher(StylesHandler handler)
        {
            stylesRef = new WeakReference<StylesHandler>(handler);
        }

        @Override
        public void dispatch(BaseOoxmlHandler view, String fqName, Attributes attrs) throws OOXMLException
        {
            StylesHandler handler = stylesRef.get();
            String localName = handler.getLocalName(fqName, view);
            // The one styleHandler instance is restarted for each style element, which is why
            // onChildEnd reads its currentStyle immediately.
            if(localName.compareTo("style") == 0)
                handler.startChild(handler.styleHandler, view, fqName, attrs);
            else
                view.redirectToSkip();
        }
    }
}
