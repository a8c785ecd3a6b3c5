package com.fenlerel.tempFiles;

/**
 * The temp folder of a document was removed while the document still used it.
 */
public class TempFilesManagerDeadException extends java.io.IOException {
	private static final long serialVersionUID = 1L;

	public TempFilesManagerDeadException() {
	}

	public TempFilesManagerDeadException(String message) {
		super(message);
	}
}
