/*
 * Adapts the file browser to picking a folder: taps on rows that are not directories are ignored,
 * and a Select button returns the current folder's URI to the caller with RESULT_OK. onCreate sets
 * browser flags and wires the back, new-folder and select buttons. Each navigation disables Select
 * first. After showFiles lists the new folder, all three buttons are re-evaluated from the
 * browser's state, so Select stays off while a listing is pending.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.util.DebugFlags;

public class FilePickerMode extends IntentNavigationHandler
  implements View.OnClickListener
{
  public FilePickerMode(FileBrowser browser)
  {
    super(browser);
  }

  private ImageButton getNavButton()
  {
    return (ImageButton)this.browser.findViewById(AppResources.AppViewIds.navigateBack);
  }

  private ImageButton getNewButton()
  {
    return (ImageButton)this.browser.findViewById(AppResources.AppViewIds.newFolder);
  }

  private ImageButton getSelectButton()
  {
    return (ImageButton)this.browser.findViewById(AppResources.AppViewIds.selectButton);
  }

  /**
   * Back and new folder are both unavailable while the root list is shown.
   */
  private void updateNavButton()
  {
    getNavButton().setEnabled(!this.browser.isRootShown);
  }

  private void updateNewButton()
  {
    getNewButton().setEnabled(!this.browser.isRootShown);
  }

  /**
   * Select is enabled only when a folder that is neither the root nor remote is shown and no load
   * task is running. For an "account" URI, the account manager must also report it as a folder.
   */
  private void updateSelectButton()
  {
    boolean canSelect = true;
    boolean enabled = false;
    // If a SecurityException is thrown, enabled stays false and Select stays disabled.
    try
    {
      Uri uri = this.browser.currentUri;
      canSelect = true;
      if (uri.getScheme().equals("account"))
        canSelect = this.browser.accountManager().isFolderUri(this.browser.currentUri);
      if ((this.browser.isRootShown) || ((this.browser.isRemoteFiles) || (this.browser.loadTask != null) || (!canSelect)))
        canSelect = false;
      enabled = canSelect;
    }
    catch (SecurityException e)
    {
      if (DebugFlags.DEBUG)
        e.printStackTrace();
    }
    getSelectButton().setEnabled(enabled);
  }

  private void disableSelectButton()
  {
    getSelectButton().setEnabled(false);
  }

  /**
   * A check-only call always reports that back is not handled here, while a real back press goes
   * to the parent handler.
   */
  public boolean handleBack(boolean checkOnly)
  {
    return checkOnly ? false : super.handleBack(checkOnly);
  }

  public int getLayoutResId()
  {
    return AppResources.AppLayouts.filePicker;
  }

  public boolean isSearchMode()
  {
    return true;
  }

  protected void navigateTo(String path, String name)
  {
    disableSelectButton();
    super.navigateTo(path, name);
  }

  public void onClick(View view)
  {
    int id = view.getId();
    // Back pops the history stack and opens the entry that was popped.
    if (id == AppResources.AppViewIds.navigateBack)
      openHistoryEntry(popHistory());
    else if (id == AppResources.AppViewIds.selectButton)
    {
      Intent result = new Intent();
      result.setData(this.browser.currentUri);
      // The chosen folder's URI is passed as the intent data.
      this.browser.setResult(Activity.RESULT_OK, result);
      this.browser.finish();
    }
    else if (id == AppResources.AppViewIds.newFolder)
    {
      this.browser.showNewFolderDialog();
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    // These flags are set before super.onCreate so they are already in place when the parent's
    // setup runs.
    this.browser.showWelcome = false;
    this.browser.isGetContentNoRoot = true;
    this.browser.showCheckboxes = false;
    this.browser.isPickerAction = true;
    super.onCreate(savedInstanceState);
    getNavButton().setOnClickListener(this);
    getSelectButton().setOnClickListener(this);
    getNewButton().setOnClickListener(this);
    // Select starts disabled until the first showFiles call evaluates it.
    disableSelectButton();
  }

  /**
   * Both menu callbacks return true without calling the parent or adding any items.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return true;
  }

  // Only directories can be opened while picking a folder
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The tapped row is read from the browser's current list view and is cast to
    // FileBrowser.FileItem.
    if (((FileBrowser.FileItem)this.browser.currentListView().getItemAtPosition(position)).file.isDirectory())
      super.onItemClick(parent, view, position, id);
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return true;
  }

  public void showFiles(FileOpenTask task, FileListEntry[] entries)
  {
    super.showFiles(task, entries);
    updateSelectButton();
    updateNavButton();
    updateNewButton();
  }
}
