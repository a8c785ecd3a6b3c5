/*
 * Parses the width, height and orientation attributes of a pgSz element and sends each one that is
 * present to a PageSizeListener as soon as it is read.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseContext;

import org.xml.sax.Attributes;

public class PageSizeHandler extends com.fenlerel.office.OOXML.ElementHandler 
{
    static public interface PageSizeListener {
        void setLandscape (boolean value);
        void setWidth (int value);
        void setHeight (int value);
    }

    protected PageSizeListener listener;

    public PageSizeHandler (PageSizeListener listener)
    {
        super ("pgSz");
        this.listener = listener;
    }
    
    @Override
    public void startElement(String uri, Attributes atts, ParseContext context) 
    {
        super.startElement(uri, atts, context);
                        
        // Attributes are looked up by qualified name, built from the prefix the context gives for
        // namespace -1 joined to the local name.
        String prefix = context.getNamespace(-1).getPrefix();

        com.fenlerel.office.OOXML.values.IntValue value;
        // One IntValue is reused for both numbers: the width is read out before the value is
        // parsed again for the height.
        value = new com.fenlerel.office.OOXML.values.IntValue();
                
        String str = atts.getValue(prefix + "w");
        if (str != null) {
            value.parse(str);
            listener.setWidth((Integer)value.getValue());
        }
        str = atts.getValue(prefix + "h");
        if (str != null) {
            value.parse(str);
            listener.setHeight((Integer)value.getValue());
        }
        str = atts.getValue(prefix + "orient");
        // Orientation must be exactly landscape or portrait, compared case-sensitively; any other
        // value throws an OOXMLException after the width and height have already been sent.
        if (str != null) {
            if (str.compareTo("landscape") ==  0)
                listener.setLandscape(true);
            else if (str.compareTo("portrait") ==  0)    
                listener.setLandscape(false);                
            else
                throw new OOXMLException();
        }
    }
}
