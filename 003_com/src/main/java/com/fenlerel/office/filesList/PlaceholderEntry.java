/*
 * Makes a named directory row with no icon that uses the placeholder layout.
 */
package com.fenlerel.office.filesList;

import com.fenlerel.office.AppResources.AppLayouts;

public class PlaceholderEntry extends DirectoryEntry
{
    public PlaceholderEntry(String name)
    {
        super(name, 0);
        setLayoutResource(AppLayouts.placeholder_entry);
    }
}
