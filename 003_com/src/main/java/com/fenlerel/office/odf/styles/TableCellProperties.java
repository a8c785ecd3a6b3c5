package com.fenlerel.office.odf.styles;

import java.util.ArrayList;
import java.util.List;

/**
 * The cell properties of a style (style:table-cell-properties), with the tab stops that a
 * paragraph's properties may add to it.
 */
public class TableCellProperties extends TableProperties {
    private List<PropertySet> tabStops;

    public void addTabStop(PropertySet tabStop) {
        if (tabStops == null) {
            tabStops = new ArrayList<PropertySet>();
        }
        tabStops.add(tabStop);
    }

    public void setTabStops(List<PropertySet> tabStops) {
        this.tabStops = tabStops;
    }

    /**
     * The tab stops in document order, or null when there are none.
     */
    public List<PropertySet> getTabStops() {
        return tabStops;
    }
}
