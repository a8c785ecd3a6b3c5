/*
 * Extends the PDFView base so that every page-up and page-down is followed by invalidate(), which
 * redraws the view after the page changes.
 */
package com.fenlerel.office.pdf;

import android.content.Context;
import android.util.AttributeSet;

import com.fenlerel.adobepdfview.PDFView;

public class PdfViewV2 extends PDFView {
    public PdfViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void pageUp() {
        super.pageUp();
        invalidate();
    }

    @Override
    public void pageDown() {
        super.pageDown();
        invalidate();
    }
}
