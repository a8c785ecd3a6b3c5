/*
 * A frame layout that inflates a big title logo together with three helper images and animates all
 * four into place. The first size change starts the animation once; each end callback counts down,
 * and when all four have ended the three helper images are removed, leaving only the logo.
 * Restoring saved state marks the animation as done and removes the helpers immediately, so a
 * recreated view does not replay it.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenlerel.office.AppResources;

public class BigLogoTitleView extends FrameLayout implements Animation.AnimationListener {

	/**
	 * Number of running item animations; onAnimationEnd removes the helpers when it reaches zero.
	 */
	private int pendingAnimations = 0;
	private ImageView firstImage;
	private ImageView secondImage;
	private ImageView thirdImage;
	private ImageView logoImage;
	/**
	 * Guards against starting again on later size changes and is set by state restore to suppress
	 * the animation.
	 */
	private boolean animationStarted = false;

	public BigLogoTitleView(Context context) {
		super(context);
		Log.d("BigLogoTitleView", "Contructor");
		init(context);
	}

	public BigLogoTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d("BigLogoTitleView", "Contructor");
		init(context);
	}
	
	public BigLogoTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.d("BigLogoTitleView", "Contructor");
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(AppResources.AppLayouts.BIG_LOGO_TITLE, this, true);
		firstImage = (ImageView) findViewById(AppResources.AppViewIds.FIRST_LOGO_IMAGE);
		secondImage = (ImageView) findViewById(AppResources.AppViewIds.SECOND_LOGO_IMAGE);
		thirdImage = (ImageView) findViewById(AppResources.AppViewIds.THIRD_LOGO_IMAGE);
		logoImage = (ImageView) findViewById(AppResources.AppViewIds.logo);
	}

	private void startAnimation() {
		if (!animationStarted) {
	 		Animation itemsAnimation;
	 		Context context = getContext();
			// The count is set before any animation starts, so every end callback, even an early
			// one, decrements from four.
			pendingAnimations = 4;
			itemsAnimation =  AnimationUtils.loadAnimation(context, AppResources.AppAnimations.LOGO_IN);
			itemsAnimation.setAnimationListener(this);
			logoImage.startAnimation(itemsAnimation);
			
			itemsAnimation =  AnimationUtils.loadAnimation(context, AppResources.AppAnimations.THIRD_IN);
			itemsAnimation.setAnimationListener(this);
			thirdImage.startAnimation(itemsAnimation);
			
			itemsAnimation =  AnimationUtils.loadAnimation(context, AppResources.AppAnimations.FIRST_IN);
			itemsAnimation.setAnimationListener(this);
			firstImage.startAnimation(itemsAnimation);
			
			itemsAnimation =  AnimationUtils.loadAnimation(context, AppResources.AppAnimations.SECOND_IN);
			itemsAnimation.setAnimationListener(this);
			secondImage.startAnimation(itemsAnimation);
			// Later calls from onSizeChanged, for example on rotation or resize, do nothing once
			// this is set.
			animationStarted = true;
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Shared by all four animations, so it cannot tell which one ended; only the count
		// matters.
		Log.d("BigLogoTitleView", "onAnimationEnd");
		
		// Remove the helper image views once all animations have ended
		pendingAnimations--;
		if (pendingAnimations != 0)
			return;
		
		// The logo image is left in place; only the three helper images are removed.
		removeView(secondImage);					
		secondImage = null;
		
		removeView(firstImage);
		firstImage = null;
		
		removeView(thirdImage);					
		thirdImage = null;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State saved by this view is wrapped in BaseSavedState, so it is unwrapped before being
		// passed up.
		if (state instanceof BaseSavedState)
			super.onRestoreInstanceState(((BaseSavedState) state).getSuperState());
		else
			super.onRestoreInstanceState(state);

		// Skips the intro for restored views: the flag blocks startAnimation and the helpers are
		// removed right away.
		animationStarted = true;
		removeView(secondImage);					
		secondImage = null;
		
		removeView(firstImage);
		firstImage = null;
		
		removeView(thirdImage);					
		thirdImage = null;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable state = super.onSaveInstanceState();
		// Wrapping marks the state as this view's own; it carries no extra fields.
		state = new BaseSavedState(state);
		return state;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The first size change is the earliest point at which the children have a size, so the
		// animation starts here.
		startAnimation();
	}
}
