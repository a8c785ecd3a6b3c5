/*
 * Reports a pgSz element's page width, height and orientation to a PageSizeListener. The w and h
 * attributes are parsed as ints, and the setters are called in that order. The orient attribute is
 * then mapped to a boolean. Each attribute is looked up by the prefixed name from the parser's
 * namespace, and absent ones produce no call.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.properties.IntegerProperty;

import org.xml.sax.Attributes;

public class PageSizeHandler extends ElementHandler
{
    public interface PageSizeListener
    {
        public void setLandscape(boolean value);
        public void setWidth(int width);
        public void setHeight(int height);
    }

    protected PageSizeListener pageSizeListener;

    public PageSizeHandler(PageSizeListener pageSizeListener)
    {
        super("pgSz");
        this.pageSizeListener = pageSizeListener;
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler parser)
        throws OOXMLException
    {
        super.startElement(uri, attrs, parser);

        String wPrefix = parser.findNamespaceById(-1).getPrefix();

        // A single IntegerProperty serves both w and h; each value is passed on right after it is
        // parsed.
        IntegerProperty helper = new IntegerProperty();

        // width
        String wStr = attrs.getValue(wPrefix + "w");
        if (wStr != null)
        {
            helper.parseString(wStr);
            pageSizeListener.setWidth(helper.getValue());
        }

        // height
        String hStr = attrs.getValue(wPrefix + "h");
        if (hStr != null)
        {
            helper.parseString(hStr);
            pageSizeListener.setHeight(helper.getValue());
        }

        // orient
        String orientStr = attrs.getValue(wPrefix + "orient");
        if (orientStr != null)
        {
            // compareTo equal to 0 is an exact, case-sensitive match, so a value such as
            // "Landscape" fails both tests and throws. Width and height have already been reported
            // by then, so the listener may hold partial data from this element.
            if (orientStr.compareTo("landscape") == 0)
            {
                pageSizeListener.setLandscape(true);
            }
            else if (orientStr.compareTo("portrait") == 0)
            {
                pageSizeListener.setLandscape(false);
            }
            else
            {
                throw new OOXMLException();
            }
        }
    }
}
