/*
 * Mutable holder of a cell's four edge coordinates in public fields; the no-argument constructor
 * leaves every edge at zero, the other sets them in left, top, right, bottom order.
 */
package com.fenlerel.office.excel.tableView;

/** Edges of the bounds of a cell.
 *
 */
public class CellBounds {

    public int leftEdge;
    public int topEdge;
    public int rightEdge;
    public int bottomEdge;

    public CellBounds() {
        super();
    }
    public CellBounds(int leftEdge, int topEdge, int rightEdge, int bottomEdge) {
        super();
    	this.leftEdge = leftEdge;
    	this.topEdge = topEdge;
    	this.rightEdge = rightEdge;
    	this.bottomEdge = bottomEdge;

    }

}
