package com.fenlerel.office.shell;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test host and start: the web engine's part that Robolectric's WebView leaves out. A page load
 * fetches the page (following redirects), keeps its title and reports the finished page to the
 * WebView's client, as a device does for the Google sign-in page the program shows.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
	@RealObject WebView view;
	private volatile String title;

	@Implementation
	protected void loadUrl(final String url) {
		super.loadUrl(url);
		new Thread() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					ByteArrayOutputStream page = new ByteArrayOutputStream();
					try (InputStream in = connection.getInputStream()) {
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0; )
							page.write(buffer, 0, n);
					}
					final String finalUrl = connection.getURL().toString();
					Matcher m = Pattern.compile("<title>(.*)</title>").matcher(page.toString("UTF-8"));
					title = m.find() ? m.group(1) : "";
					new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(view, finalUrl));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Implementation
	protected String getTitle() {
		return title;
	}
}
