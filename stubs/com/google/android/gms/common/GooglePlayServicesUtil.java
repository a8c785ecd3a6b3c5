// Stand-in for Google Play services (not on Maven Central): this build has no Play services, so the code signs in to Google without them.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SERVICE_MISSING;
	}
}
