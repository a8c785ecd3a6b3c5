/*
 * Stores the listener and media player that every transition shares, handing back the stored
 * player exactly as it was set.
 */
package com.fenlerel.office.powerpoint.animations;

import android.media.MediaPlayer;

public abstract class ActorBase implements Transition {
    protected Listener callback;
    protected MediaPlayer mediaPlayer;

    @Override
    public void setListener(Listener callback) {
        this.callback = callback;
    }

    @Override
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
