/*
 * Feeds each touch event to a pinch detector and, unless a pinch is running, to a tap, drag and
 * fling detector whose listeners drive the shared PageScrollController. The flung flag links the
 * parts of one gesture: it is cleared on finger down and set by a fling or by the end of a pinch.
 * When the finger lifts without it, the view settles on a page or a zoom position according to the
 * scale mode.
 */
package com.fenlerel.pageview;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touches into PageScrollController moves: drag and fling move between pages (or around the
 * zoomed page), a pinch zooms, a double tap toggles between actual size and the whole page, and a
 * single tap asks the document for a link under the finger.
 */
public class SinglePageTouchHandler extends TouchHandler {
    private final PageScrollController layout;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    /**
     * Set once the current gesture has ended in a fling or a pinch, so the lift that follows does
     * not settle the view a second time.
     */
    private boolean flung;

    public SinglePageTouchHandler(PageScrollController layout) {
        this.layout = layout;
        GestureListener listener = new GestureListener();
        gestures = new GestureDetector(layout.getPageView().getContext(), listener);
        gestures.setOnDoubleTapListener(listener);
        scaleGestures = new ScaleGestureDetector(layout.getPageView().getContext(), new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event first; while it reports a pinch the other detector
        // gets nothing, so two fingers do not also drag the page.
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no fling recorded.
            flung = false;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
            // A drag that ends without a fling settles on the nearest page.
            if (layout.getScaleMode() == ScaleMode.FIT_PAGE) {
                layout.snapToPage();
            } else {
                layout.settleZoom();
            }
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Moves the zoomed view to the current search hit of the page.
     */
    @Override
    public void onContentInvalidated(PageContent pageContent) {
        RectF bounds = pageContent.getBounds();
        // A page without bounds leaves the view where it is.
        if (bounds != null) {
            layout.focusOnRect(pageContent, bounds);
        }
    }

    @Override
    public void onPageSelected() {
        layout.hideZoomBubble();
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            layout.beginDrag(e.getX(), e.getY());
            // Returning true from onDown is what makes the detector go on to report scrolls and
            // flings for this gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The distance arguments are not used; the absolute position of the latest event is
            // passed instead.
            layout.dragTo(e2.getX(), e2.getY());
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            flung = true;
            // In free scale the fling moves around the zoomed page; in fit-page mode only the sign
            // of the horizontal velocity counts, and a leftward fling (negative x velocity) moves
            // on to the next page.
            if (layout.getScaleMode() == ScaleMode.FREE_SCALE) {
                layout.startFling(velocityX, velocityY);
            } else if (velocityX < 0) {
                layout.scrollToNextPage(velocityX);
            } else {
                // Scrolls back to the start of the page that is showing on the left.
                layout.snapToCurrentPage(velocityX);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (document != null) {
                PageOffset offset = layout.viewToPage(new PointF(e.getX(), e.getY()));
                // Only a tap that maps to a page index of 0 or more is passed on to the document.
                if (offset.getPageIndex() >= 0) {
                    document.drawPage(offset.getPageIndex(), offset.getPoint(), 1.0f);
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            PointF point = new PointF(e.getX(), e.getY());
            // In fit-page mode a double tap zooms to actual size around the tapped point; in free
            // scale it goes through pageUp instead.
            if (layout.getScaleMode() == ScaleMode.FIT_PAGE) {
                layout.onDoubleTap(point, point);
                layout.zoomToActualSize(e.getX(), e.getY());
            } else {
                layout.pageUp();
            }
            return true;
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The layout switches to free scale as the pinch begins, so the zoom steps that follow
            // apply to it.
            layout.switchToFreeScale();
            layout.showBubbleAt(detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous scale event, so it multiplies the
            // current scale: at 1.5 a factor of 1.1 asks for 1.65, centred on the point between
            // the fingers.
            layout.zoomAt(layout.getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            layout.hideZoomBubble();
            layout.settleZoom();
            // Marks the gesture as handled, so lifting the last finger neither settles the zoom
            // again nor snaps to a page.
            flung = true;
        }
    }
}
