package com.fenlerel.office.exceptions;

/**
 * Thrown when the user cancels an export (save or PDF export) while it runs.
 */
public class ExportCanceledException extends CanceledException {
	private static final long serialVersionUID = 1L;

	public ExportCanceledException() {
	}
}
