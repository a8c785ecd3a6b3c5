// Stand-in for the PDF engine SDK's table-of-contents entry: a title, a target location and children.
package com.fenlerel.msrmsdk;

import java.util.ArrayList;
import java.util.List;

public class TOCItem {
    private final String title;
    private final Location location;
    private final List<TOCItem> children = new ArrayList<TOCItem>();

    public TOCItem(String title, Location location) {
        this.title = title;
        this.location = location;
    }

    public String getTitle() {
        return title;
    }

    public Location getLocation() {
        return location;
    }

    public List<TOCItem> getChildren() {
        return children;
    }

    public void addTOCItem(TOCItem child) {
        children.add(child);
    }

    /**
     * Returns the last entry, at any depth and in reading order, whose page is at or before the
     * given page; null when every entry starts after it.
     */
    public static TOCItem getToc(TOCItem[] items, int page) {
        TOCItem found = null;
        if (items != null) {
            for (TOCItem item : items) {
                if (item == null || (int) item.getLocation().asDouble() > page) {
                    continue;
                }
                found = item;
                TOCItem child = getToc(item.children.toArray(new TOCItem[item.children.size()]), page);
                if (child != null) {
                    found = child;
                }
            }
        }
        return found;
    }
}
