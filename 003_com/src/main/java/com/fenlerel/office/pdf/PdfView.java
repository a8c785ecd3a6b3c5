/*
 * Shows PDF pages through the PageView base and receives the results of its document's
 * asynchronous requests. setDocument installs a PdfPageSource and asks it to open page 0. When
 * that open-page request completes, onRequestCompleted copies the page size and user unit into the
 * source and calls onPageAvailable. renderPage snaps each requested region to a 240-pixel grid,
 * shifts it back inside the scaled page and asks the document for that bitmap. Each finished
 * bitmap becomes a PageOverlay tile on the current page, and errors end up as a toast or an error
 * dialog.
 */
package com.fenlerel.office.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.ExceptionHandledActivity;
import com.fenlerel.office.exceptions.Message;

class PdfView extends PageView implements PdfDocumentV2.RequestListener {

    // true while a non-critical error may still be shown as a toast; reset by goToPage()
    boolean toastShown = true;

    // == PdfPageOverlay ================
    class PageOverlay implements PageView.PageTile {

        /**
         * The completed bitmap request this tile draws from, supplying pixels, origin, zoom and
         * width; recycle clears it, after which draw does nothing and contains returns false.
         */
        PdfDocumentV2.LoadBitmapRequest bitmapData;

        PageOverlay(PdfDocumentV2.LoadBitmapRequest bitmapData) {
            this.bitmapData = bitmapData;
        }

        @Override
        public void recycle() {
            bitmapData = null;
        }

        @Override
        public void draw(Canvas canvas, float paintZoom, float scale, float canvasZoom) {
            float _canvasZoom;
            float _paintZoom = paintZoom;
            if (bitmapData != null && bitmapData.getPixels() != null) {
                // When the view zoom differs from the zoom the bitmap was rendered at, the canvas
                // is scaled by their ratio and both offsets are divided by it so the tile stays in
                // place; e.g. canvas zoom 2 over bitmap zoom 1 scales by 2 and halves the offsets.
                if (canvasZoom != bitmapData.getZoom()) {
                    _canvasZoom = canvasZoom / bitmapData.getZoom();
                    canvas.scale(_canvasZoom, _canvasZoom);

                    _paintZoom = paintZoom / _canvasZoom;
                    scale = scale / _canvasZoom;
                } else
                    _canvasZoom = 1;

                // The paintZoom and scale arguments serve here as the x and y drawing offsets, to
                // which the tile's own origin is added.
                _paintZoom += bitmapData.getX();
                scale += bitmapData.getY();
                // The row count comes from pixels.length / width; e.g. 115200 pixels at width 240
                // gives 480 rows.
                canvas.drawBitmap(
                    bitmapData.getPixels(), 0, bitmapData.getWidth(),
                    _paintZoom, scale,
                    bitmapData.getWidth(), bitmapData.getPixels().length / bitmapData.getWidth(), false, null);
                // Undoes the earlier scale so the next tile starts from the same canvas matrix;
                // when no rescale was needed _canvasZoom is 1 and this changes nothing.
                canvas.scale(1 / _canvasZoom, 1 / _canvasZoom);
            }
        }

        @Override
        public boolean contains(int l, int t, int r, int b) {
            return bitmapData == null ? false : bitmapData.contains(l, t, r, b);
        }
    };

    // == PdfPageSource ==================

    class PdfPageSource implements PageView.PageProvider {

        /**
         * Page index, size and user unit of the last opened page; onRequestCompleted in the
         * enclosing view fills these, not this class.
         */
        int _page;
        float pageWidth;
        float pageHeight;
        float pageUserUnit;
        PdfDocumentV2 document;

        PdfPageSource(PdfDocumentV2 document) {
            this.document = null;
            this.document = document;
        }

        @Override
        public int getCurrentPage() {
            return _page;
        }

        @Override
        public float getPageHeight() {
            return pageHeight;
        }

        @Override
        public float getPageWidth() {
            return pageWidth;
        }

        @Override
        public Rect renderPage(int left, int top, int right, int bottom, float scale) {
            Log.d("PDF", "loadpageFragment()");
            // Left and top are rounded down and right and bottom up to multiples of 240, so only
            // whole tiles are requested; e.g. left 250 and right 500 become 240 and 720.
            int roundx = (left / 240) * 240;
            int roundr = ((right + 240 - 1) / 240) * 240;
            int roundy = (top / 240) * 240;
            int roundb = ((bottom + 240 - 1) / 240) * 240;
            // dx and dy move the whole block without resizing it, first so it does not start
            // before 0.
            int dx = 0;
            if (roundx < 0) {
                dx = -roundx;
            }
            int dy = 0;
            if (roundy < 0) {
                dy = -roundy;
            }
            // The scaled page width is rounded to the nearest pixel, and a block overshooting it
            // is moved left by the overshoot; e.g. width 600 at scale 1 with a block of 240..720
            // gives a shift of -120 and a result of 120..600.
            int dr = (int) (pageWidth * scale + .5);
            if (roundr > dr) {
                dx -= (roundr - dr);
            }
            int db = (int) (pageHeight * scale + .5);
            if (roundb > db) {
                dy -= (roundb - db);
            }

            roundy += dy;
            roundb += dy;
            roundx += dx;
            roundr += dx;
            // Asynchronous: the result comes back to PdfView.onRequestCompleted, which wraps it in
            // a PageOverlay.
            document.loadBitmap(roundx, roundy, roundr, roundb, scale, PdfView.this);
            // The caller gets the shifted, tile-aligned area that was actually requested, not the
            // bounds it passed in.
            return new Rect(roundx, roundy, roundr, roundb);
        }

        @Override
        public void requestPage(int index) {
            // Completion reaches onRequestCompleted, which stores this page's index and size in
            // the source.
            document.openPage(index, PdfView.this);
        }

        @Override
        public int pages() {
            return document.pages();
        }
    };

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // == onRequestCompleted ==================

    @Override
    public synchronized void onRequestCompleted(PdfDocumentV2.Request request, Throwable exception) {
        // Results are ignored once the provider has been cleared (setDocument(null) or the
        // activity's teardown) and for cancelled requests.
        if (pageProvider != null && !(exception instanceof PdfDocumentV2.CanceledException)) {
            if (PdfDocumentV2.OpenPageRequest.class.isInstance(request)) {
                // The cast holds because setDocument only ever installs a PdfPageSource.
                PdfView.PdfPageSource pageSource = (PdfView.PdfPageSource) pageProvider;
                PdfDocumentV2.OpenPageRequest _r = (PdfDocumentV2.OpenPageRequest) request;

                pageSource._page = _r._page;
                pageSource.pageHeight = _r.height();
                pageSource.pageWidth = _r.width();
                // The user unit is taken only for the page the view is currently showing, so
                // userUnit() reflects that page.
                if (getCurrentPageIndex() == pageSource._page)
                    pageSource.pageUserUnit = _r.userUnit();
                this.onPageAvailable();
            } else {
                if (PdfDocumentV2.LoadBitmapRequest.class.isInstance(request)) {
                    PdfDocumentV2.LoadBitmapRequest bfr = (PdfDocumentV2.LoadBitmapRequest) request;
                    // The tile is attached to the source's last opened page index, not to a page
                    // stored in the request.
                    addPageTile(((PdfView.PdfPageSource) pageProvider).getCurrentPage(), new PageOverlay(bfr));
                }
                // Bitmap tiles are added before this check, so the error handling below covers
                // every request that is not an open-page request.
                if (exception != null) {
                    if (exception instanceof OutOfMemoryError) {
                        // On out-of-memory, the render bitmap is dropped and a collection
                        // requested; the error still goes on to the dialog below.
                        renderState.setBitmap(null);
                        System.gc();
                    } else if (exception instanceof Message) {
                        Message message = (Message) exception;
                        // Non-critical, non-forced messages produce at most one toast until
                        // goToPage re-arms toastShown; later ones are dropped, and none of them
                        // reach the dialog.
                        if (!message.isCritical() && !message.isDialogForced()) {
                            if (toastShown) {
                                toastShown = false;
                                Toast.makeText(getContext(), message.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                            return;
                        } else
                            message.setSilent(false);
                    }
                    // The view's context must be an ExceptionHandledActivity, or this cast throws.
                    ErrorDialogs.showError((ExceptionHandledActivity)getContext(), exception);
                }
            }
        }
    }

    // == setDocument ================

    public void setDocument(PdfDocumentV2 document) {
        Log.d("PDF", "PageView.setDocument()");
        // Clearing the provider first makes later request callbacks for the old document return
        // early; renderState.state becomes 1 only when a document is present.
        pageProvider = null;
        renderState.state = 0;
        if (document != null) {
            pageProvider = new PdfPageSource(document);
            renderState.state = 1;
            ((PdfPageSource) pageProvider).requestPage(0);
        }
        // postInvalidate may be called from any thread, not only the UI thread.
        postInvalidate();
    }

    @Override
    public boolean goToPage(int page) {
        // Each page change allows one more non-critical toast.
        toastShown = true;
        return super.goToPage(page);
    }

    public float userUnit() {
        // Requires a document to have been set; with no provider, this read throws a
        // NullPointerException.
        return ((PdfPageSource) pageProvider).pageUserUnit;
    }
}
