package com.fenlerel.office;

import android.Manifest;

/**
 * Asks for the storage permission that the file browser and the editors need to reach the files.
 */
public class PermissionRequester extends PermissionDialog
{
  @Override
  protected String[] getPermissions()
  {
    return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
  }
}
