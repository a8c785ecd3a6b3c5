package com.fenlerel.office.exceptions;

/**
 * A server answered with an error of its own.
 */
public class ServerErrorException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public ServerErrorException() {
	}

	public ServerErrorException(Throwable cause) {
		super(cause);
	}
}
