/*
 * This exception is unchecked, so callers need no throws clause; it is built empty, from a
 * message, or wrapping a cause.
 */
package com.fenlerel.skydrive;

/**
 * Shared OneDrive files cannot be changed.
 */
public class SkyDriveSharedFilesException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SkyDriveSharedFilesException() {
	}

	public SkyDriveSharedFilesException(String message) {
		super(message);
	}

	public SkyDriveSharedFilesException(Throwable cause) {
		super(cause);
	}
}
