/*
 * An ImageView whose drawing can be handed to an attached Actor, which paints the frame itself
 * once it reports ready.
 */
package com.fenlerel.office.powerpoint.animations;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class AnimationImageView extends ImageView
{
    private Actor actor;

    public interface Actor
    {
        void draw(Canvas canvas);
        boolean isReady();
    }

    public AnimationImageView(Context context)
    {
        super(context);
    }

    public void setAnimationActor(Actor actor)
    {
        this.actor = actor;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Without an actor, or before it is ready, ImageView's normal drawing shows the set image.
        if (actor!=null && actor.isReady())
        {
            actor.draw(canvas);
        }
        else
        {
            super.onDraw(canvas);
        }
    }

}
