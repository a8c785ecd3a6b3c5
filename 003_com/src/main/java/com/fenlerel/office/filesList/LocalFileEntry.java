/*
 * Specialises a local file row so that opening first checks read access, and loading and deleting
 * act on the recent-files list. load drops the entry's URI from recent files and then reports the
 * entry itself as loaded. The ActivityHost delete overload removes the file or folder from storage
 * instead. The row reports itself as locked, not hidden and not pinned.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.recentFiles.RecentFilesClient;

import java.io.File;
import java.io.FileNotFoundException;

public class LocalFileEntry extends LocalFileItem implements FileCallbacks
{
    public LocalFileEntry(File file, int iconId)
    {
        super(file, iconId);
    }

    public LocalFileEntry(File file, Drawable iconDrawable)
    {
        super(file, iconDrawable);
    }

    @Override
    public void open(Activity activity, OpenListener listener)
    {
        // An unreadable file is reported through onError with a FileNotFoundException naming the
        // path, and super.open is never reached.
        if (_file.canRead())
            super.open(activity, listener);
        else
            listener.onError(new FileNotFoundException(getPath()));
    }

    @Override
    public void load(Context context, LoadListener listener)
    {
        // The URI is removed from recent files before the listener sees the entry; a null listener
        // just skips the callback.
        delete(context, null);
        if (listener != null)
            listener.onLoaded(this);
    }

    /**
     * The key that getKey gives for the entry of the file.
     */
    public static String fileKey(File file)
    {
        return file.getName().toLowerCase();
    }

    /**
     * Removes the file, or the folder with all it holds, from the storage.
     */
    @Override
    public void delete(ActivityHost host, UnlinkCallback callback)
    {
        deleteRecursively(_file, null, host.getContext());
    }

    @Override
    public String getRemoteId()
    {
        return null;
    }

    @Override
    public void delete(Context context, CompletionCallback c)
    {
        // Only sends a removal of this entry's URI string to the recent-files list; nothing on
        // storage is touched here.
        RecentFilesClient.sendRemove(context, getUriString());
    }

    /*************************Start Virtual**************************/

    @Override
    public boolean isHidden()
    {
        return false;
    }

    @Override
    public int getItemCount()
    {
       // Returns the AppStrings.file_title resource id.
       return AppStrings.file_title;
    }

    @Override
    public CharSequence getDescription()
    {
        // The parent folder path, or null when the File has no parent part.
        return _file.getParent();
    }

    @Override
    public boolean isPinned()
    {
        return false;
    }

    /*************************End Virtual**************************/

    @Override
    public int getPriority() 
    {
        return 1;
    }

    @Override
    public boolean isLocked()
    {
        return true;
    }
}
