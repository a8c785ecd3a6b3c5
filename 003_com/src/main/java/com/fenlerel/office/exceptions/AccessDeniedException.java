/*
 * Checked IOException subtype, so callers must catch or declare it; the second constructor keeps a
 * cause.
 */
package com.fenlerel.office.exceptions;

/**
 * The location refuses access.
 */
public class AccessDeniedException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public AccessDeniedException() {
	}

	public AccessDeniedException(Throwable cause) {
		super(cause);
	}
}
