// Stand-in for the Live SDK (not on Maven Central): a download and its stream.
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation extends LiveOperation
{
	private final InputStream stream;

	LiveDownloadOperation(InputStream stream)
	{
		super(null);
		this.stream = stream;
	}

	public InputStream getStream()
	{
		return stream;
	}
}
