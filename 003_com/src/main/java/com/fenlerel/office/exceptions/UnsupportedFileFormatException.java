package com.fenlerel.office.exceptions;

/**
 * The file is not in a format the program reads.
 */
public class UnsupportedFileFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnsupportedFileFormatException() {
	}

	public UnsupportedFileFormatException(Throwable cause) {
		super(cause);
	}
}
