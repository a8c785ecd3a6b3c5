/*
 * Writes a run of spaces for an element whose c attribute gives the count.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;

import org.xml.sax.Attributes;

public class SpaceHandler extends MappedElementHandler
{
    public SpaceHandler()
    {
        super("tab");
    }

    @Override
    public void parseStart(String name, Attributes attrs, BaseOoxmlHandler context)
    {
        super.parseStart(name, attrs, context);
        OdtDocumentWriter writer = (OdtDocumentWriter)context.getWriter();
        
        String c = getAttributeValue(attrs, "c", -600, context);
        StringBuilder buffer = new StringBuilder();
        
        // One space is the default count.
        int count = 1;
        
        try
        {
            // If the attribute cannot be parsed, the exception is swallowed and count stays 1. For
            // example, c="3" writes three spaces.
            count = Integer.valueOf(c);
        }
        catch(Exception e)
        {
            if(DebugFlags.DEBUG)
                e.printStackTrace();
        }
        
        while(count > 0)
        {
            buffer.append(' ');
            --count;
        }
        
        // A zero or negative count leaves the buffer empty, so nothing is written.
        if(buffer.length() > 0)
            writer.writeText(buffer.toString());
	}

}
