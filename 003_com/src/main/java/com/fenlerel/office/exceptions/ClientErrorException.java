package com.fenlerel.office.exceptions;

/**
 * A server refused the request as malformed.
 */
public class ClientErrorException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public ClientErrorException() {
	}

	public ClientErrorException(Throwable cause) {
		super(cause);
	}
}
