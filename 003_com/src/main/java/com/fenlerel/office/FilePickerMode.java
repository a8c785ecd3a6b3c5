package com.fenlerel.office;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.util.DebugFlags;

/**
 * Folder-picker mode: Select returns the current folder's URI as the activity result.
 */
public class FilePickerMode extends IntentNavigationHandler
  implements View.OnClickListener
{
  public FilePickerMode(FileBrowser paramFileBrowser)
  {
    super(paramFileBrowser);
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

  private void updateNavButton()
  {
    getNavButton().setEnabled(!this.browser.isRootShown);
  }

  private void updateNewButton()
  {
    getNewButton().setEnabled(!this.browser.isRootShown);
  }

  private void updateSelectButton()
  {
    boolean bool1 = true;
    boolean bool2 = false;
    // If a SecurityException is thrown, bool2 stays false and Select stays disabled.
    try
    {
      Uri localUri = this.browser.currentUri;
      bool1 = true;
      if (localUri.getScheme().equals("account"))
        bool1 = this.browser.accountManager().isFolderUri(this.browser.currentUri);
      FileBrowser localFileBrowser = this.browser;
      // Select is off at the root, for remote files, while a listing loads, or for an unavailable
      // account.
      if ((localFileBrowser.isRootShown) || ((this.browser.isRemoteFiles) || (this.browser.loadTask != null) || (!bool1)))
        bool1 = false;
      bool2 = bool1;
    }
    catch (SecurityException localSecurityException)
    {
      if (DebugFlags.DEBUG)
        localSecurityException.printStackTrace();
    }
    getSelectButton().setEnabled(bool2);
  }

  private void disableSelectButton()
  {
    getSelectButton().setEnabled(false);
  }

  public boolean handleBack(boolean paramBoolean)
  {
    // When the flag is set, back is left unhandled here.
    return paramBoolean ? false : super.handleBack(paramBoolean);
  }

  public int getLayoutResId()
  {
    return AppResources.AppLayouts.filePicker;
  }

  public boolean isSearchMode()
  {
    return true;
  }

  protected void navigateTo(String paramString1, String paramString2)
  {
    // Disabled during navigation so the old URI cannot be selected; showFiles re-enables it once
    // the new listing arrives.
    disableSelectButton();
    super.navigateTo(paramString1, paramString2);
  }

  public void onClick(View paramView)
  {
    int i = paramView.getId();
    if (i == AppResources.AppViewIds.navigateBack)
      openHistoryEntry(popHistory());
    else if (i == AppResources.AppViewIds.selectButton)
    {
      Intent localIntent = new Intent();
      localIntent.setData(this.browser.currentUri);
      // -1 is RESULT_OK; the chosen folder's URI is passed as the intent data.
      this.browser.setResult(-1, localIntent);
      this.browser.finish();
    }
    else if (i == AppResources.AppViewIds.newFolder)
    {
      this.browser.showNewFolderDialog();
    }
  }

  public void onCreate(Bundle paramBundle)
  {
    // These flags are set before super.onCreate, so it runs with them already in place.
    this.browser.showWelcome = false;
    this.browser.isGetContentNoRoot = true;
    this.browser.showCheckboxes = false;
    this.browser.isPickerAction = true;
    super.onCreate(paramBundle);
    getNavButton().setOnClickListener(this);
    getSelectButton().setOnClickListener(this);
    getNewButton().setOnClickListener(this);
    // Stays disabled until the first listing is shown.
    disableSelectButton();
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    return true;
  }

  // Only directories can be opened while picking a folder
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // The cast assumes every list row is a FileBrowser.FileItem.
    if (((FileBrowser.FileItem)this.browser.currentListView().getItemAtPosition(paramInt)).file.isDirectory())
      super.onItemClick(paramAdapterView, paramView, paramInt, paramLong);
  }

  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return true;
  }

  public void showFiles(FileOpenTask paramFileOpenTask, FileListEntry[] paramArrayOfFileListEntry)
  {
    super.showFiles(paramFileOpenTask, paramArrayOfFileListEntry);
    // Buttons are refreshed after every listing, since root, remote and loading state may have
    // changed.
    updateSelectButton();
    updateNavButton();
    updateNewButton();
  }
}
