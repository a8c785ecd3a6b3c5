/*
 * Declares the setup, send and response calls for one HTTP exchange; the method names match those
 * of java.net.HttpURLConnection, and DefaultHttpConnection implements it.
 */
package com.fenlerel.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface HttpConnection {
	
	void close();
	
	String getHeaderField(String key);
	
	Map<String, List<String>> getHeaderFields();
	
	InputStream getInputStream() throws IOException;
	
	OutputStream getOutputStream();
	
	int getResponseCode() throws IOException;
	
	String getResponseMessage() throws IOException;
	
	void setChunkedStreamingMode(int chunkSize);
		
	void setDoOutput(boolean doOutput);
	
	void setRequestMethod(String method);
	
	void setRequestProperty(String field, String newValue);
	
}
