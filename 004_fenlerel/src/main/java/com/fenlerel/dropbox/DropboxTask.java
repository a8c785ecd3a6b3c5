/*
 * Runs one Dropbox API operation on a worker thread and reports the outcome to a TaskListener.
 * Each static start method builds a task from a shared lock object, an API handle and a listener,
 * fills in the fields its operation reads, sets the operation code and starts the thread. run
 * holds the lock for the whole operation, so tasks given the same lock run one after another, and
 * dispatches on the operation code. The per-operation method sets resultCode and calls one of the
 * notify methods, which packs a TaskResult and hands it, with the lock, to the listener.
 */
package com.fenlerel.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DropboxTask extends Thread {
  /**
   * Operation codes kept in operation and echoed in TaskResult.operation; run handles OP_UPLOAD
   * and OP_UPLOAD_SELECTV2 the same way, and startUpload sets the latter.
   */
  final static public int OP_UPLOAD = 5;
  final static public int OP_UPLOAD_SELECTV2 = 8;
  final static public int OP_DOWNLOAD = 4;
  final static public int OP_DELETE = 6;
  final static public int OP_NEW_FOLDER = 7;
  final static public int OP_METADATA = 2;
  final static public int OP_UNLINK = 3;
  final static public int OP_ACCOINT_INFO = 9;

  /**
   * Values of resultCode, copied into TaskResult.status; STATUS_UNAUTHORIZED is set only when the
   * API throws DropboxUnlinkedException, and STATUS_UNKNOWN is the value while an operation has
   * not yet settled.
   */
  final static private int STATUS_UNKNOWN = -1;
  final static private int STATUS_OK = 1;
  final static private int STATUS_EXCEPTION = 0;
  final static private int STATUS_UNAUTHORIZED = 401;

  /**
   * Left at -1, run falls to its default branch and reports failure with no error.
   */
  private int operation = -1;
  private DropboxTask.TaskListener listener = null;
  private int resultCode = STATUS_UNKNOWN;

  private DropboxAPI<AndroidAuthSession> api = null;

  private String root = null;
  /**
   * Operation inputs written by the start methods before start(); which of them are read depends
   * on operation, e.g. hash and list only for metadata, localFile only for download and upload.
   */
  private String _path = null;
  private String hash = null;
  private boolean list = false;
  private File localFile = null;
  private ProgressListener progressListener = null;
  /**
   * Monitor held by run for the entire operation and passed back to the listener in every
   * callback.
   */
  private Object lock = null;

  protected DropboxTask(Object lock, DropboxAPI<AndroidAuthSession> api_,
                        DropboxTask.TaskListener listener_)
  {
    listener = listener_;
    api = api_;
    this.lock = lock;
  }

  public void run() {
    // The listener is called from inside this block, so onTaskCompleted runs on this worker thread
    // with the lock still held.
    synchronized (lock) {
      try {
        switch (operation) {
        case OP_METADATA:
          fetchMetadata(root, _path, hash, list);
          break;
        case OP_DOWNLOAD:
          downloadFile();
          break;
        case OP_UPLOAD:
          uploadFile();
          break;
        case OP_UPLOAD_SELECTV2:
          uploadFile();
          break;
        case OP_DELETE:
          deleteEntry(root, _path);
          break;
        case OP_NEW_FOLDER:
          newFolder(_path);
          break;
        case OP_UNLINK:
          unlink2();
          break;
        case OP_ACCOINT_INFO:
          fetchAccountInfo();
          break;
        default:
          // An unknown operation code is reported as a failure with a null error and status
          // STATUS_UNKNOWN.
          notifyCompletion(false, null);
          break;
        }
        // Dropping the listener after the operation turns any later notify call on this task into
        // a no-op.
        listener = null;
      } catch (Throwable e) {
        // Catches whatever an operation method lets escape; the result then carries the error but
        // no entry, file or account.
        notifyCompletion(false, e);
        listener = null;
      }
    }
  }

  /**
   * Without a progress listener, progressListener stays null and getFile receives null for it.
   */
  public static void startDownload(Object lock,
                                   DropboxAPI<AndroidAuthSession> api_,
                                   DropboxTask.TaskListener listener_,
                                   String root, String path, String hash,
                                   File localFile)
  {
    DropboxTask task = new DropboxTask(lock, api_, listener_);

    task.root = root;
    task._path = path;
    task.hash = hash;
    task.localFile = localFile;
    task.operation = OP_DOWNLOAD;

    // Fields are assigned before start(), and Thread.start makes those writes visible to run on
    // the new thread.
    task.start();
  }

  public static void startDownload(Object lock,
                                   DropboxAPI<AndroidAuthSession> api_,
                                   DropboxTask.TaskListener listener_,
                                   String root, String path, String hash,
                                   File localFile,
                                   ProgressListener progressListener)
  {
    DropboxTask task = new DropboxTask(lock, api_, listener_);

    task.root = root;
    task._path = path;
    task.hash = hash;
    task.localFile = localFile;
    task.progressListener = progressListener;
    task.operation = OP_DOWNLOAD;

    task.start();
  }



  /**
   * The upload goes to path through putFileOverwriteRequest, so an existing file there is
   * overwritten.
   */
  public static void startUpload(Object lock,
                                 DropboxAPI<AndroidAuthSession> api_,
                                 DropboxTask.TaskListener listener_,
                                 String root, String path, File localFile,
                                 String fileName,
                                 ProgressListener progressListener)
  {
    DropboxTask task = new DropboxTask(lock, api_, listener_);

    task.root = root;
    task._path = path;
    task.localFile = localFile;

    task.operation = OP_UPLOAD_SELECTV2;
    task.progressListener = progressListener;

    task.start();
  }

  public static void startDelete(Object lock,
                                 DropboxAPI<AndroidAuthSession> api_,
                                 DropboxTask.TaskListener listener_,
                                 String root, String path)
  {
    DropboxTask task = new DropboxTask(lock, api_, listener_);
    task.root = root;
    task._path = path;
    task.operation = OP_DELETE;

    task.start();
  }

  public static void startCreateFolder(Object lock,
                                       DropboxAPI<AndroidAuthSession> api_,
                                       DropboxTask.TaskListener listener_,
                                       String root, String path)
  {
    DropboxTask task = new DropboxTask(lock, api_, listener_);
    task.root = root;
    task._path = path;
    task.operation = OP_NEW_FOLDER;

    task.start();
  }

  public static void startMetadata(Object lock,
                                   DropboxAPI<AndroidAuthSession> api_,
                                   DropboxTask.TaskListener listener_,
                                   String root, String path, String hash,
                                   boolean list)
  {
    DropboxTask task = new DropboxTask(lock, api_, listener_);
    task.root = root;
    task._path = path;
    task.hash = hash;
    task.list = list;
    task.operation = OP_METADATA;

    task.start();
  }

  /**
   * Unlinking reads no path or file fields.
   */
  public static void startUnlink(Object lock,
                                 DropboxAPI<AndroidAuthSession> api_,
                                 DropboxTask.TaskListener listener_)
  {
    DropboxTask task = new DropboxTask(lock, api_, listener_);
    task.operation = OP_UNLINK;

    task.start();
  }


  public static void startAccountInfo(Object lock,
                                      DropboxAPI<AndroidAuthSession> api_,
                                      DropboxTask.TaskListener listener_)
  {
    DropboxTask task = new DropboxTask(lock, api_, listener_);
    task.operation = OP_ACCOINT_INFO;

    task.start();
  }

  /**
   * onTaskCompleted gets the lock that run is holding; isCanceled is consulted only in uploadFile,
   * once, just before the upload is sent.
   */
  protected static interface TaskListener {
    public void onTaskCompleted(TaskResult result, Object lock);

    public boolean isCanceled();
  }

  /**
   * Which optional field is filled depends on the notify method used: entry for metadata, _file
   * for a successful download, account for account info; the rest stay null.
   */
  protected static class TaskResult {
    protected int operation = -1;
    protected boolean success = false;
    protected Throwable error = null;
    protected int status = 0;
    protected DropboxAPI.Entry entry = null;
    protected File _file = null;
    protected DropboxAPI.Account account = null;
  }

  /**
   * Ends the session locally through getSession().unlink(); any throwable gives STATUS_EXCEPTION,
   * and there is no separate unauthorized case.
   */
  private void unlink2() {
    try {
      resultCode = STATUS_UNKNOWN;

      api.getSession().unlink();

      resultCode = STATUS_OK;

      notifyCompletion(true, null);
    }
    catch (Throwable e) {
      resultCode = STATUS_EXCEPTION;
      notifyCompletion(false, e);
    }
  }

  /**
   * A null listener means nothing is reported; exceptions thrown by the listener are swallowed so
   * run continues to its cleanup.
   */
  private void notifyCompletion(boolean success, Throwable e) {
    try {
      if (listener != null) {
        TaskResult result = new TaskResult();
        result.operation = operation;
        result.success = success;
        result.error = e;
        result.status = resultCode;

        listener.onTaskCompleted(result, lock);
      }
    }
    catch (Throwable e2) {
    }
  }

  private void notifyEntryResult(boolean success, Throwable e, DropboxAPI.Entry entry) {
    try {
      if (listener != null) {
        TaskResult result = new TaskResult();
        result.operation = operation;
        result.success = success;
        result.error = e;
        result.status = resultCode;
        result.entry = entry;
        listener.onTaskCompleted(result, lock);
      }
    }
    catch (Throwable e2) {
    }
  }

  /**
   * Same as notifyCompletion but carries the downloaded file, and listener failures are printed
   * instead of silently dropped.
   */
  private void notifyFileResult(boolean success, Throwable e, File file) {
    try {
      if (listener != null) {
        TaskResult result = new TaskResult();
        result.operation = operation;
        result.success = success;
        result.error = e;
        result.status = resultCode;
        result._file = file;

        listener.onTaskCompleted(result, lock);
      }
    }
    catch (Throwable e2) {
      e2.printStackTrace();
    }
  }

  /**
   * Also prints the error being reported, if any, before notifying.
   */
  private void notifyAccountResult(boolean success, Throwable e, DropboxAPI.Account account) {
    try {
      if (e != null)
        e.printStackTrace();

      if (listener != null) {
        TaskResult result = new TaskResult();
        result.operation = operation;
        result.success = success;
        result.error = e;
        result.status = resultCode;
        result.account = account;
        listener.onTaskCompleted(result, lock);
      }
    }
    catch (Throwable e2) {
      e2.printStackTrace();
    }
  }

  private void fetchMetadata(String root, String path, String hash, boolean list) {
    resultCode = STATUS_UNKNOWN;
    try {
      // Passes 10000 as the file limit, the hash and list flag from startMetadata, and a null
      // revision.
      DropboxAPI.Entry entry = api.metadata(path, 10000, hash, list, null);

      // A null entry without an exception is still a failure: STATUS_EXCEPTION with a null error.
      if (entry == null) {
        resultCode = STATUS_EXCEPTION;
        notifyEntryResult(false, null, null);
      }
      else {
        resultCode = STATUS_OK;
        notifyEntryResult(true, null, entry);
      }
    }
    catch (DropboxUnlinkedException e3) {
      // An unlinked session is reported as 401 with the exception attached, apart from every other
      // failure, which gets STATUS_EXCEPTION.
      resultCode = STATUS_UNAUTHORIZED;
      notifyEntryResult(false, e3, null);
    }
    catch (Throwable e) {
      resultCode = STATUS_EXCEPTION;
      notifyEntryResult(false, e, null);
    }
  }

  private void fetchAccountInfo() {
    resultCode = STATUS_UNKNOWN;

    try {
      DropboxAPI.Account account = api.accountInfo();

      // A null account is treated like a failed call, with no error attached.
      if (account == null) {
        resultCode = STATUS_EXCEPTION;
        notifyAccountResult(false, null, null);
      }
      else {
        resultCode = STATUS_OK;
        notifyAccountResult(true, null, account);
      }
    }
    catch (DropboxUnlinkedException e3) {
      resultCode = STATUS_UNAUTHORIZED;
      notifyAccountResult(false, e3, null);
    }
    catch (Throwable e) {
      resultCode = STATUS_EXCEPTION;
      notifyAccountResult(false, e, null);
    }
  }

  private void deleteEntry(String root, String path) {
    resultCode = STATUS_UNKNOWN;
    try {
      api.delete(path);

      // Reaching this line means delete returned without throwing, which is the only success test.
      resultCode = STATUS_OK;
      notifyCompletion(true, null);
    }
    catch (DropboxUnlinkedException e2) {
      resultCode = STATUS_UNAUTHORIZED;
      notifyCompletion(false, e2);
    }
    catch (Throwable e) {
      resultCode = STATUS_EXCEPTION;
      notifyCompletion(false, e);
    }
  }

  private void newFolder(String path) {
    resultCode = STATUS_UNKNOWN;
    try {
      DropboxAPI.Entry result = api.createFolder(path);

      // A null entry from createFolder counts as failure; on success the created entry is not
      // passed on to the listener.
      if (result == null) {
        resultCode = STATUS_EXCEPTION;
        notifyCompletion(false, null);
      }
      else {
        resultCode = STATUS_OK;
        notifyCompletion(true, null);
      }
    }
    catch (DropboxUnlinkedException e2) {
      resultCode = STATUS_UNAUTHORIZED;
      notifyCompletion(false, e2);
    }
    catch (Throwable e) {
      resultCode = STATUS_EXCEPTION;
      notifyCompletion(false, e);
    }
  }

  private void downloadFile() {
    if (_path == null || localFile == null) {
      resultCode = STATUS_EXCEPTION;

      // If path or file is null => error
      notifyFileResult(false, null, null);
      return;
    }

    resultCode = STATUS_UNKNOWN;
    FileOutputStream out = null;
    try {
      // Opening the stream creates or truncates localFile before any data arrives, which is why
      // the generic catch below deletes it again.
      out = new FileOutputStream(localFile);

      // Streams the file at _path into out with a null revision; progressListener may be null when
      // the first startDownload was used.
      DropboxAPI.DropboxFileInfo info = api.getFile(_path, null, out, progressListener);

      if (info == null) {
        resultCode = STATUS_EXCEPTION;

        notifyFileResult(false, null, null);
      }
      else {
        resultCode = STATUS_OK;
        // Only a successful download puts a file into the result; every failure path passes null.
        notifyFileResult(true, null, localFile);
      }
    }
    catch (DropboxUnlinkedException e3) {
      resultCode = STATUS_UNAUTHORIZED;
      notifyFileResult(false, e3, null);
    }
    catch (Throwable e) {
      // Removes the partial or empty local file, then reports the failure.
      localFile.delete();
      e.printStackTrace();
      resultCode = STATUS_EXCEPTION;
      notifyFileResult(false, e, null);
    }
    finally {
      // Closes the output on every path after the listener has been notified; errors from close
      // are ignored.
      if (out != null) {
        try {
          out.close();
        }
        catch (Throwable e2) {
        }
      }
    }
  }

  /**
   * Sends localFile to _path as one overwrite request, giving the listener a chance to cancel
   * between building the request and sending it.
   */
  private void uploadFile() {
    if (_path == null || localFile == null) {
      resultCode = STATUS_EXCEPTION;

      // If path or file is null => error
      notifyFileResult(false, null, null);
      return;
    }

    FileInputStream in = null;
    DropboxAPI.UploadRequest request = null;
    BufferedInputStream bin = null;
    try {
      resultCode = STATUS_UNKNOWN;

      // The length is passed to the request as the exact number of bytes to send; File.length
      // returns 0 for a missing file, so the check below catches that case too.
      final long fileSize = localFile.length();

      if (fileSize <= 0) {
        resultCode = STATUS_EXCEPTION;

        // Empty or missing file => error
        notifyFileResult(false, null, null);
        return;
      }

      in = new FileInputStream(localFile);

      bin = new BufferedInputStream(in);
      // Building the request does not send the data; upload() further down does, which is what
      // lets the cancel check abort first.
      request = api.putFileOverwriteRequest(_path, bin, fileSize, progressListener);

      if (request == null) {
        resultCode = STATUS_EXCEPTION;
        notifyCompletion(false, null);
      }
      else {
        // Cancellation is checked once here; after upload() begins, isCanceled is not asked again.
        if (listener != null && listener.isCanceled()) {
          request.abort();
          resultCode = STATUS_EXCEPTION;
          notifyCompletion(false, null);
        }
        else {
          request.upload();
          resultCode = STATUS_OK;
          // Success is reported through notifyCompletion, so the result carries no file.
          notifyCompletion(true, null);
        }

      }
    }
    catch (DropboxUnlinkedException e3) {
      // An unlinked session on upload is reported through notifyFileResult with a null file and
      // status 401.
      resultCode = STATUS_UNAUTHORIZED;
      notifyFileResult(false, e3, null);
    }
    catch (Throwable e) {
      resultCode = STATUS_EXCEPTION;
      // A request that was already built is aborted before the failure is reported.
      if (request != null)
        request.abort();

      notifyCompletion(false, e);
    }
    finally {
      // bin wraps in; both are closed only when bin was created, and close errors are ignored.
      if (bin != null) {
        try {
          bin.close();
          in.close();
        }
        catch (Throwable e2) {
        }
      }
    }
  }
}
