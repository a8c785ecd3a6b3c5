/*
 * Contract for a slide transition: an Actor for AnimationImageView that is started with two
 * bitmaps, can be queried or cancelled, reports completion to a Listener and carries a
 * MediaPlayer.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

public interface Transition extends AnimationImageView.Actor
{
    public interface Listener
    {
        public void onFinished();
    }

    MediaPlayer getMediaPlayer();
    void setMediaPlayer(MediaPlayer mediaPlayer);

    void setListener(Listener listener);
    void setBitmaps(Bitmap fromBitmap, Bitmap toBitmap);
    boolean hasEnded();
    void cancel();
}
