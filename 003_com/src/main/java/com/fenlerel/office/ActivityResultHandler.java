package com.fenlerel.office;

import android.content.Intent;

/**
 * An activity that hands its activity results on to a callback, for helpers that start an
 * activity for a result on its behalf.
 */
public interface ActivityResultHandler {
	interface ResultCallback {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	void setResultCallback(ResultCallback callback);
}
