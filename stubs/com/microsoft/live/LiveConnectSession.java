// Stand-in for the Live SDK (not on Maven Central): the tokens of a signed-in user.
package com.microsoft.live;

public class LiveConnectSession
{
	private final String accessToken;
	private final String refreshToken;

	LiveConnectSession(String accessToken, String refreshToken)
	{
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}
}
