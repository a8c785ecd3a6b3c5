package com.fenlerel.office.ui;

/**
 * The storage that held the shown folder went away.
 */
public class SDCardRemovedException extends java.io.IOException {
	private static final long serialVersionUID = 1L;
}
