/*
 * Collects the tab stops of a tabs element and hands them to the listener as one TabsProperty when
 * the element ends. startElement starts a new list. handleOther turns each tab child that has both
 * val and pos into a TabElement of alignment, position and leader codes, and endElement passes the
 * list on in document order. Every child, whether tab or not, is skipped after its attributes are
 * read.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TabsHandler extends ElementHandler
{
    public static interface TabsListener
    {
        void setTabs(TabsProperty tp);
    }

    protected WeakReference<TabsListener> lref;
    /**
     * Replaced by startElement for each tabs element, so handleOther and endElement rely on
     * startElement having run first; an empty tabs element still yields an empty TabsProperty.
     */
    protected ArrayList<TabElement> tabElements;

    public TabsHandler(TabsListener listener)
    {
        super("tabs");

        assert listener != null;
        lref = new WeakReference<TabsListener>(listener);
    }

    public void handleOther(BaseOoxmlHandler handler, String tagName, Attributes atts)
    {
        if (getLocalName(tagName, handler).compareTo("tab") == 0)
        {
            String val = getAttribute(atts, "val", handler);
            String pos = getAttribute(atts, "pos", handler);

            // A tab missing val or pos adds nothing, but it is still skipped below.
            if (val != null && pos != null)
            {
                String leader = getAttribute(atts, "leader", handler);
                int leaderType = 0;

                // Leader codes are: absent 0, none 1, dot 2, hyphen 3, underscore 4, heavy 5,
                // middleDot 6. An unknown leader fails the assertion when assertions are on and
                // otherwise gives 1, the same code as none.
                if (leader == null)
                    leaderType = 0;
                else if (leader.compareTo("none") == 0)
                    leaderType = 1;
                else if (leader.compareTo("dot") == 0)
                    leaderType = 2;
                else if (leader.compareTo("hyphen") == 0)
                    leaderType = 3;
                else if (leader.compareTo("underscore") == 0)
                    leaderType = 4;
                else if (leader.compareTo("heavy") == 0)
                    leaderType = 5;
                else if (leader.compareTo("middleDot") == 0)
                    leaderType = 6;
                else
                {
                    assert false;
                    leaderType = 1;
                }

                // The position is read as signed decimal, so "0720" gives 720. A tab whose
                // position is not a number is dropped.
                int position;
                try
                {
                    position = Integer.parseInt(pos);
                }
                catch (NumberFormatException e)
                {
                    handler.redirectToSkip();
                    return;
                }

                // Alignment codes are: clear 0, left 1, center 2, right 3, decimal 4, bar 5, num
                // 6. An unknown val keeps the default of 1, the left code, when assertions are
                // off.
                int alignment = 1;

                if (val.compareTo("clear") == 0)
                    alignment = 0;
                else if (val.compareTo("left") == 0)
                    alignment = 1;
                else if (val.compareTo("center") == 0)
                    alignment = 2;
                else if (val.compareTo("right") == 0)
                    alignment = 3;
                else if (val.compareTo("decimal") == 0)
                    alignment = 4;
                else if (val.compareTo("bar") == 0)
                    alignment = 5;
                else if (val.compareTo("num") == 0)
                    alignment = 6;
                else
                    assert false;

                // For example, val="center" pos="4320" leader="dot" adds TabElement(2, 4320, 2).
                tabElements.add(new TabElement(alignment, position, leaderType));
            }
        }

        // Skipping here covers every child, so the content of a tab is never dispatched further.
        handler.redirectToSkip();
    }

    public void startElement(String tagName, Attributes attrs, BaseOoxmlHandler handler)
        throws OOXMLException
    {
        super.startElement(tagName, attrs, handler);

        tabElements = new ArrayList<TabElement>();
    }

    @Override
    protected void endElement(BaseOoxmlHandler handler) throws OOXMLException
    {
        super.endElement(handler);

        TabsListener listener = lref.get();
        // The listener is held weakly and asserted non-null at construction; it receives one
        // TabsProperty per tabs element.
        listener.setTabs(new TabsProperty(tabElements));
    }
}
