package com.fenlerel.adobepdfview;

import android.graphics.RectF;

import com.fenlerel.msrmsdk.LinkInfo;
import com.fenlerel.pageview.LinkInfo2;

public class PdfLink implements LinkInfo2 {
    LinkInfo linkInfo;

    public PdfLink(LinkInfo linkInfo) {
        this.linkInfo = linkInfo;
    }

    @Override
    public RectF getLinkRect() {
        return linkInfo.getLinkRect();
    }

    @Override
    public String getTarget() {
        return linkInfo.getTarget();
    }

    /**
     * The page is the integer part of the link's target location.
     */
    @Override
    public int getPage() {
        return (int) linkInfo.getLocation().asDouble();
    }

    @Override
    public boolean isInternal() {
        return linkInfo.getLinkType() == LinkInfo.LinkType.INTERNAL;
    }
}
