package com.fenlerel.office;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Shows the system's permission dialog for the permissions of a subclass, on behalf of an activity,
 * and reports the answer to its listener: permitted once every permission is granted. Permissions
 * already held (or granted at install, before Android 6) are reported at once.
 */
public abstract class PermissionDialog extends Fragment
{
  public interface PermissionResultListener
  {
    void onPermissionResult(PermissionDialog currentDialog, boolean permitted);
  }

  private static final int REQUEST_PERMISSIONS = 1;

  private PermissionResultListener listener;

  protected abstract String[] getPermissions();

  public void setListener(PermissionResultListener listener)
  {
    this.listener = listener;
  }

  public void show(Activity activity)
  {
    activity.getFragmentManager().beginTransaction().add(this, getClass().getName()).commit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT < 23 || isGranted())
      report(true);
    else
      requestPermissions(getPermissions(), REQUEST_PERMISSIONS);
  }

  private boolean isGranted()
  {
    for (String permission : getPermissions())
    {
      if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
        return false;
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    boolean permitted = grantResults.length > 0;
    for (int result : grantResults)
    {
      if (result != PackageManager.PERMISSION_GRANTED)
        permitted = false;
    }
    report(permitted);
  }

  private void report(boolean permitted)
  {
    // A dialog that the system restored after a restart has no listener: its activity asks anew.
    if (listener != null)
      listener.onPermissionResult(this, permitted);
  }
}
