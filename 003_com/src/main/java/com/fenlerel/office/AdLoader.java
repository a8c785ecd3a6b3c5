/*
 * Runs on a background thread to get up to two promoted entries and pass them to an AdListener as
 * AdInfo arrays. run reads the "AdsPrefs" preferences. When ads are disabled it shows the built-in
 * default entry; when the last server check is more than ten minutes old it calls fetchAd;
 * otherwise it calls showCachedAd. fetchAd downloads a line-based response, and parseAdResponse
 * picks icons that match the screen density and downloads them. saveAd then keeps the text in
 * preferences and the icons in the private files adIcon.png and adIcon2.png for later cached
 * reads. The adListener field is shared with the caller's thread and is read and written only
 * under this object's lock.
 */
package com.fenlerel.office;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.fenlerel.ActivityClasses;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.registration.RegistrationDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class AdLoader extends Thread {
	
	/**
	 * Called on the thread doing the load, with one entry or two; a second entry is passed only
	 * when its title, subtitle, URL and icon are all available.
	 */
	public interface AdListener {
		void onAdsLoaded(AdInfo[] info);
	};
	public static class AdInfo {
		public AdInfo(String title, String subtitle, Drawable icon, String url) {
			this.title = title;
			this.subtitle = subtitle;
			this.icon = icon;
			this.url = url;
		}
		
		public String title;
		public String subtitle;
		public Drawable icon;
		public String url;
	}
	
	/**
	 * Returns true when the flag was never stored, so ads stay on until setAdsEnabled(false) is
	 * called.
	 */
	public static boolean isAdsEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AdsPrefs", 0);
		return prefs.getBoolean("isEnabled", true);
	}
	
	/**
	 * Resets only haveAd and deletes the icon files; the stored title, subtitle and URL strings
	 * remain, but showCachedAd ignores them while haveAd is false.
	 */
	public static void clearAdCache(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("AdsPrefs", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("haveAd", false);
		edit.commit();
		context.deleteFile("adIcon.png");
		context.deleteFile("adIcon2.png");
	}
	
	public static void setAdsEnabled(Context context, boolean isEnabled) {
		SharedPreferences prefs = context.getSharedPreferences("AdsPrefs", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("isEnabled", isEnabled);
		edit.commit();
	}

	/**
	 * Used from the loader thread for preferences, private files, display metrics and resources.
	 */
	Context context;
	/**
	 * Guarded by this object's monitor; every notification checks it inside synchronized(this), so
	 * after setListener(null) returns no later callback reaches the old listener.
	 */
	AdListener adListener;
	
	public AdLoader(Context context) {
		this.context = context;
	}	
	
	/**
	 * Writes the icons before the text, so haveAd becomes true only after the icon files are
	 * written; any failure clears the whole cache and stores no text.
	 */
	private void saveAd(String adTitle, String adSubtitle, Bitmap adIcon, String url,
			String adTitle2, String adSubtitle2, Bitmap adIcon2, String url2) {
		FileOutputStream output = null;
		try {
			output = context.openFileOutput("adIcon.png", Context.MODE_PRIVATE);
			// PNG is lossless, so the quality argument 0 is ignored.
			adIcon.compress(Bitmap.CompressFormat.PNG, 0, output);
			output.close();
			if (adIcon2 != null) {
				output = context.openFileOutput("adIcon2.png", Context.MODE_PRIVATE);
				adIcon2.compress(Bitmap.CompressFormat.PNG, 0, output);
				output.close();
			} else {
				// Deletes a second icon left by an earlier response, so the new second entry's
				// text is never paired with an older image.
				context.deleteFile("adIcon2.png");
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
				}
			}
			clearAdCache(context);
			return;
		}
		
		SharedPreferences prefs = context.getSharedPreferences("AdsPrefs", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("haveAd", true);
		edit.putString("adTitle", adTitle);
		edit.putString("adSubtitle", adSubtitle);
		edit.putString("adUrl", url);
		edit.putString("adTitle2", adTitle2);
		edit.putString("adSubtitle2", adSubtitle2);
		edit.putString("adUrl2", url2);
		edit.commit();
	}
	
	/**
	 * Returns true only when the first entry's six lines arrived and its icon downloaded; in that
	 * case it has already cached the entries and notified the listener, so fetchAd does not notify
	 * again.
	 */
	private boolean parseAdResponse(String adResponse) {
		// The response is split on newlines: title, subtitle, click URL, then the low, mid and
		// high density icon URLs, optionally followed by the same six for a second entry;
		// StringTokenizer merges consecutive newlines, so blank lines are skipped rather than read
		// as empty fields.
		StringTokenizer tokens = new StringTokenizer(adResponse, "\n");
		boolean hasAd = false;
		String adTitle = null;
		String adSubtitle = null;
		String adIconUrl = null;
		String adIconUrlMid = null;
		String adIconUrlHigh = null;
		String adUrl = null;
		String adTitle2 = null;
		String adSubtitle2 = null;
		String adIconUrl2 = null;
		String adIconUrl2Mid = null;
		String adIconUrl2High = null;
		String adUrl2 = null;
		
		if (tokens.hasMoreTokens()) {
			adTitle = tokens.nextToken();
			if (tokens.hasMoreTokens()) {
				adSubtitle = tokens.nextToken();
				if (tokens.hasMoreTokens()) {
					adUrl = tokens.nextToken();
					if (tokens.hasMoreTokens()) {
						adIconUrl = tokens.nextToken();
						if (tokens.hasMoreTokens()) {
							adIconUrlMid = tokens.nextToken();
							if (tokens.hasMoreTokens()) {
								adIconUrlHigh = tokens.nextToken();
								hasAd = true;
							}							
						}
					}
				}
			}			
		}
		
		// Second-entry fields are optional and read in order; a nine-line response fills the
		// second title, subtitle and URL but leaves its icon URLs null.
		if (hasAd) {
			if (tokens.hasMoreTokens()) {
				adTitle2 = tokens.nextToken();
			}
			if (tokens.hasMoreTokens()) {
				adSubtitle2 = tokens.nextToken();
			}
			if (tokens.hasMoreTokens()) {
				adUrl2 = tokens.nextToken();
			}
			if (tokens.hasMoreTokens()) {
				adIconUrl2 = tokens.nextToken();
			}
			if (tokens.hasMoreTokens()) {
				adIconUrl2Mid = tokens.nextToken();
			}
			if (tokens.hasMoreTokens()) {
				adIconUrl2High = tokens.nextToken();
			}
		}
		
		if (hasAd) {
			int dpi = 0;
			
			// use mid resolution image by default
			String iconUrl = adIconUrlMid;
			String iconUrl2 = adIconUrl2Mid;
			
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			// With density 0.75 the low icon and DENSITY_LOW are chosen, with 1.5 the high icon
			// and DENSITY_HIGH, and with 1.0 the mid icon stays with DENSITY_DEFAULT.
			if (metrics.density < 0.9) {
				dpi = DisplayMetrics.DENSITY_LOW;
				//use low resolution images
				iconUrl = adIconUrl;
				iconUrl2 = adIconUrl2;
			} else if (metrics.density > 1.1) {
				dpi = DisplayMetrics.DENSITY_HIGH;
				//use high resolution images
				iconUrl = adIconUrlHigh;
				iconUrl2 = adIconUrl2High;
			} else {
				dpi = DisplayMetrics.DENSITY_DEFAULT;
			}
			
			// A failed first icon makes the whole response count as no ad; a failed second icon
			// only drops the second entry.
			Bitmap adIcon = downloadBitmap(iconUrl);
			Bitmap adIcon2 = null;
			if (iconUrl2 != null) {
				adIcon2 = downloadBitmap(iconUrl2);
			}
			if (adIcon != null) {
				// Cached before the listener is notified, so a run within the next ten minutes can
				// show the same entries through showCachedAd.
				saveAd(adTitle, adSubtitle, adIcon, adUrl, adTitle2, adSubtitle2, adIcon2, adUrl2);
				synchronized (this) {
					if (adListener != null) {
						// Both bitmaps are tagged with the density class of the icon set that was
						// chosen above.
						VersionCompatibilityUtils.getInstance().setBitmapDensity(adIcon, dpi);
						if (adIcon2 != null) {
							VersionCompatibilityUtils.getInstance().setBitmapDensity(adIcon2, dpi);
						}
						AdInfo info = new AdInfo(adTitle, adSubtitle, VersionCompatibilityUtils.getInstance().createBitmapDrawable(context, adIcon), adUrl);
						AdInfo info2 = null;
						// The second entry is built only when all four of its parts exist;
						// otherwise the listener receives the first entry alone.
						if (adTitle2 != null && adSubtitle2 != null && adIcon2 != null && adUrl2 != null) {
							info2 = new AdInfo(adTitle2, adSubtitle2, VersionCompatibilityUtils.getInstance().createBitmapDrawable(context, adIcon2), adUrl2);
						}
						if (info2 != null) {
							adListener.onAdsLoaded(new AdInfo[] { info, info2 } );
						} else {
							adListener.onAdsLoaded(new AdInfo[] { info } );
						}
					}
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null on any failure: an exception, a status outside 200 to 299 (204 / 100 gives 2
	 * and passes), a missing entity, or data that BitmapFactory cannot decode.
	 */
	private Bitmap downloadBitmap(String url) {
		Bitmap result = null;
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = new DefaultHttpClient().execute(get);
			if ((response.getStatusLine().getStatusCode() / 100) == 2) {
				HttpEntity entity = response.getEntity();	
				if (entity != null) {
					InputStream stream = entity.getContent();
					result = BitmapFactory.decodeStream(stream);
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Called only after a 2xx response with a body, so failed requests are retried on the next run
	 * instead of waiting ten minutes.
	 */
	private void saveLastCheckTime() {
		SharedPreferences prefs = context.getSharedPreferences("AdsPrefs", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("lastCheck", System.currentTimeMillis());
		edit.commit();
	}	
	
	/**
	 * Rebuilds the entries from the cache and derives the density tag with the same thresholds as
	 * parseAdResponse; it falls through to showDefaultAd when haveAd is false or when neither
	 * entry can be rebuilt.
	 */
	private void showCachedAd() {
		SharedPreferences prefs = context.getSharedPreferences("AdsPrefs", 0);
		boolean haveAd = prefs.getBoolean("haveAd", false);
		if (haveAd) {
			String adTitle = prefs.getString("adTitle", null);
			String adSubtitle = prefs.getString("adSubtitle", null);
			String adUrl = prefs.getString("adUrl", null);
			Drawable adIcon = null;
			String adTitle2 = null;
			String adSubtitle2 = null;
			String adUrl2 = null;
			Drawable adIcon2 = null;
			
			int dpi = DisplayMetrics.DENSITY_DEFAULT;
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			if (metrics.density < 0.9) {
				dpi = DisplayMetrics.DENSITY_LOW;
			} else if (metrics.density > 1.1) {
				dpi = DisplayMetrics.DENSITY_HIGH;
			}
			
			// Any throwable while reading adIcon.png leaves adIcon null, which drops the first
			// entry.
			try {
				InputStream stream = context.openFileInput("adIcon.png");
				Bitmap icon = BitmapFactory.decodeStream(stream);
				VersionCompatibilityUtils.getInstance().setBitmapDensity(icon, dpi);
				adIcon = VersionCompatibilityUtils.getInstance().createBitmapDrawable(context, icon);
				stream.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			AdInfo info1 = null;
			if (adTitle != null && adSubtitle != null && adUrl != null && adIcon != null) {
				info1 = new AdInfo(adTitle, adSubtitle, adIcon, adUrl);
			}
			
			adTitle2 = prefs.getString("adTitle2", null);
			adSubtitle2 = prefs.getString("adSubtitle2", null);
			adUrl2 = prefs.getString("adUrl2", null);
			if (adTitle2 != null) {
				try {
					InputStream stream = context.openFileInput("adIcon2.png");
					Bitmap icon = BitmapFactory.decodeStream(stream);
					VersionCompatibilityUtils.getInstance().setBitmapDensity(icon, dpi);
					adIcon2 = VersionCompatibilityUtils.getInstance().createBitmapDrawable(context, icon);
					stream.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			AdInfo info2 = null;
			if (adTitle2 != null && adSubtitle2 != null && adUrl2 != null && adIcon2 != null) {
				info2 = new AdInfo(adTitle2, adSubtitle2, adIcon2, adUrl2);
			}
			
			//try to keep at least one available
			if (info1 == null && info2 != null) {
				info1 = info2;
				info2 = null;
			}
			if (info2 == null && info1 != null) {
				synchronized (this) {
					if (adListener != null) {
						adListener.onAdsLoaded(new AdInfo[] { info1 } );
					}
					// Returning inside the lock skips showDefaultAd even when no listener is set.
					return;
				}
			}
			if (info2 != null && info1 != null) {
				synchronized (this) {
					if (adListener != null) {
						adListener.onAdsLoaded(new AdInfo[] { info1, info2 } );
					}
					return;
				}				
			}
		}		
		showDefaultAd();
	}
	
	/**
	 * Does nothing when no default title resource is configured (id 0), so in that case the
	 * listener gets no callback at all.
	 */
	private void showDefaultAd() {
		if (ActivityClasses.defaultAdTitleId != 0) {
			String adTitle = context.getString(ActivityClasses.defaultAdTitleId);
			String adSubtitle = context.getString(ActivityClasses.defaultAdSubtitleId);
			
			// The click URL comes from RegistrationDialog.buildRequestQuery, given a query
			// template with 13 positional placeholders and the source tag "default_ad".
			String adUrl = RegistrationDialog.buildRequestQuery(
					context,
					"http://www.vendor.example/mobile/android/category/dictionaries/?show=1,29&lang=%1$s&country=%2$s" +
							"&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s" +
							"&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s",
							"default_ad");
			Drawable adIcon = context.getResources().getDrawable(ActivityClasses.defaultAdIconId);
			synchronized (this) {
				if (adListener != null) {
					adListener.onAdsLoaded(new AdInfo[] {
							new AdInfo(adTitle, adSubtitle, adIcon, adUrl)
					});
				}						
			}
		}		
	}
	
	/**
	 * Thread.start works once per instance; a second startLoading throws
	 * IllegalThreadStateException, so each load needs a new AdLoader.
	 */
	public synchronized void startLoading(AdListener listener) {
		adListener = listener;
		start();
	}
	
	/**
	 * Replaces or clears the listener while loading runs; it takes the same lock the notifications
	 * use.
	 */
	public synchronized void setListener(AdListener listener) {
		adListener = listener;
	}
	
	/**
	 * Any throwable from the preference reads or from fetchAd ends in showDefaultAd; this includes
	 * checked exceptions that fetchAd rethrows.
	 */
	@Override
	public void run() {
		try {
			SharedPreferences prefs = context.getSharedPreferences("AdsPrefs", 0);
			boolean isEnabled =  prefs.getBoolean("isEnabled", true);
			if (isEnabled) {
				long lastAdCheck = prefs.getLong("lastCheck", 0);
				long now = System.currentTimeMillis();
				
				// 10 * 60 * 1000 = 600000 ms; lastCheck defaults to 0, so the first run always
				// fetches.
				if ((now - lastAdCheck) > (10 * 60 * 1000)) {//10 minutes
					fetchAd();
				} else {
					showCachedAd();
				}
			} else {
				showDefaultAd();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			showDefaultAd();
		}		
	}
	
	/**
	 * Public, so it can also run on the caller's thread; in that case the listener is notified on
	 * that thread.
	 */
	public void fetchAd() {
		boolean haveAd = false;
		InputStream stream = null;
		try {
			// The system property "com.fenlerel.office.adsUrl" points the request at another server.
			String url = RegistrationDialog.formatProductUrl(System.getProperty("com.fenlerel.office.adsUrl", "https://www.vendor.example/mobile/adv/") + "?PID=%1$d&ver=%2$d&SiteID=%3$d&Platform=%4$s&") + 
					RegistrationDialog.buildRequestQuery(
							context,
							"lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s" +
									"&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s",
									"fb_ad");
			if (DebugFlags.debugLog) {
				Log.d("GetAdTask", url);
			}
			HttpGet get = new HttpGet(url);
			HttpClient httpClient = new DefaultHttpClient();
			// Connection setup is capped at 5000 ms through the request's own parameters.
			HttpConnectionParams.setConnectionTimeout(get.getParams(), 5000);
			HttpResponse response = httpClient.execute(get);
			if ((response.getStatusLine().getStatusCode() / 100) == 2) {
				HttpEntity entity = response.getEntity();	
				if (entity != null) {
					stream = entity.getContent();
					// Reads at most 10000 bytes, one at a time; if the loop fills all 10000, i
					// equals maxResponseSize and the response is discarded, which leads to
					// clearAdCache and the default ad.
					int i, maxResponseSize = 10000;
					byte[] inputBuffer = new byte[maxResponseSize];
					for (i = 0; i < maxResponseSize; ++i) {
						int ch = stream.read();
						if (ch == -1) {
							break;
						}
						inputBuffer[i] = (byte)(ch & 0xFF);
					}
					if (i < maxResponseSize) {
						String adResponse = new String(inputBuffer, 0, i, "UTF-8");
						haveAd = parseAdResponse(adResponse);
					}
					
					// Recorded even when parsing found no ad, so an empty 2xx answer also holds
					// off fetches for ten minutes.
					saveLastCheckTime();
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}			
		} catch (Throwable e) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
				}
			}
			// The stream is closed first; rethrow then passes checked exceptions such as
			// IOException on without a throws clause, and run catches them.
			throw AdLoader.<RuntimeException>rethrow(e);
		}		
		
		// Covers a non-2xx status, a missing body, an oversized or incomplete response, and a
		// failed first icon.
		if (!haveAd) {
			clearAdCache(context);
			showDefaultAd();
		}	
	}
	
	// rethrows any exception to the caller without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
		
}
