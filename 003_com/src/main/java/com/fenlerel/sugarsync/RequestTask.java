/*
 * Base for SugarSync requests that POST an XML body and handle the reply behind a progress dialog.
 * doRequest calls the subclass hooks in a fixed order: buildRequestBody, then buildUrl, then
 * parseResponse after writing the body and reading the status. Any throwable lands in error
 * instead of propagating. The status code, message, connection and error are kept in protected
 * fields that subclasses read in their own onPostExecute handlers. Cancelling the dialog closes
 * the open connection from the UI thread, under the same lock used to set it up.
 */
package com.fenlerel.sugarsync;

import android.content.Context;
import android.content.DialogInterface;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.fenlerel.http.HttpConnection;

public abstract class RequestTask extends ProgressDialogTask {

	public interface Callback {
		public void onSuccess(String username, String authToken,
				String userURL, int responseCode);

		public void onException(int responseCode,String responseMessage, Throwable error);

		public void onHttpError(int responseCode, String responseMessage,
				String response, Throwable throwable);

		public void onUserCreated(String username, String password);

		public void onTaskCancelled();
	}

	/**
	 * Holds the last throwable from doRequest, including a failure to close the output stream; it
	 * is null on success.
	 */
	protected Throwable error;

	protected HttpConnection connection;

	/**
	 * Stays -1 when the request fails or is cancelled before a status is read.
	 */
	protected int responseCode;

	protected String responseMessage;

	protected final String username;

	protected final String password;

	protected final Callback listener;

	RequestTask(String user, String pass, Callback listener, Context context) {
		super(context, AppResources.AppStrings.progressDialogTitle, AppResources.AppStrings.progressDialogMessage);
		this.username = user;
		this.password = pass;
		this.listener = listener;
		this.error = null;
		this.connection = null;
		this.responseCode = -1;
		this.responseMessage = null;
	}

	/**
	 * Builds the url depending on the type of request
	 *
	 * @return <code>URL</code> the url
	 * @throws MalformedURLException
	 */
	protected abstract URL buildUrl() throws MalformedURLException;

	/**
	 * Builds the request's body depending on the type
	 *
	 * @return <code>String</code> the request's body
	 */
	protected abstract String buildRequestBody();

	/**
	 * Parses the http response
	 *
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	protected abstract void parseResponse() throws IOException,
			ParserConfigurationException, SAXException;

	protected Void doRequest(Void... unused) {
		setProgressMessage(AppResources.AppStrings.sendingRequestMessage);
		OutputStream out = null;
		showProgressDialog();
		String requestBody = buildRequestBody();
		try {
			// get the connection
			URL url = buildUrl();
			// Under this lock, onCancel waits until the connection is fully configured and its
			// output stream is open, then closes it.
			synchronized (this) {
				this.connection = SugarSyncHttp.openConnection(url);
				connection.setRequestProperty("Content-Type", //$NON-NLS-1$
						"application/xml; charset=UTF-8"); //$NON-NLS-1$
				connection.setDoOutput(true);
				connection.setChunkedStreamingMode(0);
				connection.setRequestMethod("POST"); //$NON-NLS-1$
				out = new BufferedOutputStream(connection.getOutputStream());
			}
			out.write(requestBody.getBytes());
			out.flush();
			// A task cancelled after sending returns without reading the response; the finally
			// block still closes everything.
			if (isCancelled()) {
				return null;
			}
			// get the http response
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();
			// The connection is closed right after this call, so subclasses must read everything
			// they need inside parseResponse.
			parseResponse();
		} catch (Throwable t) {
			error = t;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// A failure while closing replaces any earlier error.
					error = e;
				}
			}
			if (connection != null) {
				connection.close();
			}
		}
		return null;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return doRequest((Void[]) params);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		synchronized (this) {
			if (connection != null) {
				connection.close();
			}
		}
		super.onCancel(dialog);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// listener is used without a null check, so subclasses must be given a listener.
		this.listener.onTaskCancelled();
	}
}
