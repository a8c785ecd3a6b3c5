package com.fenlerel.android.ads;

import android.content.Context;
import android.view.View;

/**
 * An ad network's banner views, as AdContainer uses them. The provider class is loaded by name.
 */
public interface AdProvider
{
	View createAdView(Context context, String adUnitId, AdListener listener);

	void pauseAdView(View adView);

	void resumeAdView(View adView);

	void destroyAdView(View adView);
}
