// Stand-in for the Live SDK (not on Maven Central): told the outcome of a background request.
package com.microsoft.live;

public interface LiveOperationListener
{
	void onComplete(LiveOperation operation);

	void onError(LiveOperationException exception, LiveOperation operation);
}
