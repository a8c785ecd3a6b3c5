/*
 * Implements HttpConnection on a DefaultHttpClient. It builds the request object lazily and sends
 * it on connect, or on the first getResponseCode or getResponseMessage call. Bytes written to the
 * stream from getOutputStream are buffered in memory and copied into the request entity at
 * connect, so all writing must finish first. setRequestMethod replaces the request object and
 * drops headers already added by setRequestProperty, so the method must be set before any header.
 */
package com.fenlerel.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DefaultHttpConnection implements HttpConnection {
	
	private URL url;
	
	private DefaultHttpClient httpClient;
	
	private HttpUriRequest request;
	
	private HttpResponse response;
	
	/**
	 * Read only when prepareRequest first creates the request, where true gives POST and false
	 * gives GET; after that it has no effect.
	 */
	private boolean doOutput = false;
	
	private int chunkedStreamingSize = -1;
	
	private ByteArrayOutputStream requestBody;
	
	private Map<String, List<String>> headerFieldsCache;
	
	/**
	 * Volatile, so a close from another thread is seen by the next connect or status call.
	 */
	private volatile boolean closed = false;
	
	public DefaultHttpConnection(URL url) {
		this.url = url;
		this.httpClient = new DefaultHttpClient();
	}
	
	private void prepareRequest() {
		if (this.request == null) {
			if (this.doOutput) {
				this.request = new HttpPost(this.url.toString());
			} else {
				this.request = new HttpGet(this.url.toString());
			}
		}
	}
		

	public void close() {
		if (this.request != null)
			this.request.abort();
		// After close, connect and both status getters throw ConnectionClosedException, but the
		// header and stream getters don't check the flag.
		this.closed = true;
	}

	public void connect() throws IOException {
		if (this.closed)
			throw new ConnectionClosedException("");
		try {
			prepareRequest();
			// The body goes only into requests that can carry an entity, such as POST and PUT; for
			// GET or DELETE the buffered bytes are dropped.
			if (this.requestBody != null) {
				if (this.request instanceof HttpEntityEnclosingRequest) {
					// Removes any Content-Length set through setRequestProperty so it can't
					// disagree with the length of the new entity.
					this.request.removeHeaders("Content-Length");
					ByteArrayEntity entity = new ByteArrayEntity(this.requestBody.toByteArray());
					// Only the sign of chunkedStreamingSize matters: any value of 0 or above turns on
					// chunking, and the number itself is never used.
					if (this.chunkedStreamingSize >= 0) {
						entity.setChunked(true);						
					}
					((HttpEntityEnclosingRequest)this.request).setEntity(entity);
				}
			}
			// Each call executes the request again, while the status getters call connect only
			// while response is null.
			this.response = this.httpClient.execute(this.request);
		} catch (ClientProtocolException e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Needs a response first: before connect or a status getter has run, response is null and this
	 * throws NullPointerException.
	 */
	public String getHeaderField(String key) {
		Header header = this.response.getFirstHeader(key);
		return (header != null) ? header.getValue() : null;
	}

	/**
	 * Built once and cached. Each header's value is split into its elements, so "a, b" gives ["a",
	 * "b"], and a later header with the same name replaces the earlier list.
	 */
	public Map<String, List<String>> getHeaderFields() {
		Map<String, List<String>> result;
		if (this.headerFieldsCache != null) {
			result = this.headerFieldsCache;
		} else {
			result = new HashMap<String, List<String>>();
			HeaderIterator iterator = this.response.headerIterator();
			if (iterator != null) {
				while (iterator.hasNext()) {
					Header header = iterator.nextHeader();
					HeaderElement[] headerElements = header.getElements();
					if (headerElements != null) {
						List<String> headerValues = new ArrayList<String>(headerElements.length);
						for (HeaderElement headerElement : headerElements)
							headerValues.add(headerElement.toString());
						result.put(header.getName(), headerValues);
					}
				}
			}
			this.headerFieldsCache = result;
		}
		return result;
	}

	public InputStream getInputStream() throws IOException {
		return this.response.getEntity().getContent();
	}

	public OutputStream getOutputStream() {
		// The same buffer is returned on every call, so writes accumulate until connect copies
		// them.
		if (this.requestBody == null)
			this.requestBody = new ByteArrayOutputStream();
		return this.requestBody;
	}

	public int getResponseCode() throws IOException {
		if (this.closed)
			throw new ConnectionClosedException("");
		if (this.response == null)
			connect();
		return this.response.getStatusLine().getStatusCode();
	}

	public String getResponseMessage() throws IOException {
		if (this.closed)
			throw new ConnectionClosedException("");
		if (this.response == null)
			connect();
		return this.response.getStatusLine().getReasonPhrase();
	}

	public void setChunkedStreamingMode(int chunkSize) {		
		this.chunkedStreamingSize = chunkSize;
	}

	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public void setRequestMethod(String method) {
		if (method.equals("PUT"))
			this.request = new HttpPut(this.url.toString());
		else if (method.equals("POST"))
			this.request = new HttpPost(this.url.toString());
		else if (method.equals("DELETE"))
			this.request = new HttpDelete(this.url.toString());
		else {
			assert(false);
			this.request = new HttpPost(this.url.toString());
		}
	}

	public void setRequestProperty(String field, String newValue) {
		prepareRequest();
		this.request.addHeader(field, newValue);
	}

}
