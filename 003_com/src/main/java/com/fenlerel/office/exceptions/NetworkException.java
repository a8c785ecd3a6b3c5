/*
 * Unchecked, so network code can throw it without declaring it; the second constructor keeps the
 * cause.
 */
package com.fenlerel.office.exceptions;

/**
 * A network operation failed.
 */
public class NetworkException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NetworkException() {
	}

	public NetworkException(Throwable cause) {
		super(cause);
	}
}
