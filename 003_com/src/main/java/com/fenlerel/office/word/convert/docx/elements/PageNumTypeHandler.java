/*
 * Reads the start attribute of a pgNumType element, parses it as an int with IntegerProperty and
 * passes it to the listener as the starting page number. When the attribute is absent, the
 * listener is not called.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.properties.IntegerProperty;

import org.xml.sax.Attributes;

public class PageNumTypeHandler extends ElementHandler
{
    public interface PageNumTypeListener
    {
        public void setStartPageNumber(int start);
    }
 
    protected PageNumTypeListener numTypeListener;

    /**
     * The listener is used without a null check, so it must be set whenever the element can carry
     * a start attribute.
     */
    public PageNumTypeHandler(PageNumTypeListener listener)
    {
        super("pgNumType");
        numTypeListener = listener;
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler parser)
        throws OOXMLException
    {
        super.startElement(uri, attrs, parser);
        
        String startStr = getAttribute(attrs, "start", parser);
        if (startStr != null )
        {
            IntegerProperty helper = new IntegerProperty();
            helper.parseString(startStr);
            numTypeListener.setStartPageNumber(helper.getValue());
        }
    }
}
