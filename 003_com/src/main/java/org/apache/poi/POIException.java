package org.apache.poi;

/**
 * A document could not be read or written by the OLE2 format code.
 */
public class POIException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public POIException() {
	}

	public POIException(String message) {
		super(message);
	}

	public POIException(Throwable cause) {
		super(cause);
	}
}
