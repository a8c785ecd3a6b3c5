/*
 * Collects a registration code split across two text fields and hands it to a listener. onCreate
 * sets the layout, wires both buttons to onClick and watches the first field so focus moves to the
 * second. onClick joins the two fields with a dash through getKey and reports either onCodeEntered
 * or onCancel. The dialog never dismisses itself, so the listener must close it.
 */
package com.fenlerel.registration;

import android.app.Dialog;

import com.fenlerel.office.AppResources;

public class CodeEntryDialog extends Dialog implements android.text.TextWatcher, android.view.View.OnClickListener {
    /**
     * Callbacks for whoever opened the dialog; both receive the dialog so the caller can dismiss
     * it.
     */
    public interface CodeEntryListener {
        void onCancel(com.fenlerel.registration.CodeEntryDialog dialog);
        void onCodeEntered(com.fenlerel.registration.CodeEntryDialog dialog, java.lang.String code);
    }
    
    @Override
    public void afterTextChanged(android.text.Editable s) {
        // The jump is driven by the caret, not the text length: it fires only when the selection
        // is collapsed and the caret sits at offset 5, for example right after typing 12345.
        android.widget.TextView accountView = ((android.widget.TextView) this.findViewById(AppResources.AppViewIds.keyFirstPart));
        // move on to the second part once five characters have been typed into the first one
        if (accountView
            .getSelectionStart()
            == accountView.getSelectionEnd())
            if (accountView.getSelectionStart() == 5)
                ((android.widget.TextView) this.findViewById(AppResources.AppViewIds.keySecondPart)).requestFocus();
    }
    
    @Override
    public void beforeTextChanged(java.lang.CharSequence s, int start, int count, int after) {
    }
    
    /**
     * Builds the text passed to onCodeEntered: first field, a dash, second field. For example
     * 12345 and 67890 give 12345-67890, the eleven-character form RegistrationKeys.parseKey
     * accepts.
     */
    protected java.lang.String getKey() {
        StringBuffer key = new StringBuffer();
        key.append(((android.widget.TextView) this.findViewById(AppResources.AppViewIds.keyFirstPart)).getText());
        key.append('-');
        key.append(((android.widget.TextView) this.findViewById(AppResources.AppViewIds.keySecondPart)).getText());
        return key.toString();
    }
    
    @Override
    public void onClick(android.view.View view) {
        // Without a listener both buttons do nothing.
        if (this.listener == null)
            return;
        // Any clicked view other than the OK button, in practice the cancel button, is reported as
        // a cancel.
        if (view.getId() == AppResources.AppViewIds.keyOkButton)
            this.listener.onCodeEntered(this, this.getKey());
        else
            this.listener.onCancel(this);
    }
    
    @Override
    protected void onCreate(android.os.Bundle icicle) {
        super.onCreate(icicle);
        // Views are looked up only after setContentView. The saved key from the constructor is
        // shown in a separate text view rather than copied into the entry fields.
        this.setContentView(AppResources.AppLayouts.codeEntryDialog);
        ((android.widget.TextView) this.findViewById(android.R.id.title)).setText(AppResources.AppStrings.enterCodeTitle);
        ((android.widget.Button) this.findViewById(AppResources.AppViewIds.keyOkButton)).setOnClickListener(this);
        ((android.widget.Button) this.findViewById(AppResources.AppViewIds.keyCancelButton)).setOnClickListener(this);
        ((android.widget.TextView) this.findViewById(AppResources.AppViewIds.keyFirstPart)).addTextChangedListener(this);
        ((android.widget.TextView) this.findViewById(AppResources.AppViewIds.savedKeyText)).setText(this.presetKey);
    }
    
    @Override
    public void onTextChanged(java.lang.CharSequence s, int start, int before, int count) {
    }
    
    /**
     * Set once in the constructor; may be null, in which case onClick ignores clicks.
     */
    com.fenlerel.registration.CodeEntryDialog.CodeEntryListener listener = null;
    java.lang.String presetKey;
    
    public CodeEntryDialog(android.content.Context context, com.fenlerel.registration.CodeEntryDialog.CodeEntryListener l, java.lang.String key) {
        super(context);
        this.listener = l;
        this.presetKey = key;
    }
}
