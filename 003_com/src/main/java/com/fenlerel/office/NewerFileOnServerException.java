package com.fenlerel.office;

/**
 * The file changed on the server since it was listed; the listing is reloaded.
 */
public class NewerFileOnServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public NewerFileOnServerException() {
	}

	public NewerFileOnServerException(String message) {
		super(message);
	}
}
