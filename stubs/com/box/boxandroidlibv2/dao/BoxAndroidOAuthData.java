// Stand-in for the Box Android SDK v2 (not on Maven Central): the OAuth tokens, read back from their stored JSON.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.util.Map;

public class BoxAndroidOAuthData extends BoxOAuthToken
{
	public BoxAndroidOAuthData()
	{
	}

	public BoxAndroidOAuthData(Map<String, Object> map)
	{
		super(map);
	}
}
