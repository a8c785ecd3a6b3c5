package com.fenlerel.office.filesList;

import com.fenlerel.office.ActivityHost;

/**
 * A list entry as the paste and the online accounts use it: besides what the list shows, it can
 * be deleted in the background and knows its id on the server.
 */
public interface FileCallbacks extends FileListEntry
{
	/**
	 * The outcome of deleting an entry in the background.
	 */
	public interface DeleteCallback
	{
		void onDeleted(FileCallbacks entry);
		void onDeleteFailed(Throwable error);
		void onDeleteCancelled();
	}

	/**
	 * Passed to the blocking delete, which reports by returning or throwing.
	 */
	public interface UnlinkCallback
	{
	}

	/**
	 * Deletes the entry at once, on the calling thread; failures are thrown.
	 */
	void delete(ActivityHost host, UnlinkCallback callback);

	/**
	 * The entry's id on the server, null for an entry that has none.
	 */
	String getRemoteId();
}
