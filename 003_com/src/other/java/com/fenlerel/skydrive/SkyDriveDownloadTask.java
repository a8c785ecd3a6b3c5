/*
 * Streams one SkyDrive file from the account into a new temporary directory on the task's
 * background thread and updates the progress dialog after each chunk. downloadToFile records any
 * Throwable instead of throwing it. deliverResult then reports that error or the finished File to
 * the DownloadCallback, while the cancel path calls onDownloadCancelled and the partial file is
 * deleted.
 */
package com.fenlerel.skydrive;

import android.app.Activity;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.gdrive.DownloadTask.DownloadCallback;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;
import com.fenlerel.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.conn.EofSensorInputStream;

public class SkyDriveDownloadTask extends ProgressDialogTask {

    private final String fileId;
    private final DownloadCallback callback;
    private final Activity activity;
    private final SkyDriveAccount account;

    private String _name;
    private Throwable error = null;


    public SkyDriveDownloadTask(String fileId, String fileName,
    		SkyDriveAccount account, Activity context, DownloadCallback callback) {
        super(context, AppResources.AppStrings.progress_dialog_title, AppResources.AppStrings.progress_dialog_message);

        this.activity = context;
        this.callback = callback;
        this.fileId = fileId;
        this._name = fileName;
        this.account = account;
    }

    @Override
    protected void onPreExecute() {
        showProgressDialogWithMessage(activity.getString(AppResources.AppStrings.downloading_file_message, _name));
    }

    /**
     * Closes a stream and ignores any failure; for an EofSensorInputStream the connection is
     * aborted instead of closed.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
				if (closeable instanceof EofSensorInputStream) {
					((EofSensorInputStream) closeable).abortConnection();
				} else {
					closeable.close();
				}
            }
        } catch (Throwable t) {
            // ignore quietly
        }
    }

    protected File downloadToFile(SkyDriveEntry... entries) {
        InputStream in = null;
        FileOutputStream out = null;
        File res = null;

        try {
            // At least one entry is required. Its size becomes the dialog maximum, which is -1 if
            // the entry's size was never set.
            long length = entries[0].getFileSize();
            setProgressMax(length);
            
            // Each download gets a new temporary directory, so the local file can keep the remote
            // name _name.
            File parentDir = FileUtils.createTempDirectory(activity, "skydrive_",
            		_name, false);
            res = new File(parentDir, _name);

            in = account.startDownload(activity,
					fileId).getStream();
            out = new FileOutputStream(res);

            long bytesSoFar = 0;
            byte[] buffer = new byte[1024];
            int len;

            // read runs before the cancel check, so after cancellation one more chunk may be read
            // but is not written.
            while ((len = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, len);
                bytesSoFar += len;
                updateProgress(bytesSoFar);
            }
        } catch (Throwable t) {
        	error = t;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

		// A cancelled download deletes its partial file and returns null. A failed one keeps res
		// and sets error, which deliverResult reports instead of the file.
		if (isCancelled() && res != null) {
			res.delete();
			res = null;
		}

        return res;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadToFile((SkyDriveEntry[]) params);
    }

    protected void deliverResult(File result) {
        super.onPostExecute(result);

        if (error != null) {
            callback.onDownloadError(error);
        } else {
            callback.onFileDownloaded(result);
        }
    }

	@Override
	protected void onCancelled() {
		super.onCancelled();

		callback.onDownloadCancelled();
	}

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((File) result);
    }

}
