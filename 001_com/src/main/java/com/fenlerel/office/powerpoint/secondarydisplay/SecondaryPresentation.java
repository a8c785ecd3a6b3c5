/*
 * An Android Presentation dialog that plays the slideshow on another display. bind must run before
 * show: onCreate inflates the layout, then passes the stored slide show, source, provider,
 * listener, looping flag and start index to the layout's SlideAnimator. It also links the draw
 * overlay to the animator's coordinate scaler and page size. Later navigation and touches go to
 * the animator, which is found again by view id on each call.
 */
package com.fenlerel.office.powerpoint.secondarydisplay;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.SlideSource;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.SlideViewScaler;
import com.fenlerel.office.powerpoint.TransparentDrawView;
import com.fenlerel.office.powerpoint.animations.SlideAnimator;

import org.apache.poi.hslf.cache.j;

public class SecondaryPresentation extends Presentation
{
  private j _slideShow;
  private SlideSource slideContext;
  private SlideResourceProvider pageProvider;
  private boolean looping;
  private int slideIndex;
  private SlideAnimator.AnimatorListener animationListener;
  
  public SecondaryPresentation(Context context, Display display) 
  {
    super(context, display);
  }

  public void bind (j _slideShow, SlideSource slideContext, SlideResourceProvider pageProvider, boolean looping, int slideIndex, SlideAnimator.AnimatorListener listener)
  {
    this._slideShow = _slideShow;
    this.slideContext = slideContext;
    this.pageProvider = pageProvider;
    this.looping = looping;
    this.slideIndex = slideIndex;
    this.animationListener = listener;
  }
      
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      
      // Inflate its layout.
      setContentView(AppResources.LayoutIds.pp_secondary_display_slideshow);
      
      // The provider's own context is passed here, not this presentation's context.
      getSlideAnimator ().setSlideShow (_slideShow, slideContext, pageProvider, pageProvider.getContext ());
      getSlideAnimator ().setListener (animationListener);
      configure (looping, slideIndex);
      // Sharing the animator's scaler makes overlay drawing use the same slide-to-view mapping as
      // the rendered slide.
      SlideViewScaler scaler = getSlideAnimator ().getCoordinatesCalculator ();
      getDrawView ().setCoordinatesCalculator (scaler);
      getDrawView ().setPageSize (_slideShow.bwq ());
  }

  /**
   * Looked up by id on every call rather than kept in a field.
   */
  private SlideAnimator getSlideAnimator ()
  {
    return (SlideAnimator) findViewById (AppResources.IdRes.pp_slide_animator);
  }
  
  public void setSlideIndex (int slideIndex)
  {
    getSlideAnimator ().gotoSlide (slideIndex);
  }
  
  private void configure (boolean looping, int slideIndex) 
  {
    getSlideAnimator ().startAt (looping, slideIndex);
  }

  public boolean handleTouchEvent (MotionEvent event) 
  {
    // The event's position and type are ignored; any forwarded touch just advances the animation.
    return getSlideAnimator ().advanceAnimation ();
  }
  
  public TransparentDrawView getDrawView ()
  {
    return (TransparentDrawView) findViewById (AppResources.IdRes.pp_draw_view);
  }
}
