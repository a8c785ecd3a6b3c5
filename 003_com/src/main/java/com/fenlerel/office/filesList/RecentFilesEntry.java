package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.FileBrowser;

public class RecentFilesEntry extends IntentEntry
{
    public RecentFilesEntry(String name, int iconId, CharSequence subtitle)
    {
        super(name, iconId, "rf://", subtitle, AppLayouts.shortcut_entry);
    }

    @Override
    public void open(Activity activity, OpenListener listener)
    {
        Uri uri = Uri.parse("rf://");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri,
                activity, FileBrowser.class);
        listener.onOpened(intent, null);
    }
}
