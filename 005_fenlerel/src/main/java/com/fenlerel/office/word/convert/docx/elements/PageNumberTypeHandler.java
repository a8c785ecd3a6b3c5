/*
 * Reads the start attribute of a pgNumType element, parses it as an integer and passes it to the
 * listener given at construction. An element without that attribute produces no callback.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.IntegerValue;

import org.xml.sax.Attributes;

public class PageNumberTypeHandler extends ElementHandler
{
    public interface PageNumberListener
    {
        void setStartNumber(int start);
    }

    @Override
    public void beginElement(String namespaceURI, Attributes attributes, final BaseOoxmlHandler context)
    {
        super.beginElement(namespaceURI, attributes, context);

        String start = getAttributeValue(attributes, "start", context);
        if( start != null )
        {
            // A fresh IntegerValue is parsed for each element, and its value is cast to Integer
            // before it is handed on.
            IntegerValue twips = new IntegerValue();
            twips.parse( start );
            listener.setStartNumber((Integer) twips.getValue());
        }
    }

    protected PageNumberListener listener;

    public PageNumberTypeHandler(PageNumberListener listener)
    {
        super( "pgNumType" );
        this.listener = listener;
    }
}
