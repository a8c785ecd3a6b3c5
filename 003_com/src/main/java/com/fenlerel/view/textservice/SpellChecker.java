/*
 * Picks a spell-check backend for the caller and hides it behind one abstract API whose results
 * come back through SpellCheckerListener callbacks. createSession first opens a platform
 * SpellCheckerSession when text services exist (API 14+), then looks for the external
 * com.fenlerel.spellchecker package and reads its shared preference flag. If that package is
 * present and the flag is true, it returns a ServiceSpellChecker and closes the platform session;
 * otherwise it returns the platform wrapper or null. PlatformSpellChecker copies local TextInfo
 * objects into platform ones, and ListenerAdapter converts platform results back before passing
 * them on. ServiceSpellChecker sends each request as a Messenger message, and its ReplyHandler
 * unpacks the parcelable replies for the listener.
 */
package com.fenlerel.view.textservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.textservice.SpellCheckerSession;

import java.util.Locale;
import java.util.Map;

/**
 * An abstraction of the spell checker service
 * If the FenleRel MSSpellChecker app is installed and enabled in its preferences,
 * this code will send spell check requests to it.
 * Otherwise, when the Android SpellChecker service is available, spell checking is delegated to that service
 */
public abstract class SpellChecker {

	/**
	 * Tag shared by every log call in this class and its nested classes.
	 */
	public static final String LOG_TAG = "fenlerel SpellCheckerSession";

	/**
	 * Creates and initiates a SpellCheckerSession
	 * @return SpellChecker that will perform spell checking operations, or null if no spell checker was found
	 */
	@SuppressLint("NewApi")
	public static SpellChecker createSession(Context context, Bundle bundle, Locale locale, SpellCheckerListener listener, boolean referToSettings)
	{
		// Set as soon as the text services manager exists, even when createAndroidSession then
		// returns null, so the platform branches below can still yield a null result.
		boolean androidSpellCheckerFound = false;

		SpellChecker android = null;
		// The SDK check keeps the platform text service classes from being touched on releases
		// before API 14.
		if (Build.VERSION.SDK_INT >= 14 && TextServicesHelper.isTextServicesAvailable(context))
		{
			// will use the Android spell checker
			android = TextServicesHelper.createAndroidSession(context,bundle,locale,listener,referToSettings);
			androidSpellCheckerFound = true;
		}
		boolean fenleRelSpellCheckerFound = false;
		boolean useFenleRelSpellChecker = false;
		// This only asks the package manager whether the package exists; no binding happens here.
		fenleRelSpellCheckerFound = isMobiSpellCheckerInstalled(context);
		Log.d(LOG_TAG,"isMobiSpellCheckerInstalled: "+fenleRelSpellCheckerFound);
		if (fenleRelSpellCheckerFound)
		{
			SharedPreferences preferences = getSpellCheckerPreferences(context);
			// The flag defaults to false, so an absent or unreadable key keeps the platform
			// checker.
			useFenleRelSpellChecker = preferences.getBoolean("pref_use_mobi_spellchecker", false);

			try{
				Map preferenceMap = preferences.getAll();
				// A missing key is read as the other app's settings file never having been
				// written. Its main activity is launched with FLAG_ACTIVITY_NEW_TASK, which
				// Android requires when the context is not an Activity.
				if(preferenceMap != null && !preferenceMap.containsKey("pref_use_mobi_spellchecker"))
				{
					// if the "Settings Activity" of the MSSpellChecker is not started, whe should start it
					// for creating the shared preferences file
					Intent startIntent = new Intent();
					startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startIntent.setComponent(new ComponentName("com.fenlerel.spellchecker", "com.fenlerel.spellchecker.MainActivity"));
					context.startActivity(startIntent);
				}
			} catch (Exception e) {
				// A failure while reading all preferences or launching the activity is only
				// logged; selection continues with the flag value already read.
				Log.d(LOG_TAG, "Exception getting all preferences: "+e);
			}

		}

		// Selection, traced: installed with the flag true gives the service checker. Installed
		// with the flag false, or not installed at all, gives the platform wrapper when text
		// services exist. Any other case gives null.
		SpellChecker res = null;
		if (fenleRelSpellCheckerFound)
		{
			if (useFenleRelSpellChecker)
			{
				res = new SpellChecker.ServiceSpellChecker(context, locale, listener);
				// The platform session was opened eagerly above, so it is closed here when it goes
				// unused rather than left open.
				if (android != null)
					android.close();
				Log.d(LOG_TAG,"Using FenleRel SpellChecker");
			}
			else if (androidSpellCheckerFound)
			{
				// will use the Android spell checker
				Log.d(LOG_TAG,"Using Android SpellChecker");
				res = android;
			}
		}
		else
		{
			if (androidSpellCheckerFound)
			{
				// will use the Android spell checker
				Log.d(LOG_TAG, "Using Android SpellChecker");
				res = android;
			}
		}
		// A null result is only logged; callers must check for it before use.
		if (res==null)
			Log.d(LOG_TAG, "Can't find SpellChecker");
		return res;
	}

	/**
	 * @param context is the activity (preferably) or service the call is from
	 * @return the shared preferences of the SpellChecker project, or the default ones if its package is not found
	 */
	private static SharedPreferences getSpellCheckerPreferences(final Context context)
	{
		// The caller's default preferences are the fallback when the other package's context
		// cannot be created.
		SharedPreferences presPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Context appContext = null;
		try {
			// Throws NameNotFoundException when the package is absent; that is caught below, and
			// appContext stays null.
			appContext = context.createPackageContext("com.fenlerel.spellchecker", Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Could not find the package name: com.fenlerel.spellchecker");
		}
		if (appContext!=null)
		{
			SharedPreferences sharedPreference;
			// Reads the named preferences file through the other package's context, so the flag is
			// the one that app stores.
			sharedPreference = appContext.getSharedPreferences("msspellchecker_prefs", Context.MODE_MULTI_PROCESS|Context.MODE_WORLD_READABLE);
			presPreferences = sharedPreference;
		}
		return presPreferences;

	}

	/**
	 * Returns true only when getApplicationInfo succeeds. An absent package surfaces as
	 * NameNotFoundException, is logged, and yields false.
	 */
	public static boolean isMobiSpellCheckerInstalled(final Context context)
	{
		boolean found = false;
		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo appInfo = manager.getApplicationInfo("com.fenlerel.spellchecker",PackageManager.GET_META_DATA);
			if (appInfo!=null)
				found = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(LOG_TAG, "Could not find application: com.fenlerel.spellchecker");
		}
		return found;
	}

	/**
	 * The listener for getting the get suggestion results
	 */
	public interface SuggestionsListener {

		/**
		 * This method is called to send the results of
		 * SpellCheckerSession#getSuggestions(TextInfo[], int, boolean)
		 * @param results an array of SuggestionsInfo
		 */
		public void onSuggestions(SuggestionsInfo[] results);

		/**
		 * This method is called to send the results of
		 * SpellCheckerSession#getSentenceSuggestions(TextInfo[], int)
		 * @param results an array of SentenceSuggestionsInfo
		 */
		public void onSentenceSuggestions(SentenceSuggestionsInfo[] results);
	}

	/**
	 * The listener for getting the additional Spell Checker info
	 */
	public interface SpellCheckerListener extends SuggestionsListener {

		/**
		 * This method is called to send the list of installed dictionaries
		 * @param dictionaries requested dictionary names
		 */
		public void onInstalledDictionaries(String[] dictionaries);

		/**
		 * This method is called to send the spell checker settings
		 * @param settings the current settings of the spell checker
		 */
		public void onSettings(SettingsInfo settings);

	}

	/**
	 * Adapter over a platform SpellCheckerSession created by TextServicesHelper; its results reach
	 * the listener through ListenerAdapter, never directly.
	 */
	@SuppressLint("NewApi")
	static class PlatformSpellChecker extends SpellChecker {

		SpellCheckerSession platformSession;

		public PlatformSpellChecker(SpellCheckerSession session)
		{
			platformSession = session;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void getSuggestions(TextInfo textInfo, int suggestionsLimit) {
			// Cookie and sequence are copied so the results mapped back by ListenerAdapter carry
			// the caller's identifiers.
			android.view.textservice.TextInfo tif = new android.view.textservice.TextInfo(textInfo.getText(),textInfo.getCookie(),textInfo.getSequence());
			platformSession.getSuggestions(tif, suggestionsLimit);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void getSentenceSuggestions(TextInfo[] textInfos, int suggestionsLimit) {
			
			// A null entry leaves a null slot in the array handed to the platform session and is
			// only logged.
			android.view.textservice.TextInfo[] tif = new android.view.textservice.TextInfo[textInfos.length];
			for(int index=0; index<textInfos.length; index++)
			{
				TextInfo ti = textInfos[index];
				if (ti != null)
					tif[index] = new android.view.textservice.TextInfo(ti.getText(),ti.getCookie(),ti.getSequence());
				else
					Log.e(LOG_TAG, "getSentenceSuggestions: NULL TextInfo at position: " + index );
			}
			// Below Jelly Bean the sentence API does not exist. The fallback asks for word
			// suggestions with sequentialWords true, so results then arrive through onSuggestions,
			// not onSentenceSuggestions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				platformSession.getSentenceSuggestions(tif, suggestionsLimit);
			else 
				platformSession.getSuggestions(tif, suggestionsLimit, true);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void getSuggestionsForAll(TextInfo[] textInfos, int suggestionsLimit, boolean sequentialWords) {
			
			android.view.textservice.TextInfo[] tif = new android.view.textservice.TextInfo[textInfos.length];
			for(int index=0; index<textInfos.length; index++)
			{
				TextInfo ti = textInfos[index];
				if (ti != null)
					tif[index] = new android.view.textservice.TextInfo(ti.getText(),ti.getCookie(),ti.getSequence());
				else
					Log.e(LOG_TAG, "getSuggestions: NULL TextInfo at position: " + index );
			}
			platformSession.getSuggestions(tif, suggestionsLimit, sequentialWords);
		}
		
		/**
		 * Neither dictionaries nor settings are available from the platform session, so
		 * onInstalledDictionaries and onSettings are never called by this class.
		 */
		@Override
		public void getInstalledDictionaries() {
			Log.d(LOG_TAG, "This method is not supported in this implementation.");
		}

		@Override
		public void getSettings() {
			Log.d(LOG_TAG, "This method is not supported in this implementation.");
		}

		@Override
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		public void cancel() {
			// Below API 15 cancel has no effect.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				platformSession.cancel();
		}

		@Override
		@SuppressLint("NewApi")
		public void close() {
			platformSession.close();
		}

		@Override
		@SuppressLint("NewApi")
		public boolean isSessionDisconnected() {
			return platformSession.isSessionDisconnected();
		}

	}

	/**
	 * Registered as the platform session's listener in TextServicesHelper. It converts each
	 * platform result array into this package's types before calling the wrapped listener.
	 */
	static class ListenerAdapter implements SpellCheckerSession.SpellCheckerSessionListener {

		SuggestionsListener listener;

		public ListenerAdapter(SuggestionsListener listener) {
			this.listener = listener;
		}

		@SuppressLint("NewApi")
		SuggestionsInfo convertSuggestionsInfo(android.view.textservice.SuggestionsInfo si) {
			int count=0;
			// A negative count is clamped to 0. For a count of 0 the suggestions array stays null
			// rather than empty, e.g. a count of -1 becomes 0 and the array null.
			if (si.getSuggestionsCount()>=0)
				count = si.getSuggestionsCount();
			String[] suggestions = null; 
			if (count>0)
			{
				suggestions = new String[count];
				for(int a=0; a<suggestions.length; a++)
				{
					suggestions[a]=si.getSuggestionAt(a);
				}
			}
			// Attributes, cookie and sequence pass through unchanged, so callers can match results
			// to the TextInfo they sent.
			return new SuggestionsInfo(si.getSuggestionsAttributes(),suggestions,si.getCookie(),si.getSequence());
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void onGetSentenceSuggestions(android.view.textservice.SentenceSuggestionsInfo[] resultsPlatform) {
			SentenceSuggestionsInfo[] results = new SentenceSuggestionsInfo[resultsPlatform.length];
			for(int a=0; a<results.length; a++)
			{
				android.view.textservice.SentenceSuggestionsInfo ssipl = resultsPlatform[a];

				// A negative count becomes 0. offs, offsets and lens are parallel arrays sharing
				// one index; a sentence with two flagged spans gives all three length 2, with
				// offsets[b] and lens[b] locating offs[b].
				SuggestionsInfo[] offs=new SuggestionsInfo[ssipl.getSuggestionsCount()>=0?ssipl.getSuggestionsCount():0];
				int[] offsets = new int[offs.length];
				int[] lens = new int[offs.length];
				for(int b=0; b<offs.length; b++)
				{
					offsets[b]=ssipl.getOffsetAt(b);
					lens[b]=ssipl.getLengthAt(b);
					offs[b] = convertSuggestionsInfo(ssipl.getSuggestionsInfoAt(b));
				}

				SentenceSuggestionsInfo ssi = new SentenceSuggestionsInfo(offs,offsets,lens);
				results[a] = ssi;
			}
			listener.onSentenceSuggestions(results);
		}

		@Override
		public void onGetSuggestions(android.view.textservice.SuggestionsInfo[] resultsPlatform) {
			// A null or empty platform array still reaches the listener, as an empty array rather
			// than null.
			SuggestionsInfo[] results = new SuggestionsInfo[0];
			if (resultsPlatform != null && resultsPlatform.length > 0 )
			{
				results = new SuggestionsInfo[resultsPlatform.length];
				for(int a=0; a<results.length; a++)
					results[a]=convertSuggestionsInfo(resultsPlatform[a]);
			}
			listener.onSuggestions(results);
		}

	}

	/**
	 * Binds to the external service in its constructor. Requests only go out once
	 * onServiceConnected has supplied serviceMessenger; before that, and after close, they are
	 * logged and dropped.
	 */
	static class ServiceSpellChecker extends SpellChecker {

		/**
		 * Non-null only between onServiceConnected and a disconnect or close.
		 */
		Messenger serviceMessenger;
		boolean bound = false;
		/**
		 * Records that unbindService is owed, so close unbinds at most once.
		 */
		private boolean bindRequested = false;

		Context appContext;
		SpellCheckerListener listener;
		Locale locale;

		/**
		 * Attached as replyTo on every request so the service's answers land in ReplyHandler. A
		 * Handler built without a Looper uses the constructing thread's Looper, so this class must
		 * be created on a thread that has one.
		 */
		final Messenger replyMessenger = new Messenger(new ReplyHandler());

		// Handles the replies sent back by the MSSpellChecker service
		class ReplyHandler extends Handler{
			@Override
			public void handleMessage (Message msg) {
				// Each case sets the Bundle's class loader before reading, because unmarshalling
				// these Parcelable classes needs a loader that can find them.
				Log.d(LOG_TAG, "handleMessage: "+msg.what);
				switch(msg.what)
				{
				case 4: { // installed dictionaries
					Bundle msgData = msg.peekData();
					msgData.setClassLoader(DictionaryInfo.class.getClassLoader());
					DictionaryInfo info = msgData.getParcelable("INSTALLED_DICTS_INFO");
					String[] dictionaries = info.getDictionaries();
					if (listener!=null)
						listener.onInstalledDictionaries(dictionaries);
				}
				break;

				case 6: { // settings
					Bundle msgData = msg.peekData();
					msgData.setClassLoader(SettingsInfo.class.getClassLoader());
					SettingsInfo info = msgData.getParcelable("SETTINGS_INFO");
					if (listener!=null)
						listener.onSettings(info);
				}
				break;

				case 2: { // sentence suggestions
					Bundle msgData = msg.peekData();
					msgData.setClassLoader(SentenceSuggestionsInfo.class.getClassLoader());
					Parcelable[] in = msgData.getParcelableArray("SENTENCE_SUGGESTIONS_INFO");
					// Elements are cast one by one because getParcelableArray returns a
					// Parcelable[] that cannot be cast to the subtype array as a whole.
					SentenceSuggestionsInfo[] res = new SentenceSuggestionsInfo[in.length];
					for(int a=0; a<in.length; a++)
					{
						res[a] = (SentenceSuggestionsInfo)in[a];
					}
					if (listener!=null)
						listener.onSentenceSuggestions(res);
				}
				break;

				// Both reply codes carry the same SUGGESTIONS_INFO payload and end in
				// onSuggestions.
				case 8: // suggestions
				case 10: { // suggestions for all
					Bundle msgData = msg.peekData();
					msgData.setClassLoader(SuggestionsInfo.class.getClassLoader());
					Parcelable[] in = msgData.getParcelableArray("SUGGESTIONS_INFO");
					SuggestionsInfo[] res = new SuggestionsInfo[in.length];
					for(int a=0; a<in.length; a++)
					{
						res[a] = (SuggestionsInfo)in[a];
					}
					if (listener!=null)
						listener.onSuggestions(res);
				}
				break;

				default:
					// Unrecognised codes fall through to the default Handler processing.
					super.handleMessage(msg);
				}
			}
		};

		private ServiceConnection serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Wrapping the binder gives the Messenger every request is sent through.
				serviceMessenger = new Messenger(binder);
				bound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// While disconnected, requests are dropped, and isSessionDisconnected reports true
				// until a new connection arrives.
				serviceMessenger = null;
				bound = false;
			}
		};

		ServiceSpellChecker(final Context context, Locale locale, SpellCheckerListener listener)
		{
			appContext = context;
			this.listener = listener;
			this.locale = locale;
			Intent serviceIntent = new Intent();
			serviceIntent.setComponent(new ComponentName("com.fenlerel.spellchecker","com.fenlerel.spellchecker.CustomSpellSchecker"));
			// bindService is asynchronous, so a request made right after createSession returns is
			// dropped if the connection has not arrived yet.
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			// Set whatever bindService returns, so close will call unbindService once.
			bindRequested = true;
		}

		@Override
		public void getSuggestions(TextInfo textInfo, int suggestionsLimit)
		{
			if (serviceMessenger != null)
			{
				// A null locale is sent as an empty string.
				String localeString = this.locale == null ? "" : this.locale.toString();
				Message msg = Message.obtain();
				msg.what = 7;
				Bundle msgData = new Bundle();
				TextInfo[] textInfoArray = new TextInfo[1];
				textInfoArray[0] = textInfo;
				// The single TextInfo is wrapped in a one-element array so every text request uses
				// the same MessageDTO shape under TEXT_INFO.
				MessageDTO dto = new MessageDTO(textInfoArray,suggestionsLimit,localeString);
				msgData.putParcelable("TEXT_INFO", dto);

				msg.setData(msgData);
				msg.replyTo = replyMessenger;
				try
				{
					// Send failures, such as a RemoteException when the service process has gone,
					// are only logged and not retried.
					serviceMessenger.send(msg);
				} catch (Exception ex)
				{
					Log.e(LOG_TAG, "Exception while sending text for spell check: "+ex);
				}
			}
			else
			{
				Log.e(LOG_TAG, "getSuggestions: Spell checker Session not present!");
			}
		}

		@Override
		public void getSentenceSuggestions(TextInfo[] textInfo, int suggestionsLimit)
		{
			if (serviceMessenger != null)
			{
				String localeString = this.locale == null ? "" : this.locale.toString();
				Message msg = Message.obtain();
				msg.what = 1;
				Bundle msgData = new Bundle();
				MessageDTO dto = new MessageDTO(textInfo,suggestionsLimit,localeString);
				msgData.putParcelable("TEXT_INFO", dto);
				msg.setData(msgData);
				msg.replyTo = replyMessenger;
				try
				{
					serviceMessenger.send(msg);
				} catch (Exception ex)
				{
					Log.e(LOG_TAG, "getSentenceSuggestions: Exception while sending text for spell check: "+ex);
				}
			}
			else
			{
				Log.e(LOG_TAG, "getSentenceSuggestions: Spell checker Session not present!");
			}
		}

		@Override
		public void getInstalledDictionaries() {
			if (serviceMessenger != null)
			{
				Message msg = Message.obtain();
				msg.what = 3;
				Bundle msgData = new Bundle();
				// These requests carry no payload, only the code and replyTo.
				msg.setData(msgData);
				msg.replyTo = replyMessenger;
				try
				{
					serviceMessenger.send(msg);
				} catch (Exception ex)
				{
					Log.e(LOG_TAG, "Exception while sending request for installed dicts: "+ex);
				}
			}
			else
			{
				Log.e(LOG_TAG, "getInstalledDictionaries: Spell checker Session not present!");
			}
		}

		@Override
		public void getSettings() {
			if (serviceMessenger != null)
			{
				Message msg = Message.obtain();
				msg.what = 5;
				Bundle msgData = new Bundle();
				msg.setData(msgData);
				msg.replyTo = replyMessenger;
				try
				{
					serviceMessenger.send(msg);
				} catch (Exception ex)
				{
					Log.e(LOG_TAG, "Exception while sending request for settings info: "+ex);
				}
			}
			else
			{
				Log.e(LOG_TAG, "getSettings: Spell checker Session not present!");
			}
		}

		@Override
		public void getSuggestionsForAll(TextInfo[] textInfo, int suggestionsLimit, boolean sequentialWords) {
			if (serviceMessenger != null)
			{
				String localeString = this.locale == null ? "" : this.locale.toString();
				Message msg = Message.obtain();
				msg.what = 9;
				Bundle msgData = new Bundle();
				MessageDTO dto = new MessageDTO(textInfo,suggestionsLimit,localeString);
				msgData.putParcelable("TEXT_INFO", dto);
				msg.setData(msgData);
				msg.replyTo = replyMessenger;
				try
				{
					serviceMessenger.send(msg);
				} catch (Exception ex)
				{
					Log.e(LOG_TAG, "Exception while sending text for spell check: "+ex);
				}
			}
			else
			{
				Log.e(LOG_TAG, "getSuggestions: Spell checker Session not present!");
			}
		}

		/**
		 * Has no effect; replies to requests already sent still reach the listener.
		 */
		@Override
		public void cancel() {
		}

		@Override
		public void close() {
			// Unbinds only while the binding is registered. Clearing the messenger makes later requests log and drop
			// instead of sending.
			if (this.bindRequested)
			{
				// After unbinding, onServiceDisconnected is not relied on, so bound and
				// serviceMessenger are cleared here directly.
				appContext.unbindService(serviceConnection);
				bindRequested = false;
			}
			bound = false;
			serviceMessenger = null;
		}

		@Override
		public boolean isSessionDisconnected() {
			// True before the first connection, after a disconnect, and after close.
			return !bound;
		}

	}

	/**
	 * Results arrive through SuggestionsListener.onSuggestions.
	 */
	@Deprecated
	public abstract void getSuggestions(TextInfo textInfo, int suggestionsLimit);

	/**
	 * Results arrive through onSentenceSuggestions, except for the platform wrapper below Jelly
	 * Bean, where they come through onSuggestions.
	 */
	public abstract void getSentenceSuggestions(TextInfo[] textInfos, int suggestionsLimit);

	@Deprecated
	public abstract void getSuggestionsForAll(TextInfo[] textInfos, int suggestionsLimit, boolean sequentialWords);

	/**
	 * Only the service implementation answers, through onInstalledDictionaries; the platform
	 * wrapper just logs.
	 */
	public abstract void getInstalledDictionaries();

	/**
	 * Only the service implementation answers, through onSettings; the platform wrapper just logs.
	 */
	public abstract void getSettings();

	public abstract void cancel();

	/**
	 * Releases the platform session or the service binding. Later requests on a service checker
	 * are logged and dropped.
	 */
	public abstract void close();

	public abstract boolean isSessionDisconnected();
}
