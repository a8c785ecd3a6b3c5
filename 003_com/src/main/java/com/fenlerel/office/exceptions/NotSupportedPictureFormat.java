package com.fenlerel.office.exceptions;

/**
 * A picture is in a format the program cannot show.
 */
public class NotSupportedPictureFormat extends Exception {
	private static final long serialVersionUID = 1L;

	public NotSupportedPictureFormat() {
	}

	public NotSupportedPictureFormat(Throwable cause) {
		super(cause);
	}
}
