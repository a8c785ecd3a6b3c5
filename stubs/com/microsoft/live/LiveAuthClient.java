// Stand-in for the Live SDK (not on Maven Central): plain sign-in that asks the token endpoint for tokens, no web page.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LiveAuthClient
{
	/** The setting that points the sign-in at another server. */
	public static final String AUTH_URL_SETTING = "com.microsoft.live.authUrl";

	private final Context context;
	private final String clientId;
	private String userId;

	public LiveAuthClient(Context context, String clientId)
	{
		this.context = context;
		this.clientId = clientId;
	}

	private SharedPreferences prefs()
	{
		return context.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
	}

	/**
	 * Selects the user whose stored refresh token the next initialize uses.
	 */
	public void dG(String userId)
	{
		this.userId = userId;
	}

	/**
	 * Stores the refresh token of a user.
	 */
	public void r(String userId, String refreshToken)
	{
		prefs().edit().putString("refresh_token_" + userId, refreshToken).commit();
	}

	private LiveConnectSession requestToken(String params) throws Exception
	{
		// Here a system property can point the token request at another server, while the Live SDK
		// always posts to its fixed sign-in host.
		String url = System.getProperty(AUTH_URL_SETTING, "https://login.live.com") + "/oauth20_token.srf";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(("client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&" + params).getBytes("UTF-8"));
		os.close();
		int code = conn.getResponseCode();
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while (in != null && (read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		if (json.has("error"))
			throw new LiveAuthException(json.optString("error_description", json.getString("error")));
		return new LiveConnectSession(json.getString("access_token"), json.optString("refresh_token", null));
	}

	private void run(final Runnable task)
	{
		new Thread(task).start();
	}

	/**
	 * Signs in silently with the stored refresh token of the selected user.
	 */
	public void initialize(final Iterable<String> scopes, final LiveAuthListener listener, final Object userState)
	{
		final String refreshToken = userId == null ? null : prefs().getString("refresh_token_" + userId, null);
		// The listener of initialize is called on this background thread, unlike login here and
		// unlike the Live SDK, which reports back on the UI thread.
		run(new Runnable()
		{
			@Override
			public void run()
			{
				if (refreshToken == null)
				{
					listener.onAuthComplete(LiveStatus.UNKNOWN, null, userState);
					return;
				}
				try
				{
					LiveConnectSession session = requestToken("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8"));
					listener.onAuthComplete(LiveStatus.CONNECTED, session, userState);
				}
				catch (LiveAuthException e)
				{
					listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, userState);
				}
				catch (Exception e)
				{
					listener.onAuthError(new LiveAuthException(e.getMessage(), e), userState);
				}
			}
		});
	}

	public void initialize(LiveAuthListener listener)
	{
		initialize(null, listener, null);
	}

	/**
	 * The plain stand-in for the sign-in page: the token endpoint hands out tokens for the scopes.
	 */
	public void login(final Activity activity, final Iterable<String> scopes, final LiveAuthListener listener)
	{
		final StringBuilder scope = new StringBuilder();
		for (String s : scopes)
			scope.append(scope.length() > 0 ? " " : "").append(s);
		run(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final LiveConnectSession session = requestToken("grant_type=client_credentials&scope=" + URLEncoder.encode(scope.toString(), "UTF-8"));
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
						}
					});
				}
				catch (final Exception e)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onAuthError(e instanceof LiveAuthException ? (LiveAuthException) e : new LiveAuthException(e.getMessage(), e), null);
						}
					});
				}
			}
		});
	}
}
