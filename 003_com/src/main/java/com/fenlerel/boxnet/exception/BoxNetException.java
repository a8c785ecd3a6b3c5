package com.fenlerel.boxnet.exception;

public class BoxNetException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * TOKEN_REFRESHED: the request got a new token, which must be saved before it is repeated.
	 */
	public enum Status
	{
		ERROR,
		TOKEN_REFRESHED
	}

	private Status _status;

	public BoxNetException(String message)
	{
		super(message);
		_status = Status.ERROR;
	}

	public BoxNetException(Status status)
	{
		_status = status;
	}

	public Status getStatus()
	{
		return _status;
	}
}
