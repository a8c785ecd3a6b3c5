/*
 * Lets the user set CSV import options (field separator, decimal separator, grouping separator and
 * character encoding) while previewing the first bytes of the file decoded with the chosen
 * encoding. showForFile reads up to 400 bytes and passes them through show2 into a new dialog.
 * onStart loads the stored values from the excel_settings preferences into the widgets, and
 * populateCharsets fills the encoding spinner and draws the preview. Pressing OK runs
 * saveSettings, which validates, writes the preferences and dismisses; onDismiss then gives the
 * listener either the URI to import or a cancel. An invalid form is replaced by a fresh dialog
 * over the same data, and only that new dialog reports to the listener.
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
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class TextImportDialog extends AlertDialog
    implements DialogInterface.OnClickListener,
               DialogInterface.OnDismissListener,
               View.OnKeyListener,
               AdapterView.OnItemSelectedListener
{
    /**
     * Each dismissal of a dialog that still notifies calls either onUriSelected or onCancelled.
     * onSettingsSaved comes before onUriSelected when settings were committed, and failures while
     * showing a dialog are also reported as onCancelled.
     */
    public interface Listener {
        void onSettingsSaved ();
        void onUriSelected (Uri uri);
        void onCancelled ();
    }

    private Listener listener;
    /**
     * Preview bytes, of which only the first dataLength are decoded; null hides the preview.
     */
    private byte[] data;
    private int dataLength;
    private Uri uri;
    /**
     * Cleared when saveSettings replaces this dialog with a new one, so that only the replacement
     * reports to the listener.
     */
    private boolean notifyOnDismiss;
    /**
     * Set only after settings were committed; decides whether onDismiss reports the URI or a
     * cancel.
     */
    private boolean saved;
    /**
     * Passed unchanged to EncodingDetector.detect when the preview uses the default entry.
     */
    private boolean detectEncoding;

    /**
     * Loaded in onStart; populateCharsets and saveSettings both read it, so they depend on onStart
     * having run.
     */
    private SharedPreferences prefs;

    /**
     * One encoding spinner entry. charsetName is what gets stored and used for decoding, while
     * ordering, equality and hashing all use the display name; toString returns that name, so the
     * adapter shows it.
     */
    protected static class CharsetItem implements Comparable{

        public final String charsetName;
        public final String _displayName;

        public CharsetItem (final String charsetName, final String displayName) {
            this.charsetName = charsetName;
            this._displayName = displayName;
        }

        public int compareByDisplayName (final CharsetItem other) {
            return this._displayName.compareTo(other._displayName);
        }

        @Override
        public int compareTo (final Object another) {
            return compareByDisplayName ( (CharsetItem) another);
        }

        @Override
        public boolean equals (final Object o) {
            return o instanceof CharsetItem ?
                    this._displayName.equals(((CharsetItem)o)._displayName) :
                        false;
        }

        @Override
        public int hashCode () {
            return _displayName.hashCode();
        }

        @Override
        public String toString () {
            return _displayName;
        }
    }

    protected TextImportDialog(final Context context,
                               final Listener listener,
                               final byte[] data,
                               final int dataLength,
                               final Uri uri,
                               final boolean detectEncoding) {
        super(context);
        this.listener = listener;
        this.data = null;
        this.dataLength = 0;
        this.uri = null;
        this.notifyOnDismiss = true;
        this.saved = false;
        this.data = data;
        this.dataLength = dataLength;
        this.uri = uri;
        this.detectEncoding = detectEncoding;
    }

    /**
     * Reads at most the first 400 bytes of the file for the preview. An error showing the dialog
     * is reported to the listener as a cancel.
     */
    public static void showForFile (final Context context, final Listener listener, final Uri uri) {
        try {
            final String path = uri.getPath();
            byte[] data = null;
            int dataLength = 0;
            final File f = new File (path);

            FileInputStream fis = null;
            try {
                final int len = 400;
                fis = new FileInputStream (f);
                data = new byte[len];
                // A single read fills at most 400 bytes; end of stream gives -1, which is turned
                // into an empty length.
                if ( (dataLength = fis.read (data)) < 0) {
                    dataLength = 0;
                }//END read failed
            } catch (final Throwable e) {
                dataLength = 0;
                data = null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        if (DebugFlags.DEBUG) {
                            e.printStackTrace();
                        }//END if (DebugFlags.DEBUG)
                    }
                }//END did open input stream
            }//END

            // True when fewer than 400 bytes were obtained. A 120-byte file gives 120 and true, a
            // long file that fills the buffer gives 400 and false, and a failed read gives 0 and
            // true.
            final boolean detectEncoding = dataLength < 400;
            show2 (context, listener, data, dataLength, uri, detectEncoding);
        } catch (final Throwable e) {
            listener.onCancelled();
        }//END error showing dialog
    }//END method showForFile ()

    /**
     * Any failure constructing or showing the dialog is reported to the listener as a cancel
     * instead of being thrown.
     */
    public static void show2 (final Context context,
                              final Listener listener,
                              final byte[] data,
                              final int dataLength,
                              final Uri uri,
                              final boolean detectEncoding) {
        try {
            final TextImportDialog instance;
            instance = new TextImportDialog (context, listener, data, dataLength, uri, detectEncoding);
            if (instance != null) {
                instance.show();
            }//END if (instance != null)
        } catch (final Throwable e) {
            listener.onCancelled();
        }//END error showing dialog
    }//END method show2 ()

    /**
     * Lists every charset the runtime offers, sorts them by display name, and then inserts the
     * default entry so it always sits at position 0, which the rest of the class treats as
     * automatic detection.
     */
    private void populateCharsets (final Context context) {
        final Map<String, String> charsetLabels = getCharsetLabels (context);
        final String savedCharset = this.prefs.getString ("charset", "default");
        // The "default" marker matches no listed charset, so it selects the default entry at
        // position 0, as does a saved name that is not listed.
        final String selectedCharset = savedCharset.compareTo ("default") == 0 ?
                null :
                    savedCharset;
        final SortedMap<String, Charset> charsetMap = Charset.availableCharsets();
        final List<CharsetItem> items = new ArrayList<CharsetItem> (charsetMap.size());
        for (final Charset charset : charsetMap.values()) {
            final String charsetName = charset.name();
            final String label = charsetLabels.get (charsetName);
            // A charset named in TextEncodingView.CHARSET_NAMES shows as its localized label
            // followed by its name in parentheses; any other uses the runtime display name.
            final String displayName = label == null ?
                    charset.displayName() :
                        label + " (" + charsetName + ")";
            final CharsetItem ci = new CharsetItem (charsetName, displayName);
            items.add (ci);
        }//END for each available charset
        Collections.sort (items);
        final String defaultLabel = context.getText(AppResources.AppStrings.default_encoding).toString();
        // The default entry uses its label as charsetName too; saveSettings and updatePreview
        // recognise it by position, not by name.
        items.add (0, new CharsetItem (defaultLabel, defaultLabel));
        final ArrayAdapter<CharsetItem> adapter = new ArrayAdapter<CharsetItem> (context,
                AppResources.AppLayouts.spinner_item, items);
        getCharsetSpinner().setAdapter (adapter);
        int i = 0;
        // Searches for the saved name; when nothing matches, i ends at items.size() and is reset
        // below.
        for (i = 0; i < items.size(); ++i) {
            if (items.get(i).charsetName.equals (selectedCharset)) {
                break;
            }//END if found charset
        }//END for each item
        if (i >= items.size()) {
            i = 0;
        }//END if (i >= items.size())

        getCharsetSpinner().setSelection (i);
        // The listener is attached after the initial selection is set, and the preview is drawn
        // directly below.
        getCharsetSpinner().setOnItemSelectedListener (this);

        updatePreview();
    }//END method populateCharsets ()

    /**
     * Reads the same preference that populateCharsets restores, for callers without a dialog. It
     * returns null, meaning automatic detection, when the stored value is the default marker or
     * nothing was stored; otherwise it returns the stored charset name.
     */
    public static String getSavedCharset (final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences ("excel_settings", Context.MODE_PRIVATE);
        final String savedCharset = prefs.getString ("charset", "default");
        final String selectedCharset = savedCharset.compareTo ("default") == 0 ?
                null :
                    savedCharset;
        return selectedCharset;
    }//END method getSavedCharset ()

    /**
     * Requires a non-empty field separator, different decimal and grouping choices, and a
     * separator whose first character does not clash with them. The ids equal the spinner
     * positions and map as saveSettings stores them: decimal 0 is '.', decimal 1 is ',', group 1
     * is a space and group 2 is ','. For example, ';' with decimal '.' passes, while ',' with
     * decimal ',' fails.
     */
    private boolean isValid () {
        boolean valid = false;
        final String sep = getCsvSeparatorEdit().getText().toString();
        if (sep != null && sep.length() > 0) {
            final Spinner decSepSpinner = getDecimalSpinner();
            final Spinner groupSepSpinner = getGroupSpinner();
            if (!decSepSpinner.getSelectedItem().equals (groupSepSpinner.getSelectedItem())) {
                final long selDecItemId = decSepSpinner.getSelectedItemId();
                final long selGroupItemId = groupSepSpinner.getSelectedItemId();
                if ( (selDecItemId != 0 || sep.charAt (0) != '.') &&
                        (selDecItemId != 1 || sep.charAt (0) != ',') &&
                        (selGroupItemId != 2 || sep.charAt (0) != ',') &&
                        (selGroupItemId != 1 || sep.charAt (0) != ' ')) {
                    valid = true;
                }//END if cannot find conflicts in the inputs
            }//END if inputs are distinct
        }//END input is valid
        return valid;
    }//END method isValid ()

    /**
     * On success the preferences are committed, the listener hears onSettingsSaved, saved is set,
     * and the dismissal then reports the URI. On failure a toast appears and a new dialog over the
     * same data and flags takes over; notifyOnDismiss is cleared so that this dialog's own closing
     * reports nothing. Exceptions are swallowed.
     */
    private void saveSettings () {
        try {
            final boolean valid = isValid();
            this.saved = false;
            if (valid) {
                final SharedPreferences.Editor e = prefs.edit();
                e.putString ("csv_separator", getCsvSeparatorEdit().getText().toString());
                // Decimal position 1 stores ',' and any other position stores '.'.
                e.putString ("decimal_separator", getDecimalSpinner().getSelectedItemPosition() == 1 ? "," : ".");

                // Group position 0 stores an empty string for no grouping, position 1 a space and
                // position 2 a comma.
                if (getGroupSpinner().getSelectedItemPosition() == 0) {
                    e.putString ("group_separator", "");
                } else {
                    e.putString ("group_separator", getGroupSpinner().getSelectedItemPosition() == 1 ? " " : ",");
                }//END if

                // Position 0 is the default entry and stores the marker that getSavedCharset and
                // populateCharsets turn back into automatic detection.
                if (getCharsetSpinner().getSelectedItemPosition() == 0) {
                    e.putString ("charset", "default");
                } else {
                    e.putString ("charset", ((CharsetItem) getCharsetSpinner().getSelectedItem()).charsetName);
                }//END if
                e.commit();
                this.listener.onSettingsSaved();
                this.saved = true;
                this.dismiss();
            } else {
                final Context context = getContext();
                Toast.makeText (context, AppResources.AppStrings.invalid_import_settings, Toast.LENGTH_LONG).show();
                show2 (context, this.listener, this.data, this.dataLength, this.uri, this.detectEncoding);
                this.notifyOnDismiss = false;
            }//END if saving settings
        } catch (final Throwable e) {
        }//END error saving settings
    }//END method saveSettings ()

    protected EditText getCsvSeparatorEdit () {
        final View v = this.findViewById (AppResources.AppViewIds.csv_separator);
        return (EditText) v;
    }

    protected TextView getPreviewView () {
        final View v = this.findViewById (AppResources.AppViewIds.preview);
        return (TextView) v;
    }

    public Spinner getDecimalSpinner () {
        final View v = this.findViewById (AppResources.AppViewIds.decimal_separator);
        return (Spinner) v;
    }

    public Spinner getGroupSpinner () {
        final View v = this.findViewById (AppResources.AppViewIds.group_separator);
        return (Spinner) v;
    }

    public Spinner getCharsetSpinner () {
        final View v = this.findViewById (AppResources.AppViewIds.charset);
        return (Spinner) v;
    }

    /**
     * With no preview bytes, the preview view is removed from the layout instead of showing empty
     * text.
     */
    private void hidePreviewIfEmpty () {
        if (this.data == null) {
            getPreviewView().setVisibility (View.GONE);
        }//END if empty preview
    }//END method hidePreviewIfEmpty ()

    /**
     * Decodes the preview bytes with the detected charset when the default entry at position 0 is
     * selected, or else with the chosen entry's charset. Carriage returns are stripped so CRLF
     * line ends show as single breaks. Any failure, such as an unsupported charset name, leaves
     * the previous preview text in place.
     */
    private void updatePreview () {
        if (this.data != null) {
            try {
                final String charsetName;
                if (getCharsetSpinner().getSelectedItemPosition() == 0) {
                    final EncodingDetector.DetectionResult dr = new EncodingDetector.DetectionResult();
                    EncodingDetector.detect (this.data, 0, this.dataLength, dr, true, this.detectEncoding);
                    charsetName = dr.detectedCharset;
                } else {
                    final CharsetItem ci = (CharsetItem) getCharsetSpinner().getSelectedItem();
                    if (ci == null) {
                        return;
                    }//END if selected item is not a charset
                    charsetName = ci.charsetName;
                }//END if use detected charset
                final String string = new String (this.data, 0, this.dataLength, charsetName);
                final String noCrString = string.replace ("\r", "");
                getPreviewView().setText (noCrString);
                getPreviewView().invalidate();
            } catch (final Throwable e) {
            }//END error generating preview string
        }//END if initialized data
    }//END method updatePreview ()

    /**
     * Pairs the localized names resource with TextEncodingView.CHARSET_NAMES by index, so both
     * arrays must list the same charsets in the same order.
     */
    protected Map<String, String> getCharsetLabels (final Context context) {
        final Map<String, String> charsetLabels = new HashMap<String, String> ();
        final String[] entries = context.getResources().getStringArray (AppResources.AppArrays.encoding_names);
        assert entries.length == TextEncodingView.CHARSET_NAMES.length;
        for (int i = 0; i < entries.length; i++) {
            charsetLabels.put (TextEncodingView.CHARSET_NAMES[i], entries[i]);
        }//END for each entry
        return charsetLabels;
    }//END method getCharsetLabels ()

    @Override
    public void onClick (final DialogInterface dialog, final int which) {
        // -1 and -2 are the values of BUTTON_POSITIVE and BUTTON_NEGATIVE. The negative button
        // does nothing here; the dialog still closes, and onDismiss reports a cancel because saved
        // is false.
        switch (which) {
            case -1:
                saveSettings();
                break;
            case -2:
                break;
        }//END switch
    }//END method onClick ()

    /**
     * The view, title, buttons and dismiss listener are set before super.onCreate, which builds
     * the dialog content from them.
     */
    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from (context);
        this.setView (inflater.inflate (AppResources.AppLayouts.text_import_dialog, null));
        this.setTitle (AppResources.AppStrings.text_import_title);
        this.setButton (DialogInterface.BUTTON_POSITIVE, context.getString (AppResources.AppStrings.ok), this);
        this.setButton (DialogInterface.BUTTON_NEGATIVE, context.getString (AppResources.AppStrings.cancel), this);
        this.setOnDismissListener (this);
        super.onCreate (savedInstanceState);
    }//END method onCreate ()

    /**
     * Reports the outcome once per dismissal, unless saveSettings handed over to a replacement
     * dialog.
     */
    @Override
    public void onDismiss (final DialogInterface dialog) {
        if (this.notifyOnDismiss) {
            if (this.saved) {
                this.listener.onUriSelected (this.uri);
            } else {
                this.listener.onCancelled();
            }//END if saved
        }//END if should notify on dismiss
    }//END method onDismiss ()

    /**
     * Only changes on the charset spinner redraw the preview.
     */
    @Override
    public void onItemSelected (final AdapterView<?> parent,
                                final View view,
                                final int position,
                                final long id) {
        if (parent == getCharsetSpinner()) {
            updatePreview();
        }//END if event from charset spinner
    }//END method onItemSelected ()

    /**
     * Every Enter event, whatever its action, runs saveSettings and is consumed.
     */
    @Override
    public boolean onKey (final View v, final int keyCode, final KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                saveSettings();
                handled = true;
                break;
            default: break;
        }//END switch
        return handled;
    }//END method onKey ()

    @Override
    public void onNothingSelected (final AdapterView<?> parent) {
        // do nothing
    }//END method onNothingSelected ()

    /**
     * Restores the stored settings into the widgets on every start; a missing field separator
     * defaults to ','.
     */
    @Override
    protected void onStart () {
        super.onStart();
        try {
            hidePreviewIfEmpty();
            final Context context = getContext();

            this.prefs = context.getSharedPreferences ("excel_settings", Context.MODE_PRIVATE);
            getCsvSeparatorEdit().setText (prefs.getString ("csv_separator", ","));

            final ArrayAdapter<CharSequence> decSepAdapter = ArrayAdapter.createFromResource (
                    context,
                    AppResources.AppArrays.decimal_separators,
                    AppResources.AppLayouts.spinner_item);
            getDecimalSpinner().setAdapter (decSepAdapter);
            // A stored ',' selects position 1 and anything else position 0; an empty stored string
            // would make charAt throw, which the catch turns into a dismissal.
            switch (prefs.getString ("decimal_separator", ".").charAt (0)) {
                case ',':
                    getDecimalSpinner().setSelection (1);
                    break;
                default:
                    getDecimalSpinner().setSelection (0);
                    break;
            }//END switch

            final ArrayAdapter<CharSequence> groupSepAdapter = ArrayAdapter.createFromResource (
                    context,
                    AppResources.AppArrays.group_separators,
                    AppResources.AppLayouts.spinner_item);
            getGroupSpinner().setAdapter (groupSepAdapter);
            // An empty stored value selects no grouping, a leading space selects position 1, and
            // any other character selects position 2.
            final String savedGroupSep = prefs.getString ("group_separator", "");
            if (savedGroupSep.length() == 0) {
                getGroupSpinner().setSelection (0);
            } else if (savedGroupSep.charAt (0) == ' ') {
                getGroupSpinner().setSelection (1);
            } else {
                getGroupSpinner().setSelection (2);
            }//END switch group separator

            populateCharsets (context);

        } catch (final Throwable e) {
            // Any setup failure prints the trace and dismisses; since saved is still false,
            // onDismiss reports a cancel.
            e.printStackTrace();
            dismiss();
        }//END error
    }//END method onStart ()

}//END class TextImportDialog
