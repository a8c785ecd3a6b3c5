package com.fenlerel.gcp;

import com.fenlerel.office.exceptions.InvalidTokenException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends cloud print POST requests. The last request built is kept in a field so that abort() can
 * cancel it.
 */
public class CloudPrintClient implements AccountAuthenticator.Abortable
{
	private HttpPost request;
	private HttpClient httpClient = new DefaultHttpClient();
    /**
     * This is prepended verbatim to the token, so it must carry its own separator. For example,
     * scheme "OAuth " with token "abc" gives the header "OAuth abc".
     */
    private final String authScheme;
    
    public CloudPrintClient(String authScheme)
    {
        this.authScheme = authScheme;
    }
	
    private HttpResponse execute(HttpPost request) throws ClientProtocolException, IOException
    {
    	return httpClient.execute(request);
    }
    
    /**
     * Only status 200 yields a body. A 403 is reported as InvalidTokenException so callers can get
     * a new token, and every other status is a generic failure.
     */
    private String readResponse(HttpResponse response) throws IOException, GCloudPrintException, InvalidTokenException
    {
    	int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) //ok
		{
            try
            {
            	return EntityUtils.toString(response.getEntity());
            }
            catch (ParseException e)
            {
            	throw new GCloudPrintException();
            }
		}
		if (response.getEntity() != null)
			response.getEntity().consumeContent();
		if (statusCode == 403) //forbidden
			throw new InvalidTokenException();
		else
			throw new GCloudPrintException();
    }
    
    /**
     * Creates a JSONObject from the passed-in string and checks for the "success" element.
     * In case of failure, a GCloudPrintException is thrown.
     * 
     * @param jsonStr The JSON string returned by the cloud print server.
     * @return The parsed JSONObject in case everything went fine.
     * @throws GCloudPrintException in case of failure or a malformed JSON string.
     */
    private JSONObject parseJsonResponse(String jsonStr) throws GCloudPrintException
    {
    	try
    	{
			JSONObject result = new JSONObject(jsonStr);
			boolean success = true;
			String message = null;
			if (result != null)
			{
				// If "success" is missing or not a boolean, a JSONException is thrown, which
				// becomes a GCloudPrintException with no message.
				success = result.getBoolean("success");
				try
				{
					// The message is optional. A failure reading it only loses the text, and the
					// success check still applies.
					if (result.has("message"))
						message = result.getString("message");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			if (!success)
			{
				//tell user the message in case
				throw new GCloudPrintException(message);
			}
			
			return result;
		}
    	catch (JSONException e)
        {
    		throw new GCloudPrintException();
        }
    }

    private MultipartEntity
    buildMultipartEntity(Map<String, ?> entityData) throws UnsupportedEncodingException
    {
    	MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    	// Values that are not a String, File or InputStream, including null, are skipped without
    	// error. Streams are sent with an empty file name.
    	for (String field : entityData.keySet())
    	{
    		Object value = entityData.get(field);
    		if (value instanceof String)
    			multipartEntity.addPart(field, new org.apache.http.entity.mime.content.StringBody((String)value)); //text
    		else if (value instanceof File)
    			multipartEntity.addPart(field, new org.apache.http.entity.mime.content.FileBody((File)value)); //file
    		else if (value instanceof InputStream)
    			multipartEntity.addPart(field, new org.apache.http.entity.mime.content.InputStreamBody((InputStream)value, ""));
    	}
        
        return multipartEntity;
    }
    
    /**
     * Performs a POST request with multiple parameters in the request body.
     * 
     * @param serverURL The server address.
     * @param path The path component of the server URL.
     * @param authToken The authentication token to send as an Authorization header.
     * The scheme used for this will be that specified at construction time.
     * @param parameters An optional list of request parameters, to be encoded in the request entity.
     * @return The parsed JSONObject created from the server's response.
     */
    public JSONObject postForJson(String serverURL, String path, String authToken, Map<String, String> parameters)
    		throws IOException, GCloudPrintException, InvalidTokenException
    {
    	// A 200 response whose "success" is false still throws GCloudPrintException.
    	return parseJsonResponse(postForBody(serverURL, path, authToken, parameters));
    }

    /**
     * Same as {@link #postForJson(String, String, String, Map)}, but this method returns the raw response body.
     *
     * @return The response body.
     */
    public String postForBody(String serverURL, String path, String authToken, Map<String, String> parameters)
    		throws IOException, GCloudPrintException, InvalidTokenException
    {
    	return readResponse(execute(buildPostRequest(serverURL, path, authToken, parameters)));
    }
    
    /**
     * This overwrites the shared request field, so abort() reaches whichever request was built
     * last. Null or empty parameters send no body, and parameter order follows the map's iteration
     * order.
     */
    public HttpPost
    buildPostRequest(String serverURL, String path, String authToken, Map<String, String> parameters)
    		throws UnsupportedEncodingException
    {
        request = new HttpPost(serverURL + path);
        if (authToken != null)
            request.addHeader(new BasicHeader("Authorization", authScheme + authToken));
        if ((parameters != null) && (parameters.size() > 0))
        {
        	List<NameValuePair> allParams = new ArrayList<NameValuePair>();
        	for (String currKey : parameters.keySet())
        		allParams.add(new BasicNameValuePair(currKey, parameters.get(currKey)));
        	request.setEntity(new UrlEncodedFormEntity(allParams));
        }
        
        return request;
    }
    
    /**
     * Performs a POST request with the given parameters and data encoded in the entity's body.
     * 
     * @param serverURL The server address.
     * @param path The path component of the server URL.
     * @param authToken The authentication token to send as an Authorization header.
     * @param data Entity data and parameters.
     * @return The parsed JSONObject created from the server's response.
     */
    public JSONObject postMultipart(String serverURL, String path, String authToken, Map<String, ?> data)
    		throws IOException, GCloudPrintException, InvalidTokenException
    {
    	// data must not be null, because its keySet() is iterated.
    	request = new HttpPost(serverURL + path);
        if (authToken != null)
            request.addHeader(new BasicHeader("Authorization", authScheme + authToken));

        MultipartEntity multipartEntity = buildMultipartEntity(data);
        request.setEntity(multipartEntity);
        HttpResponse response = execute(request);
        
        return parseJsonResponse(readResponse(response));
    }
    
	/**
	 * The abort runs on a new thread so the caller never waits on it. It cancels whatever request
	 * the field holds when that thread runs.
	 */
	@Override
	public void abort()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				if (request != null)
					request.abort();
			}
		}.start();
	}
}
