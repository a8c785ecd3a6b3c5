package com.fenlerel.office.word.convert.doc;

/**
 * The Word document's structure is not as the format requires.
 */
public class BadWordFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BadWordFormatException() {
	}

	public BadWordFormatException(String message) {
		super(message);
	}

	public BadWordFormatException(Throwable cause) {
		super(cause);
	}
}
