// Stand-in for the Live SDK (not on Maven Central): told the outcome of a sign-in.
package com.microsoft.live;

public interface LiveAuthListener
{
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
