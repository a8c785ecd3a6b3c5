/*
 * Collects the tab stops of a tabs element into a list and, when the element ends, hands them to a
 * TabsListener as one TabsProperty. startElement creates a fresh list, each tab child adds at most
 * one TabElement, and endElement sends the result, so the list belongs to a single tabs element.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TabsParser extends MappedElementHandler {

    /**
     * Replaced at every startElement; the same list object is handed to TabsProperty at the end.
     */
    protected ArrayList<TabElement> tabs;

    protected WeakReference<TabsListener> sink;

    public TabsParser(TabsListener _sink) {
        super("tabs");

        assert (_sink != null);
        sink = new WeakReference<TabsListener>(_sink);
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        // The listener is called after the base end handling and receives every tab collected, or
        // an empty list if none were valid.
        super.endElement(context);

        sink.get().setTabs(new TabsProperty(tabs));
    }

    @Override
    public void startElement(String uri, Attributes atts,
            BaseOoxmlHandler context) {
        super.startElement(uri, atts, context);
        // A new list per element keeps tabs from an earlier tabs element from carrying over.
        tabs = new ArrayList<TabElement>();
    }

    public static interface TabsListener {
        public void setTabs(TabsProperty p);
    }

    // Adds a tab stop for each "tab" child that has both "val" and "pos";
    // every child element is skipped afterwards.
    public void startChildElement(BaseOoxmlHandler context, String uri,
            Attributes atts) {
        // Defaults to 1, so an unknown val in a build with assertions off ends up as type 1, the
        // same as left.
        int type = 1;

        if (getLocalName(uri, context).compareTo("tab") == 0) {
            TabElement tabElement = null;

            String sValue = getAttribute(atts, "val", context);
            String sPosition = getAttribute(atts, "pos", context);

            // A tab lacking val or pos is dropped without a TabElement.
            if (sValue != null && sPosition != null) {
                int position = 0;
                int flags;

                String sLeader = getAttribute(atts, "leader", context);
                // A missing leader gives 0, while the explicit value none gives 1, so the two stay
                // apart.
                if (sLeader == null) {
                    flags = 0;
                } else if (sLeader.compareTo("none") == 0) {
                    flags = 1;
                } else if (sLeader.compareTo("dot") == 0) {
                    flags = 2;
                } else if (sLeader.compareTo("hyphen") == 0) {
                    flags = 3;
                } else if (sLeader.compareTo("underscore") == 0) {
                    flags = 4;
                } else if (sLeader.compareTo("heavy") == 0) {
                    flags = 5;
                } else if (sLeader.compareTo("middleDot") == 0) {
                    flags = 6;
                } else {
                    // An unknown leader fails the assertion when assertions are on; otherwise it
                    // falls back to 1, like none.
                    assert (false);
                    flags = 1;
                }

                // Integer.decode accepts a sign and hex or octal forms, so pos="720" gives 720 and
                // pos="-360" gives -360; a non-integer throws NumberFormatException before the tab
                // is added or the element is skipped.
                position = Integer.decode(sPosition).intValue();

                // Codes: clear 0, left 1, center 2, right 3, decimal 4, bar 5, num 6; for example
                // val="right" with leader="dot" and pos="9360" adds TabElement(3, 9360, 2).
                if (sValue.compareTo("clear") == 0) {
                    type = 0;
                } else if (sValue.compareTo("left") == 0) {
                    type = 1;
                } else if (sValue.compareTo("center") == 0) {
                    type = 2;
                } else if (sValue.compareTo("right") == 0) {
                    type = 3;
                } else if (sValue.compareTo("decimal") == 0) {
                    type = 4;
                } else if (sValue.compareTo("bar") == 0) {
                    type = 5;
                } else if (sValue.compareTo("num") == 0) {
                    type = 6;
                } else {
                    assert (false);
                }

                tabElement = new TabElement(type, position, flags);
                tabs.add(tabElement);
            }
        }
        // Runs for every child, tab or not, so nothing nested inside a child is ever handled.
        context.skipElement();
    }

}
