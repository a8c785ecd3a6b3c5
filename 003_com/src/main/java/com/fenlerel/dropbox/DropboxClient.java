/*
 * Runs one Dropbox operation per thread. Each static start method fills a fresh instance's fields,
 * sets a numeric requestType and starts the thread, and run dispatches on that type to a worker
 * method. Workers set resultCode to -1 while running, then to 1 on success, 0 on failure, or 401
 * where DropboxUnlinkedException is caught. They then call a report overload, which packs the
 * outcome and at most one payload into a DropboxResult for the listener along with the caller's
 * requestTag. run holds the requestTag lock for the whole operation, so requests sharing a tag run
 * one after another.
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

public class DropboxClient extends Thread {
	/**
	 * This is the snapshot passed to the listener. At most one payload field (entry, _file or
	 * account) is set, and the rest stay null.
	 */
	protected static class DropboxResult {
		protected int requestType = -1;
		protected boolean success = false;
		protected Throwable error = null;
		protected int resultCode = 0; 
		protected DropboxAPI.Entry entry = null;
		protected File _file = null;
		protected DropboxAPI.Account account = null;
		
		protected DropboxResult() {
		}
	}

	/**
	 * isCanceled is consulted only by upload, after the request is built.
	 */
	protected static interface DropboxListener {
		void onResult(DropboxResult res, Object requestTag); 
		boolean isCanceled();
	}

	/**
	 * Values 2 to 9 select the worker in run; any other value falls to the default branch, which
	 * reports failure.
	 */
	private int requestType = -1;
	private DropboxListener callback = null;
	private int resultCode = -1;
	private DropboxAPI<AndroidAuthSession> dropboxApi = null;
	
	private String name = null;
	private String _path = null;
	private String hash = null;
	private boolean listContents = false;
	private File localFile = null;
	private ProgressListener progressListener = null;
	private Object requestTag = null;
	
	/**
	 * The constructor is protected, so callers go through the static start methods, which also set
	 * requestType and start the thread.
	 */
	protected DropboxClient(Object requestTag, DropboxAPI<AndroidAuthSession> dropboxApi, DropboxListener callback) {
		this.callback = callback;
		this.dropboxApi = dropboxApi;
		this.requestTag = requestTag;
	}
	
    public static void startAccountInfo(Object requestTag, DropboxAPI<AndroidAuthSession> dropboxApi, DropboxListener callback) {
		DropboxClient dc = new DropboxClient(requestTag, dropboxApi, callback);
		dc.requestType = 9;
		dc.start();
    }
    
	public static void startDelete(Object requestTag, DropboxAPI<AndroidAuthSession> dropboxApi, DropboxListener callback, String caller, String path) {
		DropboxClient dc = new DropboxClient(requestTag, dropboxApi, callback);
		dc.name = caller;
		dc._path = path;
		dc.requestType = 6;
		dc.start();
	}

	/**
	 * Uses type 8; run treats 5 and 8 alike.
	 */
	public static void startUpload(Object requestTag, DropboxAPI<AndroidAuthSession> dropboxApi, DropboxListener callback, String caller, String path, File localFile, String fileRev, ProgressListener progressListener) {
		DropboxClient dc = new DropboxClient(requestTag, dropboxApi, callback);
		dc.name = caller;
		dc._path = path;
		dc.localFile = localFile;
		dc.requestType = 8;
		dc.progressListener = progressListener;
		dc.start();
	}

	public static void startDownload(Object requestTag, DropboxAPI<AndroidAuthSession> dropboxApi, DropboxListener callback, String caller, String path, String localPath, File localFile) {
		DropboxClient dc = new DropboxClient(requestTag, dropboxApi, callback);
		dc.name = caller;
		dc._path = path;
		dc.hash = localPath;
		dc.localFile = localFile;
		dc.requestType = 4;
		dc.start();
	}

	/**
	 * Same as the other overload, but it also reports transfer progress to progressListener.
	 */
	public static void startDownload(Object requestTag, DropboxAPI<AndroidAuthSession> dropboxApi, DropboxListener callback, String caller, String path, String localPath, File localFile, ProgressListener progressListener) {
		DropboxClient dc = new DropboxClient(requestTag, dropboxApi, callback);
		dc.name = caller;
		dc._path = path;
		dc.hash = localPath;
		dc.localFile = localFile;
		dc.progressListener = progressListener;
		dc.requestType = 4;
		dc.start();
	}

	public static void startMetadata(Object requestTag, DropboxAPI<AndroidAuthSession> dropboxApi, DropboxListener callback, String caller, String path, String localRev, boolean listContents) {
		DropboxClient dc = new DropboxClient(requestTag, dropboxApi, callback);
		dc.name = caller;
		dc._path = path;
		dc.hash = localRev;
		dc.listContents = listContents;
		dc.requestType = 2;
		dc.start();
	}

	/**
	 * Exceptions thrown by the listener are caught and dropped here so they cannot escape the
	 * worker thread. This form carries no payload.
	 */
	private void report(boolean res, Throwable error) {
		try {
			if (null != callback) {
				DropboxResult result = new DropboxResult();
				result.requestType = requestType;
				result.success = res;
				result.error = error;
				result.resultCode = resultCode;
				callback.onResult(result, requestTag);
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Same as the payloadless form plus account, and it also prints the stack trace of any error.
	 */
	private void report(boolean res, Throwable error, DropboxAPI.Account acc) {
		try {
			if (null != error)
				error.printStackTrace();
			if (null != callback) {
				DropboxResult result = new DropboxResult();
				result.requestType = requestType;
				result.success = res;
				result.error = error;
				result.resultCode = resultCode;
				result.account = acc;
				callback.onResult(result, requestTag);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private void report(boolean res, Throwable error, DropboxAPI.Entry entry) {
		try {
			if (null != callback) {
				DropboxResult result = new DropboxResult();
				result.requestType = requestType;
				result.success = res;
				result.error = error;
				result.resultCode = resultCode;
				result.entry = entry;
				callback.onResult(result, requestTag);
			}
		} catch (Throwable ex) {
		}
	}

	private void report(boolean res, Throwable error, File file) {
		try {
			if (null != callback) {
				DropboxResult result = new DropboxResult();
				result.requestType = requestType;
				result.success = res;
				result.error = error;
				result.resultCode = resultCode;
				result._file = file;
				callback.onResult(result, requestTag);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static void startCreateFolder(Object requestTag, DropboxAPI<AndroidAuthSession> dropboxApi, DropboxListener callback, String caller, String path) {
		DropboxClient dc = new DropboxClient(requestTag, dropboxApi, callback);
		dc.name = caller;
		dc._path = path;
		dc.requestType = 7;
		dc.start();
	}

	private void fetchMetadata(final String caller, String path, String localHash, boolean list) {
		// Every branch below overwrites this before reporting.
		resultCode = -1;
		try {
			// The third argument is the stored hash and the fourth asks for folder contents. A
			// null entry is reported as failure with code 0.
			DropboxAPI.Entry entry = dropboxApi.metadata(path, 10000, localHash, list, null);
			if (null == entry) {
				resultCode = 0;
				report(false, null, (DropboxAPI.Entry) null);
			} else {
				resultCode = 1;
				report(true, null, entry);
			}
		} catch (DropboxUnlinkedException ex) {
			resultCode = 401;
			report(false, ex, (DropboxAPI.Entry) null);
		} catch (Throwable ex) {
			resultCode = 0;
			report(false, ex, (DropboxAPI.Entry) null);
		}
	}

	/**
	 * path is the folder path; run passes _path here.
	 */
	private void doCreateFolder(String path) {
		resultCode = -1;
		
		try {
			DropboxAPI.Entry entry = dropboxApi.createFolder(path);
			if (null == entry) {
				resultCode = 0;
				report(false, null);
			} else {
				resultCode = 1;
				report(true, null);
			}
		} catch (DropboxUnlinkedException ex) {
			resultCode = 401;
			report(false, ex);
		} catch (Throwable ex) {
			resultCode = 0;
			report(false, ex);
		}
	}
	
	private void unlink() {
		try {
			resultCode = -1;
			// Success is reported as soon as the session's unlink returns.
			dropboxApi.getSession().unlink();
			resultCode = 1;
			report(true, null);
		} catch (Throwable th) {
			resultCode = 0;
			report(false, th);
		}
	}
	
	private void fetchAccountInfo() {
		resultCode = -1;
		try {
			DropboxAPI.Account acc = dropboxApi.accountInfo();
			if (null == acc) {
				resultCode = 0;
				report(false, (Throwable) null, (DropboxAPI.Account) null);
			} else {
				resultCode = 1;
				report(true, null, acc);
			}
		} catch (DropboxUnlinkedException ex) {
			resultCode = 401;
			report(false, ex, (DropboxAPI.Account) null);
		} catch (Throwable ex) {
			resultCode = 0;
			report(false, ex, (DropboxAPI.Account) null);
		}
	}

	private void download() {
		// Fails at once with code 0 when either the remote path or the local file is missing.
		if (null == this._path || null == this.localFile) {
			resultCode = 0;
			report(false, null, (File) null);
			return;
		}

		resultCode = -1;
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(this.localFile);
			// Streams the remote file straight into localFile through fos, passing progress to
			// progressListener when one is given.
			DropboxAPI.DropboxFileInfo dfi = dropboxApi.getFile(this._path, null, fos, progressListener);
			if (null == dfi)
			{
				resultCode = 0;
				report(false, null, (File) null);
			}
			else
			{
				resultCode = 1;
				report(true, null, this.localFile);
			}
		} catch (DropboxUnlinkedException ex) {
			resultCode = 401;
			report(false, ex, (File) null);
		} catch (Throwable th) {
			// A failed transfer deletes the partly written local file. An unlinked session takes
			// the earlier branch and leaves the file in place.
			this.localFile.delete();
			th.printStackTrace();
			resultCode = 0;
			report(false, th, (File) null);
		} finally {
			// Closing in finally covers every path, and errors while closing are ignored.
			if (null != fos) {
				try {
					fos.close();
				} catch (Throwable th) {
				}
			}
		}
	}

	private void upload() {
		if (null == this._path || null == this.localFile) {
			resultCode = 0;
			report(false, null, (File) null);
			return;
		}

		resultCode = -1;
		DropboxAPI.UploadRequest req = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		try {
			// An empty or missing local file is refused with code 0, since File.length returns 0
			// for a file that does not exist.
			final long len = this.localFile.length();
			if (len <= 0) {
				resultCode = 0;
				report(false, null, (File) null);
				return;
			}

			fis = new FileInputStream(this.localFile);
			bis = new BufferedInputStream(fis);
			// Overwrites the remote path with the buffered local stream of exactly len bytes.
			req = dropboxApi.putFileOverwriteRequest(this._path, bis, len, progressListener);

			if (null == req) {
				resultCode = 0;
				report(false, null);
			} else {
				// Cancellation is checked once, after the request is built and before upload
				// starts; it is not checked again during the upload.
				if (null != this.callback && this.callback.isCanceled()) {
					req.abort();
					resultCode = 0;
					report(false, null);
				} else {
					req.upload();
					resultCode = 1;
					report(true, null);
				}
			}
		} catch (DropboxUnlinkedException ex) {
			resultCode = 401;
			report(false, ex, (File) null);
		} catch (Throwable th) {
			// req is still null if the failure came before the request was built, in which case
			// abort is skipped.
			resultCode = 0;
			if (null != req)
				req.abort();
			report(false, th);
		} finally {
			// The buffered stream is closed before the file stream it wraps.
			if (null != bis) {
				try {
					bis.close();
				} catch (Throwable th) {
				}
			}
			if (null != fis) {
				try {
					fis.close();
				} catch (Throwable th) {
				}
			}
		}
	}

	private void deleteFile(String caller, String path) {
		resultCode = -1;
		try {
			dropboxApi.delete(path);
			resultCode = 1;
			report(true, null);
		} catch (DropboxUnlinkedException ex) {
			resultCode = 401;
			report(false, ex);
		} catch (Throwable th) {
			resultCode = 0;
			report(false, th);
		}
	}

	@Override
	public void run() {
		// The lock is also held while the listener runs, because report is called inside this
		// block.
		synchronized (requestTag) {
			try {
				switch (requestType) {
					case 2:
						fetchMetadata(this.name, this._path, this.hash, this.listContents);
						break;
					case 3:
						unlink();
						break;
					case 4:
						download();
						break;
					// Both 5 and 8 run upload.
					case 5:
						upload();
						break;
					case 6:
						deleteFile(this.name, this._path);
						break;
					case 7:
						doCreateFolder(this._path);
						break;
					case 8:
						upload();
						break;
					case 9:
						fetchAccountInfo();
						break;
					// Unknown types report a plain failure, with resultCode still at -1.
					default:
						report(false, null);
						break;
				}
				// Drops the listener reference once the operation has reported.
				callback = null;
			} catch (Throwable ex) {
				// Catches anything a worker lets escape and reports it as a failure with the
				// current resultCode.
				report(false, ex);
				callback = null;
			}
		}
	}
}
