// Stand-in for the HP mobile print SDK: one page (a file) of a document to print.
package com.hp.pps.print.sdk;

import java.io.File;

public class PageInfo {
    private final File file;
    private boolean temporary;

    public PageInfo(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public boolean isTemporary() {
        return temporary;
    }
}
