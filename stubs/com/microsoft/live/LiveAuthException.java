// Stand-in for the Live SDK (not on Maven Central): a failed sign-in.
package com.microsoft.live;

public class LiveAuthException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LiveAuthException(String message)
	{
		super(message);
	}

	public LiveAuthException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
