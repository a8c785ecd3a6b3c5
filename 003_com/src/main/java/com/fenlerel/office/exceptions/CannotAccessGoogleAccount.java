package com.fenlerel.office.exceptions;

/**
 * The Google account cannot be used by this app.
 */
public class CannotAccessGoogleAccount extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CannotAccessGoogleAccount() {
	}

	public CannotAccessGoogleAccount(String message) {
		super(message);
	}

	public CannotAccessGoogleAccount(Throwable cause) {
		super(cause);
	}
}
