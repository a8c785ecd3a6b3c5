// Stand-in for the Live SDK (not on Maven Central): told the progress and outcome of an upload.
package com.microsoft.live;

public interface LiveUploadOperationListener
{
	void onUploadCompleted(LiveOperation operation);

	void onUploadFailed(LiveOperationException exception, LiveOperation operation);

	void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation);
}
