/*
 * Base controller behind the file-browser activity: it holds the browser and a busy flag, and
 * gives no-op or false defaults for lifecycle and menu hooks that subclasses override. A list tap
 * goes through onItemClick to openEntry. There it either runs a side-menu action, returns a picked
 * file to the caller, or starts an asynchronous open with this object as listener. The outcome
 * comes back through onOpened, onCancelled or onError, which launch the resulting intent, clear
 * busy or show an error. The static typeResolvers table maps a type index to an icon resolver.
 */
package com.fenlerel.office;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.filesList.CloudEntry;
import com.fenlerel.office.filesList.DirectoryEntry;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.filesList.PlaceholderEntry;
import com.fenlerel.office.filesList.ValueEntry;
import com.fenlerel.office.onlineDocs.ActionChoiceDialog;

import java.io.File;

public class BrowserController implements FileListEntry.OpenListener, ActionChoiceDialog.ActionListener {

	protected FileBrowser browser;
	/**
	 * Set when a load, a picker return or a Play Services launch starts. Cleared by onResume,
	 * onCancelled, onError, or by onOpened when no intent came back or no picker activity takes it.
	 */
	protected boolean busy;

	public BrowserController(FileBrowser browser) {
		this.browser = browser;
	}
	
	public int getLayoutResId() {
		return AppResources.AppLayouts.fileBrowser;
	}
	
	/**
	 * The subtitle is made visible on each call because hideSubtitle sets it to GONE. If the
	 * layout has no subtitle view, nothing happens.
	 */
	public void setSubtitle(CharSequence text) {
		View subtitle = browser.findViewById(AppResources.AppViewIds.subtitle);
		if (subtitle != null) {
			subtitle.setVisibility(View.VISIBLE);
			((TextView)subtitle).setText(text);
		}
	}
	
	public void setTitle(int resId) {
		View title = browser.findViewById(AppResources.AppViewIds.title);
		if (title != null) {
			((TextView)title).setText(resId);
		}
	}
	
	public void setTitle(CharSequence s) {
		View title = browser.findViewById(AppResources.AppViewIds.title);
		if (title != null) {
			((TextView)title).setText(s);
		}
	}

	public void hideSubtitle() {
		TextView subtitle = ((TextView) browser.findViewById(AppResources.AppViewIds.subtitle));

		if (subtitle != null) {
			subtitle.setVisibility(View.GONE);
		}
	}

	public boolean isItemEnabled(int id) {
		return false;
	}

	public int getMenuResId() {
		return AppResources.AppMenus.menuFileBrowser;
	}

	public void prepareMenu(Menu _menu) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}
	
	public void onStart() {
	}
	
	public void onDestroy() {
	}
	
	public void onResume() {
		busy = false;
	}
	
	public void onNavigationFinished() {
	}

	public void onPause() {
	}

	public boolean handlesUri(Uri uri) {
		return false;
	}

	public boolean onPathChangeShort(String path) {
		return false;
	}

	public boolean onPathChangeLong(String path) {
		return false;
	}

	/**
	 * Taps are dropped while busy, so a second tap cannot start another open before the first one
	 * reports back.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (busy)
			return;

		// The cast relies on the row view's tag being a FileBrowser.ViewHolder.
		FileBrowser.ViewHolder h = (FileBrowser.ViewHolder)view.getTag();
		FileBrowser.FileItem fi = h.fileItem;
		FileListEntry entry = fi.file;

		// While any row is checked, taps only change the selection. Entries that
		// FileBrowser.isSelectable rejects do nothing in that state.
		if (browser.checkedCount > 0) {
			if (FileBrowser.isSelectable(entry)) {
				fi.toggle();
			}
		} else {
			openEntry(entry);
		}
	}

	public void openEntry(FileListEntry entry) {
		// Directory entries here are menu pseudo-entries. A cloud entry and the side menu's Add
		// account placeholder show the online-docs choice, and a value entry forwards its extra as
		// a menu id with source "listEntry". Any other directory entry does nothing.
		if (entry instanceof DirectoryEntry) {
			if (entry instanceof CloudEntry || entry instanceof PlaceholderEntry) {				
				showOnlineDocsDialog();				
			} else if (entry instanceof ValueEntry) {
				int menuId = ((ValueEntry)entry).getExtra();
				browser.handleMenuAction(menuId, "listEntry");
			}
		} else {
			// In picker mode a file, though not a folder, is handed straight back to the caller
			// without opening it. Busy is set only once a File was obtained, so after a failed
			// lookup with its toast the list stays usable. Folders still take the open path below.
			if (browser.isPickerAction && !entry.isDirectory()) {
				File f = entry.getFile(browser);
				
				if (f != null) {
					browser.returnCroppedFile(f, entry.getMimeType());
					busy = true;
				} else {
					Toast.makeText(browser, AppStrings.errorCannotOpen, Toast.LENGTH_SHORT).show();
				}
			} else {
				// Busy is set before open so that a reply arriving at once on the same thread can
				// still clear it in onOpened, onCancelled or onError.
				busy = true;
				entry.open(browser, this);
			}
		}	
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public boolean handleBack(boolean fromBack) {
		return false;
	}

	public boolean isSearchMode() {
		return false;
	}

	/**
	 * The picker and save pages (search mode) build their own options menu.
	 */
	public boolean hasOwnMenu() {
		return isSearchMode();
	}

	public boolean isNewDocScreen() {
		return browser.isNewDocScreen;
	}
	
	private void showOnlineDocsDialog() {
		new ActionChoiceDialog(this, browser).show();
	}
	
	/**
	 * getTypeResolver indexes this array directly, so the order of the six entries is the type
	 * numbering. A type outside 0 to 5 throws ArrayIndexOutOfBoundsException.
	 */
	public static final FileOpenTask.IconResolver[] typeResolvers = {
		new ExtendedTypeResolver(),
		FileListHelper.extensionResolver,
		new WordTypeResolver(),
		new DocumentTypeResolver(),
		new SpreadsheetTypeResolver(),
		new PresentationTypeResolver(),
	};

	public static class ExtendedTypeResolver extends FileListHelper.ExtensionTypeResolver {
		@Override
		public int resolveIcon(String ext) {
			// A result of -1 from the superclass counts as no match and falls back to the small
			// icon for the extension.
			int res = super.resolveIcon(ext);
			return (res == -1) ? LocalFileItem.getSmallIconForExtension(ext) : res;
		}		
	}
	
	public static class WordTypeResolver implements FileOpenTask.IconResolver {
		@Override
		public int resolveIcon(String ext) {
			return FileListHelper.ExtensionTypeResolver.getDocumentType(ext);
		}		
	}
	
	public static class DocumentTypeResolver implements FileOpenTask.IconResolver {
		@Override
		public int resolveIcon(String ext) {
			return FileListHelper.ExtensionTypeResolver.getSpreadsheetType(ext);
		}		
	}
	
	public static class SpreadsheetTypeResolver implements FileOpenTask.IconResolver {
		@Override
		public int resolveIcon(String ext) {
			return FileListHelper.ExtensionTypeResolver.getPresentationType(ext);
		}		
	}
	
	public static class PresentationTypeResolver implements FileOpenTask.IconResolver {
		@Override
		public int resolveIcon(String ext) {
			return FileListHelper.ExtensionTypeResolver.getPdfType(ext);
		}		
	}
	
	public FileOpenTask.IconResolver getTypeResolver(int type) {
		return typeResolvers[type];
	}
	
	public void onFile(java.io.File f) {
	}

	@Override
	public void onOpened(Intent intent, File f) {
		// The file goes into the recent list before the intent is checked, so this also happens
		// when the intent is null.
		browser.addRecent(f);

		if (intent != null) {
			// A copy of the browser's launch extras is made, and the returned intent's own extras
			// are laid on top. When both hold the same key, the returned intent's value wins. For
			// example, a launch value of 1 and an intent value of 2 for one key end up as 2.
			Bundle recvExtras = browser.getIntent() != null && browser.getIntent().getExtras() != null
					? new Bundle(browser.getIntent().getExtras())
					: new Bundle();

			if (intent.getExtras() != null) {
				recvExtras.putAll(intent.getExtras());
			}

			intent.putExtras(recvExtras);

			RegistrationHelper.markRegistrationShown(intent);
			intent.putExtra("com.fenlerel.office.zip.zip_encoding", browser.zipEncoding);

			// The picker result is requested with code 1 and the caller's MIME type. If no
			// activity handles it, busy is cleared and an error toast is shown.
			if (browser.isPickerAction) {
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The data is kept while the type is replaced with the MIME type from the caller's
				// request. This assumes the browser's launch intent is not null.
				intent.setDataAndType(intent.getData(), browser.getIntent().getType());
				
				try {
					browser.startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					busy = false;
					Toast.makeText(browser, AppStrings.errorCannotOpen, Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					browser.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// If no activity takes the intent directly, a chooser is tried instead. Busy
					// stays set on this path, so taps are ignored until onResume clears it.
					browser.startActivity(Intent.createChooser(intent, null));
				}
			}
		} else {
			busy = false;
			Toast.makeText(browser, AppStrings.errorCannotOpen, Toast.LENGTH_SHORT).show();
		}

		// A URI-driven open is consumed here, so onCancelled and onError no longer see openFileUri
		// and do not call finishOrRefresh for it.
		if (browser.openFileUri != null) {
			browser.markNeedsRefresh();
			browser.openFileUri = null;
		}		
	}

	@Override
	public void onCancelled() {
		busy = false;
		
		if (browser.openFileUri != null)
			browser.finishOrRefresh();
	}

	@Override
	public void onError(Throwable e) {
		busy = false;
		
		// The browser reloads first. The toast goes through runOnUiThread so this branch still
		// works if onError is invoked off the UI thread.
		if (e instanceof NewerFileOnServerException) {
			browser.reload();
			browser.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(browser, AppStrings.errorNewerFileOnServer, Toast.LENGTH_SHORT).show();
				}
			});
		} else if (e.getClass().getName().equals("android.accounts.OperationCanceledException")) {
			if (browser.openFileUri != null)
				browser.finishOrRefresh();
		} else {
			ErrorDialogs.showError(browser, e);
		}
	}

	public void onOperationError(Throwable e) {
		ErrorDialogs.showError(browser, e);
	}

	public void onAuthError(Throwable e) {
		ErrorDialogs.showError(browser, e);
	}

	public void onDeleted() {
	}

	public void onDownloaded() {
	}

	public void onUploaded() {
	}

	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return false;
	}
	
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return false;
	}
	
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	public void onNewIntent(Intent i) {	
	}

	public void showFiles(FileOpenTask task, FileListEntry[] entries) {
		browser.showFiles(task, entries);
	}	
	
	/**
	 * Reattaches a Dropbox sign-in that was under way. Any failure is swallowed, leaving the
	 * browser's manager as it was.
	 */
	public void startAuth() {
		try {
			browser.accountManager().methods.recreateDropboxActivityListener();
		} catch (Throwable t) { }
	}
	
	@Override
	public void onDismissed() {
	}

	@Override
	public void onActionSelected(int actionId) {
		// Action ids 0 to 4 pick Google Drive, Dropbox, Box, SugarSync and SkyDrive, 5 remote
		// shares. The account is added once its sign-in reports back.
		new AddAccountHandler(browser, browser.accountManager().methods).onAccountSelected(actionId);
	}
}
