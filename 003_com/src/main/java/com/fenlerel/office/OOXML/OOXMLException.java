package com.fenlerel.office.OOXML;

/**
 * Thrown when an OOXML part does not have the structure the handlers expect. A wrapped exception
 * is kept as the sub exception (getException), so error reporting can unwrap it. It is unchecked,
 * so handlers written with and without a throws clause fit the same parse steps.
 */
public class OOXMLException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public OOXMLException()
	{
		super();
	}

	public OOXMLException(String message)
	{
		super(message);
	}

	public OOXMLException(Exception e)
	{
		super(e);
	}

	public Exception getException()
	{
		Throwable cause = getCause();
		return cause instanceof Exception ? (Exception)cause : null;
	}
}
