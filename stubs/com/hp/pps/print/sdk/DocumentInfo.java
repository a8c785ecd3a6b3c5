// Stand-in for the HP mobile print SDK: a document to print, its type and its pages.
package com.hp.pps.print.sdk;

import java.util.ArrayList;
import java.util.List;

public class DocumentInfo {
    public enum Type {
        DOCUMENT,
        PHOTO
    }

    private final String mimeType;
    private final Type type;
    private final List<PageInfo> pages = new ArrayList<PageInfo>();

    public DocumentInfo(String mimeType, Type type) {
        this.mimeType = mimeType;
        this.type = type;
    }

    public void addPage(PageInfo page) {
        pages.add(page);
    }

    public List<PageInfo> getPages() {
        return pages;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Type getType() {
        return type;
    }
}
