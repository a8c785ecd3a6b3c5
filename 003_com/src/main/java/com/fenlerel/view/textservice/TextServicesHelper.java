package com.fenlerel.view.textservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.TextServicesManager;

import java.util.Locale;

/**
 * Handles all that has to do with the Android Text Service
 * 
 */
public class TextServicesHelper {

	public static String TAG = "TextServicesManagerHelper";

	/**
	 * Create a {@link SpellCheckerSession} from the Android's TextServiceManager
	 * @return A {@link SpellChecker} wrapping the new {@link SpellCheckerSession} <br/>NULL if the creation was unsuccessful
	 */
	@SuppressLint("NewApi")
	public static SpellChecker createAndroidSession(final Context context, Bundle bundle, Locale locale, final SpellChecker.SpellCheckerListener listener, boolean referToSettings)
	{
		// Returns null both when the manager is absent and when the platform gives no session.
		TextServicesManager textServicesManager = (TextServicesManager)context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
		if (textServicesManager != null)
		{
			SpellCheckerSession session = null;

			// Results are delivered through ListenerAdapter. When referToSettings is true, the
			// platform takes the language from the spell checker settings rather than from locale.
			session = textServicesManager.newSpellCheckerSession(bundle,locale,new SpellChecker.ListenerAdapter(listener),referToSettings);

			if (session!=null)
			{
				
				SpellChecker.PlatformSpellChecker res = new SpellChecker.PlatformSpellChecker(session);
				Log.d(TAG, "Android SpellCheckerService found.");
				return res;
			}
			else
			{
				// The platform returns no session when no spell checker is enabled or the
				// requested language is unsupported.
				Log.d(TAG, "TextServicesManager present but Android SpellCheckerService not found.");
			}
		}
		return null;
	}


	/**
	 * Checks the presence of the {@link android.view.textservice.TextServicesManager} in order to determine if
	 * an Android Spell Checker is available
	 * @param context Any {@link Context} to be used for system service retrieval
	 * @return <code>true</code> if an Android Spell Checker is available <br>
	 *         <code>false</code> otherwise
	 */
	@SuppressLint("NewApi")
	public static boolean isTextServicesAvailable(Context context) {
		TextServicesManager textServicesManager = (TextServicesManager)context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE);
		// Only checks that the manager exists. Whether a session can actually be created is known
		// only from createAndroidSession.
		return (textServicesManager != null);
	}

}
