package com.fenlerel.office.exceptions;

/**
 * Carries a plain message through the error dialogs.
 */
public class DummyMessageThrowable extends Throwable {
	private static final long serialVersionUID = 1L;

	public DummyMessageThrowable(String message) {
		super(message);
	}
}
