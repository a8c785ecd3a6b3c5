package com.fenlerel.office.exceptions;

/**
 * An error whose text is shown to the user as is. The flags say whether the error dialog offers
 * the details and a report.
 */
public class Message extends Exception {
	private static final long serialVersionUID = 1L;

	boolean _showDetails;
	boolean _sendReport;

	public Message(String message, boolean showDetails, boolean sendReport) {
		super(message);
		_showDetails = showDetails;
		_sendReport = sendReport;
	}
}
