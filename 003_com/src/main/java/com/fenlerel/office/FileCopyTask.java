/*
 * Copies or moves the items held in a FileClipboard into the browser's current folder on a
 * background thread; the source may be local storage, ZIP entries or an online account, and the
 * destination local storage or an account. doInBackground calls doCopy, which resolves the source
 * entries, builds a FileNode tree weighted in progress units and passes each node to the recursive
 * copyEntry. When a name conflict, an error or an upload choice needs an answer, the worker sets a
 * pending flag under lock, publishes a null progress and waits. onProgressUpdate then shows the
 * matching dialog on the UI thread, and onClick records the answer, clears the flag and wakes the
 * worker. Written entries collect in resultFiles, resultMap and createdFiles, which reach the
 * CopyListener when the task finishes or is cancelled.
 */
package com.fenlerel.office;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlerel.android.ui.ProgressLar;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.dropbox.DropBoxManager;
import com.fenlerel.gdrive.GoogleDriveFile;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.fenlerel.mediastore.MediaStoreUpdater;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.Message;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.filesList.ZipEntry2;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.search.EnumerateFilesService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * As an AsyncTask an instance runs once. The task is its own dialog click listener, upload
 * progress listener and account-listing callback, so all these paths share the fields below.
 */
public class FileCopyTask extends AsyncTask<Void, TransferState, Void> implements DialogInterface.OnClickListener, ProgressNotificationInputStream.ProgressListener, AccountFileHelper.TaskCallback
{
	/**
	 * Last error seen by the worker. It is set by onFailure during account listings, by askRetry
	 * while the error dialog is up (showErrorDialog reads it there) and by doInBackground when
	 * doCopy throws.
	 */
	private Throwable failure;
	private byte[] buffer;
	private AlertDialog progressDialog;
	private AlertDialog replaceDialog;
	private AlertDialog replaceAllDialog;
	private AlertDialog yesNoDialog;
	private String replaceMessage;
	private String replaceAllMessage;
	private String yesNoMessage;
	private AlertDialog errorDialog;
	private String errorTitle;
	private String errorTitleDirectory;

	FileBrowser browser;
	FileClipboard clipboard;
	CopyListener listener;

	/**
	 * Reused state object sent with every progress update; bytesDone and bytesTotal count progress
	 * units, not bytes.
	 */
	private TransferState progress;
	/**
	 * Span of progress units for the file being transferred, set by copyEntry before each file so
	 * onBytesRead can map a byte count into it.
	 */
	private long maxProgress;
	private long baseProgress;
	/**
	 * Guards the pending flags; the worker waits on it in the ask methods, and onClick notifies it
	 * after clearing a flag.
	 */
	Object lock = new Object();
	/**
	 * Remembered answers for the replace dialogs: 0 asks every time, 1 replaces and 2 skips; set
	 * when the apply-to-all box is checked.
	 */
	private int rememberedFileChoice = 0;
	private int rememberedDirChoice = 0;
	/**
	 * Answer to the latest conflict, read by copyEntry right after askReplace returns; set to true
	 * directly when no entry with the name exists.
	 */
	boolean overwriteAccepted = false;
	/**
	 * replacePending, namePending and errorPending are each true while the worker waits for the
	 * matching dialog; onProgressUpdate checks replace first, then error, then name.
	 */
	boolean replacePending = false;
	private boolean namePending = false;
	private boolean keepFolders = false;
	/**
	 * Remembered upload answer: 0 asks, 1 sets keepFolders to true and 2 sets it to false.
	 */
	private int rememberedChoice = 0;
	private boolean errorPending;
	private boolean retryChosen;
	String conflictName;
	private CharSequence conflictDetail;
	private boolean conflictIsDirectory;

	/**
	 * resultFiles holds new entries written into the current folder, resultMap holds entries that
	 * replaced existing ones keyed by URI string, and createdFiles holds file URIs recorded when
	 * the write of a local file that replaced an existing one fails.
	 */
	private ArrayList<FileListEntry> resultFiles;
	private Map<String, FileListEntry> resultMap;
	private Set<String> createdFiles;

	private boolean moveMode;
	private boolean sameAccount;
	/**
	 * Null for a local destination. destAccountType is the value requiresTokenRefresh returns for
	 * it: 0 matches names case-insensitively, 2 skips the destination listing entirely, and any
	 * other value matches names exactly.
	 */
	private Object destAccount;
	private int destAccountType;
	/**
	 * Entry produced by the latest copyEntry call, or null when nothing was written; callers add
	 * it to their list of new destination entries.
	 */
	private FileListEntry lastResult;
	/**
	 * Volatile because it is set on the worker thread and read on the UI thread; notifyFinished
	 * clears it so onCopyAborted is delivered at most once.
	 */
	private volatile boolean resultReady = false;

	/**
	 * Node of the source tree, built before copying so the total progress is known up front.
	 */
	private class FileNode
	{
		private FileListEntry entry;
		/**
		 * Progress weight: 1 for the entry itself, plus one unit per full 16384 bytes for a file,
		 * or the weights of all children for a folder. A 40000-byte file weighs 1 + 2 = 3, and a
		 * folder holding it and an empty file weighs 1 + 3 + 1 = 5.
		 */
		private long _size = 1;
		private FileNode[] children;
		/**
		 * Walks the whole subtree eagerly, so a listing failure throws here and stops doCopy
		 * before any item is copied. localSource selects the ZIP or file-system listing; otherwise
		 * the account manager lists the folder.
		 */
		private FileNode(FileListEntry entry, boolean localSource) throws Throwable
		{
			this.entry = entry;
			if (entry.isDirectory())
			{
				FileListEntry[] list = null;
				if (localSource)
				{
					if (entry instanceof ZipEntry2)
						list = FileListHelper.listZipEntries(browser, ((ZipEntry2)entry).getUri());
					else
						list = FileListHelper.listEntries(browser, entry.getPath(), null, null);
				}
				else
				{
					list = browser.accountManager().listFiles(entry.getUri(), FileCopyTask.this, true);
					// listFiles reports errors through onFailure instead of throwing, so the
					// shared failure field is checked right after the call.
					if (failure != null)
						throw failure;
				}
				if (list != null)
				{
					// children stays null for an empty or missing listing, which copyEntry treats
					// as nothing to recurse into; the array is filled from the last index down.
					int i = list.length;
					if (i > 0)
					{
						children = new FileNode[i];
						while (--i >= 0)
						{
							children[i] = new FileNode(list[i], localSource);
							_size += children[i]._size;
						}
					}
				}
			}
			else
			{
				// A file of unknown or zero size keeps the weight of 1.
				final long size = entry.getFileSize();
				if (size > 0)
					_size += size / 16384;
			}
		}
		private long size()
		{
			return _size;
		}
		private FileListEntry getEntry()
		{
			return entry;
		}
		private FileNode[] getChildren()
		{
			return children;
		}
	}

	public FileCopyTask(FileBrowser browser, FileClipboard clipboard, CopyListener listener)
	{
		this.browser = browser;
		this.clipboard = clipboard;
		this.listener = listener;
	}

	/**
	 * doCopy looks clipboard item strings up in this map, so they must equal these URI strings. A
	 * capacity of 2n + 1 stays above n / 0.75, so n entries never trigger a rehash.
	 */
	private Map<String, FileListEntry> loadEntriesMap(Uri baseUri) throws Throwable
	{
		final FileListEntry[] entries = browser.accountManager().listFiles(baseUri, this, true);
		if (failure != null)
			throw failure;
		Map<String, FileListEntry> nameMap = new HashMap<String, FileListEntry>(
			(entries.length << 1) + 1);
		for (FileListEntry entry : entries)
			nameMap.put(entry.getUri().toString(), entry);
		return nameMap;
	}

	// Returns bit flags: 1 = skipped or failed, 2 = destination entry written, 4 = destination already existed
	private int copyEntry(FileNode node, Uri dest, FileListEntry[] destEntries, Iterable<FileListEntry> destEntriesEx)
	{
		// Copies one node and, for folders, its subtree. The for loop reruns the whole entry when
		// the user picks retry after an error. The node's progress span runs from the current
		// bytesDone to bytesDone plus the node weight, and every attempt rewinds to its start.
		FileListEntry result = null;
		// non-zero when the destination already had an entry with the same name
		int rc = 0;
		int flags = 0;
		// true when the source was moved by renaming it
		boolean ignore = false;
		FileListEntry srcEntry = node.getEntry();
		String name = srcEntry.getFileName();
		progress.path = name;
		long bytesDone = progress.bytesDone;
		long bytesEnd = bytesDone + node.size();

		for (;;)
		{
			try
			{
				// Reset on each attempt so a retried entry does not keep the skip bit from the
				// failed try.
				flags = 0;
				progress.bytesDone = bytesDone;
				publishProgress(progress);

				if (srcEntry.isDirectory())
				{
					if (destAccount == null) // local destination
					{
						final File dir = new File(dest.getPath(), name);
						// A plain file holding the folder's name cannot be merged, so it raises a
						// message instead of a replace question; the catch below then offers retry
						// or skip.
						if (dir.isFile())
							throw new Message(browser.getString(AppStrings.error_folder_name_is_file), false, false);
						rc = dir.isDirectory() ? 1 : 0;
						if (rc != 0)
						{
							// Blocks until the user answers or a remembered folder choice applies;
							// flag 4 marks that the folder already existed.
							askReplace(true, name, browser.getFolderName(dest));
							flags = 4;
						}
						else
						{
							overwriteAccepted = true;
						}
						if (overwriteAccepted)
						{
							// A move within local storage first tries renaming the whole folder,
							// and only when no target folder exists yet. If the rename fails,
							// ignore stays false and the folder is created and filled by copying.
							if (sameAccount && moveMode && rc == 0)
								ignore = ((LocalFileItem)srcEntry).getRawFile().renameTo(dir);
							else
								ignore = false;
							// mkdir runs only for a new folder that was not renamed into place; an
							// existing folder gets the children merged into it.
							if (rc == 0 && !ignore && !dir.mkdir())
								throw new IOException();
							result = new LocalFileItem(dir, FileListHelper.getFolderType(name));
							flags |= 2;
							if (ignore)
							{
								MediaStoreUpdater.notifyMoved(((LocalFileItem)srcEntry).getRawFile().getAbsolutePath(),
									dir.getAbsolutePath(), browser);
							}
							else
							{
								MediaStoreUpdater.notifyAdded(dir.getAbsolutePath(), browser);
								final FileNode[] children = node.getChildren();
								if (children != null)
								{
									// Children of a local destination get null listings because
									// each child checks the file system directly. Masking child
									// flags with 3 keeps the skip and written bits but drops a
									// child's existed bit.
									final Uri childDest = Uri.withAppendedPath(dest, name);
									for (FileNode child : children)
									{
										flags |= copyEntry(child, childDest, null, null) & 3;
										// Throwing here lands in the catch below, where
										// isCancelled prevents a retry dialog and the entry is
										// marked skipped.
										if (isCancelled())
											throw new Throwable();
									}
								}
							}
						}
						else
						{
							flags |= 1;
						}
					}
					else // account destination
					{
						FileListEntry entry = null;
						// With type 2 no listing is consulted, so every name counts as new.
						// Otherwise names are searched first in the listing taken before copying,
						// then in entries written during this run.
						if (destAccountType != 2)
						{
							if (destEntries != null)
							{
								for (FileListEntry ce : destEntries)
								{
									final String sname = ce.getEntryName();
									if (destAccountType == 0 ?
										(name.equalsIgnoreCase(sname)) :
										(name.equals(sname)))
									{
										entry = ce;
										break;
									}
								}
							}
							if (entry == null && destEntriesEx != null)
							{
								for (FileListEntry ce : destEntriesEx)
								{
									final String sname = ce.getEntryName();
									if (destAccountType == 0 ?
										(name.equalsIgnoreCase(sname)) :
										(name.equals(sname)))
									{
										entry = ce;
										break;
									}
								}
							}
						}
						if (entry == null)
						{
							rc = 0;
							overwriteAccepted = true;
						}
						else
						{
							// An account file carrying the folder's name is an error, not a
							// replace question.
							if (!entry.isDirectory())
								throw new Message(browser.getString(AppStrings.error_folder_name_is_file), false, false);
							askReplace(true, name, browser.getFolderName(dest));
							flags = 4;
							rc = 1;
						}
						if (overwriteAccepted)
						{
							// An existing folder is reused as the merge target; otherwise getFile
							// yields the folder for this name under dest. A null result becomes an
							// error so the retry dialog appears.
							if (rc != 0)
								result = entry;
							else
								result = browser.accountManager().getFile(dest, (BaseAccount)destAccount, name);
							if (result == null)
								throw new RuntimeException();
							flags |= 2;
							final FileNode[] children = node.getChildren();
							if (children != null)
							{
								final Uri childDest = result.getUri();
								// The child folder is listed once. Children written in the
								// meantime are collected in childEntriesEx so a later child with
								// the same name sees a conflict; (childFlags & 6) == 2 holds only
								// for a child written where no entry existed, so only those are
								// added.
								final FileListEntry[] childEntries =
									browser.accountManager().listFiles(childDest, this, true);
								if (failure != null)
									throw failure;
								final LinkedList<FileListEntry> childEntriesEx = new LinkedList<FileListEntry>();
								for (FileNode child : children)
								{
									final int childFlags = copyEntry(child, childDest, childEntries, childEntriesEx);
									flags |= childFlags & 3;
									if (isCancelled())
										throw new Throwable();
									if ((childFlags & 6) == 2)
										childEntriesEx.add(lastResult);
								}
								// After the children finish, the new entries plus the earlier
								// listing go to EnumerateFilesService as this folder's listing,
								// stamped with the current time.
								childEntriesEx.addAll(Arrays.asList(childEntries));
								EnumerateFilesService.updateListing(browser, childEntriesEx,
									AccountFileHelper.getAccountPath(childDest), System.currentTimeMillis());
							}
						}
						else
						{
							flags |= 1;
						}
					}
				}
				else // !source.isDirectory()
				{
					// Sets the span that onBytesRead clamps to while this file is transferred.
					baseProgress = bytesDone;
					maxProgress = bytesEnd;
					// The subtitle is appended as an extension when it is missing: "Report" with
					// "docx" becomes "Report.docx", while "Report.docx" stays as is. The extended
					// name is then used for conflicts, the target and the result.
					String ext = srcEntry.getSubtitle();
					if (ext != null && ext.length() > 0 && !name.endsWith("." + ext))
						name += "." + ext;
					if (destAccount == null) // local destination
					{
						final File file = new File(dest.getPath(), name);
						if (file.isDirectory())
							throw new Message(browser.getString(AppStrings.error_file_name_is_folder), false, false);
						rc = file.isFile() ? 1 : 0;
						if (rc != 0)
						{
							askReplace(false, name, browser.getFolderName(dest));
							flags = 4;
						}
						else
						{
							overwriteAccepted = true;
						}
						if (overwriteAccepted)
						{
							// For a local move, an existing target is deleted first and the source
							// is then renamed over it; if either step fails, ignore is false and
							// the bytes are copied instead.
							if (sameAccount && moveMode)
								ignore = (rc == 0 || file.delete())
									&& ((LocalFileItem)srcEntry).getRawFile().renameTo(file);
							else
								ignore = false;
							if (ignore)
							{
								MediaStoreUpdater.notifyMoved(((LocalFileItem)srcEntry).getRawFile().getAbsolutePath(),
									file.getAbsolutePath(), browser);
							}
							else
							{
								InputStream input = null;
								OutputStream output = null;
								try
								{
									input = srcEntry.getInputStream();
									output = new FileOutputStream(file);
									long copied = 0;
									// One 8 KiB buffer is allocated lazily and reused for every
									// file in the run.
									if (buffer == null)
										buffer = new byte[8192];
									int read;
									while ((read = input.read(buffer)) != -1)
									{
										// Cancellation is checked once per chunk, so a cancel
										// stops even a large file within one buffer read.
										if (isCancelled())
											throw new Throwable();
										output.write(buffer, 0, read);
										copied += read;
										onBytesRead(copied);
									}
									// Closed before the media store is notified so the file is
									// complete; nulling output keeps the finally block from
									// closing it again.
									output.close();
									output = null;
									MediaStoreUpdater.notifyAdded(file.getAbsolutePath(), browser);
								}
								catch (Throwable e)
								{
									// removing the partially written file
									if (output != null)
									{
										try
										{
											output.close();
										}
										catch (Throwable inner)
										{
										}
										output = null;
										file.delete();
										// When this write replaced an existing file, that file's
										// URI is recorded in createdFiles before the error is
										// rethrown to the retry handler.
										if (rc != 0)
											createdFiles.add(LocalFileItem.toFileUri(file));
									}
									throw e;
								}
								finally
								{
									if (output != null)
										try
										{
											output.close();
										}
										catch (Throwable inner)
										{
										}
									if (input != null)
										try
										{
											input.close();
										}
										catch (Throwable inner)
										{
										}
								}
							}
							// The result type comes from the name's extension, including an
							// appended subtitle.
							result = new LocalFileItem(file,
								FileListHelper.resolveExtensionType(name, FileListHelper.typeResolver, true));
							flags |= 2;
						}
						else
						{
							flags |= 1;
						}
					}
					else // account destination
					{
						FileListEntry entry = null;
						// Same name lookup as for folders: skipped for type 2, otherwise the
						// earlier listing first and then entries written during this run.
						if (destAccountType != 2)
						{
							if (destEntries != null)
							{
								for (FileListEntry ce : destEntries)
								{
									final String sname = ce.getEntryName();
									if (destAccountType == 0 ?
										(name.equalsIgnoreCase(sname)) :
										(name.equals(sname)))
									{
										entry = ce;
										break;
									}
								}
							}
							if (entry == null && destEntriesEx != null)
							{
								for (FileListEntry ce : destEntriesEx)
								{
									final String sname = ce.getEntryName();
									if (destAccountType == 0 ?
										(name.equalsIgnoreCase(sname)) :
										(name.equals(sname)))
									{
										entry = ce;
										break;
									}
								}
							}
						}
						if (entry == null)
						{
							rc = 0;
							overwriteAccepted = true;
						}
						else
						{
							// An account folder carrying the file's name is an error rather than a
							// replace question.
							if (entry.isDirectory())
								throw new Message(browser.getString(AppStrings.error_file_name_is_folder), false, false);
							rc = 1;
							askReplace(false, name, browser.getFolderName(dest));
							flags = 4;
						}
						if (overwriteAccepted)
						{
							// For a Google destination, keepFolders comes from the existing file's
							// preview support when replacing, and from the yes/no question or its
							// remembered answer for a new file. Other accounts use whatever
							// keepFolders currently holds.
							if (destAccount instanceof GoogleAccount)
							{
								if (rc != 0)
								{
									keepFolders = ((GoogleDriveFile)entry).hasPreviewSupport();
								}
								else
								{
									askFileName(name, browser.getFolderName(dest));
								}
							}
							InputStream input = null;
							ProgressNotificationInputStream progressInput = null;
							try
							{
								input = srcEntry.getInputStream();
								// The wrapper reports bytes read to onBytesRead, which advances
								// the bar during the upload.
								progressInput = new ProgressNotificationInputStream(input, this);
								// The source's size, MIME type and modification time go along with
								// the upload; a null result is turned into an error so the retry
								// dialog appears.
								result =
									browser.accountManager().uploadToAccount(destAccount, dest, progressInput,
										name, srcEntry.getMimeType(), srcEntry.lastModified(),
										srcEntry.getFileSize(), keepFolders);
								if (result == null)
									throw new RuntimeException();
								flags |= 2;
							}
							finally
							{
								if (progressInput != null)
									try
									{
										progressInput.close();
									}
									catch (Throwable inner)
									{
									}
								if (input != null)
									try
									{
										input.close();
									}
									catch (Throwable inner)
									{
									}
							}
						}
						else
						{
							flags |= 1;
						}
					}
				}
				// removing the source after a completed move
				if (moveMode && !ignore && (flags & 1) == 0)
				{
					// A folder's flags include the skip bits of its children, so a folder with any
					// skipped or failed child is kept. A rename move needs no delete, and a failed
					// delete is only logged.
					try
					{
						srcEntry.delete((Context)browser, (FileListEntry.CompletionCallback)null);
					}
					catch (Throwable e1)
					{
						e1.printStackTrace();
					}
				}
				break;
			}
			catch (Throwable e)
			{
				// Any error, including a user message, goes to the retry dialog unless the task is
				// cancelled. Retry reruns the entry from the top, including its replace question;
				// skip or cancel marks it with flag 1.
				if (!isCancelled()
					&& askRetry(e, srcEntry.isDirectory(), name, browser.getFolderName(dest)))
					continue;
				flags |= 1;
				break;
			}
		}
		// Stored even when null, so callers can tell whether this call wrote anything.
		lastResult = result;
		// The reference comparison holds only for top-level items, because doCopy passes
		// browser.currentUri itself and nested calls pass Uris built from other values. Replaced
		// entries go to resultMap by URI, new ones to resultFiles.
		if (result != null && dest == browser.currentUri)
		{
			if (rc != 0)
				resultMap.put(result.getUriString(), result);
			else
				resultFiles.add(result);
		}
		// The bar jumps to the end of the node's span whatever was reported, so skipped or renamed
		// entries still advance progress by their full weight.
		progress.bytesDone = bytesEnd;
		publishProgress(progress);
		return flags;
	}

	/**
	 * Sets keepFolders for a new Google upload, either from the remembered answer or by blocking
	 * the worker until the yes/no dialog is answered. The while loop keeps waiting through
	 * spurious wakeups and interrupts.
	 */
	private void askFileName(String name, CharSequence path)
	{
		switch (rememberedChoice)
		{
			case 1:
				keepFolders = true;
				break;

			case 2:
				keepFolders = false;
				break;

			default:
				synchronized (lock)
				{
					conflictName = name;
					conflictDetail = path;
					namePending = true;
					publishProgress((TransferState)null);
					while (namePending)
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
					break;
				}
		}
	}

	/**
	 * Sets overwriteAccepted from the remembered folder or file choice, or shows the replace
	 * dialog through a null progress update and waits until onClick clears replacePending.
	 */
	private void askReplace(boolean isDir, String name, CharSequence path)
	{
		switch (isDir ? rememberedDirChoice : rememberedFileChoice)
		{
			case 1:
				overwriteAccepted = true;
				break;

			case 2:
				overwriteAccepted = false;
				break;

			default:
				synchronized (lock)
				{
					conflictIsDirectory = isDir;
					conflictName = name;
					conflictDetail = path;
					replacePending = true;
					publishProgress((TransferState)null);
					while (replacePending)
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException e)
						{
						}
					}
					break;
				}
		}
	}

	/**
	 * Unlike the other questions there is no remembered answer, so every error is shown. failure
	 * holds the error only while the dialog is up and is cleared before the user's retry choice is
	 * returned.
	 */
	private boolean askRetry(Throwable e, boolean isDir, String name, CharSequence path)
	{
		synchronized (lock)
		{
			conflictIsDirectory = isDir;
			conflictName = name;
			conflictDetail = path;
			errorPending = true;
			failure = e;
			publishProgress((TransferState)null);
			while (errorPending)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException ex)
				{
				}
			}
			failure = null;
			return retryChosen;
		}
	}

	private void refreshDestination()
	{
		// after a move, refreshes the listing of the source folder
		if (moveMode)
		{
			// Account sources are listed again and the cached listing updated; other sources are
			// reloaded through browser.loadPath.
			final String baseUri = clipboard.getBaseUri();
			final Uri src = Uri.parse(baseUri);
			if (src.getScheme().equals("account"))
			{
				final FileListEntry[] list =
					browser.accountManager().listFiles(src, this, true);
				EnumerateFilesService.updateListing(browser, Arrays.asList(list), AccountFileHelper.getAccountPath(src), System.currentTimeMillis());
			}
			else
			{
				browser.loadPath(baseUri);
			}
		}
	}

	/**
	 * Reached from onCancelled and from the runnable posted by a cancelled doInBackground; the
	 * flag lets only the first call report the aborted run.
	 */
	private void notifyFinished()
	{
		if (resultReady)
		{
			resultReady = false;
			listener.onCopyAborted(resultFiles, resultMap, createdFiles);
		}
	}

	private void doCopy() throws Throwable
	{
		// publishing indeterminate progress
		TransferState p = new TransferState();
		// cancelled marks the preparing phase here: onProgressUpdate shows an indeterminate bar
		// until real progress replaces it.
		p.cancelled = true;
		publishProgress(p);
		// building a list of nodes to copy
		moveMode = clipboard.isCut();
		final Uri sourceUri = Uri.parse(clipboard.getBaseUri());
		// Clipboard items that no longer resolve are dropped, so sourceCount may end below the
		// array length with null slots at the tail.
		final ArrayList<String> sourceNames = clipboard.loadItems();
		final FileListEntry[] sourceEntries0 = new FileListEntry[sourceNames.size()];
		int sourceCount = 0;
		Object sourceAccount = null;
		if (sourceUri.getScheme().equals("account"))
		{
			Map<String, FileListEntry> nameMap = loadEntriesMap(sourceUri);
			if (failure != null)
				throw failure;
			for (String name : sourceNames)
			{
				final FileListEntry entry = nameMap.get(name);
				if (entry != null)
					sourceEntries0[sourceCount++] = entry;
			}
			sourceAccount = browser.accountManager().getAccount(sourceUri);
		}
		else // local storage or ZIP
		{
			for (String name : sourceNames)
			{
				final Uri uri = Uri.parse(name);
				final FileListEntry entry = FileListHelper.createEntryForUri(browser, uri);
				if (entry != null)
					sourceEntries0[sourceCount++] = entry;
			}
		}
		// Items are tested only when the clipboard's base folder passes isAncestorOf against the
		// current folder; an item that also passes stops the run with the copy-into-itself
		// message.
		if (FileBrowser.isAncestorOf(sourceUri, browser.currentUri))
		{
			int i = sourceCount;
			while (--i >= 0)
			{
				final FileListEntry e = sourceEntries0[i];
				final Uri uri = e.getUri();
				if (FileBrowser.isAncestorOf(uri, browser.currentUri))
					throw new Message(browser.getString(AppStrings.error_copy_into_itself), false, false);
			}
		}
		// Building every tree first fixes bytesTotal before any data moves.
		final FileNode[] sourceNodes = new FileNode[sourceCount];
		int sourceSize = 0;
		int i = sourceCount;
		while (--i >= 0)
		{
			sourceNodes[i] = new FileNode(sourceEntries0[i], sourceAccount == null);
			sourceSize += sourceNodes[i].size();
		}
		// extracting destination file system
		FileListEntry[] destEntries = null;
		if (browser.currentUri.getScheme().equals("account"))
		{
			// For type 2 no destination listing is loaded and destEntriesEx stays null, so names
			// are not looked up in the destination.
			destAccount = browser.accountManager().getAccount(browser.currentUri);
			destAccountType = browser.accountManager().requiresTokenRefresh(destAccount);
			if (destAccountType != 2)
			{
				// extracting lists of entries
				destEntries = browser.accountManager().listFiles(browser.currentUri, this, true);
				if (failure != null)
					throw failure;
			}
		}
		// True when both sides are local, or when the destination account equals the source
		// account; copyEntry uses it to allow rename-based moves.
		sameAccount = (destAccount == null) ?
			(sourceAccount == null) :
			(destAccount.equals(sourceAccount));
		progress = new TransferState();
		progress.cancelled = false;
		progress.bytesTotal = sourceSize;
		progress.bytesDone = 0;
		// entries created in the destination while copying
		LinkedList<FileListEntry> destEntriesEx = null;
		if (destAccountType != 2)
			destEntriesEx = new LinkedList<FileListEntry>();
		// Items are copied from last to first, and the loop stops between items once cancelled.
		// New top-level entries (flag 2 without 4) join destEntriesEx so later items with the same
		// name conflict with them.
		while (--sourceCount >= 0 && !isCancelled())
		{
			int flags = copyEntry(sourceNodes[sourceCount], browser.currentUri, destEntries, destEntriesEx);
			if (destAccountType != 2 && (flags & 6) == 2)
				destEntriesEx.add(lastResult);
		}
	}

	private void showReplaceDialog()
	{
		// Built once and reused for every file conflict; the message is filled with conflictName
		// and conflictDetail on each showing, after show() so the inflated views can be found.
		if (replaceDialog == null)
		{
			View view;
			AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(browser);
			view = LayoutInflater.from(ThemedAlertDialog.getThemedContext(browser, builder)).inflate(
				AppLayouts.message_with_checkbox, null);
			builder.setView(view);
			builder.setPositiveButton(AppStrings.replace, this);
			builder.setNegativeButton(AppStrings.skip, this);
			builder.setCancelable(false);
			replaceDialog = builder.create();
			replaceMessage = browser.getText(AppStrings.replace_file_message).toString();
		}
		replaceDialog.show();
		TextView tv = (TextView) replaceDialog.findViewById(AppViewIds.message);
		tv.setText(String.format(replaceMessage, conflictName, conflictDetail));
		CheckBox cb = (CheckBox) replaceDialog.findViewById(AppViewIds.checkbox);
		cb.setText(AppStrings.apply_to_all_files);
	}

	private void showReplaceAllDialog()
	{
		// Folder counterpart of the file dialog; onClick stores its checkbox result in
		// rememberedDirChoice rather than rememberedFileChoice.
		if (replaceAllDialog == null)
		{
			View view;
			AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(browser);
			view = LayoutInflater.from(ThemedAlertDialog.getThemedContext(browser, builder)).inflate(
				AppLayouts.message_with_checkbox, null);
			builder.setView(view);
			builder.setPositiveButton(AppStrings.overwrite, this);
			builder.setNegativeButton(AppStrings.skip, this);
			builder.setCancelable(false);
			replaceAllDialog = builder.create();
			replaceAllMessage = browser.getText(AppStrings.replace_folder_message).toString();
		}
		replaceAllDialog.show();
		TextView tv = (TextView) replaceAllDialog.findViewById(AppViewIds.message);
		tv.setText(String.format(replaceAllMessage, conflictName, conflictDetail));
		CheckBox cb = (CheckBox) replaceAllDialog.findViewById(AppViewIds.checkbox);
		cb.setText(AppStrings.apply_to_all_folders);
	}

	private void showYesNoDialog()
	{
		// Asked before a new Google upload; yes sets keepFolders, and the checkbox keeps the
		// answer for the rest of the run.
		if (yesNoDialog == null)
		{
			AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(browser);
			View view = LayoutInflater.from(ThemedAlertDialog.getThemedContext(browser, builder)).inflate(
				AppLayouts.message_with_checkbox, null);
			builder.setView(view);
			builder.setPositiveButton(AppStrings.yes, this);
			builder.setNegativeButton(AppStrings.no, this);
			builder.setCancelable(false);
			yesNoDialog = builder.create();
			yesNoMessage = browser.getText(AppStrings.google_upload_message).toString();
		}
		yesNoDialog.show();
		TextView tv = (TextView) yesNoDialog.findViewById(AppViewIds.message);
		tv.setText(String.format(yesNoMessage, conflictName));
		final CheckBox cb = (CheckBox) yesNoDialog.findViewById(AppViewIds.checkbox);
		cb.setText(AppStrings.remember_choice);
	}

	private void showErrorDialog()
	{
		// Retry, skip and cancel buttons. The text joins the folder or file title formatted with
		// name and location, a blank line, and the message ErrorDialogs derives from failure.
		if (errorDialog == null)
		{
			AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(browser);
			builder.setPositiveButton(AppStrings.retry, this);
			builder.setNeutralButton(AppStrings.skip, this);
			builder.setNegativeButton(AppStrings.cancel, this);
			builder.setCancelable(false);
			errorDialog = builder.create();
			errorTitle = browser.getText(AppStrings.error_copying_file).toString();
			errorTitleDirectory = browser.getText(AppStrings.error_copying_folder).toString();
		}
		final String message = ErrorDialogs.getErrorMessage(browser, failure, null, null);
		String msg = String.format(conflictIsDirectory ? errorTitleDirectory : errorTitle, conflictName, conflictDetail);
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		sb.append("\n\n");
		sb.append(message);
		errorDialog.setMessage(sb);
		errorDialog.show();
	}

	@Override
	public void onBytesRead(long bytes)
	{
		// Maps bytes read onto the file's span: with baseProgress 10, maxProgress 14 and 32768
		// bytes read, done is 10 + 2 = 12. Publishing only on change gives at most one update per
		// 16 KiB, and the clamp keeps a file larger than its recorded size inside its span.
		long done = baseProgress + bytes / 16384;
		if (done > maxProgress)
			done = maxProgress;
		if (done != progress.bytesDone)
		{
			progress.bytesDone = done;
			publishProgress(progress);
		}
	}

	@Override
	protected void onPostExecute(Void res)
	{
		// AsyncTask calls this only when the task was not cancelled, so onCopyFinished and
		// onCopyAborted never both fire.
		super.onPostExecute(res);
		if (progressDialog != null)
			progressDialog.dismiss();
		listener.onCopyFinished(resultFiles, resultMap, createdFiles);
	}

	@Override
	protected void onProgressUpdate(TransferState... values)
	{
		// A pending question takes priority: the null published by the ask methods lands here, and
		// the dialog for the first pending flag is shown instead of updating the bar.
		synchronized (lock)
		{
			if (replacePending)
			{
				if (conflictIsDirectory)
					showReplaceAllDialog();
				else
					showReplaceDialog();
				return;
			}
			if (errorPending)
			{
				showErrorDialog();
				return;
			}
			if (namePending)
			{
				showYesNoDialog();
				return;
			}
		}
		TransferState s = values[0];
		// The progress dialog is created lazily on the first update that carries no pending
		// question, and its only button is cancel.
		if (progressDialog == null)
		{
			AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(browser);
			LayoutInflater inflater = LayoutInflater.from(ThemedAlertDialog.getThemedContext(browser, builder));
			View view = inflater.inflate(AppLayouts.progress_dialog, null);
			builder.setView(view);
			builder.setNegativeButton(AppStrings.cancel, this);
			builder.setCancelable(false);
			progressDialog = builder.create();
			progressDialog.show();
			progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		if (s != null)
		{
			TextView tv = (TextView) progressDialog.findViewById(AppViewIds.progress_text);
			if (s.cancelled)
				tv.setText(AppStrings.preparing);
			else
				tv.setText(s.path);
			ProgressLar pb = (ProgressLar) progressDialog.findViewById(AppViewIds.progress_bar);
			if (s.cancelled)
			{
				pb.setIndeterminate(true);
			}
			else
			{
				pb.setIndeterminate(false);
				pb.setLongMax(s.bytesTotal);
				pb.setLongProgress(s.bytesDone);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// copying in background
		DropBoxManager.progressEnabled = false;
		try
		{
			resultFiles = new ArrayList<FileListEntry>();
			resultMap = new HashMap<String, FileListEntry>();
			createdFiles = new HashSet<String>();
			doCopy();
		}
		catch (Throwable e)
		{
			failure = e;
		}
		// Runs after failures and cancels too, and a cut clipboard is cleared whatever the
		// outcome.
		refreshDestination();
		if (moveMode)
			clipboard.clear();
		DropBoxManager.progressEnabled = true;
		// With these fields cleared, a click on one of these dialogs no longer matches its branch
		// in onClick.
		replaceDialog = null;
		replaceAllDialog = null;
		errorDialog = null;
		yesNoDialog = null;
		// A failure is reported only when the task was not cancelled.
		if (failure != null && !isCancelled())
		{
			ErrorDialogs.showError(browser, failure);
		}
		// For a cancelled task the abort is reported through notifyFinished on the UI thread;
		// onCancelled calls it as well, and resultReady lets only one of them act.
		resultReady = true;
		if (isCancelled())
		{
			browser.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					notifyFinished();
				}
			});
		}
		return null;
	}

	@Override
	public void onFailure(Throwable failure)
	{
		// Receives errors from account listings; every listFiles caller here checks failure right
		// after the call.
		this.failure = failure;
	}

	public boolean shouldCancel()
	{
		// Exposes the task's cancel state to whoever holds this callback.
		return isCancelled();
	}

	@Override
	protected void onCancelled()
	{
		// Runs on the UI thread in place of onPostExecute once doInBackground returns after
		// cancel.
		super.onCancelled();
		if (progressDialog != null)
			progressDialog.dismiss();
		notifyFinished();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Dialogs are told apart by identity. Each branch writes its answer before clearing the
		// pending flag under lock, so the woken worker reads the new value.
		if (dialog == replaceDialog || dialog == replaceAllDialog)
		{
			final boolean isCheckBoxChecked =
				((CheckBox) ((AlertDialog)dialog).findViewById(AppViewIds.checkbox)).isChecked();
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				overwriteAccepted = true;
				// Checking apply-to-all stores 1 (replace) or 2 (skip) separately for folders and
				// files, so later conflicts of that kind skip the dialog.
				if (isCheckBoxChecked)
				{
					if (conflictIsDirectory)
						rememberedDirChoice = 1;
					else
						rememberedFileChoice = 1;
				}
			}
			else
			{
				overwriteAccepted = false;
				if (isCheckBoxChecked)
				{
					if (conflictIsDirectory)
						rememberedDirChoice = 2;
					else
						rememberedFileChoice = 2;
				}
			}
			synchronized (lock)
			{
				replacePending = false;
				lock.notify();
			}
		}
		else if (dialog == progressDialog)
		{
			// cancel(false) does not interrupt the worker; it stops at the next isCancelled check
			// between chunks, children or items.
			if (which == DialogInterface.BUTTON_NEGATIVE)
				cancel(false);
		}
		else if (dialog == errorDialog)
		{
			// BUTTON1 and BUTTON3 are the older names for the positive and neutral buttons. The
			// remaining negative choice skips the entry and also cancels the task.
			if (which == DialogInterface.BUTTON1 || which == DialogInterface.BUTTON_POSITIVE)
			{
				retryChosen = true;
			}
			else if (which == DialogInterface.BUTTON3 || which == DialogInterface.BUTTON_NEUTRAL)
			{
				retryChosen = false;
			}
			else
			{
				retryChosen = false;
				cancel(false);
			}
			synchronized (lock)
			{
				errorPending = false;
				lock.notify();
			}
		}
		else if (dialog == yesNoDialog)
		{
			// keepFolders is true only for yes; notifyAll wakes the worker waiting in askFileName.
			keepFolders = which == DialogInterface.BUTTON1 || which == DialogInterface.BUTTON_POSITIVE;
			final boolean isCheckBoxChecked =
				((CheckBox) ((AlertDialog)dialog).findViewById(AppViewIds.checkbox)).isChecked();
			if (isCheckBoxChecked)
				rememberedChoice = keepFolders ? 1 : 2;
			synchronized (lock)
			{
				namePending = false;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Receives the result collections: onCopyFinished from onPostExecute after a normal end,
	 * onCopyAborted from notifyFinished after a cancel.
	 */
	public static interface CopyListener
	{
		void onCopyFinished(ArrayList<FileListEntry> files, Map<String, FileListEntry> resultMap, Set<String> createdFiles);

		void onCopyAborted(ArrayList<FileListEntry> files, Map<String, FileListEntry> resultMap, Set<String> createdFiles);
	}
}
