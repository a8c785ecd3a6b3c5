package com.fenlerel.office.util;

/**
 * There is no network connection; the error dialog then offers the Wi-Fi settings.
 */
public class NoInternetException extends java.io.IOException {
	private static final long serialVersionUID = 1L;
}
