/*
 * Sends the user's credentials as an XML authRequest POST to the SugarSync authorization endpoint
 * and extracts the auth token and user URL from the reply. RequestTask.doRequest drives the
 * request: it calls buildUrl and buildRequestBody before sending, and parseResponse after reading
 * the status. onPostExecute then forwards the username, token, user URL, status, message and any
 * error to the Callback.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class AuthorizationTask extends RequestTask {

	/**
	 * Taken from the Location response header; stays null when that header is absent.
	 */
	private String _authToken;

	/**
	 * Text of the first user element in an XML response body; stays null when the body is not XML.
	 */
	private String _userURL;
	
	public AuthorizationTask(
			Context context,
			Callback listener,
			String user,
			String pass) {
		super(user, pass, listener, context);
		this._authToken = null;
		this._userURL = null;
	}

	
	public void finishAuthorization(Void unused) {
		super.onPostExecute(unused);
		// Both callbacks run on each completion, so the listener has to tell success from failure
		// by the response code and error it receives.
		listener.onSuccess(username, _authToken, _userURL, responseCode);
		listener.onException(responseCode, responseMessage, error);
	}
	
	@Override
	protected URL buildUrl() throws MalformedURLException {
		return new URL("https://api.sugarsync.com/authorization");
	}

	@Override
	protected String buildRequestBody() {
		// Username and password are HTML-escaped so that characters such as < or & do not break
		// the XML. For example, "a&b" becomes "a&amp;b". Locale.US keeps formatting independent of
		// the device locale.
		return String.format(Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<authRequest>\n" +
				"<username>%1$s</username>\n" +
				"<password>%2$s</password>\n" +
				"<accessKeyId>%3$s</accessKeyId>\n" +
				"<privateAccessKey>%4$s</privateAccessKey>\n" +
				"</authRequest>\n",
				TextUtils.htmlEncode(username),
				TextUtils.htmlEncode(password),
				"MjU4MDg2MDEzMjg3OTc0MjEyMzI",
				"MzhjYzc1NjJlYzUwNDNhYmFiYTcxM2JhZDFlZDc2ZWI");
	}

	@Override
	protected void parseResponse() throws IOException, ParserConfigurationException, SAXException {
		//retrieve the auth token
		InputStream in = null;
		// Headers are read before the body is opened, and a null header map skips both
		// extractions.
		Map<String, List<String>> headers = connection.getHeaderFields();
		try {
			in = new BufferedInputStream(connection.getInputStream());
			if(headers != null && headers.get("Location") != null) {
				// Only the first Location value is kept.
				_authToken = headers.get("Location").get(0);
			}
			// The body is parsed only when the first Content-Type value contains application/xml;
			// otherwise the stream is opened and closed unread.
			if(headers != null && headers.get("Content-Type") != null
					&& headers.get("Content-Type").get(0).contains("application/xml")) {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(in);
				// A missing user element or empty element throws here, and doRequest records that
				// throwable in error.
				_userURL = doc.getElementsByTagName("user").item(0).getFirstChild().getNodeValue();
			}						
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	@Override
	public void onPostExecute(Object result) {
		finishAuthorization((Void)result);
	}
}
