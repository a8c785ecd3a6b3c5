package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.office.FileBrowser;

/**
 * The Home entry of the root list: opens the given browser location (the new-document screen).
 */
public class HomeEntry extends IntentEntry
{
    private final String location;

    public HomeEntry(String name, int iconId, CharSequence subtitle, String location, int layoutId)
    {
        super(name, iconId, location, subtitle, layoutId);
        this.location = location;
    }

    @Override
    public void open(Activity activity, OpenListener listener)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location), activity, FileBrowser.class);
        listener.onOpened(intent, null);
    }
}
