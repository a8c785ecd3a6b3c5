package com.fenlerel.office.exceptions;

/**
 * A formula could not be worked out, for example because it names an unknown variable.
 */
public class EvaluationException extends Exception {
	private static final long serialVersionUID = 1L;

	public EvaluationException(String message) {
		super(message);
	}
}
