package com.fenlerel.office.exceptions;

/**
 * An attachment could not be opened.
 */
public class ErrorOpeningAttachment extends Exception {
	private static final long serialVersionUID = 1L;

	public ErrorOpeningAttachment() {
	}

	public ErrorOpeningAttachment(Throwable cause) {
		super(cause);
	}
}
