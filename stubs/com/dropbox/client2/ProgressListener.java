// Stand-in for the Dropbox Android SDK v1 (not on Maven Central): told how far a transfer is.
package com.dropbox.client2;

public abstract class ProgressListener
{
	public abstract void onProgress(long bytes, long total);
}
