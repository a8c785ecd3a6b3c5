// Stand-in for the Live SDK (not on Maven Central): REST requests to the Live server with the session's token.
package com.microsoft.live;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends REST requests to the server named by apiUrl with the session's access token as a bearer
 * header, and parses the JSON reply into a LiveOperation; an error status gives its JSON body as
 * the result instead of throwing. I/O and JSON failures become LiveOperationException. The async
 * delete and upload run the same request on a new thread, fill in the operation already returned,
 * and call the listener from that thread. An upload checks for cancel before each 8 KB chunk and
 * reports total and remaining bytes after it.
 */
public class LiveConnectClient
{
	/** The setting that points the requests at another server. */
	public static final String API_URL_SETTING = "com.microsoft.live.apiUrl";

	private final LiveConnectSession session;

	public LiveConnectClient(LiveConnectSession session)
	{
		this.session = session;
	}

	public LiveConnectSession getSession()
	{
		return session;
	}

	static String apiUrl()
	{
		return System.getProperty(API_URL_SETTING, "https://apis.live.net/v5.0");
	}

	private HttpURLConnection open(String path, String method) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl() + "/" + path).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
		return conn;
	}

	/**
	 * Replies with an error status carry a JSON error object, which is returned as the result.
	 */
	private static JSONObject readJson(HttpURLConnection conn) throws IOException, JSONException
	{
		int code = conn.getResponseCode();
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null)
			return new JSONObject();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		in.close();
		String text = out.toString("UTF-8");
		return text.length() == 0 ? new JSONObject() : new JSONObject(text);
	}

	private JSONObject request(String path, String method, byte[] body, String contentType)
	{
		try
		{
			HttpURLConnection conn = open(path, method);
			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			return readJson(conn);
		}
		catch (IOException e)
		{
			throw new LiveOperationException("An error occured while communicating with the server during the operation. Please try again later.", e);
		}
		catch (JSONException e)
		{
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	public LiveOperation get(String path)
	{
		return new LiveOperation(request(path, "GET", null, null));
	}

	public LiveOperation post(String path, JSONObject body)
	{
		try
		{
			return new LiveOperation(request(path, "POST", body.toString().getBytes("UTF-8"), "application/json"));
		}
		catch (IOException e)
		{
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	public LiveOperation delete(String path)
	{
		return new LiveOperation(request(path, "DELETE", null, null));
	}

	/**
	 * Deletes in the background and reports to the listener on completion.
	 */
	public LiveOperation deleteAsync(final String path, final LiveOperationListener listener)
	{
		final LiveOperation operation = new LiveOperation(null);
		operation.thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					operation.setResult(request(path, "DELETE", null, null));
					if (!operation.isCancelled())
						listener.onComplete(operation);
				}
				catch (LiveOperationException e)
				{
					listener.onError(e, operation);
				}
			}
		});
		operation.thread.start();
		return operation;
	}

	public LiveDownloadOperation download(String path)
	{
		try
		{
			HttpURLConnection conn = open(path, "GET");
			if (conn.getResponseCode() >= 400)
				throw new LiveOperationException(conn.getResponseMessage());
			return new LiveDownloadOperation(conn.getInputStream());
		}
		catch (IOException e)
		{
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	private JSONObject put(String path, String name, InputStream in, boolean overwrite, LiveOperation operation, long total, LiveUploadOperationListener listener) throws IOException, JSONException
	{
		HttpURLConnection conn = open(path + "/files/" + URLEncoder.encode(name, "UTF-8") + "?overwrite=" + overwrite, "PUT");
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		byte[] buffer = new byte[8192];
		long sent = 0;
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			if (operation != null && operation.isCancelled())
				throw new IOException("cancelled");
			os.write(buffer, 0, read);
			sent += read;
			if (listener != null)
				listener.onUploadProgress((int) total, (int) (total - sent), operation);
		}
		os.close();
		return readJson(conn);
	}

	public LiveOperation upload(String path, String name, InputStream in, boolean overwrite)
	{
		try
		{
			return new LiveOperation(put(path, name, in, overwrite, null, -1, null));
		}
		catch (IOException e)
		{
			throw new LiveOperationException("An error occured while communicating with the server during the operation. Please try again later.", e);
		}
		catch (JSONException e)
		{
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	public LiveOperation uploadAsync(final String path, final String name, final File file, final boolean overwrite, final LiveUploadOperationListener listener, Object userState)
	{
		final LiveOperation operation = new LiveOperation(null);
		operation.thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					InputStream in = new FileInputStream(file);
					try
					{
						operation.setResult(put(path, name, in, overwrite, operation, file.length(), listener));
					}
					finally
					{
						in.close();
					}
					listener.onUploadCompleted(operation);
				}
				catch (Exception e)
				{
					listener.onUploadFailed(new LiveOperationException(e.getMessage(), e), operation);
				}
			}
		});
		operation.thread.start();
		return operation;
	}
}
