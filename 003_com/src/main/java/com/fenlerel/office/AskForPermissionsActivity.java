package com.fenlerel.office;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Requests permissions, then either finishes or opens the file browser.
 */
public class AskForPermissionsActivity extends Activity implements PermissionDialog.PermissionResultListener
{
  /**
   * A granted permission goes on to the file browser; a refusal closes this activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    PermissionRequester requester = new PermissionRequester();
    requester.setListener(this);
    requester.show(this);
  }

  private void openFileBrowser()
  {
    // Skips the launch once the activity is finishing, but finish() still runs either way, so this
    // activity never stays open.
    if (!isFinishing())
    {
      Intent i = new Intent(this, FileBrowser.class);
      i.setAction(Intent.ACTION_MAIN);
      startActivity(i);
    }
    finish();
  }

  @Override
  public void onPermissionResult(PermissionDialog currentDialog, boolean permitted)
  {
    if (permitted)
      openFileBrowser();
    else
      finish();
  }
}
