package com.fenlerel.office;

import android.content.Context;

/**
 * Asks for the password of a document in the password dialog and tells the listener whether one
 * was entered or the dialog was cancelled.
 */
public class PasswordDialog
{
  public interface PasswordListener
  {
    void onPasswordEntered(String password);

    void onPasswordCancelled();
  }

  public static void show(Context context, final PasswordListener listener, CharSequence message)
  {
    PasswordDialog2.show(context, new PasswordDialog2.PasswordListener()
    {
      public void onPasswordEntered(String password)
      {
        // the dialog gives no password when it is cancelled
        if (password == null)
          listener.onPasswordCancelled();
        else
          listener.onPasswordEntered(password);
      }
    }, message);
  }
}
