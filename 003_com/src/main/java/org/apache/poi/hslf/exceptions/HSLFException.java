package org.apache.poi.hslf.exceptions;

/**
 * A slide show operation failed, for example because a record could not be written.
 */
public class HSLFException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HSLFException(String message) {
		super(message);
	}

	public HSLFException(Throwable cause) {
		super(cause);
	}
}
