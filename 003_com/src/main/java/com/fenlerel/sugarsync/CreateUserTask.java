/*
 * Creates a SugarSync user by POSTing an XML user document with email and password to the
 * provisioning endpoint through RequestTask.doRequest, and keeps the raw response body as text. On
 * completion it reports onUserCreated when no error was recorded and the status is below 400. In
 * every other case it reports onHttpError with the code, message, body and error.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class CreateUserTask extends RequestTask {

	private String response;

	public CreateUserTask(String user, String pass, Callback listener, Context context) {
		super(user, pass, listener, context);

		this.response = null;
	}
	
	protected void finishCreation(Void unused) {
		
		super.onPostExecute(unused);
		
		// For example, status 201 with no error gives onUserCreated, while 409 goes to onHttpError
		// along with the body text.
		if (error == null && responseCode < 400) {
			if (listener != null) {
				listener.onUserCreated(username, password);
			}
		}
		else if (listener != null) {
			listener.onHttpError(responseCode, responseMessage, response, error);
		}
	}

	@Override
	protected URL buildUrl() throws MalformedURLException {
		return new URL("https://provisioning-api.sugarsync.com/users"); //$NON-NLS-1$
	}

	@Override
	protected String buildRequestBody() {
		// The username fills the email element, and both values are HTML-escaped, so characters
		// such as & cannot break the XML.
		return String.format(Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + //$NON-NLS-1$
				"<user><email>%1$s</email><password>%2$s</password>" +//$NON-NLS-1$
				"<accessKeyId>%3$s</accessKeyId><privateAccessKey>%4$s</privateAccessKey></user>",//$NON-NLS-1$
				TextUtils.htmlEncode(username), TextUtils.htmlEncode(password),
				"MjU4MDg2MDEzMjg3OTc0MjEyMzI",//$NON-NLS-1$
				"MzhjYzc1NjJlYzUwNDNhYmFiYTcxM2JhZDFlZDc2ZWI");//$NON-NLS-1$
	}

	@Override
	protected void parseResponse() throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(connection.getInputStream());
			// The body is copied in 1024-byte chunks into a growing buffer until read returns -1.
			byte[] buf = new byte[1024];
			ByteArrayOutputStream ret = new ByteArrayOutputStream();
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1) {
				// The whole body is decoded once with the platform default charset.
				ret.write(buf, 0, bytesRead);
			}
			// If getInputStream or a read throws, response keeps its null value for the error
			// callback.
			response = ret.toString();
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {		
		finishCreation((Void)result);		
	}
}
