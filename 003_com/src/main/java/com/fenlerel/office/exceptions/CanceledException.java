package com.fenlerel.office.exceptions;

/**
 * Thrown when the user cancels an operation; error dialogs show nothing for it.
 */
public class CanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CanceledException() {
	}

	public CanceledException(Throwable cause) {
		super(cause);
	}
}
