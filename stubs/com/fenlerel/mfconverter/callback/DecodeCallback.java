// Stand-in for the metafile converter's callback (the converter library is not part of this build).
package com.fenlerel.mfconverter.callback;

import android.graphics.Typeface;

/**
 * What a metafile conversion asks its caller: whether to stop, and the typeface for symbol text.
 */
public interface DecodeCallback {
	boolean isCanceled();

	Typeface getTypeface();
}
