/*
 * Credentials dialog with two modes, chosen by whether the sign-up button is still shown. While it
 * is shown the dialog signs in: no confirmation is checked and submit passes the credentials to
 * onCredentials. Tapping it switches to sign-up mode: the button hides, the confirm-password row
 * appears and the positive button reads sign up. In that mode the positive button is enabled only
 * when both passwords match, and submit calls onSignUp.
 */
package com.fenlerel.sugarsync;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.onlineDocs.CredentialsDialog;

public class SugarSyncSignUpDialog extends CredentialsDialog implements View.OnClickListener {

    public SugarSyncSignUpDialog(CredentialsListener listener, Context context)
    {
        super(null, listener, context);
        setPositiveButtonTextRes(StringIds.sign_in);
        setNegativeButtonTextRes(StringIds.cancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.sugarsyncsignup_dlg, null);
        setView(view);
        setTitle("SugarSync");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // Listeners are attached here, after onCreate has set the view; each edit of the
        // confirmation re-runs the enabled check for the positive button.
        getSignUpButton().setOnClickListener(this);
        getConfirmPasswordField().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                ;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                ;
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateOkButtonState();
            }
        });

        super.onStart();
    }

    @Override
    protected EditText getUsernameField()
    {
        return (EditText) findViewById(IdRes.sugarsync_email);
    }

    @Override
    protected EditText getPasswordField()
    {
        return (EditText) findViewById(IdRes.sugarsync_pass);
    }

    protected TextView getConfirmPasswordLabel()
    {
        return (TextView) findViewById(IdRes.confirm_password_label);
    }

    protected EditText getConfirmPasswordField()
    {
        return (EditText) findViewById(IdRes.confirm_password);
    }

    protected Button getSignUpButton()
    {
        return (Button) findViewById(IdRes.signup_btn);
    }

    @Override
    protected boolean isExtraValid()
    {
        // In sign-up mode the confirmation must equal _password exactly, e.g. abc1 against abc
        // gives false; a null _password is also invalid.
        if (getSignUpButton().isShown())
            return true;
        return _password != null && _password.equals(getConfirmPasswordField().getText().toString());
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == IdRes.signup_btn)
        {
            // Nothing in this class makes the button visible again, so the switch is one-way.
            v.setVisibility(View.GONE);
            getConfirmPasswordLabel().setVisibility(View.VISIBLE);
            getConfirmPasswordField().setVisibility(View.VISIBLE);
            getButton(AlertDialog.BUTTON_POSITIVE).setText(StringIds.sign_up);
            // Rechecked at once so the positive button reflects the new confirmation rule before
            // any typing.
            updateOkButtonState();
        }
    }

    /**
     * In sign-up mode submit casts the listener to this type, so the listener given to the
     * constructor must implement it, or a ClassCastException follows.
     */
    public interface SignUpListener extends CredentialsListener
    {
        void onSignUp(String username, String password);
    }

    @Override
    protected String[] getExtraValues()
    {
        // Yields the sign-up button's label only while that button is hidden, i.e. in sign-up
        // mode; otherwise null.
        if (!getSignUpButton().isShown())
            return new String[] { getSignUpButton().getText().toString() };
        return null;
    }

    @Override
    protected void submit()
    {
        // Fields are read afresh at submit; a null text gives a null value.
        username = getUsernameField().getText() != null ? getUsernameField().getText().toString() : null;
        _password = getPasswordField().getText() != null ? getPasswordField().getText().toString() : null;

        if (listener != null)
        {
            if (getSignUpButton().isShown())
            {
                listener.onCredentials(username, _password, getExtraValues());
            }
            else
            {
                ((SignUpListener) listener).onSignUp(username, _password);
            }
        }
    }

}
