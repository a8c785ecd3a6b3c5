package com.fenlerel.office;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The chooser entry that offers another product for a file: opens the product's page (the intent
 * data) and closes.
 */
public class InstallOtherProductActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData()));
		} catch (Throwable t) {
			// No browser: nothing to show
		}
		finish();
	}
}
