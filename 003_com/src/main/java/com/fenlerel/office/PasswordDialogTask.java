/*
 * Runnable that builds a PasswordDialog from the stored context, listener and password and shows
 * it when run.
 */
package com.fenlerel.office;

import android.content.Context;

class PasswordDialogTask
  implements Runnable
{
  private PasswordDialog.Listener listener;
  private Context context;
  private String password;

  public PasswordDialogTask(Context paramContext, PasswordDialog.Listener paramListener, String paramString)
  {
    this.listener = paramListener;
    this.context = paramContext;
    this.password = paramString;
  }

  public void run()
  {
    // Any exception or error from creating or showing the dialog is caught and ignored.
    try
    {
      PasswordDialog.createDialog(this.context, this.listener, this.password).show();
    }
    catch (Throwable localThrowable)
    {
    }
  }
}
