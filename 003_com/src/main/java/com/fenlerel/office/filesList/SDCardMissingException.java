package com.fenlerel.office.filesList;

/**
 * A location on the external storage was asked for while no storage is mounted.
 */
public class SDCardMissingException extends java.io.IOException {
	private static final long serialVersionUID = 1L;
}
