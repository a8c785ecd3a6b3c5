/*
 * Drives clip-based transitions on a 33 ms timer: each tick asks the subclass for clip rectangles
 * and draws the final bitmap through their union into an offscreen frame bitmap. It then
 * invalidates the view, so draw copies that frame to the target bounds. setBitmaps starts the
 * loop, which ends when computeStep returns zero or nextClipRect returns null.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public abstract class ClipAnimation extends TransitionBase {
    protected RectF frameRect = new RectF();
    protected Bitmap frameBitmap;
    protected Canvas frameCanvas;
    protected Rect targetBounds;
   
    public ClipAnimation(AnimationImageView actorView, AnimationImageView actorView2, 
            Rect bounds, RectF clip, long duration) {
        super(actorView, actorView2, bounds, clip, duration);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frameBitmap, null, targetBounds, null);
    }
    
    /**
     * Subclass defines animation-specific initialization here.
     */
    abstract void initAnimation();
    
    /**
     * Animation also should know how much iterations 
     * it needs.
     */
    abstract int getSteps();
    
    /**
     * Clipping rectangle is a basic primitive to 
     * draw an intermediate frame.
     * @return next clipping Rect in the sequence or <code>null</code>.
     */
    abstract RectF nextClipRect();
    
    @Override
    public void setBitmaps(Bitmap from, Bitmap to) {
        super.setBitmaps(from, to);
        // targetBounds is assigned before initAnimation runs, so subclass setup can read it, and
        // the frame bitmap is sized to match it.
        targetBounds = getBounds();
        initAnimation();

        frameBitmap = createBitmap(targetBounds.width(), targetBounds.height());
        frameRect.set(0, 0, targetBounds.width(), targetBounds.height());
        frameCanvas = new Canvas(frameBitmap);
        
        resetTimer();
        actorView.postDelayed(new Runnable() {
            public void run() {
                final long delta = elapsedSinceLast();
                final int nframes = computeStep(delta, getSteps());
                if (nframes == 0) {
                    notifyFinished();
                } else {
                    // When no time has elapsed, no clip is applied and the tick is only
                    // rescheduled.
                    if (delta != 0) {
                        for (int i = 0; i < nframes; i++) {
                            final RectF clip = nextClipRect();
                            if (clip == null) {
                                notifyFinished();
                                return;
                            }
                            // The clip starts fresh on each tick, but pixels drawn on earlier
                            // ticks stay in frameBitmap, so the revealed area accumulates.
                            final Region.Op clipMode = (i == 0) ? Region.Op.REPLACE : Region.Op.UNION;
                            frameCanvas.clipRect(clip, clipMode);
                        }
                        frameCanvas.drawBitmap(finalBitmap, null, frameRect, null);
                        actorView.postDelayed(this, 33L);
                        actorView.invalidate();
                    }
                    else {
                        actorView.postDelayed(this, 33L);
                    }
                }
            }
        }, 33L);
    }
}
