// Stand-in for the metafile converter's default callback (the converter library is not part of this build).
package com.fenlerel.mfconverter;

import android.content.Context;
import android.graphics.Typeface;

import com.fenlerel.mfconverter.callback.DecodeCallback;

/**
 * The callback of a conversion that is never cancelled and draws symbol text in the system's
 * default typeface.
 */
public class ConverterContext implements DecodeCallback {
	protected final Context context;

	public ConverterContext(Context context) {
		this.context = context;
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public Typeface getTypeface() {
		return Typeface.DEFAULT;
	}
}
