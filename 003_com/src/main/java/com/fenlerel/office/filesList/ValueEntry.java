/*
 * A DirectoryEntry that also carries an integer extra, returned by getExtra, and shows with the
 * list_item_value layout.
 */
package com.fenlerel.office.filesList;

import com.fenlerel.office.AppResources.AppLayouts;

public class ValueEntry extends DirectoryEntry
{
    private int extra;

    public ValueEntry(String name, int type, int extra)
    {
        super(name, type);
        this.extra = extra;
        setLayoutResource(AppLayouts.list_item_value);
    }

    public int getExtra()
    {
        return extra;
    }
}
