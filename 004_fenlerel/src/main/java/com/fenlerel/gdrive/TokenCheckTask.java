/*
 * Deletes one Drive file in the background behind a progress dialog and reports the result to a
 * DeleteCallback. Whenever the delete is rejected with InvalidTokenException, the account's token
 * is cleared and reconnected, then the delete is retried. Any other failure, including one from
 * clearToken or connect, ends the loop and is stored in error, which onPostExecute uses to choose
 * between onDeleteFailed and onDeleted.
 */
package com.fenlerel.gdrive;

import android.content.Context;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.filesList.FileCallbacks;

public class TokenCheckTask extends ProgressDialogTask<GoogleDriveFile, Void> {

    private final FileCallbacks.DeleteCallback m_callback;
    private Throwable error = null;
    private GoogleDriveFile document = null;

    public TokenCheckTask(Context context, FileCallbacks.DeleteCallback callback) {
        super(context, AppResources.StringIds.online_docs_progress_title, AppResources.StringIds.common_accountprogress_message);
        m_callback = callback;
    }

    @Override
    protected Void doInBackground(GoogleDriveFile... documents) {
        // Kept in a field so onPostExecute can pass the deleted document to onDeleted.
        document = documents[0];

        boolean suceeded = false;
        while (!suceeded) {
            try {
                try {
                    // perform the task
                    document.getGDriveAccount().deleteFile(document.getDriveFile().getId());
                    suceeded = true;
                } catch (InvalidTokenException e) {
                    // invalidate existing token and get a new one before retrying
                    document.getGDriveAccount().clearToken();
                    document.getGDriveAccount().connect();
                }
            } catch (Throwable e) {
                error = e;
                break;
            }
        }
        return null;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        m_callback.onDeleteCancelled();
    }

    @Override
    public void onPostExecute(Void file) {
        super.onPostExecute(file);
        // A null error means the loop ended by a successful delete.
        if (error != null) {
            m_callback.onDeleteFailed(error);
        } else
            m_callback.onDeleted(document);
    }
}
