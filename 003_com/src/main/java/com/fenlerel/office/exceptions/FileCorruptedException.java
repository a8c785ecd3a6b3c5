/*
 * Unchecked exception, so callers need not declare it; the second constructor keeps the failure
 * that caused it.
 */
package com.fenlerel.office.exceptions;

/**
 * The document's data is damaged.
 */
public class FileCorruptedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FileCorruptedException() {
	}

	public FileCorruptedException(Throwable cause) {
		super(cause);
	}
}
