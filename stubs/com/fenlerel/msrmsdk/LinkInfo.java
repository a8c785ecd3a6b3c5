// Stand-in for the PDF engine SDK's link: its rectangle on the page and either a page or a URI target.
package com.fenlerel.msrmsdk;

import android.graphics.RectF;

public class LinkInfo {
    public enum LinkType {
        INTERNAL,
        EXTERNAL
    }

    private final RectF linkRect;
    private final LinkType linkType;
    private final Location location;
    private final String target;

    public LinkInfo(RectF linkRect, LinkType linkType, Location location, String target) {
        this.linkRect = linkRect;
        this.linkType = linkType;
        this.location = location;
        this.target = target;
    }

    public RectF getLinkRect() {
        return linkRect;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public Location getLocation() {
        return location;
    }

    public String getTarget() {
        return target;
    }
}
