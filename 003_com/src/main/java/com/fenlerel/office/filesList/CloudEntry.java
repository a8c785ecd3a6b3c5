package com.fenlerel.office.filesList;

/**
 * The cloud storage entry at the end of the account list; opening it offers to add an account.
 */
public class CloudEntry extends DirectoryEntry
{
    public CloudEntry(String name, int iconId)
    {
        super(name, iconId);
    }
}
