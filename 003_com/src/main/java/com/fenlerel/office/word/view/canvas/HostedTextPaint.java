/*
 * A TextPaint tied to a DrawingCanvas by a weak reference, so setColor passes each color through
 * DrawingCanvas.applyAlpha with the host's alpha while the host is still reachable.
 */
package com.fenlerel.office.word.view.canvas;

import android.text.TextPaint;

import java.lang.ref.WeakReference;

public class HostedTextPaint extends TextPaint {
    /**
     * Weak so the paint never keeps its canvas alive; get() yields null once the host is
     * collected.
     */
    WeakReference<DrawingCanvas> hostRef;

    public HostedTextPaint(DrawingCanvas host) {
        super();
        this.hostRef = new WeakReference<DrawingCanvas>(host);
    }

    public HostedTextPaint(DrawingCanvas host, int flags) {
        super(flags);
        this.hostRef = new WeakReference<DrawingCanvas>(host);
    }

    public DrawingCanvas getHost() {
        return this.hostRef.get();
    }

    public void setHost(DrawingCanvas host) {
        hostRef.clear();
        hostRef = new WeakReference<DrawingCanvas>(host);
    }

    // let the host's alpha adjust the applied color
    @Override
    public void setColor(int color) {
        // Read once, so the host cannot vanish between the null check and its use.
        DrawingCanvas host = hostRef.get();
        if (host != null) {
            super.setColor(DrawingCanvas.applyAlpha(color, host.getAlpha()));
        } else {
            super.setColor(color);
        }
    }
}
