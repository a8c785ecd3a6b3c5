// Stand-in for the Dropbox Android SDK v1's sign-in screen (not on Maven Central): no web page; it asks the server's token endpoint for the session's access token and closes, as the real one does once the user has approved.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AuthActivity extends Activity
{
	/** The session that asked for the sign-in. */
	static volatile AndroidAuthSession session;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Dropbox: signing in\u2026");
		setContentView(text);
		final AndroidAuthSession asking = session;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (asking != null)
					asking.requestToken();
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				});
			}
		}, "Dropbox sign-in").start();
	}
}
