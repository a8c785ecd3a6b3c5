/*
 * Static registry of open PdfViewer instances; registering one makes every other registered viewer
 * release its bitmap.
 */
package com.fenlerel.office.pdf;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class ViewerRegistry {
    static List<PdfViewer> viewers = new LinkedList<PdfViewer>();
    static float scaleFactor = 0.5f;
    public static void register(PdfViewer viewer) {
        // The contains check keeps the list free of duplicates, but the others are still notified
        // when the viewer is already registered.
        if(!viewers.contains(viewer))
            viewers.add(viewer);
        notifyOthers(viewer);
    }
    public static void notifyOthers(PdfViewer sender) {
        Iterator<PdfViewer> it = viewers.iterator();
        while(it.hasNext()) {
            PdfViewer viewer = it.next();
            // Compares references, so only the sender itself keeps its bitmap.
            if(viewer != sender)
                viewer.releaseBitmap();
        }
    }
    public static void unregister(PdfViewer viewer) {
        viewers.remove(viewer);
    }
}
