/*
 * Implements the My Documents shortcut. It reads the folder path saved in the 'my_documents'
 * preferences, or the configured default, and opens it in FileBrowser. When the path is absent or
 * missing, it walks the user through choosing one as a chain of callbacks: startLoading shows
 * progress while EnumerateFilesConnection suggests a path, showFolderDialog asks the user to
 * confirm or edit it, Browse launches FileBrowser for a result, and confirmFolderCreation asks
 * before creating a missing folder. applyFolder ends the chain by saving the path and, when open
 * started the chain, answering the stored openListener. That listener is cleared after each
 * answer, so it is answered at most once.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.fenlerel.AppConfig;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.ActivityResultHandler;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.ui.EnumerateFilesConnection;
import com.fenlerel.office.ui.TextInputDialog;
import com.fenlerel.office.ui.ValidatingTextDialog;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class MyDocumentsEntry extends IntentEntry implements DialogInterface.OnCancelListener,
    DialogInterface.OnDismissListener, ActivityResultHandler.ResultCallback,
    EnumerateFilesConnection.EnumerationCallback, TextInputDialog.InputListener, TextInputDialog.InputValidator
{
    /**
     * Used for dialogs, preferences and launching the folder browser; Browse works only when it
     * implements ActivityResultHandler, otherwise the chain reports failure.
     */
    Activity activity;
    /**
     * Path produced by the last enumeration, set before posting to the UI thread so the posted
     * Runnable can read it.
     */
    String _path;
    /**
     * Caller waiting for the result of open; stays null when the chain was started by openOrLoad,
     * and is cleared once answered.
     */
    OpenListener openListener;
    private ProgressDialog progressDialog;
    private AlertDialog storageDialog;
    private AlertDialog createDialog;
    /**
     * Set when a dialog is cancelled and reset by startLoading; checked before showing the folder
     * prompt after enumeration.
     */
    private boolean cancelled;
    /**
     * Path last shown in the folder prompt, used as the starting point for Browse and restored
     * when browsing returns without OK.
     */
    private String pendingPath;

    public MyDocumentsEntry(String name, int type, CharSequence description, Activity activity)
    {
        super(name, type, null, description, AppLayouts.list_item_two_lines);
        this.activity = activity;
    }

    /**
     * A saved preference under 'fodler' wins. AppConfig.defaultDocumentsPath is used only when
     * nothing is saved, and its folder is created if it lies on mounted external storage. Returns
     * null when neither is set.
     */
    public static String getMyDocumentsPath(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("my_documents", 0);
        String path = prefs.getString("fodler", null);

        if (path == null && AppConfig.defaultDocumentsPath != null)
        {
            path = AppConfig.defaultDocumentsPath;
            File file = new File(path);
            if (!file.exists())
            {
                if (FileUtils.isOnExternalStorage(path) && FileUtils.isExternalStorageMounted())
                    file.mkdirs();
            }
        }

        return path;
    }

    /**
     * A missing folder with create false leads to a confirmation dialog instead. With create true,
     * a failed mkdirs shows a toast and reopens the prompt. Neither case saves anything.
     */
    private void applyFolder(String path, boolean create)
    {
        File f = new File(path);
        if (!f.exists())
            if (create)
            {
                if (!f.mkdirs())
                {
                    Toast.makeText(activity, AppStrings.create_folder_failed, Toast.LENGTH_SHORT).show();
                    showFolderDialog(path);
                    return;
                }
            }
            else
            {
                confirmFolderCreation(path);
                return;
            }
        try
        {
            // The canonical path is preferred; the absolute path is the fallback when
            // canonicalizing fails and may still contain '.' parts.
            path = f.getCanonicalPath();
        }
        catch (IOException e1)
        {
            path = f.getAbsolutePath();
        }

        // Strips trailing '/.' segments, e.g. '/sdcard/Docs/./.' becomes '/sdcard/Docs', and maps
        // a bare '/..' to the root.
        while (path.endsWith("/."))
            path = path.substring(0, path.length() - 2);

        if (path.equals("/.."))
            path = "/";

        path = FileUtils.normalizePath(path);

        SharedPreferences prefs = activity.getSharedPreferences("my_documents", 0);
        // commit writes synchronously, so a later getMyDocumentsPath already sees the new folder.
        prefs.edit().putString("fodler", path).commit();

        // The waiting caller receives a FileBrowser view intent for the saved path, or
        // SDCardMissingException if the folder is not there, and is then cleared.
        if (openListener != null)
        {
            if (f.exists())
            {
                Uri uri = Uri.parse("file://" + path);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri, activity, FileBrowser.class);
                openListener.onOpened(intent, null);
            }
            else
                openListener.onError(new SDCardMissingException());
            openListener = null;
        }
    }

    /**
     * Message shown by the text dialog when isValid rejects the input.
     */
    @Override
    public String getErrorMessage()
    {
        return activity.getString(AppStrings.invalid_folder_name);
    }

    /**
     * Remembers the path for Browse and shows the editable prompt, with this object as both input
     * listener and validator.
     */
    private void showFolderDialog(String initialPath)
    {
        pendingPath = initialPath;
        ValidatingTextDialog dialog = new ValidatingTextDialog(activity, 0,
                this, this, AppStrings.my_documents, AppStrings.my_documents_folder_prompt, initialPath, AppStrings.browse);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Without an ActivityResultHandler the chosen folder cannot be received, so this falls back to
     * onEnumerationFailed. Request code 1000 is matched in onActivityResult.
     */
    private void browseForFolder(String initPath)
    {
        if (!(activity instanceof ActivityResultHandler))
        {
            onEnumerationFailed();
            return;
        }

        Intent intent = new Intent(activity, FileBrowser.class);
        intent.putExtra("path", "file://" + initPath);
        intent.putExtra("com.fenlerel.office.fb.controler_type", 4);
        intent.putExtra("com.fenlerel.office.fb.resolveMyDocsTitle", false);

        ((ActivityResultHandler) activity).setResultCallback(this);
        activity.startActivityForResult(intent, 1000);
    }

    /**
     * Closing the prompt without confirming answers the pending caller with onCancelled.
     */
    @Override
    public void onInputCancelled(int which)
    {
        if (openListener != null)
        {
            openListener.onCancelled();
            openListener = null;
        }
    }

    @Override
    public void onNeutralClicked(int id)
    {
        browseForFolder(pendingPath);
    }

    /**
     * Each trimmed path segment must pass checkFileName, and the path must not name an existing
     * non-folder. For '/sdcard/My Docs' the split gives '', 'sdcard' and 'My Docs'; the leading
     * empty token is skipped because the path starts with the separator.
     */
    @Override
    public boolean isValid(int id, String path)
    {
        String[] tokens = path.split(File.separator);

        for (int i = path.startsWith(File.separator) ? 1 : 0; i < tokens.length; i++)
            if (FileUtils.checkFileName(tokens[i].trim()) != 0)
                return false;

        // Any exception from the file checks counts as invalid input.
        try
        {
            File file = new File(path);
            return !file.exists() || file.isDirectory();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * May arrive off the UI thread, so dialog work is posted to it; a null result falls back to
     * the Documents folder on external storage.
     */
    @Override
    public void onEnumerationResult(String path)
    {
        if (path == null)
            _path = Environment.getExternalStorageDirectory().getPath() + "/Documents";
        else
            _path = path;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // A cancelled progress dialog means no folder prompt appears once enumeration
                // finishes.
                if (!cancelled)
                    showFolderDialog(_path);
            }
        });
    }

    /**
     * Confirmed input is applied without auto-creating, so a missing folder first asks for
     * confirmation.
     */
    @Override
    public void onInputConfirmed(int which, String path)
    {
        applyFolder(path, false);
    }

    /**
     * Yes retries applyFolder with creation allowed, and No returns to the prompt with the same
     * path. Cancelling goes through onCancel, which answers the caller with onCancelled.
     */
    private void confirmFolderCreation(final String path)
    {
        AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(activity);
        builder.setTitle(getEntryName());
        builder.setMessage(activity.getString(AppStrings.create_folder_confirm, path));
        builder.setPositiveButton(AppStrings.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                applyFolder(path, true);
            }
        });

        builder.setNegativeButton(AppStrings.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showFolderDialog(path);
            }
        });

        createDialog = builder.create();
        createDialog.setOnDismissListener(this);
        createDialog.setOnCancelListener(this);
        createDialog.show();
    }

    /**
     * Reports a plain IOException to the pending caller; browseForFolder also uses this when
     * browsing is impossible.
     */
    @Override
    public void onEnumerationFailed()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (openListener != null)
                {
                    openListener.onError(new IOException());
                    openListener = null;
                }
            }
        });
    }

    /**
     * cancelled is reset before enumeration starts, so an earlier cancel does not suppress this
     * run's result.
     */
    public void startLoading()
    {
        progressDialog = ProgressDialog.show(activity, getEntryName(), activity.getText(AppStrings.locating_documents), true, false);
        progressDialog.setOnDismissListener(this);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);

        cancelled = false;

        EnumerateFilesConnection con = new EnumerateFilesConnection();
        con.start(activity, this);
    }

    /**
     * Unlike open, this shows the prompt at once when a path is known and registers no listener,
     * so a confirmed folder is only saved.
     */
    public void openOrLoad()
    {
        String path = getMyDocumentsPath(activity);
        if (path != null)
            showFolderDialog(path);
        else
            startLoading();
    }

    /**
     * When a path is saved, an existing folder opens immediately. A path on unmounted external
     * storage fails with SDCardMissingException. Any other missing folder shows a notice whose
     * dismissal, in onDismiss, starts the search for a new one. With no path the search starts at
     * once.
     */
    @Override
    public void open(Activity activity, OpenListener c)
    {
        String path = getMyDocumentsPath(activity);
        if (path != null)
        {
            File file = new File(path);
            if (file.exists())
            {
                Uri uri = Uri.parse("file://" + path);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri, activity, FileBrowser.class);
                c.onOpened(intent, null);
            }
            else if (FileUtils.isOnExternalStorage(path) && !FileUtils.isExternalStorageMounted())
                c.onError(new SDCardMissingException());
            else
            {
                openListener = c;
                AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(activity);
                builder.setTitle(getEntryName());
                builder.setMessage(AppStrings.my_documents_folder_missing);
                builder.setNeutralButton(AppStrings.ok, null);

                storageDialog = builder.create();
                storageDialog.setOnDismissListener(this);
                storageDialog.show();
            }
        }
        else
        {
            openListener = c;
            startLoading();
        }
    }

    /**
     * Null when no folder is saved or configured.
     */
    @Override
    public String getUriString()
    {
        String path = getMyDocumentsPath(activity);
        if (path != null)
            return "file://" + path;
        return null;
    }

    /**
     * OK with a data uri reopens the prompt with the chosen path, a non-OK result reopens it with
     * pendingPath, and OK without data shows nothing. The result callback is unregistered in every
     * case for request 1000.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1000)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null && data.getData() != null)
                    showFolderDialog(data.getData().getPath());
            }
            else
                showFolderDialog(pendingPath);

            ((ActivityResultHandler) activity).setResultCallback(null);
        }
    }

    /**
     * Shared by the progress dialog and the create confirmation; sets cancelled so a late
     * enumeration result is ignored.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        cancelled = true;

        if (openListener != null)
        {
            openListener.onCancelled();
            openListener = null;
        }
    }

    /**
     * Android also dismisses a cancelled dialog, so the progress reference is cleared either way.
     * Dismissing the missing-folder notice moves on to locating a new folder.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (dialog == progressDialog)
            progressDialog = null;
        else if (dialog == storageDialog)
        {
            storageDialog = null;
            startLoading();
        }
        else if (dialog == createDialog)
            createDialog = null;
    }
}
