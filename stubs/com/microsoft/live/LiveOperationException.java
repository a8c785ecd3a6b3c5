// Stand-in for the Live SDK (not on Maven Central): a failed request to the server.
package com.microsoft.live;

public class LiveOperationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LiveOperationException(String message)
	{
		super(message);
	}

	public LiveOperationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
