// Stand-in for the PDF engine SDK's single-text search result: where the match begins and ends, if any.
package com.fenlerel.msrmsdk;

public class SearchResult {
    private final Location beginning;
    private final Location end;

    public SearchResult(Location beginning, Location end) {
        this.beginning = beginning;
        this.end = end;
    }

    public boolean textFound() {
        return beginning != null;
    }

    public Location getBeginning() {
        return beginning;
    }

    public Location getEnd() {
        return end;
    }
}
