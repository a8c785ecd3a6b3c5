package com.fenlerel.office.exceptions;

/**
 * An account's saved sign-in is no longer accepted.
 */
public class InvalidTokenException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public InvalidTokenException() {
	}

	public InvalidTokenException(Throwable cause) {
		super(cause);
	}
}
