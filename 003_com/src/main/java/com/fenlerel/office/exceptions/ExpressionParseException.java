package com.fenlerel.office.exceptions;

/**
 * A formula could not be read.
 */
public class ExpressionParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpressionParseException(String message) {
		super(message);
	}
}
