package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLParser;
import com.fenlerel.office.OOXML.values.IntValue;

import org.xml.sax.Attributes;

/**
 * Leaf handler for pgNumType. Only the start attribute is read; any others are ignored.
 */
public class PageNumTypeHandler extends ElementHandler
{
    public interface PageNumTypeListener
    {
        public void setStartPageNumber(int start);
    }
 
    protected PageNumTypeListener numTypeListener;

    public PageNumTypeHandler(PageNumTypeListener listener)
    {
        super("pgNumType");
        numTypeListener = listener;
    }

    @Override
    public void startElement(String uri, Attributes attrs, OOXMLParser parser)
        throws OOXMLException
    {
        super.startElement(uri, attrs, parser);
        
        // If start is absent the listener is never called, so the start page number stays as the
        // listener had it.
        String startStr = getAttribute(attrs, "start", parser);
        if (startStr != null )
        {
            IntValue helper = new IntValue();
            helper.parseString(startStr);
            numTypeListener.setStartPageNumber(helper.getValue());
        }
    }
}
