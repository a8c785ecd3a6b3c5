package com.fenlerel.office.exceptions;

/**
 * The document is encrypted in a way the program cannot read.
 */
public class UnsupportedCryptographyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnsupportedCryptographyException() {
	}

	public UnsupportedCryptographyException(Throwable cause) {
		super(cause);
	}
}
