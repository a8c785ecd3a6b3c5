package com.fenlerel.office.util;

import java.nio.charset.Charset;

/**
 * Charset names for the text import settings.
 */
public class CharsetUtils {
	/** The name of the platform's default charset. */
	public static String getDefaultCharsetName() {
		return Charset.defaultCharset().name();
	}
}
