/*
 * Downloads one Drive document into a new temporary file on a background thread, showing progress
 * in a dialog, and reports the outcome to a DownloadListener. doInBackground opens the remote
 * stream, reconnecting the client and retrying whenever the token is rejected, then copies it in
 * 4096-byte chunks while updating the dialog. Any failure is stored in the error field, and a
 * partial file is deleted on failure or cancellation, so a non-null result means the copy reached
 * the end of the stream. onPostExecute then chooses the cancelled, downloaded or error callback
 * from the cancel flag and whether a file came back.
 */
package com.fenlerel.gdrive;

import android.app.Activity;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadTask extends ProgressDialogTask<GoogleDriveFile, File> {

    private Activity activity;
    private DownloadListener listener;

    /**
     * Written only by doInBackground's catch block and read by onPostExecute when no file was
     * returned, so it is the cause passed to onError.
     */
    private Throwable error;

    public interface DownloadListener {
        void onDownloaded(File file);
        void onError(Throwable error);
        void onDownloadCancelled();
    }

    public DownloadTask(Activity context, DownloadListener listener) {
        super(context, AppResources.StringIds.online_docs_progress_title, 0);
        this.activity = context;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(GoogleDriveFile... documents) {

        InputStream is = null;
        FileOutputStream fos = null;
        File root = null;

        try {
            // Only the first argument is used; an empty argument list throws
            // ArrayIndexOutOfBoundsException, which the outer catch stores as the error.
            GoogleDriveFile document = documents[0];
            GoogleDriveClient client = document.getGDriveAccount();

            String fileName = document.getFileName();
            // create a temporary unique local filename
            File tempDir = FileUtils.createTempDirectory(activity, "remotetmp_", fileName, false);
            root = new File(tempDir, fileName);

            String pd_message = activity.getString(AppResources.StringIds.downloading_online_document, fileName);
            long downloadSize = document.getFileSize();
            setProgressMessage(pd_message);

            // A size of -1 switches the dialog to an indeterminate bar instead of a 0..size range.
            if (downloadSize != -1)
                setProgressMax(downloadSize);
            else
                setProgressIndeterminate();

            // get the document url
            boolean suceeded = false;
            final String downloadUrl = document.getDownloadUrl();
            // A missing URL fails before any network access; the outer catch turns it into an
            // onError report.
            if (downloadUrl == null)
                throw new IOException("No download URL for " + fileName);
            int count;
            int total = 0;

            try {
                // try to download the document until we succeed
                // we can fail with an invalid token
                while (!suceeded) {
                    // The loop ends only when the stream opens, or when getInputStream, clearToken
                    // or connect throws something other than InvalidTokenException, which
                    // propagates to the outer catch.
                    try {
                        // perform the task
                        is = client.getInputStream(downloadUrl);
                        suceeded = true;
                    } catch (InvalidTokenException e) {
                        // invalidate existing token and get a new one before retrying
                        client.clearToken();
                        client.connect();
                    }
                }

                fos = new FileOutputStream(root);
                byte[] buf = new byte[0x1000];

                // Cancellation is checked once per chunk, so at most one more read happens after a
                // cancel; a 10000-byte file is read as 4096, 4096 and 1808 bytes.
                while ((count = is.read(buf)) != -1) {
                    if (isCancelled())
                        break;

                    fos.write(buf, 0, count);
                    total += count;
                    // Progress moves only when the size is known and positive; a size of 0 leaves
                    // the bar unchanged.
                    if (downloadSize > 0) {
                        setProgressValue(total);
                    }
                }
            } finally {
                // The nested finally blocks make sure the output stream is flushed and closed even
                // if closing the input stream throws.
                try {
                    if (is != null) {
                        is.close();
                    }
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    }
                }
                // A cancelled copy leaves a partial file, so it is removed and null is returned.
                if (isCancelled()) {
                    root.delete();
                    root = null;
                }
            }
        } catch (Throwable error) {
            this.error = error;
            // root is non-null only once the target path was built, so this removes any partly
            // written file before null is returned.
            if (root != null) {
                root.delete();
                root = null;
            }
        }

        return root;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener.onDownloadCancelled();
    }

    @Override
    protected void onPostExecute(File file) {

        super.onPostExecute(file);

        // A null file without cancellation means doInBackground failed, so error carries the
        // cause.
        if (isCancelled())
            listener.onDownloadCancelled();
        else if (file != null)
            listener.onDownloaded(file);
        else
            listener.onError(error);
    }
}
