// Stand-in for the old Box Android SDK's sign-in screen (not on Maven Central): Box cannot be reached here, so sign-in ends cancelled.
package com.box.androidlib.activities;

import android.app.Activity;
import android.os.Bundle;

public class BoxAuthentication extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
