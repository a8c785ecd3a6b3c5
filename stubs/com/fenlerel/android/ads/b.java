// Stand-in for the ad network provider that AdContainer loads by name (the ad SDK is not available): its banner is a plain grey box naming the ad unit.
package com.fenlerel.android.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class b implements AdProvider
{
	public View createAdView(Context context, String adUnitId, AdListener listener)
	{
		TextView banner = new TextView(context);
		banner.setText(adUnitId);
		banner.setBackgroundColor(0xFFCCCCCC);
		listener.onAdShown(0);
		return banner;
	}

	public void pauseAdView(View adView)
	{
	}

	public void resumeAdView(View adView)
	{
	}

	public void destroyAdView(View adView)
	{
	}
}
