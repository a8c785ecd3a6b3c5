/*
 * This exception is unchecked; its constructors take no detail, a message, or a cause that it
 * wraps.
 */
package com.fenlerel.skydrive;

/**
 * OneDrive answered with an error.
 */
public class SkyDriveException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SkyDriveException() {
	}

	public SkyDriveException(String message) {
		super(message);
	}

	public SkyDriveException(Throwable cause) {
		super(cause);
	}
}
