package com.fenlerel.office.onlineDocs;

/**
 * Thrown when no stored account matches an account uri.
 */
public class NoAccountException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
