/*
 * Plays a slideshow on an Android presentation-category display and keeps it in step with the
 * caller. Call bind and setAnimationListener first; startPresentation then builds a
 * SecondaryPresentation on the first such display from that data plus the cached looping flag and
 * slide index. It registers a display listener only if a display was shown. The listener reopens
 * the presentation when a display is added and dismisses it when one is removed. Below API 17 the
 * display manager is never obtained, so startPresentation returns false and nothing is shown.
 */
package com.fenlerel.office.powerpoint.secondarydisplay;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.powerpoint.PowerPointResources;
import com.fenlerel.office.powerpoint.SlideSource;
import com.fenlerel.office.powerpoint.TransparentDrawView;
import com.fenlerel.office.powerpoint.animations.SlideAnimator;

import org.apache.poi.hslf.cache.j;

public class PresentationController 
{
  private final String TAG = "PresentationActivity";
  private Context context;
  private boolean looping;
  private int slideIndex;

  /**
   * Presentation displays need API level 17. displayManager and the listener stay null below it,
   * which is why the methods that use them check this first.
   */
  private static boolean isSupported ()
  {
    return VersionCompatibilityUtils.getApiLevel () >= 17;
  }
  
  private DisplayManager.DisplayListener displayListener;
  private DisplayManager displayManager;
  private SecondaryPresentation secondaryDisplay;
    
  public PresentationController (Context context)
  {
    if (isSupported ())
    {
      this.context = context;
      displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
      
      displayListener = new DisplayManager.DisplayListener() 
      {
        @Override
        public void onDisplayAdded(int displayId) 
        {
          Log.d(TAG, "Display #" + displayId + " added.");
          // Reuses the cached bind data, looping flag and slide index, and does nothing if a
          // presentation is already showing.
          showOnSecondaryDisplays ();
        }
        
        @Override
        public void onDisplayChanged(int displayId) 
        {
          Log.d(TAG, "Display #" + displayId + " changed.");
        }
        
        @Override
        public void onDisplayRemoved(int displayId) 
        {
          Log.d(TAG, "Display #" + displayId + " removed.");
          // Any removal dismisses the current presentation, even when a different display went
          // away. It comes back only when another display is added.
          dismissSecondaryDisplay ();
        }
      };      
    }
  }
  
  public boolean startPresentation (boolean looping, int slideIndex)
  {
    if (isSupported ())
    {
      this.looping = looping;
      this.slideIndex = slideIndex;
      
      showOnSecondaryDisplays ();    
      
      // The listener is registered only when a presentation was shown, so a false return leaves no
      // listener behind.
      if (secondaryDisplay != null)
        displayManager.registerDisplayListener (displayListener, null);
      
      return secondaryDisplay != null;
    }
    
    return false;
  }
  
  public boolean hasSecondaryDisplay ()
  {
	  return isSupported () && displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length != 0;
  }
  
  private j _slideShow;
  private SlideSource slideContext;
  private PowerPointResources slideProvider;
  private SlideAnimator.AnimatorListener animationListener;
  
  /**
   * Creates at most one presentation: the loop stops once one exists, so with several presentation
   * displays only the first is used.
   */
  private void showOnSecondaryDisplays ()
  {
    if (secondaryDisplay == null)
    {
      Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
      
      for (int i = 0; i < displays.length && secondaryDisplay == null; ++i)
      {
        Display display = displays[i];
        Log.d(TAG, "Showing presentation on display #" + display.getDisplayId() + ".");      
        secondaryDisplay = new SecondaryPresentation(context, display);
        // Must come before show, because show runs the dialog's onCreate, which reads these
        // values. Until bind has been called, they are null.
        secondaryDisplay.bind (_slideShow, slideContext, slideProvider, looping, slideIndex, animationListener);
        secondaryDisplay.show();
      }
    }
  }
  
  public void stop ()
  {
    if (isSupported ())
    {
      dismissSecondaryDisplay ();
      displayManager.unregisterDisplayListener (displayListener);
    }
  }
  
  public void dismissSecondaryDisplay () 
  {
    if (isSupported ())
    {
      Log.d(TAG, "Dismissing presentation on the secondary display.");
  
      if (secondaryDisplay != null) 
      {
        secondaryDisplay.dismiss();
        secondaryDisplay = null;
      }
    }
  }

  /**
   * These values are read only when a presentation is created, so rebinding does not affect one
   * that is already showing.
   */
  public void bind (j _slideShow, SlideSource slideContext, PowerPointResources slideProvider)
  {
    this._slideShow = _slideShow;
    this.slideContext = slideContext;
    this.slideProvider = slideProvider;
  }

  /**
   * The index is also cached, so a presentation reopened after a display change starts at this
   * slide.
   */
  public void setSlideIndex (int slideIndex)
  {
    this.slideIndex = slideIndex;
    
    if (secondaryDisplay != null)
      secondaryDisplay.setSlideIndex (slideIndex);
  }
  
  public int getSlideIndex ()
  {
    return slideIndex;
  }

  /**
   * Returns false when no presentation is showing; otherwise the result comes from advancing its
   * animation.
   */
  public boolean forwardTouchEvent(MotionEvent event)
  {
    if (secondaryDisplay != null)
      return secondaryDisplay.handleTouchEvent(event);
    
    return false;
  }

  public void setAnimationListener(SlideAnimator.AnimatorListener animationListener) 
  {
    this.animationListener = animationListener;
  }
  
  /**
   * Null when no presentation is showing, so callers must check before drawing.
   */
  public TransparentDrawView getDrawView ()
  {
    return secondaryDisplay == null ? null : secondaryDisplay.getDrawView ();
  }
}
