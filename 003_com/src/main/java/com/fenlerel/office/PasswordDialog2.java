/*
 * Prompts once for a password and reports it to a listener when the dialog closes. The static show
 * method creates the dialog, stores an optional message and installs a dismiss listener that
 * passes getPassword to the PasswordListener. OK or Enter copies the field into password before
 * dismissing. onStart resets password to null, so a cancel, which also dismisses, reports null. An
 * empty field submitted with OK reports "".
 */
package com.fenlerel.office;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordDialog2 extends Dialog
  implements View.OnClickListener, View.OnKeyListener
{
  /**
   * Shown once in onCreate and then cleared, so a later recreation falls back to the default
   * passwordRequired text.
   */
  private CharSequence message;
  private String password;

  public PasswordDialog2(Context context)
  {
    super(context);
  }

  private Button getCancelButton()
  {
    View view = findViewById(AppResources.AppViewIds.cancel);
    assert (view instanceof Button);
    return (Button)view;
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

  private String getPasswordText()
  {
    return getPasswordField().getText().toString();
  }

  public static void show(Context context, final PasswordListener listener, CharSequence message)
  {
    final PasswordDialog2 dialog = new PasswordDialog2(context);
    dialog.message = message;
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialogInterface)
      {
        listener.onPasswordEntered(((PasswordDialog2)dialogInterface).getPassword());
      }
    });
    dialog.show();
  }

  public String getPassword()
  {
    return this.password;
  }

  /**
   * Any click other than OK, which in this layout is Cancel, cancels the dialog.
   */
  public void onClick(View view)
  {
    if (view.getId() == AppResources.AppViewIds.ok)
    {
      this.password = getPasswordText();
      dismiss();
    }
    else
    {
      cancel();
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    // The no-title feature has to be requested before setContentView.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    setContentView(AppResources.AppLayouts.passwordDialog);
    // The message view gets two lines: first the supplied or default message, then the
    // enter-password prompt.
    CharSequence text;
    if (this.message == null)
    {
      text = getContext().getString(AppResources.AppStrings.passwordRequired);
    }
    else
    {
      text = this.message;
      this.message = null;
    }
    ((TextView)findViewById(AppResources.AppViewIds.passwordMessage)).setText(text + "\n" + getContext().getString(AppResources.AppStrings.enterPassword));
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setSoftInputMode(36);
  }

  public boolean onKey(View view, int keyCode, KeyEvent event)
  {
    boolean isEnter;
    // Both Enter key events are consumed, and only the up event submits.
    if (keyCode == KeyEvent.KEYCODE_ENTER)
      isEnter = true;
    else
      isEnter = false;
    if ((isEnter) && (event.getAction() == KeyEvent.ACTION_UP))
    {
      this.password = getPasswordText();
      dismiss();
    }
    return isEnter;
  }

  protected void onStart()
  {
    super.onStart();
    getOkButton().setOnClickListener(this);
    getCancelButton().setOnClickListener(this);
    EditText field = getPasswordField();
    field.requestFocus();
    field.setOnKeyListener(this);
    // Cleared on each start, so only an OK or Enter during this showing sets a value.
    this.password = null;
  }

  protected void onStop()
  {
    getOkButton().setOnClickListener(null);
    getCancelButton().setOnClickListener(null);
    getPasswordField().setOnKeyListener(null);
    super.onStop();
  }

  /**
   * Receives the entered text, or null when the dialog was cancelled.
   */
  public static abstract interface PasswordListener
  {
    public abstract void onPasswordEntered(String password);
  }
}
