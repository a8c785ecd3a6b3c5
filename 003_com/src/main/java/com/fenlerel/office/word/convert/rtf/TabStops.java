/*
 * Collects the tab stops of the current paragraph. setTabAlignment and setTabLeader fill a pending
 * stop, and addTabPosition commits it as a TabElement and starts a new pending stop.
 * RtfDocumentConverter reads the list at endParagraph through getTabsProperty, clears it in
 * beginParagraph and clones the object in saveState.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.handlers.paragraph.TabSink;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;

import java.util.ArrayList;

public class TabStops implements TabSink, Cloneable
{
    /**
     * Null until the first addTabPosition and after reset; isEmpty tests for null.
     */
    private ArrayList<TabElement> tabElements;
    /**
     * For example, setTabAlignment(2), setTabLeader(1), addTabPosition(720) commits a TabElement
     * with alignment 2, position 720 and leader 1.
     */
    private TabStop currentTab;
    
    public Property getTabsProperty() {
        return new TabsProperty(this.tabElements);
    }
    
    @Override
    public Object clone() {
        // The copy is shallow: it shares the tabElements list and the pending stop with the
        // original. Since this class is Cloneable, the catch never runs and the result is never
        // null.
        Object clone = null;
        try {
            clone = super.clone();
        }
        catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return clone;
    }
    
    public boolean isEmpty() {
        return this.tabElements == null;
    }
    
    @Override
    public void setTabAlignment(final int alignment) {
        if (this.currentTab == null) {
            this.currentTab = new TabStop();
        }
        this.currentTab._alignment = alignment;
    }
    
    @Override
    public void addTabPosition(final int position) {
        if (this.currentTab == null) {
            this.currentTab = new TabStop();
        }
        this.currentTab._position = position;
        if (this.tabElements == null) {
            this.tabElements = new ArrayList<TabElement>();
        }
        this.tabElements.add(new TabElement(this.currentTab._alignment, this.currentTab._position, this.currentTab._leader));
        this.currentTab = new TabStop();
    }
    
    @Override
    public void setTabLeader(final int leader) {
        if (this.currentTab == null) {
            this.currentTab = new TabStop();
        }
        this.currentTab._leader = leader;
    }
    
    /**
     * Drops only the committed stops; a pending stop's alignment or leader stays.
     */
    public void reset() {
        this.tabElements = null;
    }
}
