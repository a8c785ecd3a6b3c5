/*
 * Copies or moves the clipboard's entries into a target folder on a background AsyncTask, walking
 * the source tree depth-first with an explicit stack of frames kept in PersistentPasteState, so an
 * aborted paste can hand that state back and be resumed through start. The background thread does
 * the local or account I/O. When it needs an answer (overwrite, merge, convert, retry after an
 * error, password), it sets a pending flag under lock, publishes a null progress value so the UI
 * thread shows a dialog, and waits on lock until onClick or the password listener clears the flag.
 * Results are gathered either as new, replaced-by-name and removed entries or, for a resumed
 * paste, as a set of URI strings, and are reported through PasteCallback.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlerel.android.ui.ProgressLar;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.fenlerel.mediastore.MediaStoreUpdater;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.Message;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.exceptions.ServerErrorException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.filesList.FileListUtils;
import com.fenlerel.office.filesList.LocalFileEntry;
import com.fenlerel.office.filesList.PasswordProtectedEntry;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.util.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The task is also the click listener for all of its dialogs, the byte listener for uploads and
 * the account listener, so account enumeration failures land in error.
 */
public class PasteTask extends AsyncTask<Void, PasteProgress, Void>
	 implements DialogInterface.OnClickListener,
				ProgressNotificationInputStream.ProgressListener,
				AccountOperations.AccountListener
{
	/**
	 * Set by createAccountOperations and never null afterwards, because the reflective load falls
	 * back to DefaultAccountOperations.
	 */
	AccountOperations accountOperations;

	/**
	 * Called on the UI thread. When state._pastedItems is non-null (a resumed paste),
	 * onPastedItems is used instead of the completed or aborted callbacks.
	 */
	public interface PasteCallback
	{
		void onPasteCompleted(ArrayList<FileCallbacks> pastedNewFiles, Map<String, FileCallbacks> pastedByName, Set<String> pastedRemovals);
		void onPasteAborted(ArrayList<FileCallbacks> pastedNewFiles, Map<String, FileCallbacks> pastedByName, Set<String> pastedRemovals);
		void onPastedItems(Set<String> items);
	}
	
	/**
	 * When processStackFrame catches this, it bypasses handleError and marks the item skipped (bit
	 * 1) before popping its frame.
	 */
	static class SkipThis extends Throwable {}

	ActivityHost host;
	/**
	 * Written by onError, by a failed prepareStack and by handleError; refreshSourceFolder and
	 * enumAccountMap compare or throw it.
	 */
	Throwable error;
	/**
	 * Set to null by onPostExecute and onCancelled; after that abortAndGetState returns null.
	 */
	private PersistentPasteState state; //accessed from BG, so should be synchronized on PasteTask.this;
	private PasteCallback callback;
	/**
	 * Set only by abortAndGetState. It separates a host-driven abort, which keeps partial output
	 * and skips result delivery, from a user cancel.
	 */
	private volatile boolean cancelRequested;
	
	//states for communication with UI thread;
	private PasteProgress progressInfo, lastProgress; 
	/**
	 * Written by onClick on the UI thread, or by askOverwrite when an apply-to-all answer is
	 * stored; read by the background thread once askOverwrite returns.
	 */
	private boolean overwriteAnswer;
	/**
	 * Each pending flag below is set by the background thread before it waits on lock and cleared
	 * by a UI callback that then notifies lock.
	 */
	private boolean overwriteAllPending = false;
	private AlertDialog overwriteDialog;
	private AlertDialog mergeDialog;
	private String overwriteMessage, mergeMessage;
	private AlertDialog progressDialog;
	private String dirErrorMessage, fileErrorMessage;
	private Object targetAccount;
	private Map<String, FileCallbacks> pastedByName;
	private ArrayList<FileCallbacks> pastedNewFiles;
	private Set<String> pastedRemovals;
	
	/**
	 * Filled by the password dialog and used by exactly one open of a PasswordProtectedEntry,
	 * which then clears it.
	 */
	private String _password;
	/**
	 * An 8192-byte copy buffer, allocated on the first local copy and reused for every later file.
	 */
	private byte[] _buffer;

	/**
	 * Set at the end of doInBackground and cleared by deliverResult, so onPasteAborted or
	 * onPastedItems fires once, whether onCancelled or the posted runnable gets there first.
	 */
	private volatile boolean finishPending = false;
	private boolean errorPending;
	private AlertDialog errorDialog;
	private boolean dirMode;
	private String itemName;
	private CharSequence itemDetail;
	/**
	 * Monitor for the dialog handshake only; changes to the stack and results are guarded by
	 * PasteTask.this instead.
	 */
	private Object lock = new Object();
	private boolean passwordPending;
	private boolean passwordAccepted;
	private boolean convertPending = false;
	private AlertDialog convertDialog;
	private String convertMessage;
	private boolean sameAccount;
	/**
	 * From the target account: 0 matches names case-insensitively, 2 matches by URI, and any other
	 * value matches names exactly. It stays 0 for a local target, where it is not read.
	 */
	private int nameSensitivity;
	/**
	 * Activity returned by host.waitForActivity. The next dialog builder uses it as its context,
	 * and most show methods then clear it.
	 */
	private Activity pendingDialog;
	
	/**
	 * For a cut, the clipboard is cleared as soon as its items are loaded. Neither this method nor
	 * start executes the task; doInBackground runs only once the AsyncTask is executed.
	 */
	public void startPaste(ActivityHost host, FileClipboard sourceSettings, LocationsContext locationsContext, String destUriStr, PasteCallback callback)
	{
		PersistentPasteState state = new PersistentPasteState();
		state._locationsContext = locationsContext;
		state._targetFolderUri = destUriStr;
		state._baseUriStr = sourceSettings.getBaseUri();
		state._filesToPaste = sourceSettings.loadItems();
		if((state._isCut = sourceSettings.isCut()))
			sourceSettings.clear();
		start(host, callback, state);
	}
	
	/**
	 * Also resumes a state returned by abortAndGetState. In that case _stack and _pastedItems are
	 * already filled, so prepareStack skips building the root frame.
	 */
	public void start(ActivityHost host, PasteCallback callback, PersistentPasteState state)
	{
		this.host = host;
		this.callback = callback;
		state.pasteTask = this;
		this.state = state;
		
		createAccountOperations();
	}

	/**
	 * Loads AccountMethods by name through ContextLoader's class loader and calls its static
	 * create(ActivityHost). Any failure, such as a missing class, a missing method or an exception
	 * from create, is only printed, and DefaultAccountOperations is used.
	 */
	@SuppressWarnings("unchecked")
	private void createAccountOperations()
	{
		try
		{
			Class<AccountOperations> clazz = (Class<AccountOperations>) 
					ContextLoader.getClassLoader(host.getContext()).loadClass("com.fenlerel.office.AccountMethods");
			Method makeMethod = clazz.getMethod("create", ActivityHost.class);
			accountOperations = (AccountOperations) makeMethod.invoke(null, host);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		if(accountOperations == null)
			accountOperations = new DefaultAccountOperations();
	}
	
	/**
	 * prepareStack does the whole paste. A throwable escaping it is shown through ErrorDialogs
	 * unless the task was cancelled. After a host abort the method returns without refreshing or
	 * delivering. Otherwise it refreshes a cut's source folder and sets finishPending.
	 */
	@Override
	protected Void doInBackground(Void... v)
	{
		try
		{
			prepareStack();
		}
		catch(Throwable t)
		{
			error = t;
		}
		finally 
		{
			if(error != null)
			{
				if(!isCancelled())
				{
					host.lockActivity();
					try
					{
						String message = ErrorDialogs.getErrorMessage(host.getContext(), error, null, null);
						ErrorDialogs.showError(host.waitForActivity(message), error);
					}
					catch(Throwable ignored) {}
					finally
					{
						host.unlockActivity();
					}
				}
			}
		}
		
		// abortAndGetState has already moved the results into the state it returned, so no
		// callback is delivered from here.
		if(cancelRequested) //task was cancelled by the host
			return null;
		
		refreshSourceFolder();
		
		finishPending = true;
		if(isCancelled()) //if cancelled it should be delivered here,
							  //because finish callback won't be called
			host.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						deliverResult();
					}
				});						
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(PasteProgress... values)
	{
		updateProgress(values);
	}
	
	/**
	 * AsyncTask calls this only when the task was not cancelled. Clearing state afterwards makes a
	 * later abortAndGetState return null.
	 */
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		if(progressDialog != null)
			progressDialog.dismiss();
		
		if(state._pastedItems == null)
			callback.onPasteCompleted(pastedNewFiles, pastedByName, pastedRemovals);
		else 
			callback.onPastedItems(state._pastedItems);
		state = null;
	}
	
	/**
	 * Called instead of onPostExecute after cancel. It closes every dialog that may be waiting.
	 * deliverResult reports only if doInBackground has already set finishPending; otherwise the
	 * runnable posted there delivers later.
	 */
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		if(progressDialog != null)
			progressDialog.dismiss();
		
		dismissQuietly(overwriteDialog);
		dismissQuietly(mergeDialog);
		dismissQuietly(errorDialog);
		dismissQuietly(convertDialog);
		
		deliverResult();												
		
		state = null;
	}

	private static void dismissQuietly(Dialog dialog)
	{
		try
		{
			if(dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
		catch (Throwable ignored) {}
	}

	/**
	 * Runs only after a cut. A local source folder is refreshed by an intent to
	 * EnumerateFilesService. An account folder is enumerated again and its listing stored. The
	 * saved err keeps an earlier failure: with err null and a failed listing, error holds the new
	 * failure; with both set, err is restored.
	 */
	private void refreshSourceFolder()
	{
		if (state._isCut)
		{
			Uri folderUri = Uri.parse(state._baseUriStr);
			if (!folderUri.getScheme().equals("account"))
			{
				Intent intent = new Intent(host.getContext(), EnumerateFilesService.class);
				intent.setAction("com.fenlerel.office.search.updateFoder");
				intent.putExtra("folderToUpdate", state._baseUriStr);
				host.getContext().startService(intent);
			}
			else
			{
				// Preserve the existing error.
				Throwable err = error;
				
				// The inline listener always reports not cancelled, whatever the task's own state,
				// and routes failures into error.
				FileCallbacks[] children = accountOperations.enumAccount(folderUri, new AccountOperations.AccountListener()
				{
					@Override
					public void onError(Throwable error)
					{
						PasteTask.this.error = error;
					}
					
					@Override
					public boolean isCancelled()
					{
						return false;
					}
				}, true);
				
				if (error == err)
				{
					EnumerateFilesService.storeFolderEntries(host.getContext(), Arrays.asList(children), UriUtils.normalize(folderUri.toString()), System.currentTimeMillis());
				}
				else if (err != null)
				{
					error = err;
				}
			}
		}
	}
	
	/**
	 * Reached only from cancellation paths, so it reports the paste as aborted, never completed.
	 */
	private void deliverResult()
	{
		if(finishPending)
		{
			finishPending = false;
			if(state._pastedItems == null)
				callback.onPasteAborted(pastedNewFiles, pastedByName, pastedRemovals);
			else
				callback.onPastedItems(state._pastedItems);
		}
	}
	
	/**
	 * Handles only the top frame and ends by pushing a child, popping the frame, or returning with
	 * it still on top, which retries it on the next call. Frame 0 is the root, whose _myUri is the
	 * target folder, and each deeper frame is one source item written into the folder of the frame
	 * below. state._write is null until the existence check runs, true once writing is approved,
	 * and false after the item is written. frame._result bits are 1 skipped, 2 pasted and 4
	 * replaced.
	 */
	private void processStackFrame() //called in BG
	{
		PersistentPasteState.StackFrame frame = state._stack.get(state._stack.size() - 1);
		String nodeName = frame._node._name;
		Uri destParentUri = null;
		try
		{
			FileCallbacks localFile = null;		//null for the root frame, which only holds the items to paste
			if(state._stack.size() > 1)
			{	
				// A null result means the source item can't be resolved. Its frame is popped with
				// result 0, neither pasted nor skipped, and no error is shown.
				localFile = frame.resolveNode(); 
				if(localFile == null)
				{
					// Stack changes happen only under this monitor and only while not cancelled.
					// abortAndGetState cancels under the same monitor, so the state it returns no
					// longer changes.
					synchronized(PasteTask.this)
					{
						if(isCancelled())
							return;
						frame._result = 0;
						state.popFrame();
						return;
					}
				}
			}
			boolean moved = false; //true if the item was moved by renaming
			if(localFile != null && !localFile.isDirectory()) //file
			{
				// The subtitle is taken as the extension and appended when the name lacks it, e.g.
				// "report" with "docx" becomes "report.docx". "Form.DOTX" with "docx" keeps its
				// name.
				String extension = localFile.getSubtitle();
				if(extension != null  && extension.length() > 0)
				{
					String lcName = nodeName.toLowerCase();
					if(!lcName.endsWith("." + extension) 
							&& !("docx".equals(extension) && lcName.endsWith(".dotx")))
						nodeName += "." + extension;
				}
				
				progressInfo.currentItemName = nodeName;
				progressInfo._currentProgress = state._currentProgress;
				publishProgress(progressInfo);
				// The frame below is the destination folder; its _myUri is the parent of the new
				// item.
				PersistentPasteState.StackFrame dest = state._stack.get(state._stack.size() - 2);
				destParentUri = Uri.parse(dest._myUri);
				// A null targetAccount means the target is the local file system.
				if(targetAccount == null)
				{
					// With _write false the file was written before a retry or resume, so only the
					// later cut handling and the pop remain.
					if(state._write == null || state._write)
					{
						frame._result = 0;
						File nf = new File(destParentUri.getPath(), nodeName);
						// A folder with the target name is an error for handleError; only an
						// existing file can be overwritten.
						if(nf.isDirectory())
							throw new Message(host.getContext().getString(R.string.file_over_folder_msg), false, false);
						boolean fileExists = nf.isFile();
						if(state._write == null)
						{
							if(fileExists)
							{
								// Blocks this thread until the user answers or a stored
								// apply-to-all answer applies.
								askOverwrite(false, nodeName, state._locationsContext.getLocationTitle(destParentUri, host.getContext(), accountOperations));						
								if(!overwriteAnswer)
									synchronized(PasteTask.this)
									{
										if(isCancelled())
											return;
										frame._result |= 1; //skipped
										state.popFrame();
										return;
									}
								state._write = true;
							}
							else
								state._write = true;
						}
						//a cut within the same storage is done by renaming
						if((!sameAccount || !state._isCut || (fileExists &&  !nf.delete())))
							moved = false;
						else
						{
							// A rename happens only for a cut within the same storage, and only
							// after any existing target has been deleted; if that delete fails,
							// the copy path runs. The rename and its bookkeeping run under the
							// monitor, so an abort can't fall between them.
							synchronized(PasteTask.this)
							{
								if(isCancelled())
									return;
								// If renameTo fails, moved stays false and the copy below runs
								// instead.
								moved = ((LocalFileEntry)localFile).getRawFile().renameTo(nf);
								if(moved)
								{
									MediaStoreUpdater.notifyMoved(((LocalFileEntry)localFile).getRawFile().getAbsolutePath(), nf.getAbsolutePath(), host.getContext());
									frame._result |= 2; //pasted
									if(fileExists)
										frame._result |= 4; //replaced an existing item
									frame._myUri = Uri.fromFile(nf).toString();
									// A stack of size 2 means a top-level item. Only those are
									// reported to the callback; deeper items are reached through
									// their folder.
									if(state._stack.size() == 2)
									{
										if(state._pastedItems != null)
											state._pastedItems.add(frame._myUri);
										else
										{
											// A replaced item goes into pastedByName under its key
											// and a new one into pastedNewFiles.
											frame.childNode = 
												new LocalFileEntry(nf, 
												FileListUtils.fileInfo(nodeName, FileListUtils.DEFAULT_TYPE, true, true));
											if(fileExists)
												pastedByName.put(frame.childNode.getKey(), frame.childNode);
											else
												pastedNewFiles.add(frame.childNode);
										}
									}
									// Marks the item written, so a re-entered frame won't write it
									// again.
									state._write = false;
								}
							}
						}
						if(!moved)
						{
							InputStream in = null; 
							OutputStream out = null;
							try
							{
								// The password is used only for protected entries and only once.
								if(_password != null && localFile instanceof PasswordProtectedEntry)
								{
									in = ((PasswordProtectedEntry) localFile).getInputStream(_password);
									_password = null;
								}
								else
									in = localFile.getInputStream();
								out = new FileOutputStream(nf);
								// Counts the bytes of this file; onBytesRead turns them into
								// overall progress units.
								long progress = 0;
								final int bufLen = 8192;
								if(_buffer == null)
									_buffer = new byte[bufLen];
								byte[] buf = _buffer;
								int done;
								while ((done = in.read(buf)) != -1)
								{
									// A cancel during the copy throws a plain Throwable so the
									// catch below closes and removes the partial file.
									if(isCancelled())
										throw new Throwable();
									out.write(buf, 0, done);
									progress += done;
									onBytesRead(progress);
								}
								out.close();
								out = null;
								MediaStoreUpdater.notifyAdded(nf.getAbsolutePath(), host.getContext());
							}
							catch(Throwable t)
							{
								//remove the partially written file
								if(out != null)
								{
									try
									{
										out.close();
									}
									catch (Throwable ignored) {}
									out = null;
									// After a host abort the partial file stays. Otherwise it is
									// deleted, and if it replaced an existing top-level file, that
									// file's key goes into pastedRemovals because the old file is
									// gone too.
									if(!cancelRequested)
									{
										nf.delete();
										if(fileExists && state._stack.size() == 2 && state._pastedItems == null)
											pastedRemovals.add(LocalFileEntry.fileKey(nf));
									}
								}
								// Rethrown so the outer catch can offer retry or skip through
								// handleError.
								throw t;
							}
							finally
							{
								if(out != null)
								{
									try
									{
										out.close();
									}
									catch (Throwable ignored) {}
								}
								if(in != null)
								{
									try
									{
										in.close();
									}
									catch (Throwable ignored) {}
								}
							}
	
							// After a host abort nothing is recorded; abortAndGetState has already
							// taken the results and the frame stays on the stack.
							synchronized(PasteTask.this)
							{
								if(cancelRequested)
									return;
								frame._result |= 2;
								if(fileExists)
									frame._result |= 4;
								frame._myUri = Uri.fromFile(nf).toString();				
								if(state._stack.size() == 2)
								{
									if(state._pastedItems != null)
										state._pastedItems.add(frame._myUri);
									else
									{
										frame.childNode = 
											new LocalFileEntry(nf, FileListUtils.fileInfo(nodeName, FileListUtils.DEFAULT_TYPE, true, true));
										if(fileExists)
											pastedByName.put(frame.childNode.getKey(), frame.childNode);
										else
											pastedNewFiles.add(frame.childNode);
									}
								}
								state._write = false;
							}
						}
					}
				}
				else if((state._write == null || state._write))
				{
					// Account target: existing children of the destination are matched to decide
					// between replacing and creating.
					frame._result = 0;
					ArrayList<String> list = null; 
					// On the first visit every child URI with the same name is collected and saved
					// in _originalDestNamesakes, and a new item is always created. On a later
					// visit the first child whose URI is not among those saved is taken as the
					// item created earlier.
					if(nameSensitivity == 2) //names aren't unique, namesakes are told apart by their uris
					{
						if(state._write == null)
						{
							List<FileCallbacks> children = dest.listChildren();
							for(FileCallbacks entry : children)
							{
								String entryName = entry.getFileName();
								if(nodeName.equals(entryName))
								{
									if(list == null)
										list = new ArrayList<>();
									list.add(entry.getUri().toString());										 
								}
							}									 
						}	
						else if (state._originalDestNamesakes != null)
						{
							List<FileCallbacks> children = dest.listChildren();
							for(FileCallbacks entry : children)
							{
								String entryUri = entry.getUri().toString();
								for(String prohibited : state._originalDestNamesakes) 
									if(entryUri.equals(prohibited))
									{
										entryUri = null;
										break;
									}
								if(entryUri != null)
								{
									frame.childNode = entry;
									break;
								}
							}									 
						}	
					}
					else										
					{
						// Matching by entry name: with sensitivity 0, "Report.docx" matches
						// "report.docx"; with 1 it does not.
						List<FileCallbacks> children = dest.listChildren();
						if(children != null)
						{
							for(FileCallbacks entry : children)
							{
								String entryName = entry.getEntryName();
								if(nameSensitivity == 0 ? nodeName.equalsIgnoreCase(entryName) : nodeName.equals(entryName))
								{
									frame.childNode = entry;
									break;									 
								}
							}
						}
					}
					boolean fileExists = frame.childNode != null;
					if(state._write == null)
					{
						if(fileExists)
						{
							if(frame.childNode.isDirectory())
								throw new Message(host.getContext().getString(R.string.file_over_folder_msg), false, false);
							askOverwrite(false, nodeName, state._locationsContext.getLocationTitle(destParentUri, host.getContext(), accountOperations));						
							if(!overwriteAnswer)
								synchronized(PasteTask.this)
								{
									if(isCancelled())
										return;
									frame._result |= 1;
									state.popFrame();
									return;
								}
							state._write = true;
						}
						else
						{
							synchronized(PasteTask.this)
							{
								if(isCancelled())
									return;
								state._write = true;
								if(list != null)
								{
									// The namesakes are saved only together with _write = true,
									// under the monitor, so a resumed frame finds both.
									state._originalDestNamesakes = new String[list.size()];
									list.toArray(state._originalDestNamesakes);
								}
							}						 	
						}
					}
					//check for gDRive type, etc.;
					if(targetAccount instanceof BaseAccount 
							&& ((BaseAccount)targetAccount).getType().equals("com.google") 
							&& state._convert == null)
					{
						// Runs only for an account of type "com.google" and while state._convert
						// is unset. An existing target decides the value from its own type;
						// otherwise the user is asked, or a stored apply-to-all answer is used.
						if(fileExists)
							state._convert = accountOperations.isGDriveType(frame.childNode);
						else
							askConvert(nodeName, state._locationsContext.getLocationTitle(destParentUri, host.getContext(), accountOperations));
					}
					
					// A non-null remote id makes the upload replace that document; null creates a
					// new one.
					String docIdToReplace = frame.childNode != null ? frame.childNode.getRemoteId() : null;
	
					InputStream stream = null;
					ProgressNotificationInputStream iis = null;
					try
					{
						if(_password != null && localFile instanceof PasswordProtectedEntry)
						{
							stream = ((PasswordProtectedEntry) localFile).getInputStream(_password);
							_password = null;
						}
						else
							stream = localFile.getInputStream();
						// The wrapper reports bytes read to onBytesRead, which drives the progress
						// bar during the upload.
						iis = new ProgressNotificationInputStream(stream, this); 
						frame.childNode = accountOperations.uploadStream(targetAccount, destParentUri, docIdToReplace, iis, nodeName,
													localFile.getMimeType(), localFile.lastModified(), localFile.getFileSize(),
													state._convert != null && state._convert);
						
						// A null entry from the upload is treated as a failure and goes to
						// handleError.
						if(frame.childNode == null)
							throw new RuntimeException();
					}
					finally
					{
						if(iis != null)
						{
							try
							{
								iis.close();
							}
							catch (Throwable ignored) {}
						}
						if(stream != null)
						{
							try
							{
								stream.close();
							}
							catch (Throwable ignored) {}
						}
					}
					synchronized(PasteTask.this)
					{
						if(cancelRequested)
							return;
						frame._result |= 2;
						if(fileExists)
							frame._result |= 4;
						frame._myUri = frame.childNode.getUri().toString();
						if(state._stack.size() == 2)
						{
							if(state._pastedItems != null)
								state._pastedItems.add(frame._myUri);
							else
							{
								if(fileExists)
									pastedByName.put(frame.childNode.getKey(), frame.childNode);
								else
									pastedNewFiles.add(frame.childNode);
							}
						}
						state._write = false;
					}
				}
			}
			else //directory or the root frame
			{
				// The root frame reaches here too. On a local target it creates nothing and goes
				// straight to its children.
				PersistentPasteState.StackFrame dest;
				if(targetAccount == null)
				{
					if(localFile != null)
					{
			 			dest = state._stack.get(state._stack.size() - 2);
						destParentUri = Uri.parse(dest._myUri);
						File nf = new File(destParentUri.getPath(), nodeName);
						if(state._write == null || state._write)
						{
							progressInfo.currentItemName = nodeName;
							progressInfo._currentProgress = state._currentProgress;
							publishProgress(progressInfo);
							frame._result = 0;
							// A file with the folder's name is an error; only an existing folder
							// can be merged.
							if(nf.isFile())
								throw new Message(host.getContext().getString(R.string.folder_over_file_msg), false, false);
							boolean fileExists = nf.isDirectory();
							if(state._write == null)
							{
								if(fileExists)
								{
									askOverwrite(true, nodeName,  state._locationsContext.getLocationTitle(destParentUri, host.getContext(), accountOperations));						
									if(!overwriteAnswer)
										synchronized(PasteTask.this)
										{
											if(isCancelled())
												return;
											frame._result |= 1;
											state.popFrame();
											return;
										}
									state._write = true;
								}
								else
									state._write = true;
							}
							// A folder is renamed only for a same-storage cut when no folder with
							// that name exists; merging into an existing folder needs each child
							// copied.
							moved = sameAccount && state._isCut && !fileExists;
							if(moved)
							{
								synchronized(PasteTask.this)
								{
									if(isCancelled())
										return;
									moved = ((LocalFileEntry)localFile).getRawFile().renameTo(nf);
									if(moved)
									{
										MediaStoreUpdater.notifyMoved(((LocalFileEntry)localFile).getRawFile().getAbsolutePath(), nf.getAbsolutePath(), host.getContext());
										// The rename already moved the contents, so the children
										// are cleared and the frame pops without descending.
										frame._node.clearChildren();
										frame._result |= 2;
										frame._myUri = Uri.fromFile(nf).toString();
										if(state._stack.size() == 2)
										{
											if(state._pastedItems != null)
												state._pastedItems.add(frame._myUri);
											else
											{
												frame.childNode = 
													new LocalFileEntry(nf, FileListUtils.folderInfo(nodeName, true));
												pastedNewFiles.add(frame.childNode);
											}
										}
										state._write = false;
									}
								}
							}
							if(!moved)
							{
								// An existing folder is reused for the merge; a new one that can't
								// be created raises IOException.
								if(!fileExists && !nf.mkdir())
									throw new IOException();
								MediaStoreUpdater.notifyAdded(nf.getAbsolutePath(), host.getContext());
								synchronized(PasteTask.this)
								{
									if(cancelRequested)
										return;
									frame._result |= 2;
									if(fileExists)
										frame._result |= 4;
									frame._myUri = Uri.fromFile(nf).toString();
									if(state._stack.size() == 2)
									{
										if(state._pastedItems != null)
											state._pastedItems.add(frame._myUri);
										else
										{
											frame.childNode = 
												new LocalFileEntry(nf, FileListUtils.folderInfo(nodeName, true));
											if (fileExists)
												pastedByName.put(frame.childNode.getKey(), frame.childNode);
											else
												pastedNewFiles.add(frame.childNode);
										}
									}
									state._write = false;
								}
							}
						}
					}
				}
				else if(localFile != null && (state._write == null || state._write))
				{
					// Account target folder: the same name matching as for files, then the folder
					// is created or reused.
					progressInfo.currentItemName = nodeName;
					progressInfo._currentProgress = state._currentProgress;
					publishProgress(progressInfo);
					frame._result = 0;
					dest = state._stack.get(state._stack.size() - 2);
					destParentUri = Uri.parse(dest._myUri);
					ArrayList<String> list = null; 
					if(nameSensitivity == 2)
					{
						if(state._write == null)
						{
							List<FileCallbacks> children = dest.listChildren();
							for(FileCallbacks entry : children)
							{
								String entryName = entry.getFileName();
								if(nodeName.equals(entryName))
								{
									if(list == null)
										list = new ArrayList<>();
									list.add(entry.getUri().toString());										 
								}
							}									 
						}	
						else if (state._originalDestNamesakes != null)
						{
							List<FileCallbacks> children = dest.listChildren();
							for(FileCallbacks entry : children)
							{
								String entryUri = entry.getUri().toString();
								for(String prohibited : state._originalDestNamesakes) 
									if(entryUri.equals(prohibited))
									{
										entryUri = null;
										break;
									}
								if(entryUri != null)
								{
									frame.childNode = entry;
									break;
								}
							}			
						}
					}
					else										
					{
						List<FileCallbacks> children = dest.listChildren();
						if(children != null)
						{
							for(FileCallbacks entry : children)
							{
								String entryName = entry.getEntryName();
								if(nameSensitivity == 0 ? nodeName.equalsIgnoreCase(entryName) : nodeName.equals(entryName))
								{
									frame.childNode = entry;
									break;									 
								}
							}
						}
					}
					boolean fileExists = frame.childNode != null;
					if(state._write == null)
					{
						if(fileExists)
						{
							if(!frame.childNode.isDirectory())
								throw new Message(host.getContext().getString(R.string.folder_over_file_msg), false, false);
							askOverwrite(true, nodeName,  state._locationsContext.getLocationTitle(destParentUri, host.getContext(), accountOperations));						
							if(!overwriteAnswer)
								synchronized(PasteTask.this)
								{
									if(isCancelled())
										return;
									frame._result |= 1;
									state.popFrame();
									return;
								}
							state._write = true;
						}
						else
						{
							synchronized(PasteTask.this)
							{
								if(isCancelled())
									return;
								state._write = true;
								if(list != null)
								{
									state._originalDestNamesakes = new String[list.size()];
									list.toArray(state._originalDestNamesakes);
								}
							}
						}
					}
					// A folder is created only when none matched; a matched folder is reused and
					// its contents are merged.
					if(!fileExists)
						frame.childNode = accountOperations.createNewFolderSync(destParentUri, (BaseAccount)targetAccount, nodeName);
					if(frame.childNode == null)
						throw new RuntimeException();
					
					synchronized(PasteTask.this)
					{
						if(cancelRequested)
							return;
						frame._result |= 2;
						if(fileExists)
							frame._result |= 4;
						frame._myUri = frame.childNode.getUri().toString();
						if(state._stack.size() == 2)
						{
							if(state._pastedItems != null)
								state._pastedItems.add(frame._myUri);
							else
							{
								if(fileExists)
									pastedByName.put(frame.childNode.getKey(), frame.childNode);
								else
									pastedNewFiles.add(frame.childNode);
							}
						}			
						state._write = false;
					}
				}
				
				{
					//descend into the next child that hasn't been pasted yet
					ArrayList<PersistentPasteState.EntryTree> entries = frame._node.loadChildren();
					// Children are taken from the end of the list. When state._popped is set, the
					// last entry, the child just finished, is removed first.
					if(entries != null && entries.size() > 0)
					{
						int length;
						synchronized(PasteTask.this)
						{
							if(isCancelled())
								return;
							if(state._popped)				
								entries.remove(entries.size() - 1);
							if((length = entries.size()) > 0)
							{
								// The frame stays on the stack. When the child pops, this frame is
								// handled again with _write false, so nothing is recreated and the
								// next child is pushed.
								PersistentPasteState.StackFrame nextFrame = state.new StackFrame();
								nextFrame._node = entries.get(length - 1);
								state.pushFrame(nextFrame);
								return;
							}
						}
					}
				}
				
				// Reached once the folder has no children left. For an account target, the
				// folder's fresh listing is stored through EnumerateFilesService.
				if(targetAccount != null)
				{
					List<FileCallbacks> fileList = frame.listChildren();
					Uri folderUri = Uri.parse(frame._myUri);
					EnumerateFilesService.storeFolderEntries(host.getContext(), fileList, UriUtils.normalize(folderUri.toString()), System.currentTimeMillis());
				}
			}
			
			//a cut that wasn't done by renaming removes the original
			if(localFile != null && state._isCut && !moved && (frame._result & 1) == 0)
			{
				// For a folder this is reached only after its last child has popped. The source is
				// deleted only for a cut that wasn't renamed and wasn't skipped; a failed delete
				// is only printed and the paste goes on.
				try
				{
					localFile.delete(host, null);
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
			
			synchronized (PasteTask.this)
			{
				if(!isCancelled())
					state.popFrame();
			}
		}
		catch(Throwable tr)
		{
			// A true result from handleError means retry, so the frame stays on top. Otherwise the
			// item is marked skipped and popped. A cancelled task returns without touching the
			// stack.
			if(!isCancelled())
			{
				if(!(tr instanceof SkipThis) 
					&& handleError(tr, frame._node._isDir, nodeName, state._locationsContext.getLocationTitle(destParentUri, host.getContext(), accountOperations)))
						return;		//retry
				synchronized(PasteTask.this)
				{
					if(!isCancelled())
					{
						frame._result |= 1;
						state.popFrame();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * On a first run (_stack null), clipboard URIs become entries, through one account enumeration
	 * or through local entries, and unresolvable ones are dropped. The target must not lie inside
	 * any item, then the root frame is pushed and _filesToPaste cleared so a resume skips this
	 * part. Finally the target account is connected and frames are handled until the stack empties
	 * or the task is cancelled.
	 */
	private void prepareStack() throws Throwable
	{
		synchronized(PasteTask.this)
		{
			if(isCancelled())
				return;
			if(state._pastedItems == null)
			{
				pastedNewFiles = new ArrayList<>();
				pastedByName = new HashMap<>();
				pastedRemovals = new HashSet<>();
			}
		}		
		Uri baseUri = Uri.parse(state._baseUriStr);
		String scheme;
		// accountAtEnd is non-null only for an account source; it also feeds sameAccount below.
		Object accountAtEnd = (scheme = baseUri.getScheme()).equals("account") 
						? accountOperations.connectToRemoteDocs(baseUri)
						: null;
		progressInfo = new PasteProgress();
		Uri folderUri = Uri.parse(state._targetFolderUri);
		if(state._stack == null)
		{
			progressInfo.preparing = true;
			publishProgress(progressInfo);
			FileCallbacks[] elements = new FileCallbacks[state._filesToPaste.size()];
			int index = 0;
			if(scheme.equals("account"))
			{
				Map<String, FileCallbacks> lookupMap = enumAccountMap(baseUri);
				for(String uriStr : state._filesToPaste)
				{
					FileCallbacks entry = lookupMap.get(uriStr);
					if(entry != null)
						elements[index++] = entry;
				}
			}
			else
			{
				for(String uriStr : state._filesToPaste)
				{
					FileCallbacks entry = FileListUtils.createEntry(host.getContext(), Uri.parse(uriStr), true);
					if(entry != null)
						elements[index++] = entry;
				}
			}
			//a folder can't be pasted into itself or into its own subfolder
			if(FileBrowser.isAncestorOf(baseUri, folderUri))
			{
				// Checked only when the target lies under the source folder. With source /a,
				// target /a/b/c and an item /a/b, the paste fails with a Message.
				int i = index;
				while(i > 0)
				{
					if(FileBrowser.isAncestorOf(elements[--i].getUri(), folderUri))
						throw new Message(host.getContext().getString(R.string.incest_err), false, false);
				}
			}
			PersistentPasteState.StackFrame frame = state.new StackFrame();
			// Only the first index elements are valid, because unresolved URIs were skipped.
			frame._node = state.new EntryTree(state._baseUriStr, elements, index, accountAtEnd == null);
			frame._myUri = state._targetFolderUri;
			synchronized(PasteTask.this)
			{
				if(isCancelled())
					return;
				state._stack = new ArrayList<PersistentPasteState.StackFrame>();
				state.pushFrame(frame);
				state._filesToPaste = null;
			}			
		}
		if(folderUri.getScheme().equals("account"))
		{
			targetAccount = accountOperations.connectToRemoteDocs(folderUri);
			nameSensitivity = accountOperations.getFileNameSensitivity(targetAccount);
		}
		// Both sides local gives true, local to account gives false, and two accounts compare with
		// equals. Renaming is allowed only when this is true.
		sameAccount = targetAccount == null ? accountAtEnd == null : targetAccount.equals(accountAtEnd);
		progressInfo.preparing = false;
		// The root node's size is the bar's maximum, in the same units as _currentProgress and
		// _progressEnd.
		progressInfo.maxProgress = state._stack.get(0)._node.size();
		do
		{
			processStackFrame();
		}
		while(!isCancelled() && state._stack.size() > 0);		
	}
	
	/**
	 * Blocks until the user answers and returns true for retry. For a general error, the answer
	 * comes from the error dialog: retry returns true, while skip and cancel return false, and
	 * cancel also cancels the task. A wrong password opens the password prompt instead; entering
	 * one returns true and the retry uses it once. A cancel interrupting the wait returns false.
	 */
	private boolean handleError(Throwable appEx, boolean isDir, String name, CharSequence detail)
	{
		synchronized(lock)
		{
			if(!(appEx instanceof PasswordInvalidException))
			{
				errorPending = true;
				dirMode = isDir;
				itemName = name;
				itemDetail = detail;
				// While converting to Docs format, a ServerErrorException is shown as a conversion
				// message instead of the server error.
				if((state._convert != null ? state._convert : false)
						&& appEx instanceof ServerErrorException) 
					error = new Message(host.getContext().getString(R.string.invalid_entry_exception_msg_2), false, false);
				else
					error = appEx;
				String message = ErrorDialogs.getErrorMessage(host.getContext(), error, null, null);
				
				message = String.format(dirMode ? getDirErrorMessage() : getFileErrorMessage(), itemName, itemDetail)
							+ "\n\n" + message;
				host.lockActivity();
				pendingDialog = host.waitForActivity(message);
				// A null progress value is the signal for updateProgress to show whichever dialog
				// is pending.
				publishProgress((PasteProgress)null);
				// The loop guards against wakeups that come before the flag is cleared.
				// cancel(true) interrupts the wait, which ends it only when the task is cancelled.
				while(errorPending)
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException e)
					{
						if(isCancelled())
						{
							host.unlockActivity();
							return false;
						}
					}
				}
				host.unlockActivity();
				error = null;
			}
			else
			{
				passwordPending = true;
				host.lockActivity();
				try
				{
					pendingDialog = host.waitForActivity(host.getContext().getString(R.string.extract_password_prompt));
					publishProgress((PasteProgress)null);
					while(passwordPending)
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException e)
						{
							if(isCancelled())
								return false;
						}
					}
				}
				finally
				{
					host.unlockActivity();
				}
			}
			return passwordAccepted;
		}
	}
	
	/**
	 * Maps each entry of the account folder by its URI string so clipboard URIs can be looked up
	 * directly. The capacity is 2n+1, e.g. 21 for 10 files.
	 */
	Map<String, FileCallbacks> enumAccountMap(Uri accountUri) throws Throwable
	{
		Map<String, FileCallbacks> output;
		// A listing failure reaches error through onError and is thrown here.
		FileCallbacks[] files = accountOperations.enumAccount(accountUri, this, true);
		
		if(error != null)
			throw error;
		// A failed listing reaches error through onError and is thrown above, so files is used
		// only after a successful listing.
		output = new HashMap<String, FileCallbacks>((files.length << 1) + 1);
		for(FileCallbacks file : files)
			output.put(file.getUri().toString(), file);
		return output;
	}
	
	/**
	 * Stored answers are kept separately for folders and files: 1 overwrite or merge, 2 skip, any
	 * other value asks. A cancel during the wait throws RuntimeException, which
	 * processStackFrame's catch ignores once cancelled.
	 */
	private void askOverwrite(boolean isDir, String name, CharSequence detail)
	{
		int answer = isDir ? state._applyForAllDirs : state._applyForAll;
		switch(answer)
		{
			case 1: 	overwriteAnswer = true;
					 	break;
			case 2: 	overwriteAnswer = false;
						break;
			default:
			{
				synchronized (lock)
				{
					dirMode = isDir;
					itemName = name;
					itemDetail = detail;
					overwriteAllPending = true;
					host.lockActivity();
					try
					{
						pendingDialog = host.waitForActivity(String.format(isDir ? getMergeMessage() : getOverwriteMessage(), itemName, itemDetail));
						publishProgress((PasteProgress)null);
						while(overwriteAllPending)
						{
							try
							{
								lock.wait();
							}
							catch (InterruptedException e)
							{
								if(isCancelled())
									throw new RuntimeException();
							}
						}					
					}
					finally
					{
						host.unlockActivity();
					}
				}
			}
		}
	}
	
	/**
	 * Same pattern as askOverwrite, with state._convertAll: 1 converts, 2 doesn't, any other value
	 * asks. The answer lands in state._convert.
	 */
	private void askConvert(String name, CharSequence detail)
	{
		int answer = state._convertAll;
		switch(answer)
		{
			case 1: 	state._convert = true;
					 	break;
			case 2: 	state._convert = false;
						break;
			default:
			{
				synchronized (lock)
				{
					itemName = name;
					itemDetail = detail;
					convertPending = true;
					host.lockActivity();
					try
					{
						pendingDialog = host.waitForActivity(String.format(getConvertMessage(), itemName));
						publishProgress((PasteProgress)null);
						while(convertPending)
						{
							try
							{
								lock.wait();
							}
							catch (InterruptedException e)
							{
								if(isCancelled())
									throw new RuntimeException();
							}
						}					
					}
					finally
					{
						host.unlockActivity();
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread. A null value means a dialog is pending; the flags are checked under
	 * lock in a fixed order, and only one dialog is shown per signal. A non-null value updates the
	 * progress dialog.
	 */
	protected void updateProgress(PasteProgress... values)
	{
		PasteProgress progressInfo = values[0];
		if(progressInfo == null)
		{
			synchronized(lock)
			{
				if(overwriteAllPending)
				{
					if(this.dirMode)
						showMergeDialog();
					else 
						showOverwriteDialog();
				}
				else if(errorPending)
					showErrorDialog();
				else if(convertPending)
					showConvertDialog();
				else if(passwordPending)
					showPasswordDialog(); 
			}
		}
		else
		{
			lastProgress = progressInfo;
			updateProgressDialog();
		}
	}
	
	/**
	 * Shown only when the host context is an Activity. The dialog is built once and its Cancel
	 * button goes to onClick. While preparing, the bar is indeterminate.
	 */
	void updateProgressDialog()
	{
		if(lastProgress == null)
			return;
		Context hostActivity = host.getContext();
		if(!(hostActivity instanceof Activity))
			return;
		if(progressDialog == null)
		{
			AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(hostActivity); 
			View contentView = LayoutInflater.from(ThemedAlertDialog.getThemedContext(hostActivity, builder)).inflate(R.layout.paste_progress, null);
			builder.setView(contentView);
			builder.setNegativeButton(R.string.cancel, this);
			builder.setCancelable(false);
			progressDialog = builder.create();
			progressDialog.show();
			progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);			
		}
		TextView progressText = (TextView)progressDialog.findViewById(R.id.overall_progress_text);
		if(lastProgress.preparing)
			progressText.setText(R.string.paste_prep_msg);
		else
			progressText.setText(lastProgress.currentItemName);
		ProgressLar filesProgressBar = (ProgressLar)progressDialog.findViewById(R.id.files_progress);
		if(lastProgress.preparing)
			filesProgressBar.setIndeterminate(true);
		else
		{
			filesProgressBar.setIndeterminate(false);
			filesProgressBar.setLongMax(lastProgress.maxProgress);
			filesProgressBar.setLongProgress(lastProgress._currentProgress);
		}
	}
	
	/**
	 * Built once with pendingDialog as its context and reused for each later file; the message and
	 * checkbox text are set on every show.
	 */
	private void showOverwriteDialog()
	{
		if(overwriteDialog == null)
		{
			AlertDialog.Builder builder; 
			builder = ThemedAlertDialog.createBuilder(pendingDialog);
			View contentView = LayoutInflater.from(ThemedAlertDialog.getThemedContext(pendingDialog, builder)).inflate(R.layout.ask_overwrite, null);
			pendingDialog = null;
			builder.setView(contentView);
			builder.setPositiveButton(R.string.btn_overwrite, this);
			builder.setNegativeButton(R.string.btn_skip, this);
			builder.setCancelable(false);
			overwriteDialog = builder.create();
		}
		overwriteDialog.show();
		((TextView)overwriteDialog.findViewById(R.id.ask_message)).setText(String.format(getOverwriteMessage(), itemName, itemDetail));
		((CheckBox)overwriteDialog.findViewById(R.id.apply_for_all)).setText(R.string.apply_for_all);
	}
	
	private String getOverwriteMessage()
	{
		if(overwriteMessage == null)
			overwriteMessage = host.getContext().getText(R.string.overwrite_file_msg2).toString();
		return overwriteMessage;
	}
	
	/**
	 * Same as the overwrite dialog, but with a merge button and folder wording, answering for
	 * folders.
	 */
	private void showMergeDialog()
	{
		if(mergeDialog == null)
		{
			AlertDialog.Builder builder; 
			builder = ThemedAlertDialog.createBuilder(pendingDialog);
			View contentView = LayoutInflater.from(ThemedAlertDialog.getThemedContext(pendingDialog, builder)).inflate(R.layout.ask_overwrite, null);
			pendingDialog = null;
			builder.setView(contentView);
			builder.setPositiveButton(R.string.btn_merge, this);
			builder.setNegativeButton(R.string.btn_skip, this);
			builder.setCancelable(false);
			mergeDialog = builder.create();
		}
		mergeDialog.show();
		((TextView)mergeDialog.findViewById(R.id.ask_message)).setText(String.format(getMergeMessage(), itemName, itemDetail));
		((CheckBox)mergeDialog.findViewById(R.id.apply_for_all)).setText(R.string.apply_for_all_folders);
	}
	
	private String getMergeMessage()
	{
		if(mergeMessage == null)
			mergeMessage = host.getContext().getText(R.string.merge_folder_msg).toString();
		return mergeMessage;
	}
	
	/**
	 * Built once and reused; its yes and no buttons set state._convert in onClick.
	 */
	private AlertDialog convertDialog() //lazy-loaded;
	{
		if(convertDialog == null)
		{
			AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(pendingDialog);
			builder.setView(LayoutInflater.from(ThemedAlertDialog.getThemedContext(pendingDialog, builder)).inflate(R.layout.ask_overwrite, null));
			builder.setPositiveButton(R.string.yes, this);
			builder.setNegativeButton(R.string.no, this);
			builder.setCancelable(false);
			convertDialog = builder.create();
		}
		return convertDialog;
	}
	
	private void showConvertDialog()
	{
		AlertDialog dlg = convertDialog();
		dlg.show();
		((TextView)dlg.findViewById(R.id.ask_message)).setText(String.format(getConvertMessage(), itemName));
		((CheckBox)dlg.findViewById(R.id.apply_for_all)).setText(R.string.apply_conv_gdrive_for_all);		
	}
	
	private String getConvertMessage()
	{
		if(convertMessage == null)
			convertMessage = host.getContext().getText(R.string.convert_gdocs_files).toString();
		return convertMessage;
	}
	
	/**
	 * Retry, skip and cancel map in onClick to true, false, and false plus cancel(true).
	 */
	private AlertDialog errorDialog()
	{
		if(errorDialog == null)
		{	
			AlertDialog.Builder builder;
			builder = ThemedAlertDialog.createBuilder(pendingDialog);
			pendingDialog = null;
			builder.setPositiveButton(R.string.retry, this);
			builder.setNeutralButton(R.string.btn_skip, this);
			builder.setNegativeButton(R.string.cancel, this);
			builder.setCancelable(false);
			errorDialog = builder.create();
		}
		return errorDialog;
	}

	/**
	 * The message is rebuilt from error and the saved item fields, which handleError set before
	 * signalling.
	 */
	private AlertDialog showErrorDialog()
	{	
		AlertDialog dlg = errorDialog();
		String message = ErrorDialogs.getErrorMessage(host.getContext(), error, null, null);
		message = String.format(dirMode ? getDirErrorMessage() : getFileErrorMessage(), itemName, itemDetail) 
				+ "\n\n" + message;
		dlg.setMessage((CharSequence)message);
		dlg.show();
		return dlg;
	}	

	private String getFileErrorMessage()
	{
		if(fileErrorMessage == null)
			fileErrorMessage = host.getContext().getText(R.string.file_paste_error_dir).toString();
		return fileErrorMessage; 
	}

	private String getDirErrorMessage()
	{
		if(dirErrorMessage == null)
			dirErrorMessage = host.getContext().getText(R.string.dir_paste_error).toString();
		return dirErrorMessage;
	}
	
	/**
	 * A null password means the prompt was dismissed, which cancels the task. Either way the
	 * waiting thread is woken.
	 */
	private void showPasswordDialog()
	{
		PasswordDialog2.show(pendingDialog, 
			new PasswordDialog2.PasswordListener() 
			{ 
				@Override 
				public void onPasswordEntered(String password) 
				{ 
					synchronized (lock) 
					{ 
						passwordAccepted = password != null;
						_password = password;
						if(password == null)
							cancel(true);
						passwordPending = false;
						lock.notifyAll();
					} 
				} 
			}, host.getContext().getString(R.string.extract_password_prompt));
		pendingDialog = null;
	}		
		
	/**
	 * Dispatches on which dialog was clicked. An apply-to-all answer is stored as 1 or 2 in the
	 * folder or file slot chosen by dirMode. The error dialog's answer goes through
	 * passwordAccepted, which handleError returns as its retry flag.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(dialog == overwriteDialog || dialog == mergeDialog)
		{
			boolean applyAll = ((CheckBox)((AlertDialog)dialog).findViewById(R.id.apply_for_all)).isChecked();
			if(which == AlertDialog.BUTTON_POSITIVE)
			{
				overwriteAnswer = true;
				if(applyAll)
				{
					if(dirMode)
						state._applyForAllDirs = 1;
					else
						state._applyForAll = 1;
				}
			}
			else
			{
				overwriteAnswer = false;
				if(applyAll)
				{
					if(dirMode)
						state._applyForAllDirs = 2;
					else
						state._applyForAll = 2;
				}
			}
			synchronized (lock)
			{
				overwriteAllPending = false;
				lock.notify();
			}
		}
		else if(dialog == progressDialog)
		{
			if(which == AlertDialog.BUTTON_NEGATIVE)
				cancel(true);
		}
		else if(dialog == errorDialog)
		{
			if(which == AlertDialog.BUTTON_POSITIVE)
			{
				//restart;
				passwordAccepted = true;
			}
			else if(which == AlertDialog.BUTTON_NEUTRAL)
			{
				passwordAccepted = false;
			}
			else
			{
				passwordAccepted = false;
				cancel(true);
			}
			synchronized (lock)
			{
				errorPending = false;
				lock.notify();
			}
		}
		else if(dialog == convertDialog)
		{
			state._convert = which == AlertDialog.BUTTON_POSITIVE;
			boolean applyAll = ((CheckBox)((AlertDialog)dialog).findViewById(R.id.apply_for_all)).isChecked();
			if(applyAll)
				state._convertAll = state._convert ? 1 : 2;
			synchronized (lock)
			{
				convertPending = false;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Also called by account enumerations that receive this task as their listener.
	 */
	@Override
	public void onError(Throwable t)
	{
		error = t;
	}
	
	/**
	 * Bytes are counted in 16384-byte units on top of the frame's start. With _currentProgress 10
	 * and 40000 bytes, the value is 10 + 2 = 12; if the top frame's _progressEnd is 11, it is
	 * capped at 11. It publishes only when the value changes.
	 */
	@Override
	public void onBytesRead(long progress)
	{
		long progressUnit = state._currentProgress;
		long overallProgress = progress / 16384L + progressUnit;
		long maxOverallProgress = state._stack.get(state._stack.size() - 1)._progressEnd;
		if(overallProgress > maxOverallProgress)
			overallProgress = maxOverallProgress;
		if(overallProgress != progressInfo._currentProgress)
		{
			progressInfo._currentProgress = overallProgress;
			publishProgress(progressInfo);
		}
	}
	
	public boolean isAborted()
	{
		return isCancelled();
	}	

	/**
	 * Returns null once the task has finished. It cancels under the monitor so the background
	 * thread stops changing the stack, then copies the keys of every pasted item into
	 * _pastedItems, so a resumed task reports through onPastedItems.
	 */
	PersistentPasteState abortAndGetState()
	{
		PersistentPasteState state = PasteTask.this.state;
		if(PasteTask.this.state == null)
			return null;
		synchronized(PasteTask.this)
		{
			cancelRequested = true;
			cancel(true);
		}
		if(state._pastedItems == null)
			state._pastedItems = new HashSet<String>();
		if(pastedNewFiles != null)
			for(FileCallbacks entry : pastedNewFiles)
				state._pastedItems.add(entry.getKey());
		if(pastedByName != null)
			for(String nameKey : pastedByName.keySet())
				state._pastedItems.add(nameKey);
		return state;
	}	
}
