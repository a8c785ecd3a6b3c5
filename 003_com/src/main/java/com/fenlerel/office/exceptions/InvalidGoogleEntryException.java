package com.fenlerel.office.exceptions;

/**
 * A Google Drive entry could not be read.
 */
public class InvalidGoogleEntryException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidGoogleEntryException() {
	}

	public InvalidGoogleEntryException(Throwable cause) {
		super(cause);
	}
}
