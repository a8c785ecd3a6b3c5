/*
 * ScrollView that shows its zoom controls on each touch-down and hides them after the system
 * zoom-controls timeout, restarting the timer each time. zoomControls and hideZoomRunnable are
 * package fields set from outside this class; when no controls are set, touches only scroll.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomControls;

public abstract class ZoomView extends ScrollView
{
	Runnable hideZoomRunnable;
	ZoomControls zoomControls;
	
	Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	};
	
	public ZoomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

	private void scheduleHideZoomControls()
	{
		// The pending hide is cancelled before a new one is posted, so only the latest timeout
		// applies.
		_handler.removeCallbacks(hideZoomRunnable);
		_handler.postDelayed(hideZoomRunnable, ViewConfiguration.getZoomControlsTimeout());
	}
	
	protected void showZoomControls()
	{
		if (zoomControls != null)
		{
			// Controls that are already showing only get their hide timer restarted.
			if (zoomControls.getVisibility() == View.GONE)
			{
				zoomControls.show();
				zoomControls.requestFocus();
			}
			
			scheduleHideZoomControls();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction ();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				showZoomControls ();
				break;
		}
		
		// Every action, touch-down included, still goes on to ScrollView's drag and fling
		// handling.
		return super.onTouchEvent(event);
	}
	
}
