/*
 * Swaps the from view to the final bitmap, either at once or, when blankFirst is set, after
 * showing black for the given duration. In both cases finish is called only after the swap.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedBitmapSwapAnimation extends BitmapAnimation
{
    private boolean blankFirst;

    public DelayedBitmapSwapAnimation(
        AnimationImageView fromView,
        AnimationImageView toView,
        Rect targetBounds,
        boolean blankFirst,
        long duration)
    {
        super(fromView, toView, targetBounds, duration);

        this.blankFirst = blankFirst;
    }

    /**
     * Reports ended from the start; the actual completion is signalled through finish.
     */
    @Override
    public boolean hasEnded()
    {
        return true;
    }

    @Override
    public void setBitmaps(Bitmap fromBitmap, Bitmap toBitmap)
    {
        super.setBitmaps(fromBitmap, toBitmap);

        if (blankFirst)
        {
            fromView.setImageBitmap(null);
            fromView.setBackgroundColor(Color.BLACK);

            // A Timer runs its task on its own thread, so the view work is posted back to the
            // view's UI thread below.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    fromView.post(new Runnable() {
                        @Override
                        public void run() {
                            fromView.setBackgroundColor(Color.TRANSPARENT);
                            fromView.setImageBitmap(finalBitmap);

                            finish();
                        }
                    });
                    // Cancelling after the single run lets the Timer's thread end.
                    timer.cancel();
                }
            }, duration);
        }
        else
        {
            fromView.setImageBitmap(finalBitmap);
            finish();
        }
    }

    @Override
    public void cancel()
    {
    }
}
