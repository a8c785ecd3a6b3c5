package com.fenlerel.office.documentLoader;

/**
 * Thrown by a load that was asked to stop.
 */
public class LoadingCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
