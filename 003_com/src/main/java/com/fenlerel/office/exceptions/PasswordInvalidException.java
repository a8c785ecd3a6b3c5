package com.fenlerel.office.exceptions;

/**
 * The password given for an encrypted document is wrong.
 */
public class PasswordInvalidException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PasswordInvalidException() {
	}

	public PasswordInvalidException(Throwable cause) {
		super(cause);
	}
}
