/*
 * Shows an ad in this frame only when the license allows it. When inflation finishes it gets a
 * unit id, loads a provider by reflection, and puts the provider's view at child index 0. It also
 * wires the layout's ad_ms_image child to open a banner URL, and the provider's visibility
 * callbacks show or hide that image. If no unit id is returned, the whole container is set to
 * GONE. The static resumeAds, pauseAds and destroyAds methods find the container through ad_layout
 * and forward to the provider. Focus gain and resume recheck the license, and an orientation
 * change rebuilds the ad view.
 */
package com.fenlerel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenlerel.AdSettings;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.util.ConnectivityUtils;
import com.fenlerel.registration2.LicenseManager;

public class AdContainer extends FrameLayout implements View.OnClickListener
{
	/**
	 * Stays null when ads are disallowed at inflation or the provider cannot be instantiated, so
	 * every provider call checks it first.
	 */
	private AdProvider adProvider;
	/**
	 * The view created by the provider, or null when none is loaded or after teardown; hide, show
	 * and lifecycle forwarding do nothing while it is null.
	 */
	private View adView;
	private ImageView adImage;
	/**
	 * Last orientation seen, so that a configuration change rebuilds the ad only on an actual
	 * rotation.
	 */
	int orientation;

	/**
	 * The animate argument is ignored; the image simply follows the ad's shown or hidden state.
	 */
	class AdVisibilityListener implements AdListener
	{
		@Override
		public void onAdShown(int animate)
		{
			adImage.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdHidden()
		{
			adImage.setVisibility(View.GONE);
		}
	}

	public AdContainer(Context context)
	{
		super(context);
	}

	public AdContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AdContainer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		String admobUnitId = getAdmobUnitId();
		// On the null branch adImage is never looked up and stays null.
		if (admobUnitId != null)
		{
			adProvider = createAdProvider();
			orientation = getResources().getConfiguration().orientation;
			loadAd(admobUnitId);
			// Found after loadAd inserted the ad at index 0, so the ad view is drawn beneath the
			// children from XML.
			adImage = (ImageView) findViewById(AppResources.id.ad_ms_image);
			adImage.setClickable(true);
			adImage.setOnClickListener(this);
		}
		else
			this.setVisibility(View.GONE);
	}

	private void loadAd(String admobUnitId)
	{
		if (adProvider != null)
		{
			adView = adProvider.createAdView(getContext(), admobUnitId, new AdVisibilityListener());
			if (adView != null)
			{
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				addView(adView, 0, params);
			}
		}
	}

	private void removeAd()
	{
		if (adView != null && adProvider != null)
		{
			removeView(adView);
			// The view leaves the hierarchy before the provider destroys it, and the field is
			// cleared so later calls skip it.
			adProvider.destroyAdView(adView);
			adView = null;
		}
	}

	public static String getAdmobUnitId()
	{
		// No ads for these licenses
		return (LicenseManager.getInstance().getLicenseLevel() == 2 || 
				LicenseManager.getInstance().isTrial()) 
					? null : AdSettings.getAdmobUnitId();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Each focus gain rechecks the license, so a license that has become level 2 or trial
		// removes the ad without reinflating.
		if (hasWindowFocus)
			hideAdIfNotAllowed();
	}

	private void hideAdIfNotAllowed()
	{
		if (adView != null)
		{
			boolean hide = LicenseManager.getInstance().getLicenseLevel() == 2 || 
						   LicenseManager.getInstance().isTrial();
			if (hide)
			{
				this.setVisibility(View.GONE);
				// Unlike removeAd, this removes every child, including adImage.
				removeAllViews();
				
				if (adView != null && adProvider != null)
				{
					adProvider.destroyAdView(adView);
					adView = null;
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == adImage)
			ConnectivityUtils.openUrl(AdSettings.getAdBannerUrl(), this.getContext(), "ad_banner");
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (adView != null)
		{
            // On rotation the old view is destroyed and a new one is created; the stored
            // orientation is updated either way.
            if (newConfig.orientation != orientation)
            {
           		removeAd();
                loadAd(getAdmobUnitId());
            }
            orientation = newConfig.orientation;
		}
	}
	
	private void resumeAdView()
	{
		if (adView != null && adProvider != null)
			adProvider.resumeAdView(adView);
	}

	public static void resumeAds(Activity activity)
	{
		// Returns quietly when the activity's layout has no ad_layout view.
		AdContainer adContainer = (AdContainer) activity.findViewById(AppResources.id.ad_layout);
		if (adContainer != null)
		{
			// The license check runs before resuming, so a disallowed ad is destroyed rather than
			// resumed.
			adContainer.hideAdIfNotAllowed();
			adContainer.resumeAdView();
		}
	}
	
	private void pauseAdView()
	{
		if (adView != null && adProvider != null)
			adProvider.pauseAdView(adView);
	}

	public static void pauseAds(Activity activity)
	{
		AdContainer adContainer = (AdContainer) activity.findViewById(AppResources.id.ad_layout);
		if (adContainer != null)
			adContainer.pauseAdView();
	}
	
	private void destroyAdView()
	{
		// This only tells the provider to destroy the view; it stays attached and the field is
		// kept.
		if (adView != null && adProvider != null)
			adProvider.destroyAdView(adView);
	}

	public static void destroyAds(Activity activity)
	{
		AdContainer adContainer = (AdContainer) activity.findViewById(AppResources.id.ad_layout);
		if (adContainer != null)
			adContainer.destroyAdView();
	}

    // The provider is loaded by name; it may be absent from the build
    public static AdProvider createAdProvider()
    {
        // Any Throwable, such as a missing class or a failed cast, leaves this null and the
        // container without an ad.
        AdProvider result = null;
        try
        {
            Class<?> providerClass = Class.forName("com.fenlerel.android.ads.b");
            result = (AdProvider) providerClass.newInstance();
        }
        catch (Throwable th){}
        return result;
    }
    
    public void hide()
    {
    	if (adView != null)
    		this.setVisibility(GONE);
    }
    
    public void show()
    {
    	if (adView != null)
    		this.setVisibility(VISIBLE);
    }
}
