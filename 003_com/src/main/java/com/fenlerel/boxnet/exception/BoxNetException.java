package com.fenlerel.boxnet.exception;

public class BoxNetException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private String _status;

	public BoxNetException(String status)
	{
		_status = status;
	}

	public String getStatus()
	{
		return _status;
	}
}
