/*
 * Builds the key packageName + ".files.originalUri" on the first call and returns that cached
 * string afterwards, whatever context is passed.
 */
package com.fenlerel.office;

import android.content.Context;

public class OriginalUriKeys {
	private static String _originalUri = null;
	public static final String getOriginalUriKey(Context context) {
		if(_originalUri == null)
			_originalUri = context.getPackageName() + ".files.originalUri";
		
		return _originalUri;
	}
}
