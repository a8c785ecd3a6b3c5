/*
 * Shows a splash screen for about 2.5 seconds and then opens FileBrowser, unless another activity
 * is already running in this app's task, in which case it finishes at once. While the splash
 * shows, a background SplashThread sleeps; when the sleep ends or is interrupted by any touch, it
 * starts the browser and finishes the splash. Where VersionCompatibilityUtils.isSplashLimited()
 * holds, a timed flag stored through TimedFlags skips the splash entirely until one day has passed
 * since it was last shown.
 */
package com.fenlerel.office.splashScreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.fenlerel.android.ui.TimedFlags;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;

import java.util.List;

public class SplashScreenActivity extends Activity {
	
    /**
     * Sleep time of SplashThread before the browser is opened; it is static, so every instance of
     * this activity shares it.
     */
    private static long splashDelayMillis = 2500; 
    private SplashThread splashThread;
	
	
	/**
	 * Walks up to 1024 running tasks and stops at the first whose base activity is in this
	 * package, returning whether that task holds exactly one activity. When the list is empty or
	 * no task matches, it returns true.
	 */
	private boolean isSingleActivityTask(){
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1024);
		
		if (! taskList.isEmpty()) {
			String packageName = getPackageName();
			int tasksCount = taskList.size();
			for (int i = 0; i < tasksCount; i++){
				ActivityManager.RunningTaskInfo taskInfo = taskList.get(i);
				if (packageName.equals(taskInfo.baseActivity.getPackageName())){
					return taskInfo.numActivities == 1;
				}
			}
		}
			
		return true;
	}
	
	/**
	 * Runs on the splash thread as well as from onCreate. Skipping startActivity while finishing
	 * keeps a second touch or a late timer from opening the browser twice, but finish() is called
	 * either way.
	 */
	private void launchFileBrowser(){
    	if (! isFinishing()) {
	    	Intent intent = new Intent(this, FileBrowser.class);
	    	intent.setAction(Intent.ACTION_MAIN);
			startActivity(intent);
    	}
		finish();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Interrupting the sleep makes SplashThread fall through to launchFileBrowser at once, so
		// any touch cuts the splash short.
		splashThread.interrupt();
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When other activities share this task, the splash finishes without showing anything or
        // starting the browser.
        if (isSingleActivityTask()){
    		if (VersionCompatibilityUtils.isSplashLimited() && ! TimedFlags.isExpired(this, "splash")){
    			launchFileBrowser();
    		} else {
		        setContentView(AppResources.AppLayouts.custom_splash_screen_layout);
		        View splashImageView = findViewById(AppResources.AppViewIds.splash_image);
		        
		        // The animation waits 1100 ms and then runs for 500 ms, ending well inside the
		        // 2500 ms delay; setFillBefore keeps its first frame applied during the offset.
		        Animation shrinkAnim = new ShrinkAnimation(splashImageView);	
		        shrinkAnim.setStartOffset(1100);
		        shrinkAnim.setDuration(500);
		        shrinkAnim.setFillBefore(true);
		        shrinkAnim.setInterpolator(new AccelerateInterpolator());
		        splashImageView.startAnimation(shrinkAnim);
		        
		        splashThread = new SplashThread();
		        splashThread.start();
		        
		        if (VersionCompatibilityUtils.isSplashLimited()){
		        	// Show the splash again after one day at the earliest
		        	TimedFlags.set(this, "splash", 24 * 60 * 60 * 1000);
		        }
    		}
        } else {
        	finish();
        }
    }
    
    /**
     * InterruptedException is swallowed on purpose, so an interrupted sleep and a completed sleep
     * both end in the same launch.
     */
    private class SplashThread extends Thread {
		
		@Override
		public void run(){
			try {
				Thread.sleep(splashDelayMillis);
			} catch (Exception e){
				
			}
			
			launchFileBrowser();
		}
	}
    
    /**
     * Despite its name, this widens the view from zero to the width it had at initialize, keeping
     * the left edge fixed. For example, with a width of 200 and interpolatedTime 0.5, the right
     * edge sits 100 pixels right of the left edge.
     */
    public class ShrinkAnimation extends Animation
    {
        int targetWidth;
        View view;

        public ShrinkAnimation(View v) 
        {
            this.view = v;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) 
        {
            if (interpolatedTime < 1.0f) {
                int newWidth = (int) (targetWidth * interpolatedTime);

                view.layout(view.getLeft(), view.getTop(), newWidth
                                                           + view.getLeft(), view.getBottom());
            } else {
                // On the last frame the manual layout is dropped and a normal layout pass sets the
                // final bounds.
                view.requestLayout();
            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) 
        {
            super.initialize(width, height, parentWidth, parentHeight);
            // The starting width is captured here because applyTransformation changes the view's
            // bounds directly.
            targetWidth = width;
        }

        @Override
        public boolean willChangeBounds() 
        {
            // Tells the framework that the view's bounds change, not only its drawing.
            return true;
        }
    }
}
