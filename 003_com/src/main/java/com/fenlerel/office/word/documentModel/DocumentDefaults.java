package com.fenlerel.office.word.documentModel;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * The defaults of the text a document holds. As an input filter it keeps out of a text field the
 * control characters (line breaks included) that a document's text runs cannot hold; a tab stays.
 */
public class DocumentDefaults implements InputFilter {

	private static final DocumentDefaults instance = new DocumentDefaults();

	public static DocumentDefaults getInstance() {
		return instance;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = null;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			boolean allowed = c >= 0x20 || c == '\t';
			if (!allowed && kept == null) {
				kept = new StringBuilder(end - start);
				kept.append(source, start, i);
			} else if (allowed && kept != null) {
				kept.append(c);
			}
		}
		// null keeps the typed text as it is
		return kept;
	}
}
