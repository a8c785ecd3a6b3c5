/*
 * Reads the margin attributes of a pgMar element (top, right, bottom, left, header, footer and
 * gutter). Each attribute that is present is parsed as an integer and reported through the
 * matching PageMarginListener setter. A missing attribute triggers no call, so the listener keeps
 * whatever value it already had for it.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.OOXML.values.IntegerValue;

import org.xml.sax.Attributes;

public class PageMarginHandler extends ElementHandler
{
    public interface PageMarginListener
    {
        void setTop(int top);
        void setRight(int right);
        void setBottom(int bottom);
        void setLeft(int left);
        void setHeader(int header);
        void setFooter(int footer);
        void setGutter(int gutter);
    }

    @Override
    public void startElement(String namespaceURI, Attributes attributes, final ParseContext context)
    {
        super.startElement(namespaceURI, attributes, context);

        // Attributes are looked up by qualified name, so each name is this prefix followed by the
        // attribute's local name.
        String prefix = context.getNamespace( -1 ).getPrefix();

        // One IntegerValue serves all seven attributes. Each parse replaces the previous value,
        // and that value is read right after parsing, so nothing carries over to the next
        // attribute.
        IntegerValue twips = new IntegerValue();

        String top = attributes.getValue( prefix + "top" );
        if( top != null )
        {
            twips.parse( top );
            listener.setTop((Integer) twips.getValue());
        }

        String right = attributes.getValue( prefix + "right" );
        if( right != null )
        {
            twips.parse( right );
            listener.setRight((Integer) twips.getValue());
        }

        String bottom = attributes.getValue( prefix + "bottom" );
        if( bottom != null )
        {
            twips.parse( bottom );
            listener.setBottom((Integer) twips.getValue());
        }

        String left = attributes.getValue( prefix + "left" );
        if( left != null )
        {
            twips.parse( left );
            listener.setLeft((Integer) twips.getValue());
        }

        String header = attributes.getValue( prefix + "header" );
        if( header != null )
        {
            twips.parse( header );
            listener.setHeader((Integer) twips.getValue());
        }

        String footer = attributes.getValue( prefix + "footer" );
        if( footer != null )
        {
            twips.parse( footer );
            listener.setFooter((Integer) twips.getValue());
        }

        String gutter = attributes.getValue( prefix + "gutter" );
        if( gutter != null )
        {
            twips.parse( gutter );
            listener.setGutter((Integer) twips.getValue());
        }
    }

    protected PageMarginListener listener;

    public PageMarginHandler(PageMarginListener listener)
    {
        super( "pgMar" );
        this.listener = listener;
    }
}
