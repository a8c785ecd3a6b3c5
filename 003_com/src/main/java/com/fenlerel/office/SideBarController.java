/*
 * Main-screen controller whose file list sits beside a sliding side menu. The menu lists storage
 * roots, remote accounts when not in picker mode, an Add account placeholder and action entries.
 * reloadEntries rebuilds that list and syncSelection keeps the row for the current location
 * checked. File-list updates that arrive while deferUpdates is set are held in one pending slot
 * and flushed by rm or rn. The current location is saved on pause and restored on the next create.
 * A path reported while paused waits in pendingPath until onResume opens it.
 */
package com.fenlerel.office;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fenlerel.office.AppResources.AppDimens;
import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppMenus;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.filesList.DirectoryEntry;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.filesList.FileListItem;
import com.fenlerel.office.filesList.IntentEntry;
import com.fenlerel.office.filesList.PlaceholderEntry;
import com.fenlerel.office.filesList.ValueEntry;
import com.fenlerel.office.mailRegister.MailRegisterActivity;
import com.fenlerel.util.Pair2;
import com.fenlerel.util.VolumeManager;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;

public class SideBarController extends IntentNavigationHandler
	implements View.OnClickListener, AdapterView.OnItemClickListener,
			ExternalStorageMonitor.StorageListener, AdLoader.AdListener, VolumeManager.VolumeListener,
			SlidingMenu.b, SlidingMenu.c, SlidingMenu.d, SlidingMenu.e {

	/**
	 * In this class this flag is only ever cleared, in onClose. While it is true, handleBack does
	 * not consume a back press.
	 */
	private boolean menuAnimating;
	
	private ListView listView;
	/**
	 * Starts true, so a pending path that arrives before the first onResume waits for it instead
	 * of opening at once.
	 */
	boolean isPaused = true;
	private SlidingMenu slidingMenu;
	/**
	 * onCreate already loads the menu entries, so the first onResume skips a second reload.
	 */
	private boolean skipNextResume;
	/**
	 * Set for each tap. It tells onOpened that the open came from the side menu and not from the
	 * file list.
	 */
	private boolean fromListView;
	private FileBrowser.FileItem[] entries;
	private ViewGroup menuContainer;
	
	ExternalStorageMonitor cloudLoader;
	AdLoader accountLoader;
	private AdLoader.AdInfo[] remoteAccounts;
	
	String pendingPath;
	
	/**
	 * Together with deferredCallback and pendingEntries, this is one slot for the latest held
	 * showFiles call. A newer deferred call overwrites an older one.
	 */
	private boolean hasDeferredUpdate;
	private FileOpenTask deferredCallback;
	private FileListEntry[] pendingEntries;
	private boolean deferUpdates;
	
	public SideBarController(FileBrowser browser) {
		super(browser);
	}
	
	/**
	 * The order is fixed: root entries, then remote accounts, then Add account, then Recover if
	 * recovery data exists, then New document and Open file, then Register if not registered, then
	 * Settings, About and Help. Each root entry is cast to FileListItem so the menu row layout can
	 * be set on it.
	 */
	private FileListEntry[] buildEntries(FileListEntry[] entries) {
		FileBrowser fb = browser;
		ArrayList<FileListEntry> res = new ArrayList<FileListEntry>();

		for (FileListEntry entry : entries) {
			FileListItem m = (FileListItem)entry;
			m.setLayoutResource(AppLayouts.listItemLayout);
			res.add(m);
		}
		
		if (remoteAccounts != null && !browser.isPickerAction) {
			for (int i = 0; i < remoteAccounts.length; i++) {
				res.add(new IntentEntry(
					remoteAccounts[i].title,
					remoteAccounts[i].icon,
					remoteAccounts[i].url,
					remoteAccounts[i].subtitle, 
					AppLayouts.listItemLayout));
			}
		}
		
		res.add(new PlaceholderEntry(fb.getString(AppStrings.addAccount)));

		Object recoveryData = DocumentRecoveryManager.getRecoveryData(browser);
		if (recoveryData != null) {
			res.add(new ValueEntry(fb.getString(AppStrings.recoveryEntry), 
					 AppDrawables.iconRecovery, 
					 R.id.menu_recover));
		}
		
		res.add(new ValueEntry(fb.getString(AppStrings.newDocument), 
				 AppDrawables.iconNewDocument, 
				 AppViewIds.menuNewDocument));
		res.add(new ValueEntry(fb.getString(AppStrings.openFile), 
				 AppDrawables.iconOpen, 
				 AppViewIds.menuOpen));
		if (!MailRegisterActivity.isRegistered(browser)){
			res.add(new ValueEntry(fb.getString(AppStrings.register), 
					 AppDrawables.iconRegister, 
					 R.id.menu_register_mail));
		}	
		res.add(new ValueEntry(fb.getString(AppStrings.settings), 
				 AppDrawables.iconSettings, 
				 R.id.menu_settings));
		res.add(new ValueEntry(fb.getString(AppStrings.about), 
				 AppDrawables.iconAbout, 
				 R.id.menu_about));
		res.add(new ValueEntry(fb.getString(AppStrings.help), 
				 AppDrawables.iconHelp, 
				 R.id.menu_help));

		return res.toArray(new FileListEntry[res.size()]);
	}
	
	/**
	 * A new adapter is built on each call. Callers that may run off the UI thread post this
	 * through runOnUiThread or the browser's handler.
	 */
	private void reloadEntries() {
		FileListEntry[] all = FileListHelper.buildRootEntries(
			browser, false, !browser.isPickerAction, false, true);	
		
		all = buildEntries(all);
		entries = FileBrowser.wrapItems(all, null);

		FileBrowser fb = browser;
		FileBrowser.PlainFileAdapter fsa = new FileBrowser.PlainFileAdapter(
			fb, entries, false);
		listView.setAdapter(fsa);
		
		syncSelection();
	}
	
	/**
	 * pendingPath is cleared after queueing, so a later onResume does not queue the same path
	 * twice.
	 */
	private void openPendingPath() {
		UrlDialogFlow udf = new UrlDialogFlow(pendingPath);
		browser.enqueueTask(udf);
		pendingPath = null;
	}
	
	private void syncSelection() {
		if (entries != null) {
			int idx;
			Uri uri = browser.currentUri;
			
			for (idx = 0; idx < entries.length; idx++) {
				if (FileBrowser.sameUri(entries[idx].file.getUri(), uri)) {
					listView.setItemChecked(idx, true);
					return;
				}
			}
			
			if ("account".equals(uri.getScheme())) {
				Uri uri2 = Uri.parse("remotefiles://");
				uri = uri2;
			} else if ("file".equals(uri.getScheme())) {
				String path = uri.getPath();
				Pair2 root = StorageRoots.findRoot(browser, path);
				final String rootPath = (root != null)
						? (String)root.first
						: Environment.getExternalStorageDirectory().getPath();
				String rootPath2 = rootPath.charAt(rootPath.length() - 1) != '/'
						? rootPath + "/"
						: rootPath;						
				path = "file://" + rootPath2;
				Uri uri2 = Uri.parse(path);				
				uri = uri2;
			}
			
			for (idx = 0; idx < entries.length; idx++) {
				if (uri.equals(entries[idx].file.getUri())) {
					listView.setItemChecked(idx, true);
					return;
				}				
			}
		}
	}
	
	/**
	 * Does nothing unless showFiles held an update. After flushing, the slot is emptied so the
	 * same entries are not shown twice.
	 */
	private void flushDeferredUpdate() {
		if (hasDeferredUpdate) {
			super.showFiles(deferredCallback, pendingEntries);
			deferredCallback = null;
			pendingEntries = null;			
			hasDeferredUpdate = false;
		}
	}
	
	@Override
	public void onOpened(Intent intent, File f) {
		// The previous location is read before super.onOpened runs so the two can be compared
		// afterwards.
		Uri prev = browser.currentUri;
		super.onOpened(intent, f);
		
		// Controller type 3 is written into the activity's intent, so ControllerFactory.create
		// builds a SideBarController again for this intent.
		browser.getIntent().putExtra("com.fenlerel.office.fb.controler_type", 3);
		
		// An open that started from the side menu resets the navigation history. If the location
		// did not change, the menu's checked row is cleared.
		if (fromListView) {
			resetHistory();
			
			if (browser.currentUri.equals(prev)) {
				listView.clearChoices();
			}
			
			fromListView = false;
		}
	}
	
	/**
	 * The side menu's New document shows the new-document screen, and Open file the places a file
	 * is opened from; its other entries carry the ids that the browser's menus handle.
	 */
	@Override
	public boolean isItemEnabled(int id) {
		if (id == AppViewIds.menuNewDocument) {
			open("new://");
			return true;
		} else if (id == AppViewIds.menuOpen) {
			open("root://");
			return true;
		}
		return false;
	}

	@Override
	public void prepareMenu(Menu menu) {
		// New document is always shown. The new-document-screen item is hidden when that screen is
		// already current.
		super.prepareMenu(menu);
		MenuItem mi = menu.findItem(AppViewIds.menuNewDocument);
		if (mi != null) {
			mi.setVisible(true);
		}
		if (browser.isNewDocScreen) {
			mi = menu.findItem(AppViewIds.menuNewDocScreenItem);
			if (mi != null) {
				mi.setVisible(false);
			}
		}
	}
	
	@Override
	public void onAdsLoaded(AdLoader.AdInfo[] accounts) {
		// accountLoader is nulled once loading has finished, so onDestroy skips detaching it. The
		// list rebuild is posted to the UI thread.
		remoteAccounts = accounts;
		accountLoader = null;
		
		browser.runOnUiThread(new Runnable() {
			public void run() {
				reloadEntries();
			}
		});
	}
	
	@Override
	public boolean handleBack(boolean fromBack) {
		// A back press while menuAnimating is set is left unhandled. Otherwise, when
		// slidingMenu.aFy() is true, aFx is called and the press is consumed.
		if (fromBack) {
			if (menuAnimating) {
				return false;
			} else if (slidingMenu.aFy()) {
				slidingMenu.aFx();
				return true;
			}
		}
		
		Pair2 tag = popHistory();
		
		if (!((String) tag.first).equals("root://")) {
			openHistoryEntry(tag);			
			return true;
		} else {
			return false;
		}		
	}
	
	/**
	 * The toggle button is clickable only while the panel is visible, so it cannot fire while
	 * hidden.
	 */
	void setSideBarVisible(boolean visible) {
		View sideBarPanel = browser.findViewById(AppViewIds.sideBarPanel);
		sideBarPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		ImageButton sideBarToggle = 
			(ImageButton)browser.findViewById(AppViewIds.sideBarToggle);
		
		sideBarToggle.setClickable(visible);
	}
	
	// while the menu is moving, the file list update is kept for later
	@Override
	public void showFiles(FileOpenTask callback, FileListEntry[] entries) {
		// The flag is rewritten on every call. A call made while not deferring clears it, so stale
		// held entries are never flushed over a newer list.
		hasDeferredUpdate = deferUpdates;
		
		if (deferUpdates) {
			deferredCallback = callback;
			pendingEntries = entries;
		} else {
			super.showFiles(callback, entries);
		}
	}
	
	@Override
	public void onPendingFileReady(String path) {
		// The path is stored first. If the posted runnable finds the controller paused, onResume
		// opens the path later.
		this.pendingPath = path;
		
		browser.runOnUiThread(new Runnable() {
			public void run() {
				if (isPaused || pendingPath == null) {
					return;
				}
				
				openPendingPath();
			}
		});
	}
	
	@Override
	public boolean onPathChangeShort(String path) {
		// The menu is rebuilt 500 ms after a short path change here, and 2000 ms after a long one
		// below.
		browser._handler.postDelayed(new Runnable() {
			public void run() {
				reloadEntries();
			}
		}, 500);
		
		return super.onPathChangeShort(path);
	}
	
	@Override
	public boolean onPathChangeLong(String path) {
		browser._handler.postDelayed(new Runnable() {
			public void run() {
				reloadEntries();
			}
		}, 2000);
		
		return super.onPathChangeLong(path);
	}
	
	@Override
	public void onError(Throwable e) {
		super.onError(e);
		// The selection is re-synced after an error, since the location may not have changed.
		scheduleRefresh();
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == AppViewIds.sideBarToggle) {
			setSideBarVisible(false);
			slidingMenu.toggle();
		}
	}
	
	@Override
	public void onClose() {
		menuAnimating = false;
		deferUpdates = true;		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		slidingMenu.xw(AppDimens.shadowWidth);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = browser.getIntent();
		
		String path = intent == null ? null : intent.getDataString();
		
		if (path == null) {
			SharedPreferences prefs = browser.getSharedPreferences(
					"com.fenlerel.office.FileBrowserSideBarControler", 0);
			path = prefs.getString("lastFolder", null);
			
			if (path == null) {
				path = "new://";
			}
		}
		
		if (savedInstanceState != null) {
			savedInstanceState.putString("path", path);
		} else {
			intent.putExtra("path", path);
		}
		
		super.onCreate(savedInstanceState);
		
		slidingMenu = new SlidingMenu(browser);
		slidingMenu.xx(1);
		slidingMenu.xA(AppDimens.behindOffset);
		slidingMenu.xz(AppDrawables.slidingMenuShadow);
		slidingMenu.xw(AppDimens.shadowWidth);
		slidingMenu.aV(0.35f);
		
		slidingMenu.a(browser, 1,
				AppViewIds.slidingMenuContent, false);
		slidingMenu.bV(AppLayouts.sideBarMenu);

		// The same object is registered once under each of the four SlidingMenu interfaces it
		// implements.
		slidingMenu.a((SlidingMenu.d)this);
		slidingMenu.a((SlidingMenu.e)this);
		slidingMenu.a((SlidingMenu.b)this);
		slidingMenu.a((SlidingMenu.c)this);
		
		menuContainer = (ViewGroup)slidingMenu.aFv();
		
		listView = (ListView)menuContainer.findViewById(AppViewIds.sideBarList);
		listView.setOnItemClickListener(this);
		
		setSideBarVisible(true);
		
		ImageButton open = 
			(ImageButton)browser.findViewById(AppViewIds.sideBarToggle);
		open.setOnClickListener(this);
		
		reloadEntries();
		
		skipNextResume = true;

		// Picker mode skips both registration flows and both loaders. remoteAccounts then stays
		// null and no account rows are added.
		if (!browser.isPickerAction) {
			browser.enqueueTask(new MailRegisterFlow());
		}
		
		if (savedInstanceState == null && !browser.isPickerAction) {
			browser.enqueueTask(new DefaultRegisterFlow());
		}
		
		if (!browser.isPickerAction) {
			cloudLoader = new ExternalStorageMonitor(browser);
			cloudLoader.setListener(this);
		}
		
		if (!browser.isPickerAction) {
			accountLoader = new AdLoader(browser);		
			accountLoader.startLoading(this);
		}
	}
	
	@Override
	public void onDestroy() {
		// Listeners are detached so loaders still running after destroy do not call back into this
		// controller.
		if (cloudLoader != null) {
			cloudLoader.setListener(null);
		}
		
		if (accountLoader != null) {
			accountLoader.setListener(null);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, 
			View v, int pos, long id) {
		
		if (busy) {
			return;
		}

		fromListView = l == listView;

		// A side-menu tap calls slidingMenu.aFx() and opens the entry. Directory entries here are
		// menu pseudo-entries, so the checked row is re-synced afterwards. Taps in other lists go
		// to the base handler.
		if (fromListView) {
			slidingMenu.aFx();			
			FileBrowser.FileItem fi = (FileBrowser.FileItem)l.getItemAtPosition(pos);			
			openEntry(fi.file);
			
			if (fi.file instanceof DirectoryEntry) {
				scheduleRefresh();
			}			
			
			return;
		} else {
			super.onItemClick(l, v, pos, id);
		}
	}
	
	@Override
	public void onPause() {
		isPaused = true;
		
		// Passing null listener and context to VolumeManager.startMonitoring here pairs with the
		// call in onResume that registers this controller.
		VolumeManager.startMonitoring(null, null, false);
		
		SharedPreferences prefs = browser.getSharedPreferences(
				"com.fenlerel.office.FileBrowserSideBarControler", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// The current location is saved synchronously with commit. onCreate reads it back when the
		// intent carries no data.
		editor.putString("lastFolder", browser.currentUri.toString());
		editor.commit();		
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		isPaused = false;
		
		// After the first resume, every resume rebuilds the menu so registration, recovery and
		// account rows stay current.
		if (!skipNextResume) { 
			reloadEntries();
		} else {
			skipNextResume = false;
		}
		
		VolumeManager.startMonitoring(this, browser, false);
		
		if (pendingPath != null) {
			openPendingPath();
		}
	}
	
	@Override
	public int getMenuResId() {
		return AppMenus.menuFileBrowser;
	}
	
	@Override
	public void onCancelled() {
		super.onCancelled();
		scheduleRefresh();
	}
	
	@Override
	public int getLayoutResId() {
		return AppLayouts.fileBrowser;
	}
	
	@Override
	public void onNavigationFinished() {
		super.onNavigationFinished();
		scheduleRefresh();
	}
	
	@Override
	public void onVolumesChanged() {
		// Both the menu and the file list are reloaded on the UI thread, since storage roots may
		// have been added or removed.
		browser.runOnUiThread(new Runnable() {
			public void run() {
				reloadEntries();
				browser.reload();
			}
		});
	}
	
	protected void scheduleRefresh() {
		// syncSelection is posted to run after the work currently on the handler, not
		// synchronously.
		browser._handler.post(new Runnable() {
			public void run() {
				syncSelection();
			}
		});
	}
	
	@Override
	public void rl() {
		deferUpdates = true;
	}
	
	@Override
	public void rm() {
		setSideBarVisible(false);
		deferUpdates = false;
		flushDeferredUpdate();
	}
	
	@Override
	public void rn() {
		setSideBarVisible(true);
		deferUpdates = false;
		flushDeferredUpdate();
	}
}
