// Stand-in for the PDF engine SDK's search hit on a page: its start location and its boxes in page units.
package com.fenlerel.msrmsdk;

public class SearchTextBoxes {
    private final Location start;
    private final RectD[] boxes;

    public SearchTextBoxes(Location start, RectD[] boxes) {
        this.start = start;
        this.boxes = boxes;
    }

    public Location getStart() {
        return start;
    }

    public RectD[] getBoxes() {
        return boxes;
    }
}
