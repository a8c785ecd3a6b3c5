package com.fenlerel.office;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Two-step password entry: the text is typed once, then retyped to confirm. getPassword gives a
 * value only after both steps finish.
 */
public class PasswordConfirmDialog extends Dialog
  implements TextWatcher, View.OnClickListener, View.OnKeyListener
{
  private String password;
  // 0: entering, 1: confirming, 2: done
  private int phase;

  public PasswordConfirmDialog(Context paramContext)
  {
    super(paramContext);
  }

  private void setOkEnabled(boolean paramBoolean)
  {
    getOkButton().setEnabled(paramBoolean);
  }

  private void setPasswordText(CharSequence paramCharSequence)
  {
    getPasswordField().setText(paramCharSequence);
  }

  private void setMessageResId(int paramInt)
  {
    getMessageView().setText(paramInt);
  }

  private void onOkPressed()
  {
    switch (this.phase)
    {
    case 0:
      this.password = getPasswordText();
      // An empty first entry finishes at once with an empty password and no confirmation step.
      if (this.password.length() == 0)
      {
        this.phase = 2;
        dismiss();
      }
      else
      {
        this.phase = 1;
        setMessageResId(AppResources.AppStrings.confirmPassword);
        // Clears the field for retyping; afterTextChanged then enables OK only on an exact match.
        setPasswordText(null);
      }
      break;
    case 1:
      // Enter also comes here, so a mismatched confirmation is ignored instead of accepted.
      if (isOkEnabled())
      {
        this.phase = 2;
        dismiss();
      }
      break;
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
    Window localWindow = getWindow();
    // Full width and wrapped height. Input mode 36 shows the keyboard and pans the window.
    localWindow.setLayout(-1, -2);
    localWindow.setSoftInputMode(36);
    if (saveInstanceState != null)
    {
      // The keys match those written in onSaveInstanceState.
      this.password = saveInstanceState.getString("com.fenlerel.password");
      this.phase = saveInstanceState.getInt("com.fenlerel.phase");
    }
  }

  private Button getOkButton()
  {
    View localView = findViewById(AppResources.AppViewIds.ok);
    assert (localView instanceof Button);
    return (Button)localView;
  }

  private EditText getPasswordField()
  {
    return (EditText)findViewById(AppResources.AppViewIds.password);
  }

  private Button getCancelButton()
  {
    View localView = findViewById(AppResources.AppViewIds.cancel);
    assert (localView instanceof Button);
    return (Button)localView;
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

  public void afterTextChanged(Editable paramEditable)
  {
    if (this.phase == 1)
    {
      assert (this.password != null);
      setOkEnabled(this.password.equals(paramEditable.toString()));
    }
  }

  public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  public String getPassword()
  {
    // Null until the confirm step completes, including after a cancel or an empty-password finish.
    return this.phase == 2 ? this.password : null;
  }

  public void onClick(View paramView)
  {
    if (paramView.getId() == AppResources.AppViewIds.ok)
      onOkPressed();
    else if (paramView.getId() == AppResources.AppViewIds.cancel)
      cancel();
    else
    {
      assert (false);
      throw new RuntimeException();
    }
  }

  public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool;
    // 66 is the Enter key. Both its down and up events are consumed, and only the up event acts.
    if (paramInt == 66)
      bool = true;
    else
      bool = false;
    if ((bool) && (paramKeyEvent.getAction() == 1))
      onOkPressed();
    return bool;
  }

  public Bundle onSaveInstanceState()
  {
    Bundle localBundle = super.onSaveInstanceState();
    // State is saved only while entry is unfinished.
    if (this.phase < 2)
    {
      if (localBundle == null)
        localBundle = new Bundle(2);
      localBundle.putInt("com.fenlerel.phase", this.phase);
      localBundle.putString("com.fenlerel.password", this.password);
    }
    return localBundle;
  }

  protected void onStart()
  {
    boolean bool = true;
    super.onStart();
    getOkButton().setOnClickListener(this);
    getCancelButton().setOnClickListener(this);
    EditText localEditText = getPasswordField();
    localEditText.setOnKeyListener(this);
    localEditText.addTextChangedListener(this);
    String str = getPasswordText();
    // A missing stored password counts as matching an empty field.
    boolean matches = this.password == null ? str.length() == 0 : this.password.equals(str);
    int i;
    switch (this.phase)
    {
    case 0:
      i = AppResources.AppStrings.enterPassword;
      break;
    case 1:
      i = AppResources.AppStrings.confirmPassword;
      bool = matches;
      break;
    default:
      assert (false);
      throw new RuntimeException();
    }
    setMessageResId(i);
    setOkEnabled(bool);
  }

  /**
   * Detaches what onStart attached, so a restart never registers the text watcher twice.
   */
  protected void onStop()
  {
    getOkButton().setOnClickListener(null);
    getCancelButton().setOnClickListener(null);
    EditText localEditText = getPasswordField();
    localEditText.setOnKeyListener(null);
    localEditText.removeTextChangedListener(this);
    super.onStop();
  }

  public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  /**
   * Uses the views, so call it after onCreate. It restarts at step 0, with the prefilled text
   * selected so typing replaces it.
   */
  public void setInitialPassword(String paramString)
  {
    this.phase = 0;
    this.password = paramString;
    EditText localEditText = getPasswordField();
    localEditText.setText(paramString);
    localEditText.selectAll();
    setOkEnabled(true);
  }
}
