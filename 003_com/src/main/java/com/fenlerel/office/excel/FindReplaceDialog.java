/*
 * Shows a find-and-replace form and, after it closes, reports which action was chosen along with
 * the search text, the replacement text and the option bits. Typing in the find field reaches
 * onInputChanged, which keeps hasInput in step with whether the field is empty and calls
 * updateButtons; toggling the wrap box also calls updateButtons. Listeners are attached in onStart
 * and detached in onStop. onStart also resets result to CANCEL, so a dialog closed without
 * pressing either button reads as cancelled. Callers read getResult, getFlags, getFindText and
 * getReplaceText once the dialog is no longer showing.
 */
package com.fenlerel.office.excel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.DocumentDefaults;
import com.fenlerel.widgets.TextFilters;

public final class FindReplaceDialog extends Dialog {
    /**
     * Only afterTextChanged does anything, passing the edited text to onInputChanged; the other
     * two callbacks are required by TextWatcher and left empty.
     */
    private final class InputWatcher implements TextWatcher {

        @Override
        public void afterTextChanged (final Editable s) {
            onInputChanged (s);
        }//END method afterTextChanged ()

        @Override
        public void beforeTextChanged (final CharSequence s,
                                      final int start,
                                      final int count,
                                      final int after) {
        }//END method beforeTextChanged ()

        @Override
        public void onTextChanged (final CharSequence s,
                                   final int start,
                                   final int before,
                                   final int count) {
        }//END method onTextChanged ()
    }//END class InputWatcher

    /**
     * Records which of the two buttons closed the dialog before dismissing it, so getResult
     * reflects the choice; clicks from any other view leave result untouched.
     */
    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick (final View v) {
            final int id = v.getId();
            if (id == AppResources.AppViewIds.find_next_button) {
                FindReplaceDialog.this.result = SEARCH_NEXT;
                FindReplaceDialog.this.dismiss();
            } else if (id == AppResources.AppViewIds.replace_button) {
                FindReplaceDialog.this.result = REPLACE;
                FindReplaceDialog.this.dismiss();
            }//END if which button
        }//END method onClick ()
    }//END class ButtonClickListener

    /**
     * Attached only to the wrap box, whose state decides whether the find button may be enabled.
     */
    class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged (final CompoundButton buttonView, final boolean isChecked) {
            updateButtons();
        }//END method onCheckedChanged ()
    }//END class CheckChangeListener

    /**
     * Bit values combined by getFlags; each option owns a distinct bit, so callers can test them
     * independently.
     */
    public static final int WHOLE_WORD = 0x1, MATCH_CASE = 0x2, WRAP = 0x4;

    // the values the viewer reads: 0 finds, 1 replaces
    private static final int SEARCH_NEXT = 0, REPLACE = 1, CANCEL = 2;

    /**
     * Sets or clears one bit and leaves the others alone; for example, flags 0x3 with bit
     * MATCH_CASE and value false gives 0x1.
     */
    private static int setFlag (final int flags, final int bit, final boolean value) {
        return value ? flags | bit : flags & ~bit;
    }//END method setFlag

    /**
     * Which action closed the dialog: SEARCH_NEXT, REPLACE, or CANCEL as set in onStart when
     * neither button was pressed.
     */
    private int result;

    /**
     * Kept so onStop can remove the same watcher instance that onStart added.
     */
    private InputWatcher watcher;

    /**
     * Whether the find field currently holds at least one character; changed only through
     * enableInput and disableInput, so the buttons stay in step with it.
     */
    private boolean hasInput;

    public FindReplaceDialog (final Context context) {
        super (context);
    }//END Constructor FindReplaceDialog ()

    /**
     * Replace needs only some find text, while find next also requires the wrap box to be
     * unchecked.
     */
    private void updateButtons () {
        getFindButton().setEnabled (hasInput && !getWrapBox().isChecked());
        getReplaceButton().setEnabled (hasInput);
    }

    private EditText getFindField () {
        final View v = findViewById (AppResources.AppViewIds.find_text);
        assert v instanceof EditText;
        return (EditText) v;
    }//END method getFindField ()

    private EditText getReplaceField () {
        final View v = findViewById (AppResources.AppViewIds.replace_text);
        assert v instanceof EditText;
        return (EditText) v;
    }//END method getReplaceField ()

    private Button getReplaceButton () {
        final View v = findViewById (AppResources.AppViewIds.replace_button);
        assert v instanceof Button;
        return (Button) v;
    }//END method getReplaceButton ()

    private Button getFindButton () {
        final View v = findViewById (AppResources.AppViewIds.find_next_button);
        assert v instanceof Button;
        return (Button) v;
    }//END method getFindButton ()

    private CheckBox getWholeWordBox () {
        final View v = findViewById (AppResources.AppViewIds.whole_word);
        assert v instanceof CheckBox;
        return (CheckBox) v;
    }//END method getWholeWordBox ()

    private CheckBox getMatchCaseBox () {
        final View v = findViewById (AppResources.AppViewIds.match_case);
        assert v instanceof CheckBox;
        return (CheckBox) v;
    }//END method getMatchCaseBox ()

    private CheckBox getWrapBox () {
        final View v = findViewById (AppResources.AppViewIds.wrap);
        assert v instanceof CheckBox;
        return (CheckBox) v;
    }//END method getWrapBox ()

    private void enableInput () {
        this.hasInput = true;
        updateButtons();
    }//END method enableInput ()

    private void disableInput () {
        this.hasInput = false;
        updateButtons();
    }//END method disableInput ()

    /**
     * Builds the bit set from the three check boxes; with whole word and wrap checked and match
     * case clear, the result is 0x1 | 0x4 = 0x5.
     */
    public int getFlags () {
        int flags = 0;
        flags = setFlag (flags, WHOLE_WORD, getWholeWordBox().isChecked());
        flags = setFlag (flags, MATCH_CASE, getMatchCaseBox().isChecked());
        flags = setFlag (flags, WRAP, getWrapBox().isChecked());
        return flags;
    }//END method getFlags ()

    /**
     * Acts only on transitions between empty and non-empty, so typing more characters into a
     * non-empty field does not run updateButtons again.
     */
    void onInputChanged (final CharSequence s) {
        if (this.hasInput) {
            if (s.length() <= 0) {
                disableInput();
            }//END if should be disabled
        } else {
            if (s.length() > 0) {
                enableInput();
            }//END if should be enabled
        }//END if input enabled
    }//END method onInputChanged ()

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (AppResources.AppLayouts.find_replace_dialog);
        setTitle (AppResources.AppStrings.find_replace_title);
        final Window window = getWindow();
        window.setLayout (WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Both text fields receive the same filter, built from the shared document defaults.
        final DocumentDefaults docDefs = DocumentDefaults.getInstance();
        TextFilters.addFilter (getFindField(), docDefs);
        TextFilters.addFilter (getReplaceField(), docDefs);

        // The dialog starts with whole word cleared and both buttons disabled until text is typed.
        getWholeWordBox().setChecked (false);
        disableInput();
    }//END method onCreate ()

    @Override
    protected void onStart () {
        super.onStart();

        // A fresh watcher is made on each start and onStop removes it, so the field never carries
        // more than one.
        this.watcher = new InputWatcher();
        getFindField().addTextChangedListener (this.watcher);

        final ButtonClickListener bcl = new ButtonClickListener();
        getReplaceButton().setOnClickListener (bcl);
        getFindButton().setOnClickListener (bcl);

        getWrapBox().setOnCheckedChangeListener (new CheckChangeListener());

        // Reset on every start so that a previous show's choice does not carry into this one.
        this.result = CANCEL;

        // The field may still hold text from an earlier show, so the button state is synchronised
        // with it now rather than at the next edit.
        onInputChanged (getFindField().getText());
    }//END method onStart ()

    @Override
    protected void onStop () {
        // Detaches everything onStart attached, so a stopped dialog makes no result changes or
        // button updates.
        getReplaceButton().setOnClickListener (null);
        getFindButton().setOnClickListener (null);
        getWrapBox().setOnCheckedChangeListener (null);
        getFindField().removeTextChangedListener (this.watcher);
        this.watcher = null;
        super.onStop();
    }//END method onStop ()

    /**
     * Meant to be read after dismissal; the assertion checks that the dialog is no longer showing.
     */
    public int getResult () {
        assert !isShowing();
        return this.result;
    }//END method getResult ()

    /**
     * Returns the field's Editable itself, so later edits to the field are visible through the
     * returned object.
     */
    public CharSequence getFindText () {
        return getFindField().getText();
    }//END method getFindText ()

    public CharSequence getReplaceText () {
        return getReplaceField().getText();
    }//END method getReplaceText ()

}//END class FindReplaceDialog
