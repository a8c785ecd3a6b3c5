/*
 * Registers a new SugarSync account. An escaped email and password plus the app's key pair go into
 * a user XML document for the provisioning /users endpoint, and the whole reply is read as text.
 * On completion a failure (a recorded error or a status of 400 and up) goes to onError along with
 * the reply body; otherwise onLinkResult receives the new credentials. Both calls are skipped when
 * callback is null.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class SugarSyncCreateUserTask extends SugarSyncTask {

	public SugarSyncCreateUserTask(String username, String password, SugarSyncCallback callback, Context context)
	{
		super(username, password, callback, context);
	}

	@Override
	protected URL createUrl() throws MalformedURLException
	{
		return new URL(SugarSyncHttp.getProvisioningUrl() + "/users");
	}

	@Override
	protected String buildRequestBody()
	{
		String xmlTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
		"<user>" +
		"<email>%s</email>" +
		"<password>%s</password>" +
		"<accessKeyId>%s</accessKeyId>" +
		"<privateAccessKey>%s</privateAccessKey>" +
		"</user>";
		String xml = String.format(Locale.US, xmlTemplate,	TextUtils.htmlEncode(username),
                                                   			TextUtils.htmlEncode(_password),
                                                   			"MjU4MDg2MDEzMjg3OTc0MjEyMzI",
                                                   			"MzhjYzc1NjJlYzUwNDNhYmFiYTcxM2JhZDFlZDc2ZWI");
		return xml;
	}

	@Override
	protected void readResponse() throws IOException
	{
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(connection.getInputStream());
			byte[] buff = new byte[1024];
			StringBuilder sb = new StringBuilder();
			int read = 0;
			// Copies the reply in 1024-byte chunks, decoding each with the platform default
			// charset, until read returns -1 at end of stream.
			while ((read = is.read(buff)) != -1)
			{
				sb.append(new String(buff, 0, read));
			}
			// Kept so onError can pass the server's explanation along with the status.
			responseBody = sb.toString();
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}

	protected void onRequestFinished(Void result)
	{
		super.onPostExecute(result);
		if (error != null || responseCode >= 400)
		{
		    if (callback != null)
				callback.onError(responseCode, responseMessage, responseBody, error);
		}
		else
		{
			if (callback != null)
				callback.onLinkResult(username, _password);
		}
	}

	private String responseBody = null;

	@Override
	protected void onPostExecute(Void result)
	{
		onRequestFinished(result);
	}

}
