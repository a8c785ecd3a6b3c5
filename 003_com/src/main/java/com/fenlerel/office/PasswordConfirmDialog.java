/*
 * Asks for a new password twice and yields it only when both entries match. A phase counter drives
 * the flow. In phase 0, OK or Enter stores the text and moves to phase 1 with an emptied field. In
 * phase 1, the text watcher enables OK only while the field equals the stored text, and OK then
 * moves to phase 2 and dismisses. getPassword returns the password only in phase 2, so a cancel
 * yields null. onStart attaches the listeners and onStop detaches them, and the phase and first
 * entry survive recreation through the saved state.
 */
package com.fenlerel.office;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordConfirmDialog extends Dialog
  implements TextWatcher, View.OnClickListener, View.OnKeyListener
{
  /**
   * Holds the first entry, kept for comparison in phase 1; it may be preset by setInitialPassword.
   */
  private String password;
  // 0: entering, 1: confirming, 2: done
  private int phase;

  public PasswordConfirmDialog(Context context)
  {
    super(context);
  }

  private void setOkEnabled(boolean enabled)
  {
    getOkButton().setEnabled(enabled);
  }

  private void setPasswordText(CharSequence text)
  {
    getPasswordField().setText(text);
  }

  private void setMessageResId(int resId)
  {
    getMessageView().setText(resId);
  }

  private void onOkPressed()
  {
    switch (this.phase)
    {
    case 0:
      this.password = getPasswordText();
      // An empty first entry skips confirmation and finishes with an empty password, so
      // getPassword then returns "" rather than null.
      if (this.password.length() == 0)
      {
        this.phase = 2;
        dismiss();
      }
      else
      {
        // The phase is set before the field is cleared so that the watcher sees phase 1 and
        // compares. With "abc" stored, the emptied field gives "" versus "abc", so OK turns off
        // until "abc" is typed again.
        this.phase = 1;
        setMessageResId(AppResources.AppStrings.confirmPassword);
        setPasswordText(null);
      }
      break;
    case 1:
      if (isOkEnabled())
      {
        this.phase = 2;
        dismiss();
      }
      break;
    // Phase 2, or any other value that reaches this point, throws.
    default:
      assert (false);
      throw new RuntimeException();
    }
  }

  protected void onCreate(Bundle saveInstanceState)
  {
    super.onCreate(saveInstanceState);
    setContentView(AppResources.AppLayouts.passwordDialog);
    setTitle(AppResources.AppStrings.setPasswordTitle);
    Window window = getWindow();
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setSoftInputMode(36);
    // Restores what onSaveInstanceState stored; with no saved state, both fields keep their
    // current values.
    if (saveInstanceState != null)
    {
      this.password = saveInstanceState.getString("com.fenlerel.password");
      this.phase = saveInstanceState.getInt("com.fenlerel.phase");
    }
  }

  private Button getOkButton()
  {
    View view = findViewById(AppResources.AppViewIds.ok);
    assert (view instanceof Button);
    return (Button)view;
  }

  private EditText getPasswordField()
  {
    return (EditText)findViewById(AppResources.AppViewIds.password);
  }

  private Button getCancelButton()
  {
    View view = findViewById(AppResources.AppViewIds.cancel);
    assert (view instanceof Button);
    return (Button)view;
  }

  private TextView getMessageView()
  {
    return (TextView)findViewById(AppResources.AppViewIds.passwordMessage);
  }

  private String getPasswordText()
  {
    return getPasswordField().getText().toString();
  }

  private boolean isOkEnabled()
  {
    return getOkButton().isEnabled();
  }

  public void afterTextChanged(Editable text)
  {
    if (this.phase == 1)
    {
      assert (this.password != null);
      setOkEnabled(this.password.equals(text.toString()));
    }
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  public String getPassword()
  {
    return this.phase == 2 ? this.password : null;
  }

  public void onClick(View view)
  {
    if (view.getId() == AppResources.AppViewIds.ok)
      onOkPressed();
    else if (view.getId() == AppResources.AppViewIds.cancel)
      cancel();
    else
    {
      assert (false);
      throw new RuntimeException();
    }
  }

  public boolean onKey(View view, int keyCode, KeyEvent event)
  {
    boolean isEnter;
    // Both the Enter key's down and up events are consumed, and only the up event acts.
    if (keyCode == KeyEvent.KEYCODE_ENTER)
      isEnter = true;
    else
      isEnter = false;
    if ((isEnter) && (event.getAction() == KeyEvent.ACTION_UP))
      onOkPressed();
    return isEnter;
  }

  public Bundle onSaveInstanceState()
  {
    Bundle state = super.onSaveInstanceState();
    // State is saved only while entry is unfinished. After phase 2, only the parent's bundle is
    // returned, which may be null.
    if (this.phase < 2)
    {
      if (state == null)
        state = new Bundle(2);
      state.putInt("com.fenlerel.phase", this.phase);
      state.putString("com.fenlerel.password", this.password);
    }
    return state;
  }

  protected void onStart()
  {
    boolean okEnabled = true;
    super.onStart();
    getOkButton().setOnClickListener(this);
    getCancelButton().setOnClickListener(this);
    EditText field = getPasswordField();
    field.setOnKeyListener(this);
    field.addTextChangedListener(this);
    String text = getPasswordText();
    // With no stored password, a match means the field is empty. This value decides OK only in
    // phase 1; phase 0 always enables OK.
    boolean matches = this.password == null ? text.length() == 0 : this.password.equals(text);
    int messageResId;
    switch (this.phase)
    {
    case 0:
      messageResId = AppResources.AppStrings.enterPassword;
      break;
    case 1:
      messageResId = AppResources.AppStrings.confirmPassword;
      okEnabled = matches;
      break;
    default:
      assert (false);
      throw new RuntimeException();
    }
    setMessageResId(messageResId);
    setOkEnabled(okEnabled);
  }

  protected void onStop()
  {
    getOkButton().setOnClickListener(null);
    getCancelButton().setOnClickListener(null);
    EditText field = getPasswordField();
    field.setOnKeyListener(null);
    field.removeTextChangedListener(this);
    super.onStop();
  }

  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }

  /**
   * Starts a fresh entry with the field prefilled and selected, so that typing replaces it. It
   * looks up the field, so the layout set in onCreate must already exist.
   */
  public void setInitialPassword(String password)
  {
    this.phase = 0;
    this.password = password;
    EditText field = getPasswordField();
    // The watcher ignores this change because the phase is already 0.
    field.setText(password);
    field.selectAll();
    setOkEnabled(true);
  }
}
