/*
 * Opens an HTTP GET download of one file, named by an auth token and a file id appended to a
 * configured base URL, and exposes the response body as an InputStream. The constructor does all
 * the network work. It rejects non-200 responses and short plain-text error bodies with
 * BoxNetException, then keeps the connection and a mark-capable stream. Every other method
 * delegates to that stream, and close also disconnects the connection.
 */
package com.fenlerel.boxnet;

import android.net.Uri;

import com.fenlerel.boxnet.exception.BoxNetException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BoxNetInputStream extends InputStream
{
	/**
	 * Set only once the response passes every check; the finally blocks in the constructor treat
	 * null here as failure and release the stream and connection.
	 */
	private InputStream stream;
	private HttpURLConnection connection;

	public BoxNetInputStream(String authToken, long fileId) throws IOException
	{
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(com.box.androidlib.d.a.J().Q());
		builder.authority(com.box.androidlib.d.a.J().R());
		builder.path(com.box.androidlib.d.a.J().S());
		builder.appendPath(authToken);
		builder.appendPath(String.valueOf(fileId));
		
		URL url = new URL(builder.build().toString());
		
		connection = (HttpURLConnection)url.openConnection();
		
		try
		{
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			connection.connect();
			
			final int responseCode = connection.getResponseCode();
			switch (responseCode)
			{
				case HttpURLConnection.HTTP_OK:
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new BoxNetException("permissions_error");
				default:
					throw new BoxNetException("download_fail");
			}
			
			InputStream s = connection.getInputStream();
			try
			{
				// Wraps the stream when needed so that mark and reset below can rewind after
				// peeking.
				if (!s.markSupported())
					s = new BufferedInputStream(s);
				
				// Read the beginning of the stream and check for error messages
				// that are in plain text without headers
				
				s.mark(100);
				
				byte[] buf = new byte[100];
				int i = 0;
				int read;
				
				// Reads until 100 bytes are buffered or the stream ends, because a single read may
				// return fewer bytes than asked.
				do
				{
					read = s.read(buf, i, buf.length - i);
					if (read == -1)
						break;
					i += read;
				}
				while (i < buf.length);
				
				// Rewinds so callers still receive the peeked bytes as the start of the content.
				s.reset();
				
				// A full 100 bytes means a real body rather than one of the short messages. For
				// example, a 10-byte body reading "restricted" throws, while an empty body passes
				// through.
				if (i > 0 && i < 100)
				{
					String message = new String(buf, 0, i, "US-ASCII").trim();
					if (message.equals("wrong auth token") || message.equals("restricted"))
						throw new BoxNetException(message);
				}
				
				stream = s;
				// Cleared so the finally below does not close the stream that this object now
				// owns.
				s = null;
			}
			finally
			{
				if (stream == null)
					s.close();
			}
		}
		finally
		{
			if (stream == null)
				connection.disconnect();
		}
	}

	@Override
	public int available() throws IOException
	{
		return stream.available();
	}

	@Override
	public void close() throws IOException
	{
		stream.close();
		connection.disconnect();
		
		super.close();
	}

	@Override
	public void mark(int readlimit)
	{
		stream.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		return stream.markSupported();
	}

	@Override
	public int read() throws IOException
	{
		return stream.read();
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return stream.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return stream.read(b, off, len);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		stream.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException
	{
		return stream.skip(byteCount);
	}
}
