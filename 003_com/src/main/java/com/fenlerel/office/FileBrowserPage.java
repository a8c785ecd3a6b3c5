/*
 * Drives the main browser screen, which has two lists: one of storage and account roots, and one
 * filled from entries that AdLoader delivers. A click in either list opens the chosen entry
 * through the inherited navigation, and after each navigation the root row for the current folder
 * is checked. The lifecycle methods share state: onCreate picks the start path, onPause saves the
 * current folder, and onResume opens any file that arrived while paused and rebuilds the root
 * list. Volume and path changes also rebuild the root list, at once or after a delay.
 */
package com.fenlerel.office;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenlerel.android.ui.SplitViewLayout;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.filesList.IntentEntry;
import com.fenlerel.util.Pair2;
import com.fenlerel.util.VolumeManager;

import java.io.File;

public class FileBrowserPage extends IntentNavigationHandler implements AdapterView.OnItemClickListener, ExternalStorageMonitor.StorageListener, AdLoader.AdListener, VolumeManager.VolumeListener
{
	private ListView fileList;
	/**
	 * Index-aligned with the rows of fileList, so highlightCurrentFolder can check row i when
	 * fileItems[i] matches.
	 */
	private FileBrowser.FileItem[] fileItems;

	private ListView recentList;
	private AdLoader.AdInfo[] recentEntries;
	private FileBrowser.FileItem[] recentFiles;
	AdLoader recentLoader;

	private boolean fileListSelected;
	/**
	 * Set in onItemClick and cleared again in onOpened.
	 */
	private boolean recentClicked;
	/**
	 * Path reported by onPendingFileReady, held until the page is resumed; openPendingFile
	 * enqueues it and then clears it.
	 */
	String pendingPath;
	/**
	 * Starts true, so a pending file that arrives before the first onResume waits for it instead
	 * of opening early.
	 */
	boolean paused = true;

	ExternalStorageMonitor storageMonitor;

	/**
	 * Set by onCreate, which has already filled the root list, so the first onResume does not
	 * rebuild it a second time.
	 */
	private boolean skipNextReload;

	public FileBrowserPage(FileBrowser fb)
	{
		super(fb);
	}


	/**
	 * Builds the root entries through FileListHelper, replaces the adapter on fileList, then
	 * applies the current-folder highlight to the new rows.
	 */
	private void populateFileList()
	{
		final FileBrowser fb = browser;
		FileListEntry [] rootEntries =
			FileListHelper.buildRootEntries(fb, false, true, false, true);
		fileItems = FileBrowser.wrapItems(rootEntries, null);
		FileBrowser.PlainFileAdapter pfa = new FileBrowser.PlainFileAdapter(fb, fileItems, false, R.drawable.root_item_background);
		fileList.setAdapter(pfa);

		highlightCurrentFolder();
	}
	
	private void openPendingFile()
	{
		browser.enqueueTask(new UrlDialogFlow(pendingPath));
		// Cleared after enqueueing, so the onResume path and the onPendingFileReady path cannot
		// both enqueue the same file.
		pendingPath = null;
	}

	/**
	 * A single shared instance, so onNavigationFinished can remove a queued copy before posting it
	 * again; repeated navigations then cause one refresh.
	 */
	Runnable refreshRunnable = new Runnable() {
		public void run() {
			highlightCurrentFolder();
		}
	};
	
	/**
	 * Works in two passes. It first looks for an exact match with FileBrowser.sameUri; failing
	 * that, it maps the current URI to the root that holds it and compares with Uri.equals. If no
	 * row matches, the checked state is left as it was.
	 */
	private void highlightCurrentFolder()
	{
		if(fileItems != null)
		{
			final FileBrowser fb = browser;
			Uri fbUri = fb.currentUri;
			
			for(int i = 0; i < fileItems.length; i++)
			{
				Uri uri = fileItems[i].file.getUri();
				if(FileBrowser.sameUri(uri,fbUri))
				{
					// The row is only set when it is not already checked, so an existing selection
					// is not set again.
					if(!fileList.isItemChecked(i))
						fileList.setItemChecked(i,true);
					return;
				}
			}
			
			// No exact match: select the root that contains the current folder
			if("account".equals(fbUri.getScheme()))
			{
				// Any account URI highlights the single remote-files root.
				fbUri = Uri.parse("remotefiles://");
			}
			else if("file".equals(fbUri.getScheme()))
			{
				String path = fbUri.getPath();
				Pair2<String, String> stroot = StorageRoots.findRoot(fb, path);
				if (stroot != null)
					path = stroot.first;
				else
					path = Environment.getExternalStorageDirectory().getPath();

				if (path.charAt(path.length()-1) != '/')
					path += '/';
				
				fbUri = Uri.parse("file://" + path);
			}

			// Uses exact Uri.equals, so the rebuilt URI must have the same form as the root
			// entry's URI.
			for(int i = 0; i < fileItems.length; i++)
			{
				Uri uri = fileItems[i].file.getUri();
				if(fbUri.equals(uri))
				{
					if(!fileList.isItemChecked(i))
					{
						fileList.setItemChecked(i,true);
					}
					return;
				}
			}
		}
	}
	
	private SplitViewLayout getSplitView()
	{
		return (SplitViewLayout)browser.findViewById(R.id.split_view);
	}

	private void populateRecentList()
	{
		// Does nothing until the loader has delivered entries, and does nothing in picker mode.
		if(recentEntries != null && !browser.isPickerAction)
		{
			FileListEntry [] files = new FileListEntry[recentEntries.length];
			
			for(int i = 0; i < files.length; i++)
			{
				// Each loaded entry becomes an IntentEntry that carries its title, icon, url and
				// subtitle and uses the recent_list_item row layout.
				files[i] = new IntentEntry(recentEntries[i].title, recentEntries[i].icon,
										   recentEntries[i].url, recentEntries[i].subtitle,
										   R.layout.recent_list_item);
			}
			
			recentFiles = FileBrowser.wrapItems(files, null);
			FileBrowser.PlainFileAdapter pfa = new FileBrowser.PlainFileAdapter(browser, recentFiles, false);
			recentList.setAdapter(pfa);
		}
	}
	
	@Override
	public void onOpened(final Intent intent, final File selectedFile)
	{
		// Captured before super.onOpened, which may change currentUri; the two are compared
		// afterwards.
		Uri lastUri = browser.currentUri;
		super.onOpened(intent, selectedFile);
		
		browser.getIntent().putExtra("com.fenlerel.office.fb.controler_type", 2);
		// After a click in the root list, moving to a different folder resets the history.
		// Reopening the same folder only clears the checked row, and the refresh after navigation
		// checks it again.
		if(fileListSelected)
		{
			if(browser.currentUri.equals(lastUri) == false)
				resetHistory();
			else
				fileList.clearChoices();	
			fileListSelected = false;
		}
		recentClicked = false;
	}
	

	@Override
	public void onAdsLoaded(AdLoader.AdInfo[] ads)
	{
		// Clearing recentLoader means onDestroy does not detach a listener from a loader that has
		// already finished.
		recentEntries = ads;
		recentLoader = null;

		// The adapter is set inside runOnUiThread because the list view must be changed on the UI
		// thread.
		browser.runOnUiThread(new Runnable() {
			public void run()
			{
				populateRecentList();
			}
		});
	}

	@Override
	public boolean handleBack(boolean haveChild)
	{
		boolean b = false;
		
		Pair2<String, String> e = peekHistory();
		
		if(e.first.equals("root://") == false)
		{
			popHistory();
			openHistoryEntry(e);
			b = true;
		}
		
		return b;
	}

	@Override
	public void onPendingFileReady(String path)
	{
		// The posted runnable checks pendingPath again, because onResume may already have opened
		// and cleared it. While paused, the path waits for onResume.
		pendingPath = path;

		browser.runOnUiThread(new Runnable() {
			public void run()
			{
				if(paused==false && pendingPath != null)
				{
					openPendingFile();
				}				
			}
		});
	}

	@Override
	public boolean onPathChangeShort(String path)
	{
		final Handler h = browser._handler;
		// Each call posts its own runnable after 500 ms, so several quick changes cause several
		// rebuilds.
		h.postDelayed(new Runnable() {
			public void run()
			{
				populateFileList();
			}
		}, 500);

		return super.onPathChangeShort(path);
	}

	@Override
	public boolean onPathChangeLong(String path)
	{
		final Handler h = browser._handler;
		// Same as onPathChangeShort, but the rebuild waits 2000 ms.
		h.postDelayed(new Runnable() {
			public void run()
			{
				populateFileList();
			}
		}, 2000);

		return super.onPathChangeLong(path);
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		String path = null;

		Intent startIntent = browser.getIntent();
		if(startIntent != null)
			path = startIntent.getDataString();
		if(path==null)
		{
			// load last folder
			SharedPreferences prefs = browser.getSharedPreferences("com.fenlerel.office.FileBrowserV11Controler", Context.MODE_PRIVATE);
			path = prefs.getString("lastFolder", null);
			if(path == null)
				path = "new://";
		}
		// The chosen path is put into the saved state when restoring, or into the intent extras on
		// a fresh start, so it is in place before super.onCreate runs.
		if(icicle != null)
		{
			icicle.putString("path", path);
		}
		else
		{
			browser.getIntent().putExtra("path", path);
		}
		super.onCreate(icicle);
		
		// Restore the ratio of the split view
		getSplitView().setBaseMaxRatio(0.5f);
		getSplitView().restoreRatio("fbSplitViewSize");

		fileList = (ListView)browser.findViewById(R.id.file_list);
		fileList.setOnItemClickListener(this);		

		recentList = (ListView)browser.findViewById(R.id.recent_list);
		recentList.setOnItemClickListener(this);		
	
		populateFileList();
		
		skipNextReload = true;
		
		// Picker mode skips both register flows, the storage monitor and the loader.
		// DefaultRegisterFlow is also skipped when the page is restored from saved state.
		if(!browser.isPickerAction)
			browser.enqueueTask((FileBrowserListener)new MailRegisterFlow());
		if(icicle == null && !browser.isPickerAction)
			browser.enqueueTask((FileBrowserListener)new DefaultRegisterFlow());
		
		if(!browser.isPickerAction)
		{
			storageMonitor = new ExternalStorageMonitor(browser);
			storageMonitor.setListener(this);
		}
		
		if(!browser.isPickerAction)
		{
			recentLoader = new AdLoader(browser);
			recentLoader.startLoading(this);
		}
	}

	@Override
	public void onDestroy()
	{
		// Detaching the listeners keeps late callbacks from reaching a destroyed page.
		if(storageMonitor != null)
			storageMonitor.setListener(null);
		if(recentLoader != null)
			recentLoader.setListener(null);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Clicks are ignored while busy. The flags are set before openEntry so that onOpened can
		// tell which list started the navigation.
		if(busy) return;

		fileListSelected = parent == fileList; 
		recentClicked = parent == recentList; 

		if(fileListSelected || recentClicked)
		{
			Object o = parent.getItemAtPosition (position);
			FileBrowser.FileItem fi = (FileBrowser.FileItem) o;
			openEntry(fi.file);	
		}
		else
		{
			super.onItemClick(parent, view, position, id);
		}
	}
	
	@Override
	public void onPause()
	{
		paused = true;
		
		// Passes a null listener, which pairs with onResume passing this page.
		VolumeManager.startMonitoring(null, null, false);

		SharedPreferences prefs = browser.getSharedPreferences("com.fenlerel.office.FileBrowserV11Controler", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored under lastFolder, which onCreate reads when the intent has no data; commit writes
		// synchronously.
		editor.putString("lastFolder", browser.currentUri.toString());
		editor.commit();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		paused = false;
		if(pendingPath != null)
			openPendingFile();

		// Rebuilds the root list on every resume except the first one after onCreate, or when the
		// browser sets skipFirstReload.
		if(skipNextReload)
			skipNextReload = false;
		else if(!browser.skipFirstReload)
			populateFileList();
		
		VolumeManager.startMonitoring(this, browser, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if(browser.hasIntentData)
		{
			VersionCompatibilityUtils.getInstance().applyWindowFlags(browser, true);
		}
	}
	
	@Override
	public int getMenuResId()
	{
		return R.menu.file_browser_menu;
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.file_browser_page;
	}

	@Override
	public void onNavigationFinished()
	{
		super.onNavigationFinished();
		
		Handler h = this.browser._handler;
		h.removeCallbacks(refreshRunnable);
		h.post(refreshRunnable);
	}

	public boolean isSideBarEnabled()
	{
		return false;
	}

	@Override
	public void onVolumesChanged()
	{
		// Both the root list and the browser contents are reloaded on the UI thread, because a
		// volume change can alter which roots exist.
		browser.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				populateFileList();
				browser.reload();
			}
		});		
	}
}
