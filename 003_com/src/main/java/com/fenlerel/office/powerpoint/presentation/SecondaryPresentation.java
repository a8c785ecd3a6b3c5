/*
 * Android Presentation dialog that plays the slide show on another display. setup only stores the
 * slide show, info, animation context, start position and navigation listener. onCreate inflates
 * the layout and passes these values to the SlideAnimator. It then starts the show and gives the
 * draw view the animator's coordinate mapper and the page size. So setup must run before the
 * dialog is shown. Later calls find the animator and draw view by view id, so setSlideIndex,
 * getDrawView and handleTouchEvent depend on onCreate having set the content view.
 */
package com.fenlerel.office.powerpoint.presentation;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.CoordinateMapper;
import com.fenlerel.office.powerpoint.SlideShowInfo;
import com.fenlerel.office.powerpoint.TransparentDrawView;
import com.fenlerel.office.powerpoint.animations.SlideAnimator;

import org.apache.poi.hslf.c.d;

/**
 * Presentation dialog that shows the slide show on a secondary display.
 */
public class SecondaryPresentation extends Presentation {

	private d _slideShow;
	private SlideShowInfo slideInfo;
	private AnimationContext controller;
	private boolean fromBeginning;
	private int startSlideIndex;
	private SlideAnimator.SlideNavigationListener animationListener;

	public SecondaryPresentation(Context context, Display display) {
		super(context, display);
	}

	private SlideAnimator getSlideAnimator() {
		return (SlideAnimator) findViewById(AppResources.AppViewIds.slide_animator);
	}
	
	/**
	 * fromBeginning and slideIndex go straight to beginShow; this class does not pick between
	 * them.
	 */
	private void applyStart(boolean fromBeginning, int slideIndex) {
		getSlideAnimator().beginShow(fromBeginning, slideIndex);
	}
	
	public TransparentDrawView getDrawView() {
		return (TransparentDrawView) findViewById(AppResources.AppViewIds.transparent_draw_view);
	}

	/**
	 * Nothing stored here takes effect until onCreate runs.
	 */
	public void setup(d _slideShow, SlideShowInfo slideInfo,
			AnimationContext controller, boolean fromBeginning, int startSlideIndex,
			SlideAnimator.SlideNavigationListener navigationListener) {
		this._slideShow = _slideShow;
		this.slideInfo = slideInfo;
		this.controller = controller;
		this.fromBeginning = fromBeginning;
		this.startSlideIndex = startSlideIndex;
		this.animationListener = navigationListener;
	}
	
	public void setSlideIndex(int slideIndex) {
		getSlideAnimator().goToSlide(slideIndex);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.AppLayouts.secondary_presentation);

		// controller.getContext() is called here, so setup must have been given a non-null
		// controller.
		getSlideAnimator().setup(_slideShow, slideInfo, controller, controller.getContext());
		getSlideAnimator().setNavigationListener(animationListener);
		applyStart(fromBeginning, startSlideIndex);
		// The draw view gets the same mapper the animator uses, so both convert coordinates the
		// same way.
		final CoordinateMapper mapper = getSlideAnimator().getCoordinateMapper();

		getDrawView().setCoordinateMapper(mapper);
		getDrawView().setPageSize(_slideShow.getPageSize());
	}

	/**
	 * Passes a touch event to the slide animator.
	 */
	public boolean handleTouchEvent(MotionEvent ev) {
		// Returns the animator's own answer on whether it took the tap.
		return getSlideAnimator().handleTapDuringAnimation(ev);
	}
}
