// Stand-in for the Dropbox Android SDK v1 (not on Maven Central): the REST calls the code makes (metadata, files, files_put, fileops, account/info).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAPI<SESS_T extends Session>
{
	private final SESS_T session;

	public DropboxAPI(SESS_T session)
	{
		this.session = session;
	}

	public SESS_T getSession()
	{
		return session;
	}

	/**
	 * Holds only the display name; the SDK's Account also has fields such as uid and the quota
	 * figures, which this stub does not fill.
	 */
	public static class Account
	{
		public String displayName;
	}

	public static class Entry
	{
		public String path;
		public long bytes;
		public boolean isDir;
		public String modified;
		public String mimeType;
		public String rev;
		public boolean thumbExists;
		public List<Entry> contents;

		public String fileName()
		{
			int idx = path.lastIndexOf('/');
			return idx < 0 ? path : path.substring(idx + 1);
		}

		static Entry parse(JSONObject json) throws JSONException
		{
			Entry e = new Entry();
			e.path = json.getString("path");
			e.bytes = json.optLong("bytes");
			e.isDir = json.optBoolean("is_dir");
			e.modified = json.optString("modified", null);
			e.mimeType = json.optString("mime_type", null);
			e.rev = json.optString("rev", null);
			e.thumbExists = json.optBoolean("thumb_exists");
			JSONArray contents = json.optJSONArray("contents");
			if (contents != null)
			{
				e.contents = new ArrayList<Entry>();
				for (int i = 0; i < contents.length(); i++)
					e.contents.add(parse(contents.getJSONObject(i)));
			}
			return e;
		}
	}

	public static class DropboxFileInfo
	{
		public final long fileSize;

		DropboxFileInfo(long fileSize)
		{
			this.fileSize = fileSize;
		}
	}

	public static class DropboxInputStream extends FilterInputStream
	{
		private final HttpURLConnection conn;

		DropboxInputStream(HttpURLConnection conn) throws IOException
		{
			super(conn.getInputStream());
			this.conn = conn;
		}

		@Override
		public void close() throws IOException
		{
			super.close();
			conn.disconnect();
		}
	}

	/**
	 * An upload that is built first and then sent, or aborted.
	 */
	public class UploadRequest
	{
		private final String path;
		private final InputStream in;
		private final long length;
		private final ProgressListener listener;
		private volatile boolean aborted;

		UploadRequest(String path, InputStream in, long length, ProgressListener listener)
		{
			this.path = path;
			this.in = in;
			this.length = length;
			this.listener = listener;
		}

		public void abort()
		{
			aborted = true;
		}

		public Entry upload() throws DropboxException
		{
			try
			{
				HttpURLConnection conn = open(session.getContentServer() + "/files_put/" + session.getRoot() + encodePath(path) + "?overwrite=true", "PUT");
				conn.setDoOutput(true);
				if (length >= 0)
					conn.setFixedLengthStreamingMode(length);
				OutputStream os = conn.getOutputStream();
				byte[] buffer = new byte[8192];
				long sent = 0;
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					// The abort flag is read only here, before each buffer is written, so a read
					// or write that is already blocked runs on; the SDK aborts the HTTP request
					// itself.
					if (aborted)
						throw new DropboxException("aborted");
					os.write(buffer, 0, read);
					sent += read;
					if (listener != null)
						listener.onProgress(sent, length);
				}
				os.close();
				return Entry.parse(readJson(conn));
			}
			catch (IOException e)
			{
				throw new DropboxException(e);
			}
			catch (JSONException e)
			{
				throw new DropboxException(e);
			}
		}
	}

	private static String encodePath(String path) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/"))
		{
			if (part.length() > 0)
				sb.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private HttpURLConnection open(String url, String method) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Authorization", session.getAuthorizationHeader());
		return conn;
	}

	private void check(HttpURLConnection conn) throws IOException, DropboxException
	{
		int code = conn.getResponseCode();
		if (code == 401)
		{
			session.unlink();
			throw new DropboxUnlinkedException();
		}
		// Errors other than 401 give a plain DropboxException with the status code in its message,
		// where the SDK throws its DropboxServerException subclass with the parsed error body.
		if (code >= 400)
			throw new DropboxException(code + " " + conn.getResponseMessage());
	}

	private JSONObject readJson(HttpURLConnection conn) throws IOException, JSONException, DropboxException
	{
		check(conn);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		in.close();
		return new JSONObject(out.toString("UTF-8"));
	}

	private JSONObject call(String url, String method) throws DropboxException
	{
		try
		{
			return readJson(open(url, method));
		}
		catch (IOException e)
		{
			throw new DropboxException(e);
		}
		catch (JSONException e)
		{
			throw new DropboxException(e);
		}
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException
	{
		try
		{
			String url = session.getAPIServer() + "/metadata/" + session.getRoot() + encodePath(path) + "?file_limit=" + fileLimit + "&list=" + list;
			if (hash != null)
				url += "&hash=" + URLEncoder.encode(hash, "UTF-8");
			if (rev != null)
				url += "&rev=" + URLEncoder.encode(rev, "UTF-8");
			return Entry.parse(call(url, "GET"));
		}
		catch (IOException e)
		{
			throw new DropboxException(e);
		}
		catch (JSONException e)
		{
			throw new DropboxException(e);
		}
	}

	public Account accountInfo() throws DropboxException
	{
		JSONObject json = call(session.getAPIServer() + "/account/info", "GET");
		Account account = new Account();
		account.displayName = json.optString("display_name", null);
		return account;
	}

	private String form(String op, String path) throws DropboxException
	{
		try
		{
			return session.getAPIServer() + "/fileops/" + op + "?root=" + session.getRoot() + "&path=" + URLEncoder.encode(path, "UTF-8");
		}
		catch (IOException e)
		{
			throw new DropboxException(e);
		}
	}

	public void delete(String path) throws DropboxException
	{
		call(form("delete", path), "POST");
	}

	public Entry createFolder(String path) throws DropboxException
	{
		try
		{
			return Entry.parse(call(form("create_folder", path), "POST"));
		}
		catch (JSONException e)
		{
			throw new DropboxException(e);
		}
	}

	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException
	{
		try
		{
			String url = session.getContentServer() + "/files/" + session.getRoot() + encodePath(path);
			if (rev != null)
				url += "?rev=" + URLEncoder.encode(rev, "UTF-8");
			HttpURLConnection conn = open(url, "GET");
			check(conn);
			return new DropboxInputStream(conn);
		}
		catch (IOException e)
		{
			throw new DropboxException(e);
		}
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream out, ProgressListener listener) throws DropboxException
	{
		try
		{
			DropboxInputStream in = getFileStream(path, rev);
			long total = in.conn.getContentLength();
			byte[] buffer = new byte[8192];
			long done = 0;
			int read;
			try
			{
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					done += read;
					if (listener != null)
						listener.onProgress(done, total);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
			return new DropboxFileInfo(done);
		}
		catch (IOException e)
		{
			throw new DropboxException(e);
		}
	}

	public UploadRequest putFileOverwriteRequest(String path, InputStream in, long length, ProgressListener listener)
	{
		return new UploadRequest(path, in, length, listener);
	}

	public Entry putFileOverwrite(String path, InputStream in, long length, ProgressListener listener) throws DropboxException
	{
		return putFileOverwriteRequest(path, in, length, listener).upload();
	}
}
