package com.fenlerel.wifi_direct;

/**
 * Callback that reports whether an operation succeeded or failed.
 */
public interface ResultListener {
	public void onResult(boolean success);
}
