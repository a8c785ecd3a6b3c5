/*
 * An unchecked IllegalStateException raised when the slide show's records are damaged; it carries
 * a message, a cause, or neither.
 */
package org.apache.poi.hslf.exceptions;

/**
 * The PowerPoint file's records are damaged.
 */
public class CorruptPowerPointFileException extends IllegalStateException {
	private static final long serialVersionUID = 1L;

	public CorruptPowerPointFileException() {
	}

	public CorruptPowerPointFileException(String message) {
		super(message);
	}

	public CorruptPowerPointFileException(Throwable cause) {
		super(cause);
	}
}
