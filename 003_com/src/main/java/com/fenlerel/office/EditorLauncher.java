/*
 * Launches a document editor activity and handles crash-recovery copies of documents that were
 * open before. On create it picks one of three paths from the intent action: show the list of
 * recoverable documents, start a new document, or open a URI through `DocumentRecoveryManager`,
 * which maps each document to a temp directory claimed by one task. Depending on that record it
 * launches the editor for result, asks whether to recover, shows the storage status, or points to
 * the task that already owns the document. The editor's result decides whether the temp directory
 * is discarded or kept for recovery. The listener classes, dialogs 1 to 4 and saved state all
 * share the fields below.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.TaskLauncher;
import com.fenlerel.office.util.UriUtils;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditorLauncher extends Activity
{
    /**
     * Task that already holds the document's temp directory; the "other task" dialog (id 1)
     * switches to it.
     */
    private int otherTaskId;
    /**
     * Temp directory record behind the recovery question (dialog 2) and the storage status dialog
     * (dialog 4); it is saved across recreation by its temp path only.
     */
    private DocumentRecoveryManager.TempDirInfo otherRecovery;
    /**
     * Entries shown by the recovery list dialog (id 3), which builds its adapter from this list.
     */
    private ArrayList<DocumentRecoveryManager.RecoveryData> recoveryList;
    /**
     * Temp path of the editor started for result, non-null from launch until `onActivityResult`
     * handles request 0.
     */
    private String launchedTempPath;
    /**
     * Set while a launched editor's result is still owed, so that `onResume` can act as if the
     * editor was cancelled.
     */
    private boolean pendingResult;

    protected void recoverDocument(DocumentRecoveryManager.TempDirInfo recovery)
    {
        assert(recovery != null);

        String tempPath = recovery.getTempPath();
        Uri originalUri = recovery.getOriginalUri();
        String tempDir = FileUtils.getExternalStoragePath();
        // A new document relaunches with the new-document actions, any other with the plain view
        // or recover actions.
        boolean newFile = recovery.isNewFile();

        // The document lives on external storage, which is not available right now
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
            (tempPath.startsWith(tempDir) ||
            (((originalUri != null) && (UriUtils.isFileUri(originalUri))) && originalUri.getPath().startsWith(tempDir))))
        {
            showRecoveryStatusDialog(recovery);
        }
        else
        {
            // A record that never got as far as loading has nothing worth recovering, so its temp
            // contents are cleared and the document is opened afresh. A loaded one is handed to
            // the editor with a recover action.
            if (!recovery.isLoaded())
            {
                clearTempFile(tempPath);
                launchEditor(newFile ? "com.fenlerel.office.Intent.NEW_DOCUMENT" : "android.intent.action.VIEW", originalUri, recovery.getActivityClass(), tempPath);
            }
            else
                launchEditor(newFile ? "com.fenlerel.office.Intent.RECOVER_NEW_DOCUMENT" : "com.fenlerel.office.Intent.RECOVER_DOCUMENT", originalUri, recovery.getActivityClass(), tempPath);
        }
    }

    protected void launchEditor(String action, Uri uri, Class<?> cls, String tempPath)
    {
        Intent intent = new Intent(action, uri, this, cls);
        // All incoming extras are forwarded, then the temp path is added on top, so a `TEMP_PATH`
        // extra on the caller's intent is overridden.
        intent.putExtras(getIntent());
        intent.putExtra("com.fenlerel.office.TEMP_PATH", tempPath);
        // Recorded before starting so that `onPause` can already mark a result as pending. Request
        // code 0 is the one `onActivityResult` matches.
        launchedTempPath = tempPath;
        startActivityForResult(intent, 0);
    }

    protected void showOtherRecoveryDialog(DocumentRecoveryManager.TempDirInfo info)
    {
        assert(info != null);

        if (info != null)
        {
            otherRecovery = info;
            showDialog(2);
        }
    }

    protected void showRecoveryStatusDialog(DocumentRecoveryManager.TempDirInfo info)
    {
        assert(info != null);

        if (info != null)
        {
            // Removing first makes `onCreateDialog` run again, so the message matches the current
            // storage state (shared or unavailable) instead of a cached dialog.
            removeDialog(4);
            otherRecovery = info;
            showDialog(4);
        }
    }

    protected void openRecoveredFile(String tempPath)
    {
        DocumentRecoveryManager.TempDirInfo info = DocumentRecoveryManager.getTempDirInfo(this, tempPath);
        recoverDocument(info);
    }
    
    protected void handleLaunchAction(String action)
    {
		// A missing extra gives -1, which matches no running pid, so the wait loop below ends on
		// its first pass.
		int waitProc = getIntent().getIntExtra("wait_for_proccess", -1);
		if(waitProc != 0)
		{
			// Wait up to a second for the given process to go away
			long t = System.currentTimeMillis();
			ActivityManager actMgr = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			// Busy-polls the process list until the pid is no longer listed or 1000 ms have
			// passed. For example, a pid still listed at 999 ms loops once more, and at 1000 ms
			// the loop exits anyway.
			while(true)
			{
				List<ActivityManager.RunningAppProcessInfo> list = actMgr.getRunningAppProcesses();
				boolean found = false;
				for(ActivityManager.RunningAppProcessInfo rpi : list)
				{
					if(rpi.pid == waitProc)
					{
						found = true;
						break;
					}
				}
				if(!found || System.currentTimeMillis() - t >= 1000)
					break;
			}
		}
		Uri uri = getIntent().getData();
		
        try
        {
            // Finding, creating and claiming the temp directory run in one transaction, so the
            // lookup and the claim are committed together or not at all.
            DocumentRecoveryManager.beginTransaction(this);
            try
            {
                String tempPath = DocumentRecoveryManager.findTempPath(this, uri);
				// No record exists for this URI, so a temp directory is created from the URI path,
				// registered with this editor class, and the editor is launched directly.
				if(tempPath == null)
				{
					File tempDir = TempFileFactory.createTempFileManager(this, uri.getPath(), false).getTempDir();
					tempPath = tempDir.getPath();
					DocumentRecoveryManager.addTempDir(this, tempPath, uri, getEditorClass(), false);
					launchWithTempPath(tempPath);
				}
				else
				{
					// The claim returns the task that owns the directory. Only when that is this
					// task may it be recovered or reopened here.
					int taskId = DocumentRecoveryManager.claimTempDirTask(this, tempPath);
					if(taskId == getTaskId())
					{
						DocumentRecoveryManager.TempDirInfo info = DocumentRecoveryManager.getTempDirInfo(this, tempPath);
						assert(info != null);
						// A loaded record means an earlier session had the document open, so the
						// user is asked whether to recover it (dialog 2).
						if(info.isLoaded())
						{
							showOtherRecoveryDialog(info);
						}
						else
							recoverDocument(info);
					}
					else
					{
						// Launches from the recent-files widget jump straight to the owning task
						// without asking.
						if(getIntent().hasExtra("com.fenlerel.office.recentFiles.widget.calledfrom"))
						{
							TaskLauncher.switchToTask(this, taskId);
							finish();
						}
						else
							showOtherTaskDialog(taskId);
					}
				}

                // Reached only when nothing above threw, so the transaction is committed; the
                // finally block ends it either way.
                DocumentRecoveryManager.markTransactionSuccessful(this);
            }
            finally
            {
                DocumentRecoveryManager.endTransaction(this);
            }		
        }
        catch (Exception e)
        {
            // Any failure, including an exception thrown from the transaction calls themselves, is
            // reported in a dialog and the activity stays open.
            ErrorDialogs.reportError(this, e, (File)null, (String)null);
        }
	}
	
	protected void launchWithTempPath(String tempPath)
	{
		Intent intent = getIntent();
		// Reuses the incoming action and data, so the editor sees the same request this launcher
		// received.
		launchEditor(intent.getAction(), intent.getData(), getEditorClass(), tempPath);
	}

    protected void discardTempFile(String tempPath)
    {
		// A null path is ignored. Otherwise the contents are cleared, the record is dropped, and
		// only then is the directory removed, so the record is gone before its directory
		// disappears.
		if(tempPath != null)
		{
			TempFileManager tfm = TempFileFactory.getTempFileManager(tempPath);
			tfm.clear();
			DocumentRecoveryManager.removeTempDir(this, tempPath);
			tfm.remove();
		}
    }

    protected void clearTempFile(String tempPath)
    {
        // Empties the temp directory but keeps its record and the directory itself for reuse.
        TempFileManager tfm = TempFileFactory.getTempFileManager(tempPath);
        tfm.clear();
    }

    protected void showOtherTaskDialog(int taskId)
    {
        otherTaskId = taskId;
        showDialog(1);
    }

    protected void showRecoveryList(ArrayList<DocumentRecoveryManager.RecoveryData> recoveryList)
    {
        assert(recoveryList != null);

        if (recoveryList != null)
        {
            // Forces dialog 3 to be rebuilt so its adapter wraps the new list rather than a stale
            // one.
            removeDialog(3);
            this.recoveryList = recoveryList;
            showDialog(3);
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Request 0 is the editor started by `launchEditor`. The other request codes go to the
        // superclass.
        if (requestCode == 0)
        {
            assert(launchedTempPath != null);

            // An OK result means the editor is done with the document, so its temp data is
            // discarded.
            if (resultCode == Activity.RESULT_OK)
            {
                discardTempFile(launchedTempPath);
                finish();
            }
            else
            {
                DocumentRecoveryManager.TempDirInfo info = DocumentRecoveryManager.getTempDirInfo(this, launchedTempPath);
                // After a non-OK result, a loaded document keeps its temp data. The claim is
                // released so the entry can show up in the recovery list; a document that never
                // loaded is discarded.
                if ((info != null) && info.isLoaded())
                {
                    DocumentRecoveryManager.releaseTempDir(this, launchedTempPath);
                    showRecoveryListOrFinish();
                }
                else
                {
                    discardTempFile(launchedTempPath);
                    finish();
                }
            }

            // Clearing both fields stops `onResume` from delivering a second, synthetic result.
            launchedTempPath = null;
            pendingResult = false;
        }
        else
			super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Fields are restored before `super.onCreate` so that dialogs rebuilt from saved state
        // find `recoveryList` and `otherRecovery` already set.
        if (savedInstanceState != null)
        {
            otherTaskId = savedInstanceState.getInt("other_task_id");
            String otherTempDirPath = savedInstanceState.getString("other_temp_dir_path");
            if (otherTempDirPath != null)
            {
                otherRecovery = DocumentRecoveryManager.getTempDirInfo(this, otherTempDirPath);
                assert(otherRecovery != null);
            }
            recoveryList = (ArrayList<DocumentRecoveryManager.RecoveryData>)savedInstanceState.getSerializable("recovery_dirs");
            launchedTempPath = savedInstanceState.getString("launched_temp_dir_path");
            // A saved launch path means the editor's result was still owed when the state was
            // saved.
            if (launchedTempPath != null)
            {
                pendingResult = true;
            }
        }

        super.onCreate(savedInstanceState);

		// Only a fresh create dispatches the action. A recreated instance carries on from its
		// saved fields and any pending result.
		if(savedInstanceState == null)
		{
	        String action = getIntent().getAction();
            try
            {
                if (action.equals("com.fenlerel.office.Intent.SHOW_RECOVERY_LIST"))
                    showRecoveryListOrFinish();
                else if (action.equals("com.fenlerel.office.Intent.NEW_DOCUMENT"))
                    createNewDocument();
                else
                    handleLaunchAction(action);
            }
            catch (SQLiteException e)
            {
                ErrorDialogs.reportError(this, e, (File)null, (String)null);
            }
            catch (DocumentRecoveryManager.TempDirInUseException e)
            {
                ErrorDialogs.reportError(this, e, (File)null, (String)null);
            }
		}
    }

    /**
     * Answers the "already open in another task" dialog. Yes switches to that task; any button or
     * a cancel finishes this launcher.
     */
    class OtherTaskListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
    {
        public void onCancel(DialogInterface dialog)
        {
            finish();
        }

        public void onClick(DialogInterface dialog, int which)
        {
			if(which == DialogInterface.BUTTON_POSITIVE)
	            TaskLauncher.switchToTask(EditorLauncher.this, otherTaskId);
            finish();
        }
    }
    
    /**
     * Shared by the recovery question (dialog 2) and the storage status dialog (dialog 4).
     * Cancelling releases the claim on the temp directory before finishing.
     */
    class RecoveryDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
    {
        public void onCancel(DialogInterface dialog)
        {
            assert(otherRecovery != null);

            if (otherRecovery != null)
                DocumentRecoveryManager.releaseTempDir(EditorLauncher.this, otherRecovery.getTempPath());

            finish();
        }

        public void onClick(DialogInterface dialog, int which)
        {
            assert(otherRecovery != null);

            if (otherRecovery != null)
            {
				// Yes recovers, and for dialog 4 "retry" is the positive button, so it re-checks
				// storage in `recoverDocument`. No clears the temp copy and opens the document
				// afresh in the same directory.
				if(which ==  DialogInterface.BUTTON_POSITIVE)
				{
					recoverDocument(otherRecovery);
				}
				else
				{
					String tempPath = otherRecovery.getTempPath();
					clearTempFile(tempPath);
					launchWithTempPath(tempPath);
				}
			}
        }
    }

	/**
	 * Discards an entry only if this task wins the claim. A directory owned by another task is
	 * left in place, and database errors are swallowed, printing only in debug builds.
	 */
	private void removeRecovery(DocumentRecoveryManager.RecoveryData rd)
	{
		String tempPath = rd._tempPath;
		try
		{
			if (getTaskId() == DocumentRecoveryManager.claimTempDirTask(EditorLauncher.this, tempPath))
                discardTempFile(tempPath);
		}
		catch (SQLiteException e)
		{
			if (DebugFlags.DEBUG)
				e.printStackTrace();
		}
	}
	
    /**
     * Drives the recovery list dialog: "discard all", tapping an entry, and the per-entry
     * open/delete context menu.
     */
    class RecoveryListListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener
    {
        public void onCancel(DialogInterface dialog)
        {
            finish();
        }

        public void onClick(DialogInterface dialog, int which)
        {
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				// Goes through the list this dialog was built from; entries deleted through the
				// context menu also leave the adapter.
				int size = recoveryList.size();
				for(int i = 0; i < size; i++)
				{
					DocumentRecoveryManager.RecoveryData rd = recoveryList.get(i);
					
					removeRecovery(rd);
				}
	            finish();
	        }
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
        {
            // The list is closed before the claim, so a refused claim leaves only the message on
            // screen.
            dismissDialog(3);

            String tempPath = ((DocumentRecoveryManager.RecoveryData)adapterView.getItemAtPosition(pos))._tempPath;
            try
            {
                if (getTaskId() == DocumentRecoveryManager.claimTempDirTask(EditorLauncher.this, tempPath))
                    openRecoveredFile(tempPath);
                else
                    ErrorDialogs.showMessage(EditorLauncher.this, getString(AppResources.AppStrings.pleaseKillTheOtherTask));
            }
            catch (SQLiteException e)
            {
                ErrorDialogs.showError(EditorLauncher.this, e);
            }
        }

        public boolean onMenuItemClick(MenuItem item)
        {
            boolean result = false;

            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // The context menu info carries only the clicked row, so the list is reached through
            // that row's parent.
            AdapterView<?> adapterView = (AdapterView<?>)menuInfo.targetView.getParent();
            // The position counts the header row, and `getItemAtPosition` on the list accounts for
            // it. For example, the first entry sits at position 1 behind the header at 0.
            int pos = menuInfo.position;

            if (item.getItemId() == AppResources.AppViewIds.openRecoveryItem)
            {
                onItemClick(adapterView, null, pos, 0);
                result = true;
            }
            else if (item.getItemId() == AppResources.AppViewIds.deleteRecoveryItem)
            {
                DocumentRecoveryManager.RecoveryData rd = (DocumentRecoveryManager.RecoveryData)adapterView.getItemAtPosition(pos);
				removeRecovery(rd);
                
                Adapter adapter = adapterView.getAdapter();
                ArrayAdapter<DocumentRecoveryManager.RecoveryData> aa;
                // With a header added the list wraps the `ArrayAdapter` in a
                // `HeaderViewListAdapter`, so the inner adapter is unwrapped before removing the
                // entry.
                if(adapter instanceof HeaderViewListAdapter)
					aa = (ArrayAdapter<DocumentRecoveryManager.RecoveryData>)((HeaderViewListAdapter)adapter).getWrappedAdapter();
				else
					aa = (ArrayAdapter<DocumentRecoveryManager.RecoveryData>)adapter;
                aa.remove(rd);
                
                // Deleting the last entry leaves nothing to choose, so the dialog closes and the
                // launcher finishes.
                if (aa.isEmpty())
                {
                    dismissDialog(3);
                    finish();
                }
                result = true;
            }

            return result;
        }

        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int size;

            // Each inflated item gets this listener, so both open and delete come back to
            // `onMenuItemClick`.
            getMenuInflater().inflate(AppResources.AppMenus.recoveryContextMenu, menu);
            size = menu.size();
            for (int i = 0; i < size; i++)
                menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    /**
     * The base returns null and fails when assertions are on. Launching, creating and recovering
     * all rely on a subclass returning its editor activity class.
     */
    protected Class<?> getEditorClass()
    {
        assert(false);
        return null;
    }

    protected void showRecoveryListOrFinish()
    {
        ArrayList<DocumentRecoveryManager.RecoveryData> recoveryList = DocumentRecoveryManager.getRecoveryData(EditorLauncher.this);
        // A null list means nothing to recover, and the launcher just closes.
        if (recoveryList == null)
        {
            finish();
        }
        else
            showRecoveryList(recoveryList);
    }

    protected void createNewDocument()
    {
        // New documents get a temp directory keyed by the external storage path, the editor
        // class's simple name and `_newDoc`, since no URI exists yet.
        File tempDir = TempFileFactory.createTempFileManager(this, FileUtils.getExternalStoragePath() + this.getEditorClass().getSimpleName() + "_newDoc", false).getTempDir();

        String tempPath = tempDir.getPath();
        DocumentRecoveryManager.addTempDirWithRetry(this, tempPath, getIntent().getData(), getEditorClass());
        launchWithTempPath(tempPath);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Dialog ids: 1 other task, 2 recovery question, 3 recovery list, 4 storage status.
            // Each is created on first `showDialog` and cached until removed.
            case 1:
            {
                AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
                builder.setTitle(AppResources.AppStrings.otherTaskTitle);
                builder.setMessage(AppResources.AppStrings.otherTaskMessage);
                OtherTaskListener otl = new OtherTaskListener();
                builder.setPositiveButton(AppResources.AppStrings.yes, otl);
                builder.setNegativeButton(AppResources.AppStrings.no, otl);
                builder.setOnCancelListener(otl);
                dialog = builder.create();
                break;
            }
            case 2:
            {
                AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
                builder.setTitle(AppResources.AppStrings.recoveryTitle);
                builder.setMessage(AppResources.AppStrings.recoveryMessage);
                RecoveryDialogListener rdl = new RecoveryDialogListener();
                builder.setPositiveButton(AppResources.AppStrings.yes, rdl);
                builder.setNegativeButton(AppResources.AppStrings.no, rdl);
                builder.setOnCancelListener(rdl);
                dialog = builder.create();
                break;
            }
            case 3:
            {
                AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
                assert(recoveryList != null);
                builder.setTitle(AppResources.AppStrings.recoveryListTitle);
				RecoveryListListener rll = new RecoveryListListener();
                builder.setPositiveButton(AppResources.AppStrings.discardAll, rll);
                builder.setOnCancelListener(rll);

                Context ctx = ThemedAlertDialog.getThemedContext(EditorLauncher.this, builder);
                View view = LayoutInflater.from(ctx).inflate(AppResources.AppLayouts.list, null);
                ListView list = (ListView)view.findViewById(AppResources.AppViewIds.list);
                
                View header;

				header = LayoutInflater.from(ctx).inflate(AppResources.AppLayouts.recoveryListHeader, null);

				ArrayAdapter<DocumentRecoveryManager.RecoveryData> recoveryDataAdapter = new ArrayAdapter<DocumentRecoveryManager.RecoveryData>(ctx, AppResources.AppLayouts.simple_list_item_1, recoveryList);
         				
				// The header is not selectable, so taps on it never reach `onItemClick`.
				list.addHeaderView(header, null, false);                
                list.setOnCreateContextMenuListener(rll);
                list.setAdapter(recoveryDataAdapter);
				list.setOnItemClickListener(rll);
                builder.setView(view);

                dialog = builder.create();
                break;
            }
            case 4:
            {
                AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
                builder.setTitle(AppResources.AppStrings.recoveryTitle);

                String extStorageState = Environment.getExternalStorageState();

                // Storage shared over USB gets its own message; every other unmounted state gets
                // the generic unavailable message.
                if (Environment.MEDIA_SHARED.equals(extStorageState))
                    builder.setMessage(AppResources.AppStrings.storageSharedMessage);
                else
                    builder.setMessage(AppResources.AppStrings.storageUnavailableMessage);

                RecoveryDialogListener rdl = new RecoveryDialogListener();
                builder.setOnCancelListener(rdl);
                builder.setPositiveButton(AppResources.AppStrings.retry, rdl);

                dialog = builder.create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        // Drops all four cached dialogs so none outlive this instance.
        removeDialog(1);
        removeDialog(2);
        removeDialog(3);
        removeDialog(4);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
		super.onPause();
		// Pausing while an editor runs marks its result as owed. A real result arrives before
		// `onResume` and clears the flag.
		if(launchedTempPath != null)
	        pendingResult = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Still pending on resume means no result came back, so the editor is treated as
        // cancelled.
        if (pendingResult)
           onActivityResult(0, Activity.RESULT_CANCELED, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("other_task_id", otherTaskId);
        // Only the temp path is saved; `onCreate` looks the record up again from it.
        if (otherRecovery != null)
            outState.putString("other_temp_dir_path", otherRecovery.getTempPath());
        outState.putSerializable("recovery_dirs", recoveryList);
        outState.putString("launched_temp_dir_path", launchedTempPath);
    }
}
