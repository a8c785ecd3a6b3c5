/*
 * A LinearLayout that narrows its own width to a fraction of the screen width, and leaves height
 * measurement unchanged. The fraction depends on whether the device is a tablet and on the current
 * orientation. The screen size is read again on every measure from the hosting Activity's default
 * display. When the size cannot be read, the incoming measure specs pass through untouched.
 */
package com.fenlerel.office.GoPremium;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.fenlerel.android.ui.VersionCompatibilityProvider;
import com.fenlerel.android.ui.VersionCompatibilityUtils;

import java.lang.ref.WeakReference;

public class CenteredLayout extends LinearLayout {
    private int screenWidth = 0;
    private int screenHeight = 0;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Held weakly so the view does not keep its context reachable.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * Fixed at construction; only the orientation is checked again on each measure.
     */
    private boolean isTablet = false;
    
    public CenteredLayout(Context context) {
        super(context);
        init(context);
    }

    public CenteredLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CenteredLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    	contextRef = new WeakReference<Context>(context);

    	Configuration conf = context.getResources().getConfiguration();
        VersionCompatibilityProvider compatibilityUtils = VersionCompatibilityUtils.getInstance();
        isTablet = compatibilityUtils.isTabletDevice(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int x, y;
    	
    	getScreenSize();
    	
    	if (screenWidth==0) {
    		// screen size unknown: keep the measure specs as given
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		return;
    	}

    	x = screenWidth;
    	y = screenHeight;
    	
    	// Tablet landscape 1920x1200 gives 1920*16/30 = 1024; tablet portrait 1200x1920 gives
    	// 1200*6/7 = 1028.
    	if (isTablet) {
    		if (x > y) 
    			x = x*16/30;
    		else
    			x = x*6/7;
    	} else { // phone
    		// Phones always get the 12/13 factor, and landscape gets 2/3 first: 1920x1080 gives
    		// 1280 and then 1181; portrait width 1080 gives 996.
    		if (x > y)
    			x = x*2/3;
    		x = x*12/13;
    	}
    	
        // Keeps the parent's width mode and replaces only the size.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(x, MeasureSpec.getMode(widthMeasureSpec));
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);            
    }
    
    private Context getStoredContext() {
    	return contextRef == null ? null : contextRef.get();
    }
    
    @SuppressWarnings("deprecation")
	private void getScreenSize() {
    	try  {
            // Reset first, so an early return or a failure leaves width 0 and onMeasure falls
            // back.
            screenWidth = 0;
            screenHeight = 0;
        	Context context = getStoredContext();
        	if (context == null)
        		return;
        	
         	// Only an Activity gives access to a window manager here.
         	if (!(context instanceof Activity)) 
         		return;
         	
        	Activity activity = (Activity) context;
        	
			Display displ = activity.getWindowManager().getDefaultDisplay();
			displ.getMetrics(displayMetrics);
	        screenHeight = displayMetrics.heightPixels;
	        screenWidth  = displayMetrics.widthPixels;
    	} catch (Throwable e) {
    		screenWidth = 0;
    		screenHeight = 0;
    	}
    }    
}
