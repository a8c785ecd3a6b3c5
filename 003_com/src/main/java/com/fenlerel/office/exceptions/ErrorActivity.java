package com.fenlerel.office.exceptions;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

/**
 * The screen an error ends in when its own activity is gone (CrashHandler, startErrorActivity):
 * it shows the error dialog and closes with it.
 */
public class ErrorActivity extends Activity implements DialogInterface.OnDismissListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Throwable error = (Throwable) getIntent().getSerializableExtra("com.fenlerel.office.exceptions.extra.throwable");
		File tempDir = (File) getIntent().getSerializableExtra("com.fenlerel.office.exceptions.extra.temp_dir");
		File doc = (File) getIntent().getSerializableExtra("com.fenlerel.office.exceptions.extra.opened_doc");
		String docName = getIntent().getStringExtra("com.fenlerel.office.exceptions.extra.opened_doc_name");
		ErrorReportDialog.show(this, error, this, tempDir, doc, docName);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
