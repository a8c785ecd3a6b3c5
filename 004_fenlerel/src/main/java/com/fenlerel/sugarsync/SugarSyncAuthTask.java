/*
 * Signs a user into SugarSync. It builds an authRequest XML body holding the escaped username and
 * password plus the app's access key id and private key, and addresses it to the API's
 * /authorization endpoint for the base task to send. readResponse takes the auth token from the
 * Location header and the user URL from an XML body. onPostExecute then passes both to the
 * callback, or reports a failure.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SugarSyncAuthTask extends SugarSyncTask {

	public SugarSyncAuthTask(Context context, SugarSyncCallback callback, String username, String password)
	{
		super(username, password, callback, context);
	}

	@Override
	protected URL createUrl() throws MalformedURLException
	{
		return new URL(SugarSyncHttp.getApiUrl() + "/authorization");
	}

	@Override
	protected String buildRequestBody()
	{
		String xmlTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" +
							 "<authRequest>\n" +
							 "<username>%s</username>\n" +
							 "<password>%s</password>\n" +
							 "<accessKeyId>%s</accessKeyId>\n" +
							 "<privateAccessKey>%s</privateAccessKey>\n" +
							 "</authRequest>\n";
		// htmlEncode escapes the user-typed values so characters such as < or & cannot break the
		// XML; the two key strings go in unchanged.
		String xml = String.format(Locale.US, xmlTemplate, TextUtils.htmlEncode(username),
															   TextUtils.htmlEncode(_password),
															   "MjU4MDg2MDEzMjg3OTc0MjEyMzI",
															   "MzhjYzc1NjJlYzUwNDNhYmFiYTcxM2JhZDFlZDc2ZWI");
		return xml;
	}

	@Override
	protected void readResponse() throws Exception
	{
		Map<String, List<String>> headers = connection.getHeaderFields();
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(connection.getInputStream());
			// Only the first Location value is used; without it _authToken stays null and the task
			// reports failure even on a 2xx status.
			if (headers != null && headers.get("Location") != null)
				_authToken = headers.get("Location").get(0);
			if (headers != null && headers.get("Content-Type") != null)
			{
				String contentType = headers.get("Content-Type").get(0);
				// contains also matches values with parameters, such as application/xml;
				// charset=UTF-8. For any other type _userURL stays null, which alone does not
				// prevent success.
				if (contentType.contains("application/xml"))
				{
					DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document xmlDoc = parser.parse(is);
					_userURL = xmlDoc.getElementsByTagName("user").item(0).getFirstChild().getNodeValue();
				}
			}
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}

	public void onRequestFinished(Void result)
	{
		super.onPostExecute(result);
		// Success needs all three: no recorded error, a status below 400 and a non-null token.
		if (error == null && responseCode < 400 && _authToken != null)
			callback.onSuccess(username, _authToken, _userURL, responseCode);
		else
			callback.onFailure(responseCode, responseMessage, error);
	}
	
	private String _authToken = null;
	private String _userURL = null;

	@Override
	protected void onPostExecute(Void result)
	{
		onRequestFinished(result);
	}
}
