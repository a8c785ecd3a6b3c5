package com.fenlerel.sugarsync;

import com.fenlerel.http.DefaultHttpConnection;
import com.fenlerel.http.HttpConnection;

import java.net.URL;

/**
 * Opens the connections to the SugarSync servers.
 */
public class SugarSyncHttp
{
	/**
	 * The setting that points the requests at another server, for example a local stand-in.
	 */
	public static final String API_URL_SETTING = "com.fenlerel.sugarsync.apiUrl";
	public static final String PROVISIONING_URL_SETTING = "com.fenlerel.sugarsync.provisioningUrl";

	public static String getApiUrl()
	{
		return System.getProperty(API_URL_SETTING, "https://api.sugarsync.com");
	}

	public static String getProvisioningUrl()
	{
		return System.getProperty(PROVISIONING_URL_SETTING, "https://provisioning-api.sugarsync.com");
	}

	public static HttpConnection openConnection(URL url)
	{
		return new DefaultHttpConnection(url);
	}
}
