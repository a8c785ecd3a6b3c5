/*
 * Turns a highlight element's val into a HighlightProperty. open finds the name's position in
 * colorNames, converts that index with HighlightProperty.fromIndex and passes the result to the
 * listener. The listener is held only weakly, so whoever owns it has to keep it reachable while
 * parsing.
 */
package com.fenlerel.office.word.convert.docx.common;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * A run's highlight (highlight): its val names one of the highlight colors, in the order of the
 * model's highlight indexes (none, black, blue ... lightGray). Another name leaves it unset.
 */
public class HighlightHandler extends ElementHandler
{
    public interface HighlightListener
    {
        void setHighlight(HighlightProperty highlight);
    }

    protected static final String[] colorNames = {
        "none", "black", "blue", "cyan", "green", "magenta", "red", "yellow", "white", "darkBlue",
        "darkCyan", "darkGreen", "darkMagenta", "darkRed", "darkYellow", "darkGray", "lightGray" };

    /**
     * Weak, so this handler alone does not keep its listener alive.
     */
    protected WeakReference<HighlightListener> listenerRef;

    public HighlightHandler(String elementName, HighlightListener listener)
    {
        super(elementName);
        assert listener != null;
        listenerRef = new WeakReference<HighlightListener>(listener);
    }

    @Override
    public void open(String name, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException
    {
        super.open(name, attrs, parser);
        String val = getAttributeValue(attrs, "val", parser);
        // Without val nothing is reported, and the listener keeps whatever highlight it already
        // had.
        if (val == null)
            return;
        for (int i = 0; i < colorNames.length; i++)
        {
            // Matching is exact and case-sensitive: "yellow" gives index 7, while "Yellow" matches
            // nothing.
            if (colorNames[i].compareTo(val) == 0)
            {
                listenerRef.get().setHighlight(HighlightProperty.fromIndex(i));
                // The names are distinct, so at most one can match, and the search stops there.
                return;
            }
        }
    }
}
