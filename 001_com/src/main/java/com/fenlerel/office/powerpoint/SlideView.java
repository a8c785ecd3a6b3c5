/*
 * Displays one slide as a zoomable bitmap that a SlideDrawTask draws in the background, and can
 * overlay a highlight on the selected text of one shape. showSlide resets scrolling and calls
 * renderCurrentSlide, which lets only one task run at a time. A request made while a task runs
 * only sets renderPending and cancels that task, and SlideRenderCallback starts the render again
 * once the task reports back. renderTask and renderPending are guarded by the view's monitor.
 * D-pad keys scroll within the slide first and step to another slide once no scrolling is
 * possible.
 */
package com.fenlerel.office.powerpoint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.Layout;
import android.view.KeyEvent;

import com.fenlerel.KeyCodes;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.powerpoint.drawing.SlideDrawTask;
import com.fenlerel.office.ui.BitmapZoomView;
import com.fenlerel.office.util.DebugConfig;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.TextPainter;
import org.apache.poi.hslf.model.at;

public class SlideView extends BitmapZoomView {

    j _slideShow;
    /**
     * Bitmap shown before a slide change, handed to the next SlideDrawTask and cleared once a
     * render finishes.
     */
    Bitmap cachedBitmap;

	int pageHeight;
	int pageWidth;

    /**
     * Shape whose selected range, bpH() to bpI(), onDraw highlights; when it is null no highlight
     * is drawn.
     */
    at shape;

    SlideChangeListener slideChangeListener;

    int slideIndex;

    SlideDrawTask renderTask;
    /**
     * Set when a render was asked for while renderTask still ran; every SlideRenderCallback path
     * checks it and starts a fresh render.
     */
    boolean renderPending;
    /**
     * Created on the first render as a SlideNameSource and reused for later slides.
     */
    SlideSource slideProvider;

    public interface SlideChangeListener {
    	public void onSlideChanged();
    	public void onSlideRendered();
    }

    public void setSlideChangeListener(SlideChangeListener listener) {
    	this.slideChangeListener = listener;
    }

    public void setSlideShow(j slideShow) {
    	this._slideShow = slideShow;
        // -1 means no slide is chosen, so renderCurrentSlide does nothing until showSlide is
        // called.
        this.slideIndex = -1;
    }

    public void showSlide(int idx) {
    	this.slideIndex = idx;
    	// When slides change quickly, the bitmap first kept stays here, because no render finished
    	// in between to clear it.
    	if (this.cachedBitmap == null)
    		this.cachedBitmap = this._bitmap;
    	this._bitmap = null;

    	this._scrollX = 0;
    	this._scrollY = 0;
    	// Clearing _scrollInitialized along with the offsets makes the new slide start unscrolled.
    	this._scrollInitialized = false;

    	this.renderCurrentSlide();

    	// Posting the focus request runs it after the current event, so key events keep reaching
    	// onKeyDown.
    	this.post(new Runnable() {
			@Override
			public void run() {
				// post a request for focus
				requestFocus();
			}
		});


    	if (this.slideChangeListener != null)
    		this.slideChangeListener.onSlideChanged();
    }

	public int getSlideIdx() {
		return this.slideIndex;
	}

    public int getSlideCount() {
        return this._slideShow != null ? this._slideShow.arc().length : 0;
    }

    protected synchronized void renderCurrentSlide() {

    	if (this._slideShow == null || this.slideIndex == -1)
    		return;
    	// The page size is read again on each render so that pageWidth and pageHeight match the
    	// current slide show before the zoom scale is updated.
    	Point p = this._slideShow.bwq();

		this.pageWidth = p.x;
		this.pageHeight = p.y;

		// The callback calls back into this method after the cancelled task stops, because
		// renderPending is set.
		if (this.renderTask != null) {
			// cancel current render
			this.renderPending = true; // wait for this to finish and render again
			this.renderTask.cancel();
			return;
		}

		this.renderPending = false;

		this.updateZoomScale();

		// do we have some size to display the slide
		if (this.getZoomScale() > 0) {
			if (this.slideProvider == null)
				this.slideProvider = new SlideNameSource(this._slideShow, this.getContext());

			this.renderTask = new SlideDrawTask(PowerPointResources.getInstance(), this._slideShow, this.slideProvider, this.slideIndex, this.getZoomScale(),
												new SlideRenderCallback(), this.cachedBitmap);
			this.renderTask.enqueue();
		}

    }


    /**
     * Cancels without asking for a re-render, so the callback only clears renderTask.
     */
    protected synchronized void cancelRender() {
    	if (this.renderTask != null) {
    		this.renderPending = false;
    		this.renderTask.cancel();
    	}
    }


    /**
     * Returns false when the step would leave 0..count-1. For example, with 10 slides at index 9 a
     * move of +1 gives 10, which fails the bound, so nothing changes. A move of 0 also returns
     * false.
     */
    public boolean moveSlideBy(int move) {

        boolean translated = false;
        if (this._slideShow != null) {
            if (move > 0) {
                if (this.slideIndex + move < this._slideShow.arc().length ) {
                    this.slideIndex += move;
                    this.showSlide(this.slideIndex);
                    translated = true;
                }
            }
            else if (move < 0) {
                if (this.slideIndex + move >= 0) {
                    this.slideIndex += move;
                    this.showSlide(this.slideIndex);
                    translated = true;
                }
            }
        }

        return translated;
    }

	/**
	 * @return the pageHeight
	 */
	public int getPageHeight() {
		return pageHeight;
	}

	/**
	 * @return the pageWidth
	 */
	public int getPageWidth() {
		return pageWidth;
	}

	/**
	 * Every path clears renderTask under the view's lock before a pending render starts, so
	 * renderCurrentSlide does not find the old task and cancel it again.
	 */
	class SlideRenderCallback implements com.fenlerel.office.documentLoader.LoaderListener {

		@Override
		public void onCanceled() {
			synchronized(SlideView.this) {
				SlideView.this.renderTask = null;
				if (SlideView.this.renderPending )
					SlideView.this.renderCurrentSlide();
			}
		}

		@Override
		public void onError(Throwable t) {
			if (DebugConfig.DEBUG)
				t.printStackTrace();

            synchronized(SlideView.this) {
                SlideView.this.renderTask = null;
                if (SlideView.this.renderPending )
                    SlideView.this.renderCurrentSlide();
                else if (  !(t instanceof OutOfMemoryError) || SlideView.this._bitmap == null) {
                	// The view's context must be an Activity for this cast.
                	ExceptionReporter.report((Activity)SlideView.this.getContext(), t, null, null);
                }
            }


		}

		@Override
		public void onProgress(int amount) {
			// no op
		}

		@Override
		public void onFinished() {
			synchronized(SlideView.this) {
				// The task's bitmap and scale become the displayed image.
				SlideView.this.setBitmap(SlideView.this.renderTask.getBitmap(), SlideView.this.renderTask.getScale());
				SlideView.this.cachedBitmap = null;
				SlideView.this.renderTask = null;
				if (SlideView.this.renderPending )
					SlideView.this.renderCurrentSlide();
			}

			// postInvalidate asks for a redraw from any thread, and the listener is called after
			// the lock is released.
			SlideView.this.postInvalidate();

			if (SlideView.this.slideChangeListener != null)
				SlideView.this.slideChangeListener.onSlideRendered();
		}
	}

	// highlighting
	private Path buildHighlightPath(Canvas aCanvas, Paint aPaint) {
        TextPainter tp = new TextPainter(this.shape, this.getSlideIdx(), this.getZoomScale());

        // The anchor is shrunk by the shape's four inset values before layout.
        RectF anchor = this.shape.bmv();

        anchor.left += this.shape.bpR();
        anchor.right -= this.shape.bpS();
        anchor.top += this.shape.bpT();
        anchor.bottom -= this.shape.bpQ();

		// A bpU() value of 2 turns wrapping off, and hAlign then places the unwrapped line below.
		boolean wrapText = this.shape.bpU() != 2;
        Layout layout = tp.a(anchor, wrapText, PowerPointResources.getInstance(), null);

		Path selection = new Path();

        float layoutHeight = layout.getHeight();
        float layoutWidth = layout.getWidth();

        float posX = anchor.left;
        float posY = anchor.top;

        int vAlign = this.shape.getVerticalAlignment();
        int hAlign = this.shape.boH();

        // Cases 1 and 2 move the block to the middle or the bottom; cases 3, 4 and 5 also centre
        // it horizontally, at the top, middle and bottom. For example, an anchor 100 high with a
        // layout 40 high gives posY = top + 30 in case 1.
        switch (vAlign) {
        case 1: // middle
        	posY = anchor.top;
        	posX = anchor.left;

        	posY += (anchor.height() - layoutHeight)/2;
            break;
        case 2: // bottom
        	posX = anchor.left;
        	posY = anchor.top + anchor.height() - layoutHeight;
            break;
        case 3:
        	posX = anchor.left;
        	posY = anchor.top;
        	posX += (anchor.width() - layoutWidth)/2;
            break;
        case 4:
        	posY = anchor.top;
        	posX = anchor.left;

        	posY += (anchor.height() - layoutHeight)/2;
        	posX += (anchor.width() - layoutWidth)/2;
            break;
        case 5:
        	posX = anchor.left;
        	posY = anchor.top + anchor.height() - layoutHeight;
        	posX += (anchor.width() - layoutWidth)/2;
            break;
        default:
        	posY = anchor.top;
        	posX = anchor.left;
            break;
        }

        // horizontal alignment
        if (!wrapText ) {
        	// When wrapping is off, cases 3 to 5 or hAlign 1 centre the line, hAlign 2 puts it
        	// against the right edge and hAlign 0 against the left; other values keep posX from
        	// the switch.
        	if ((vAlign >=3 && vAlign <=5) || hAlign == 1)
        		posX = anchor.left + (anchor.width() - layoutWidth)/2;
        	else if (hAlign == 2)
        		posX = anchor.right - layoutWidth;
        	else if (hAlign == 0)
        		posX = anchor.left;
        }

        String shapeText = this.shape.getText();

        int start;
        int end;
        // The selection offsets only fit when both texts have the same length. Otherwise the code
        // works out which occurrence of the selected text, ignoring case, the selection is, and
        // finds that occurrence in the layout text.
        if (shapeText.length() != layout.getText().length()) {
            // the layout text differs from the shape text: find the same occurrence of the selection in the layout text
            String selectedText = shapeText.substring(this.shape.bpH(), this.shape.bpI()).toLowerCase();

            String shapeText_l = shapeText.toLowerCase();

            int index = -1;
            int occurence = 0;

            // Counts occurrences up to the first that starts at or after bpH(), with at most 20.
            // For example, in "ab ab ab" with the selection at 3..5, the searches find 0 and then
            // 3, so occurence ends at 2.
            do {
                index++;
                index = shapeText_l.indexOf(selectedText, index);
                occurence++;

            } while (index < this.shape.bpH() && occurence < 20);

            String layoutText = layout.getText().toString().toLowerCase();

            index = -1;
            // Searching occurence times gives the start of the matching occurrence in the layout.
            for (int i = 0; i<occurence; i++ ) {
                index++;
                index = layoutText.indexOf(selectedText, index);
            }

            start = index;
            end = start + selectedText.length();

        }
        else {
            start = this.shape.bpH();
            end = this.shape.bpI();
        }

        layout.getSelectionPath(start, end, selection);
         if (aCanvas != null) {
             layout.draw(aCanvas);
             aCanvas.drawPath(selection, aPaint);
         }


        // Scaling by the zoom and then offsetting by the text origin in view pixels minus the
        // scroll lines the path up with the zoomed bitmap.
        Matrix matrix = new Matrix();
        matrix.setScale(this.getZoomScale(), this.getZoomScale());
        selection.transform(matrix);
        selection.offset(posX * this.getZoomScale() - this._scrollX, posY * this.getZoomScale() - this._scrollY);

        return selection;
	}


	@Override
	protected synchronized void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);

		if (this.shape != null && this._bitmap !=  null) {
			Paint highlightPaint = new Paint();

			highlightPaint.setColor(0x60e06006);

			Path selection = buildHighlightPath(null, null);

			RectF bounding = new RectF();
			selection.computeBounds(bounding, true);


		    // A translucent fill is drawn first, then a 2-pixel outline in a second colour over
		    // the same path.
		    aCanvas.drawPath(selection, highlightPaint);
		    highlightPaint.setStyle(Paint.Style.STROKE);
		    highlightPaint.setColor(0xa01318cf);
		    highlightPaint.setStrokeWidth(2);
		    aCanvas.drawPath(selection, highlightPaint);


		    int w = this.getWidth();
		    int h = this.getHeight();
		    selection.computeBounds(bounding, false);

		    // If the selection crosses any edge of the view, the view scrolls so that the
		    // selection's centre sits at the view's centre. For example, with a view 400 wide,
		    // scrollX 200 and the selection from -50 to 50, rd = -50 + 200 + (100 - 400)/2 = 0.
		    if (bounding.left < 0 || bounding.right > w|| bounding.top < 0 || bounding.bottom > h) {
		    	// move the visible rect to the center of the highlighted area (if it's not already inside)
		    	int rd = Math.round(bounding.left + this._scrollX + ((bounding.width() - w)/2));
		    	int rdy = Math.round(bounding.top + this._scrollY + ((bounding.height() - h)/2));

		    	this.scrollTo(rd, rdy);
		    }
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        {
			if (this.canScrollX()) {
				// The step is multiplied by the repeat count + 1, so a held key speeds up: a step
				// of 20 with repeat count 2 moves 60 pixels.
				this.scrollBy(-this._scrollStepX*(event.getRepeatCount() + 1), 0);
			}
			else
				this.moveSlideBy(-1);

            handled = true;
            break;
        }
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        {
        	if (this.canScrollX()) {
                this.scrollBy(this._scrollStepX*(event.getRepeatCount() + 1), 0);
            }
            else
                this.moveSlideBy(1);

            handled = true;
            break;
        }
        // Up and down work like left and right on the vertical axis.
        case KeyEvent.KEYCODE_DPAD_DOWN:
        {
        	if (this.canScrollY()) {
        		this.scrollBy(0, this._scrollStepY*(event.getRepeatCount() + 1));
        	}
        	else
        		this.moveSlideBy(1);
            handled = true;
            break;
        }
        case KeyEvent.KEYCODE_DPAD_UP:
        {
        	if (this.canScrollY()) {
        		this.scrollBy(0, - this._scrollStepY*(event.getRepeatCount() + 1));
        	}
        	else
        		this.moveSlideBy(-1);
            handled = true;
            break;
        }
        }


        // Page keys go straight to the next or previous slide without trying to scroll.
        if (!handled) {
            if (keyCode == KeyCodes.KEYCODE_PAGE_DOWN)
            {
                this.moveSlideBy(1);
                handled = true;
            }
            else if (keyCode == KeyCodes.KEYCODE_PAGE_UP)
            {
                this.moveSlideBy(-1);
                handled = true;
            }
        }

        // Keys not handled here, including DPAD_CENTER, fall through to the base class.
        return handled || super.onKeyDown(keyCode, event);
	}
}
