// Stand-in for the Dropbox Android SDK v1 (not on Maven Central): plain sign-in that asks the server for an access token, no web page.
package com.dropbox.client2.android;

import android.content.Context;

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
	 * The plain stand-in for the sign-in page: asks the server's token endpoint for an access
	 * token; the activity that started it takes it when it resumes.
	 */
	public void startAuthentication(Context context)
	{
		pendingToken = null;
		new Thread(new Runnable()
		{
			@Override
			public void run()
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
					if (key != null && secret != null)
						pendingToken = new AccessTokenPair(key, secret);
				}
				catch (Exception e)
				{
					pendingToken = null;
				}
			}
		}).start();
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
	 * The sign-in of this stand-in opens no activity, so there is none to remove.
	 */
	public static void removeDropBoxActivity(Context context)
	{
	}
}
