/*
 * Lets a pluggable Drawer paint this ImageView in place of its image.
 */
package com.fenlerel.office.powerpoint.animations;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class SlideAnimationImageView extends ImageView
{
	public interface Drawer
	{
		boolean isReady();
		void draw(Canvas canvas);
	}

	private Drawer drawer;
	
	public SlideAnimationImageView(Context context)
	{
		super(context);		
	}
	
	public void setDrawer(Drawer drawer)
	{
		this.drawer = drawer;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// With no drawer, or before it reports ready, the normal ImageView image is drawn instead.
		if(drawer != null && drawer.isReady())
		{
			drawer.draw(canvas);
		}
		else
		{
			super.onDraw(canvas);
		}
	}

}
