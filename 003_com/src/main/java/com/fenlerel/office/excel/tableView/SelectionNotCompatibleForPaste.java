package com.fenlerel.office.excel.tableView;

/**
 * The copied cells do not fit the selected paste area.
 */
public class SelectionNotCompatibleForPaste extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SelectionNotCompatibleForPaste() {
	}

	public SelectionNotCompatibleForPaste(String message) {
		super(message);
	}

	public SelectionNotCompatibleForPaste(Throwable cause) {
		super(cause);
	}
}
