package com.fenlerel.gcp;

/**
 * Cloud print answered with an error.
 */
public class GCloudPrintException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GCloudPrintException() {
	}

	public GCloudPrintException(String message) {
		super(message);
	}

	public GCloudPrintException(Throwable cause) {
		super(cause);
	}
}
