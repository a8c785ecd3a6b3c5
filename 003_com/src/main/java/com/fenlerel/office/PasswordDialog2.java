package com.fenlerel.office;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordDialog2 extends Dialog
  implements View.OnClickListener, View.OnKeyListener
{
  private CharSequence message;
  private String password;

  public PasswordDialog2(Context paramContext)
  {
    super(paramContext);
  }

  private Button getCancelButton()
  {
    View localView = findViewById(AppResources.AppViewIds.cancel);
    assert (localView instanceof Button);
    return (Button)localView;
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

  private String getPasswordText()
  {
    return getPasswordField().getText().toString();
  }

  public static void show(Context paramContext, final PasswordListener paramPasswordListener, CharSequence paramCharSequence)
  {
    final PasswordDialog2 localPasswordDialog2 = new PasswordDialog2(paramContext);
    // Used once in onCreate and then cleared, so a recreated dialog shows the default message.
    localPasswordDialog2.message = paramCharSequence;
    // Fires on every dismissal, and cancel also dismisses. On cancel the password is null, because
    // only OK or Enter sets it.
    localPasswordDialog2.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface paramDialogInterface)
      {
        paramPasswordListener.onPasswordEntered(((PasswordDialog2)paramDialogInterface).getPassword());
      }
    });
    localPasswordDialog2.show();
  }

  public String getPassword()
  {
    return this.password;
  }

  public void onClick(View paramView)
  {
    // Any other view acts as cancel.
    if (paramView.getId() == AppResources.AppViewIds.ok)
    {
      this.password = getPasswordText();
      dismiss();
    }
    else
    {
      cancel();
    }
  }

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    Window localWindow = getWindow();
    // Feature 1 removes the title. It has to be requested before setContentView.
    localWindow.requestFeature(1);
    setContentView(AppResources.AppLayouts.passwordDialog);
    CharSequence localCharSequence;
    if (this.message == null)
    {
      Context localContext = getContext();
      int i = AppResources.AppStrings.passwordRequired;
      localCharSequence = localContext.getString(i);
    }
    else
    {
      localCharSequence = this.message;
      this.message = null;
    }
    ((TextView)findViewById(AppResources.AppViewIds.passwordMessage)).setText(localCharSequence + "\n" + getContext().getString(AppResources.AppStrings.enterPassword));
    // Full width and wrapped height; input mode 36 shows the keyboard and pans the window.
    localWindow.setLayout(-1, -2);
    localWindow.setSoftInputMode(36);
  }

  public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
  {
    boolean bool;
    // 66 is Enter. Both its key events are consumed, and only the up event submits.
    if (paramInt == 66)
      bool = true;
    else
      bool = false;
    if ((bool) && (paramKeyEvent.getAction() == 1))
    {
      this.password = getPasswordText();
      dismiss();
    }
    return bool;
  }

  protected void onStart()
  {
    super.onStart();
    getOkButton().setOnClickListener(this);
    getCancelButton().setOnClickListener(this);
    EditText localEditText = getPasswordField();
    localEditText.requestFocus();
    localEditText.setOnKeyListener(this);
    // Drops any value from an earlier showing so a stale password is never reported.
    this.password = null;
  }

  protected void onStop()
  {
    getOkButton().setOnClickListener(null);
    getCancelButton().setOnClickListener(null);
    getPasswordField().setOnKeyListener(null);
    super.onStop();
  }

  public static abstract interface PasswordListener
  {
    public abstract void onPasswordEntered(String paramString);
  }
}
