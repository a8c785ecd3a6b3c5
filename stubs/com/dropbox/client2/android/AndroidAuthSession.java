// Stand-in for the Dropbox Android SDK v1 (not on Maven Central): plain sign-in, its screen (AuthActivity) asks the server for an access token, no web page.
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidAuthSession extends Session
{
	/** The token of the last sign-in, until the host activity resumes and takes it. */
	private static volatile AccessTokenPair pendingToken;

	public AndroidAuthSession(AppKeyPair appKeys, AccessType accessType)
	{
		super(appKeys, accessType, null);
	}

	public AndroidAuthSession(AppKeyPair appKeys, AccessType accessType, AccessTokenPair accessToken)
	{
		super(appKeys, accessType, accessToken);
	}

	/**
	 * Opens the SDK's sign-in screen, which asks the server's token endpoint for an access token;
	 * the activity that started it takes the token when it resumes.
	 */
	public void startAuthentication(Context context)
	{
		pendingToken = null;
		AuthActivity.session = this;
		context.startActivity(new Intent(context, AuthActivity.class));
	}

	/** The sign-in screen's request for a token, on its own thread; null when none came. */
	AccessTokenPair requestToken()
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(getAPIServer() + "/oauth/access_token").openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", getAuthorizationHeader());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			String key = null, secret = null;
			for (String pair : out.toString("UTF-8").split("&"))
			{
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && kv[0].equals("oauth_token"))
					key = kv[1];
				else if (kv.length == 2 && kv[0].equals("oauth_token_secret"))
					secret = kv[1];
			}
			pendingToken = key != null && secret != null ? new AccessTokenPair(key, secret) : null;
		}
		catch (Exception e)
		{
			pendingToken = null;
		}
		return pendingToken;
	}

	public boolean authenticationSuccessful()
	{
		return pendingToken != null;
	}

	public String finishAuthentication()
	{
		AccessTokenPair token = pendingToken;
		pendingToken = null;
		if (token == null)
			throw new IllegalStateException();
		setAccessTokenPair(token);
		return token.key;
	}

	/**
	 * Forgets the sign-in screen's session.
	 */
	public static void removeDropBoxActivity(Context context)
	{
		AuthActivity.session = null;
	}
}
