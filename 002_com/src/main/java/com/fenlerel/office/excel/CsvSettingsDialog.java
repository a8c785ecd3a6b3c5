/*
 * Shows a dialog for how a CSV file is read: field separator, decimal and group separators and
 * text charset, all kept in the "excel_settings" shared preferences. showForFile reads up to 400
 * bytes of the file and hands them to show, which builds and shows the dialog. onCreate installs
 * the layout and buttons, onStart loads the saved values into the widgets, and picking a charset
 * decodes the sample again into the preview. OK, or onKey with Enter, runs applySettings, which
 * either commits the preferences or warns and opens a fresh dialog; onDismiss then reports to the
 * listener, steered by settingsSaved and callbackEnabled.
 */
package com.fenlerel.office.excel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.ui.textenc.TextEncodingView;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.EncodingDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class CsvSettingsDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
		View.OnKeyListener, AdapterView.OnItemSelectedListener {

	/**
	 * Receives the outcome: onSettingsApplied from applySettings, then onFileChanged or
	 * onSettingsCancelled from onDismiss.
	 */
	private SettingsListener listener;
	private SharedPreferences prefs;
	/**
	 * Sample bytes decoded for the preview; null hides the preview and makes updatePreview return
	 * at once.
	 */
	private byte[] rawData = null;
	/**
	 * Count of valid bytes in rawData, which may be fewer than the array holds, e.g. 120 bytes
	 * read into the 400-byte buffer of showForFile.
	 */
	private int dataLength = 0;
	private Uri fileUri = null;
	/**
	 * Passed unchanged as the last argument of EncodingDetector.detect and to any replacement
	 * dialog; showForFile sets it true when fewer than 400 bytes were read.
	 */
	private boolean autoDetect;

	/**
	 * applySettings clears callbackEnabled when it opens a replacement dialog, so only the
	 * replacement reports an outcome; settingsSaved is set just before a successful dismiss.
	 */
	private boolean callbackEnabled = true; // if false, then the onDismiss
											// callback is not called
	private boolean settingsSaved = false; // if true, then
											// SettingsListener.onFileChanged is
											// called

	protected CsvSettingsDialog(Context context, SettingsListener listener,
			byte[] data, int dataLength, Uri fileUri, boolean autoDetect) {
		// Only stores the arguments; the widgets are looked up by id in the layout that onCreate
		// inflates.
		super(context);
		this.listener = listener;
		rawData = data;
		this.dataLength = dataLength;
		this.fileUri = fileUri;
		this.autoDetect = autoDetect;
	}

	/**
	 * Each getter searches the view tree on every call rather than caching the view.
	 */
	public Spinner getDecimalSeparatorSpinner() {
		return (Spinner) findViewById(AppResources.IdRes.dec_separator);
	}

	public Spinner getGroupSeparatorSpinner() {
		return (Spinner) findViewById(AppResources.IdRes.gro_separator);
	}

	public Spinner getCharsetSpinner() {
		return (Spinner) findViewById(AppResources.IdRes.Charset);
	}

	/**
	 * Only ever hides the preview; nothing in this class makes it visible again.
	 */
	private void hidePreviewIfNoData() {
		if (rawData == null)
			getPreviewView().setVisibility(View.GONE);
	}

	/**
	 * Decodes the whole sample with either the detected charset (entry 0) or the chosen one, drops
	 * carriage returns and shows the text. Any exception, such as an unsupported charset name,
	 * leaves the previous preview text as it was.
	 */
	private void updatePreview() {

		if (rawData == null) {
			return;
		}

		try {
			String encoding;
			// Position 0 is the auto entry that setupCharsetSpinner inserts ahead of the sorted
			// charsets.
			if (getCharsetSpinner().getSelectedItemPosition() == 0) {
				// region "auto"
				EncodingDetector.DetectionResult res = new EncodingDetector.DetectionResult();
				EncodingDetector.detect(rawData, 0, dataLength, res, true, autoDetect);
				encoding = res.detectedCharset;
			} else
			// end_region
			{
				// region encoding selected manually
				CharsetEntry chsEntry = (CharsetEntry) getCharsetSpinner()
						.getSelectedItem();
				// With no selected entry there is nothing to decode with, so the preview is left
				// unchanged.
				if (chsEntry == null) {
					return;
				}
				encoding = chsEntry._canonicalName;
			}
			// end_region

			String sampleStr = new String(rawData, 0, dataLength, encoding);
			// Removes every carriage return, so "a,b\r\nc" becomes "a,b\nc" and only the line feed
			// separates rows.
			sampleStr = sampleStr.replace("\r", "");
			getPreviewView().setText(sampleStr);
			getPreviewView().invalidate();
		} catch (Throwable e) {
		}
	}

	// dialog interface
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view, title, buttons and dismiss listener are set before super.onCreate, which is
		// where AlertDialog installs its content from them.
		Context context = getContext();
		// create custom view
		View view = LayoutInflater.from(context).inflate(
				AppResources.LayoutIds.csv_settings, null);
		setView(view);

		setTitle(AppResources.StringIds.csv_settings);

		// Both buttons route to onClick; an AlertDialog button also closes the dialog after the
		// click, so Cancel ends in onDismiss with settingsSaved false.
		setButton(BUTTON_POSITIVE, context.getString(AppResources.StringIds.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(AppResources.StringIds.cancel), this);
		setOnDismissListener(this);
		super.onCreate(savedInstanceState);
	};

	@Override
	protected void onStart() {
		super.onStart();
		try {

			// region Hide preview if no data
			hidePreviewIfNoData();
			// end_region

			Context context = getContext();
			// prefs is first assigned here, so applySettings relies on onStart having run.
			prefs = context.getSharedPreferences("excel_settings",
					Context.MODE_PRIVATE);

			// A missing field separator defaults to a comma.
			getSheetSeparatorEdit().setText(
					prefs.getString("csv_separator", ","));

			// region decimal separator
			ArrayAdapter<CharSequence> adap = ArrayAdapter.createFromResource(
					context, AppResources.Strings.dec_separator_array,
					AppResources.LayoutIds.spinner_layout);
			getDecimalSeparatorSpinner().setAdapter(adap);

			// Entry 1 stands for a comma and entry 0 for a dot, matching the two values
			// applySettings writes; any stored value not starting with a comma selects entry 0.
			switch (prefs.getString("decimal_separator", ".").charAt(0)) {
			case ',':
				getDecimalSeparatorSpinner().setSelection(1);
				break;
			default:
				getDecimalSeparatorSpinner().setSelection(0);
				break;
			}
			// end_region

			// region group separator
			adap = ArrayAdapter.createFromResource(context,
					AppResources.Strings.group_separator_array,
					AppResources.LayoutIds.spinner_layout);
			getGroupSeparatorSpinner().setAdapter(adap);

			// Maps "" to entry 0, a leading space to entry 1 and anything else to entry 2, the
			// inverse of the "", " " and "," that applySettings stores.
			String savedGroupSep = prefs.getString("group_separator", "");
			if (savedGroupSep.length() == 0) {
				// None
				getGroupSeparatorSpinner().setSelection(0);
			} else if (savedGroupSep.charAt(0) == ' ') {
				getGroupSeparatorSpinner().setSelection(1);
			} else {
				getGroupSeparatorSpinner().setSelection(2);
			}
			// end_region

			setupCharsetSpinner(context);

		} catch (Throwable e) {
            e.printStackTrace();
			dismiss();
		}
	}

	/**
	 * Pairs TextEncodingView.charsetNames with the localized display-name array by index; the loop
	 * runs over the resource array, so both arrays must share length and order, which the assert
	 * checks only when assertions are enabled.
	 */
	protected Map<String, String> buildCharsetDisplayNames(Context context) {
		Map<String, String> displayNames = new HashMap<String, String>();
		String[] encodingDispNames = context.getResources().getStringArray(
				AppResources.Strings.char_encoding_display_names);
		assert (encodingDispNames.length == TextEncodingView.charsetNames.length);
		for (int i = 0; i < encodingDispNames.length; i++) {
			displayNames.put(TextEncodingView.charsetNames[i], encodingDispNames[i]);
		}
		return displayNames;
	}

	/**
	 * Lists every charset the runtime reports, labelled with the localized name plus the canonical
	 * name in parentheses when one is known, otherwise Charset.displayName(), and sorts them by
	 * label. The auto entry goes in at index 0 after sorting so it stays first, and the saved
	 * canonical name selects its entry.
	 */
	@SuppressWarnings("unchecked")
	private void setupCharsetSpinner(Context context) {

		int selPos = 0;
		Map<String, String> charsetDisplayNames = buildCharsetDisplayNames(context);

		// A missing key also reads as "default", which becomes null so no list entry can match it.
		String chsnm = prefs.getString("charset", "default");
		if (chsnm.compareTo("default") == 0) {
			chsnm = null;
		}
		String chsnmForCompare = chsnm;

		SortedMap<String, Charset> cSet = Charset.availableCharsets();
		ArrayList<CharsetEntry> numCSet = new ArrayList<CharsetEntry>(
				cSet.size());

		for (Charset charset : cSet.values()) {
			String canonicalName = charset.name();

			String displayName = charsetDisplayNames.get(canonicalName);
			if (displayName == null) {
				displayName = charset.displayName();
			} else {
				displayName += " (" + canonicalName + ")";
			}

			numCSet.add(new CharsetEntry(canonicalName, displayName));
		}

		// Sorts by the visible label through CharsetEntry.compareTo, not by canonical name.
		Collections.sort(numCSet);

		String autoRepr = context
				.getText(AppResources.StringIds.defaultString).toString();
		// Both fields of the auto entry hold the localized text; applySettings and updatePreview
		// recognise it by position 0, not by name.
		numCSet.add(0, new CharsetEntry(autoRepr, autoRepr));

		ArrayAdapter<CharsetEntry> adap = new ArrayAdapter<CharsetEntry>(
				context, AppResources.LayoutIds.spinner_layout, numCSet);

		getCharsetSpinner().setAdapter(adap);

		// equals(null) is false for every entry, so a null saved name, or one this runtime does
		// not offer, keeps selPos at 0.
		for (int idx = 0; idx < numCSet.size(); idx++) {
			if (numCSet.get(idx)._canonicalName.equals(chsnmForCompare)) {
				selPos = idx;
				break;
			}
		}
		getCharsetSpinner().setSelection(selPos);
		// The listener is attached after the initial selection and the preview is drawn directly,
		// so the first preview does not wait for a selection callback.
		getCharsetSpinner().setOnItemSelectedListener(this);

		updatePreview();
	}

	protected EditText getSheetSeparatorEdit() {
		return (EditText) findViewById(AppResources.IdRes.sheet_separator);
	}

	protected TextView getPreviewView() {
		return (TextView) findViewById(AppResources.IdRes.csvpreview);
	}

	/**
	 * Reads up to 400 bytes from the URI's path as a local file. A read failure passes null data
	 * with length 0, which hides the preview; an empty file gives read() = -1, clamped to 0.
	 * isLastSample is true when fewer than 400 bytes came back, e.g. 250 for a 250-byte file, or 0
	 * after a failure. Any other exception reports onSettingsCancelled.
	 */
	public static void showForFile(Context context,
			SettingsListener cntrListener, Uri uri) {
		try {
			String pathName = uri.getPath();
			File file = new File(pathName);
			byte[] readBuf = new byte[400];
			int readLength = 0;

			FileInputStream fis = null;
			// read a sample to guess the encoding and show a preview
			try {
				fis = new FileInputStream(file);
				readLength = fis.read(readBuf);

				if (readLength < 0) {
					readLength = 0;
				}
			} catch (Throwable t) {
				readBuf = null;
				readLength = 0;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						if (DebugFlags.debug)
							ioe.printStackTrace();
					}
				}
			}

			boolean isLastSample = readLength < 400;

			CsvSettingsDialog.show(context, cntrListener, readBuf, readLength,
					uri, isLastSample);
		} catch (Throwable ex) {
			cntrListener.onSettingsCancelled();
		}
	}

	/**
	 * A failure while building or showing the dialog reports onSettingsCancelled; the outer catch
	 * also absorbs an exception thrown by that callback.
	 */
	public static void show(Context context, SettingsListener listener,
			byte[] data, int dataLength, Uri fileUri, boolean autoDetect) {
		try {
			CsvSettingsDialog csvd;
			try {
				csvd = new CsvSettingsDialog(context, listener, data,
						dataLength, fileUri, autoDetect);
				if (csvd != null)
					csvd.show();
			} catch (Throwable e) {
				listener.onSettingsCancelled();
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Only OK needs work here; Cancel relies on the button closing the dialog, which reaches
	 * onDismiss.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			applySettings();
			return;
		}
	}

	/**
	 * Silent when callbackEnabled is false; otherwise sends onFileChanged with the stored URI
	 * after a successful applySettings, and onSettingsCancelled in every other case.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (callbackEnabled) {
			if (settingsSaved) {
				listener.onFileChanged(fileUri);
			} else {
				listener.onSettingsCancelled();
			}
		}
	}

	/**
	 * Enter applies the settings and consumes the key; any other key returns false so normal
	 * handling continues.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER: {
			applySettings();
			return true;
		}
		}
		return false;
	}

	/**
	 * Valid needs a non-empty field separator, decimal and group entries with different labels,
	 * and a field separator whose first character differs from the chosen decimal (0 dot, 1 comma)
	 * and group (1 space, 2 comma) characters. With an ArrayAdapter the item id equals the
	 * position. E.g. ";" with decimal comma and group None passes; "," with decimal comma fails.
	 */
	private boolean isValid() {
		boolean res = false;
		String commaSep = getSheetSeparatorEdit().getText().toString();
		if (commaSep != null && commaSep.length() > 0) {
			Spinner decSep = getDecimalSeparatorSpinner();
			Spinner groSep = getGroupSeparatorSpinner();
			if (!decSep.getSelectedItem().equals(groSep.getSelectedItem())) {
				long dsIdx = decSep.getSelectedItemId();
				long gsIdx = groSep.getSelectedItemId();
				if (dsIdx != 0 || commaSep.charAt(0) != '.')
					if (dsIdx != 1 || commaSep.charAt(0) != ',')
						if (gsIdx != 2 || commaSep.charAt(0) != ',')
							if (gsIdx != 1 || commaSep.charAt(0) != ' ')
								res = true;
			}
		}
		return res;
	}

	/**
	 * settingsSaved is reset first so an invalid attempt never counts as saved. On success the
	 * four keys are committed before onSettingsApplied, and settingsSaved is set before dismiss so
	 * onDismiss sends onFileChanged. On failure a toast is shown and a new dialog opens with the
	 * same sample, and callbackEnabled is cleared so the closing of this one sends no cancel.
	 */
	private void applySettings() {
		try {
			boolean isValid = isValid();

			settingsSaved = false;
			if (isValid) {
				SharedPreferences.Editor e = prefs.edit();
				e.putString("csv_separator", getSheetSeparatorEdit().getText()
						.toString());
				e.putString(
						"decimal_separator",
						getDecimalSeparatorSpinner().getSelectedItemPosition() == 1 ? ","
								: ".");

				if (getGroupSeparatorSpinner().getSelectedItemPosition() == 0) // None
				{
					e.putString("group_separator", "");
				} else {
					e.putString(
							"group_separator",
							getGroupSeparatorSpinner()
									.getSelectedItemPosition() == 1 ? " " : ",");
				}

				// Position 0 is stored as "default", which getSavedCharset and onStart read back
				// as no chosen charset.
				if (getCharsetSpinner().getSelectedItemPosition() == 0) {
					e.putString("charset", "default");
				} else {
					CharsetEntry chset = (CharsetEntry) getCharsetSpinner()
							.getSelectedItem();
					e.putString("charset", chset._canonicalName);
				}

				e.commit();

				listener.onSettingsApplied();
				settingsSaved = true;
				dismiss();
			} else {
				Context context = getContext();
				Toast.makeText(
                        context,
                        AppResources.StringIds.wrong_settings_values,
                        Toast.LENGTH_LONG).show();
				CsvSettingsDialog.show(context, listener, rawData, dataLength,
						fileUri, autoDetect);
				callbackEnabled = false;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Returns the canonical name that applySettings stored, or null when the key is missing or
	 * holds "default".
	 */
	public static String getSavedCharset(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("excel_settings",
				Context.MODE_PRIVATE);
		String charsetName = prefs.getString("charset", "default");
		if (charsetName.compareTo("default") == 0) {
			charsetName = null;
		}
		return charsetName;
	}

	// item selected
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only a change of charset needs a new preview; the separator choices do not affect the
		// decoded text.
		if (parent == getCharsetSpinner()) {
			updatePreview();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * onSettingsApplied follows the committed preferences; onFileChanged and onSettingsCancelled
	 * come from onDismiss, and onSettingsCancelled also comes from a failed show or showForFile.
	 */
	public static interface SettingsListener {
		public void onFileChanged(Uri fileUri);

		public void onSettingsApplied();

		public void onSettingsCancelled();
	}

	/**
	 * Spinner item for one charset; toString supplies the shown label, and ordering, equals and
	 * hashCode all use only the display name, so two charsets with the same label compare equal.
	 */
	protected static class CharsetEntry implements Comparable {
		public final String _canonicalName;
		public final String _displayName;

		@Override
		public int compareTo(Object another) {
			return compareByDisplayName((CharsetEntry) another);
		}

		public CharsetEntry(String canonicalName, String displayName) {
			_canonicalName = canonicalName;
			_displayName = displayName;
		}

		@Override
		public String toString() {
			return _displayName;
		}

		public int compareByDisplayName(CharsetEntry other) {
			return _displayName.compareTo(other._displayName);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof CharsetEntry) {
				CharsetEntry other = (CharsetEntry) o;
				return _displayName.equals(other._displayName);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return _displayName.hashCode();
		}
	}
}
