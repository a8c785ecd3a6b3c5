/*
 * Collects a username and password and keeps the positive button disabled until three checks pass.
 * The username must look like an email address, the password must be non-empty and any subclass
 * check must hold. Subclasses supply the two text fields and may add extra values. Pressing the
 * positive button sends all of them to a CredentialsListener; stopping the dialog any other way
 * reports onCancelled.
 */
package com.fenlerel.office.onlineDocs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.fenlerel.util.TextValidator;

public class CredentialsDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    protected String username = null;
    protected String _password = null;
    private String positiveButtonText = null;
    private String negativeButtonText = null;
    /**
     * Set by the positive button and never cleared, so onStop reports a cancel only when that
     * button was not pressed.
     */
    private boolean positiveClicked = false;

    private boolean emailValid = false;
    private boolean passwordNotEmpty = false;

    public CredentialsDialog(String username,
            CredentialsListener listener, Context context,
            String positiveButtonText, String negativeButtonText)
    {
        super(context);
        this.username = username;
        this.listener = listener;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
    }

    public CredentialsDialog(String username,
            CredentialsListener listener, Context context)
    {
        this(username, listener, context, null, null);
    }

    public void setPositiveButtonText(String positiveButtonText)
    {
        this.positiveButtonText = positiveButtonText;
    }

    public void setPositiveButtonTextRes(int id)
    {
        setPositiveButtonText(getContext().getString(id));
    }

    public void setNegativeButtonText(String negativeButtonText)
    {
        this.negativeButtonText = negativeButtonText;
    }

    public void setNegativeButtonTextRes(int id)
    {
        setNegativeButtonText(getContext().getString(id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Buttons are registered before super.onCreate builds the dialog, so getButton in onStart
        // finds them.
        setButton(BUTTON_POSITIVE, positiveButtonText, this);
        setButton(BUTTON_NEGATIVE, negativeButtonText, this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        Button okButton = getButton(BUTTON_POSITIVE);
        // OK starts disabled; only updateOkButtonState enables it.
        okButton.setEnabled(false);

        EditText emailField = getUsernameField();
        TextValidator emailValidator = new TextValidator(
                "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$",
                new TextValidator.ValidationListener() {
                    @Override
                    public void onValidationChanged(boolean valid) {
                        emailValid = valid;
                        updateOkButtonState();
                    }
                }
                );

        emailField.addTextChangedListener(emailValidator);
        EditText passwordField = getPasswordField();

        passwordField.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged(Editable s) {
                // Keeps the latest password text in _password as it is typed; submit reads the
                // field again anyway.
                passwordNotEmpty = s.toString().length() > 0;
                _password = s.toString();
                updateOkButtonState();
            }
        });

        // Setting a prefilled username after the watchers are attached lets the email validator
        // see it, and focus then moves to the password field.
        if (username != null)
        {
            emailField.setText(username);

            passwordField.requestFocus();
        }
        else
            emailField.requestFocus();

        super.onStart();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        if (which == BUTTON_POSITIVE)
        {
            positiveClicked = true;
            // Only the positive button submits; the negative button just closes the dialog, and
            // onStop then reports the cancel.
            submit();
        }
    }    

    @Override
    public void onStop() {
        if (positiveClicked == false) {
            if (listener != null)
                listener.onCancelled();
        }
    }

    protected void submit() {
        // A null Editable becomes a null value rather than the string "null".
        if (getUsernameField().getText() != null)
            username = getUsernameField().getText().toString();
        else
            username = null;
        if (getPasswordField().getText() != null)
            _password = getPasswordField().getText().toString();
        else
            _password = null;
        if (listener != null)
            listener.onCredentials(username, _password, getExtraValues());
    }

    /**
     * Returns null here, so subclasses must override both field getters: onStart and submit call
     * methods on the returned fields.
     */
    protected EditText getUsernameField() {
        return null;
    }

    protected EditText getPasswordField() {
        return null;
    }

    protected void updateOkButtonState() {
        Button okButton = getButton(BUTTON_POSITIVE);
        boolean extraValid = isExtraValid();
        okButton.setEnabled(emailValid && passwordNotEmpty && extraValid);
    }

    /**
     * Hook for subclasses with additional inputs, consulted every time updateOkButtonState runs.
     */
    protected boolean isExtraValid() {
        return true;
    }

    /**
     * Passed as extraValues to onCredentials; null when a subclass adds nothing.
     */
    protected String[] getExtraValues() {
        return null;
    }

    protected CredentialsListener listener;

    public interface CredentialsListener
    {
        void onCredentials(String username, String password, String[] extraValues);
        void onCancelled();
    }
}
