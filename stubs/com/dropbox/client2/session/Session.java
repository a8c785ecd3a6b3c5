// Stand-in for the Dropbox Android SDK v1 (not on Maven Central): the signed requests of one app and user.
package com.dropbox.client2.session;

public abstract class Session
{
	public enum AccessType
	{
		DROPBOX,
		APP_FOLDER
	}

	/** The setting that points the requests at another server. */
	public static final String API_URL_SETTING = "com.dropbox.client2.apiUrl";
	public static final String CONTENT_URL_SETTING = "com.dropbox.client2.contentUrl";

	private final AppKeyPair appKeys;
	private final AccessType accessType;
	private AccessTokenPair accessToken;

	protected Session(AppKeyPair appKeys, AccessType accessType, AccessTokenPair accessToken)
	{
		this.appKeys = appKeys;
		this.accessType = accessType;
		this.accessToken = accessToken;
	}

	public AppKeyPair getAppKeyPair()
	{
		return appKeys;
	}

	public AccessType getAccessType()
	{
		return accessType;
	}

	public String getRoot()
	{
		return accessType == AccessType.DROPBOX ? "dropbox" : "sandbox";
	}

	public AccessTokenPair getAccessTokenPair()
	{
		return accessToken;
	}

	public void setAccessTokenPair(AccessTokenPair accessToken)
	{
		this.accessToken = accessToken;
	}

	public boolean isLinked()
	{
		return accessToken != null;
	}

	public void unlink()
	{
		accessToken = null;
	}

	/**
	 * Returns a full base URL that a system property can override; the SDK's getAPIServer gives
	 * only the host name and adds the scheme and API version around it.
	 */
	public String getAPIServer()
	{
		return System.getProperty(API_URL_SETTING, "https://api.dropbox.com/1");
	}

	public String getContentServer()
	{
		return System.getProperty(CONTENT_URL_SETTING, "https://api-content.dropbox.com/1");
	}

	/**
	 * The OAuth 1 header in its PLAINTEXT form.
	 */
	public String getAuthorizationHeader()
	{
		StringBuilder header = new StringBuilder("OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\"");
		header.append(", oauth_consumer_key=\"").append(appKeys.key).append('"');
		String signature = appKeys.secret + "&";
		if (accessToken != null)
		{
			header.append(", oauth_token=\"").append(accessToken.key).append('"');
			signature += accessToken.secret;
		}
		header.append(", oauth_signature=\"").append(signature).append('"');
		return header.toString();
	}
}
