package com.fenlerel.office.exceptions;

/**
 * The file is gone from the online storage.
 */
public class RemoteFileNotFoundException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public RemoteFileNotFoundException() {
	}

	public RemoteFileNotFoundException(Throwable cause) {
		super(cause);
	}
}
