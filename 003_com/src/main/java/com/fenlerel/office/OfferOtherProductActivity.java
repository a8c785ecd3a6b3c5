package com.fenlerel.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

/**
 * Shown when no app opens a file: offers the product that does (name, text and icon come with
 * the intent) and opens its page (the intent data) on request.
 */
public class OfferOtherProductActivity extends Activity implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String name = intent.getStringExtra("com.fenlerel.productName");
		int textRes = intent.getIntExtra("com.fenlerel.productOfferText", 0);
		int icon = intent.getIntExtra("com.fenlerel.producticon", 0);
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
		builder.setTitle(name);
		if (icon != 0) {
			builder.setIcon(icon);
		}
		if (textRes != 0) {
			builder.setMessage(getString(textRes, name));
		}
		builder.setPositiveButton(R.string.ok, this);
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.show();
		dialog.setOnDismissListener(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData()));
		} catch (Throwable t) {
			// No browser: nothing to show
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
