package com.fenlerel.office.filesList;

/**
 * The names in a zip archive need an encoding chosen by the user.
 */
public class NeedZipEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public NeedZipEncodingException() {
	}

	public NeedZipEncodingException(String message) {
		super(message);
	}

	public NeedZipEncodingException(Throwable cause) {
		super(cause);
	}
}
