/*
 * Maps layout nodes to int offsets. A null node is never stored, and any node without an entry
 * reads as 0. findPositionDetailed adds a table's entry to x once.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutNode;

import java.util.HashMap;

public class BoxValueMap {
    private HashMap<LayoutNode, Integer>offsetMap;

    public BoxValueMap() {
        offsetMap = new HashMap<LayoutNode, Integer>();
    }

    public void put(LayoutNode node, int offset) {
        if (node != null) {
            offsetMap.put(node, new Integer(offset));
        }
    }

    public int getOffset(LayoutNode node) {
        if (node == null)
            return 0;
        Integer obj = offsetMap.get(node);
        return (obj == null) ? 0 : obj.intValue();
    }
}
