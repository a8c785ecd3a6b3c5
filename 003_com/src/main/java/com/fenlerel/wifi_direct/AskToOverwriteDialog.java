/*
 * An activity that only shows a yes/no dialog asking whether a received file may be overwritten.
 * It reads the file name and worker id from its launching intent. On either answer it sends the
 * choice and the "apply to all" checkbox state back to FileReceiverService, tagged with the same
 * worker id, and then finishes.
 */
package com.fenlerel.wifi_direct;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.fenlerel.android.ui.dialog.CheckBoxAlertDialog;
import com.fenlerel.office.AppResources;

public class AskToOverwriteDialog extends Activity{
	private String _filename;
	private int workerId;
    private CheckBoxAlertDialog overwriteDialog;

    void sendResult(boolean all, boolean overwrite) {
        Intent intent = new Intent(this, FileReceiverService.class);
        intent.setAction("com.fenlerel.wifi_direct.ACTION_OVERWRITE_DIALOG_RESULT");
        intent.putExtra("DIALOG_RESULT_ALL_CHECKED", all);
        intent.putExtra("DIALOG_RESULT", overwrite);
        intent.putExtra("WORKER_ID", workerId);
        startService(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _filename = getIntent().getStringExtra("FILENAME");
        // Falls back to 0 when the intent carries no worker id.
        workerId = getIntent().getIntExtra("WORKER_ID", 0);
        // Built once here and returned by onCreateDialog for id 0 when showDialog(0) runs.
        overwriteDialog = new CheckBoxAlertDialog(this, AppResources.AppStrings.wifi_direct_dialog_title,
                AppResources.AppStrings.overwrite_file_message,
                AppResources.AppStrings.yes, AppResources.AppStrings.no,
                AppResources.AppStrings.apply_to_all) {
            @Override
            public void onPositiveClick() {
                sendResult(isChecked(), true);
            }

            @Override
            public void onNegativeClick() {
                sendResult(isChecked(), false);
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Once the dialog's views exist, its message is replaced by one formatted with the
                // file name.
                String message = AskToOverwriteDialog.this.getString(AppResources.AppStrings.overwrite_file_message,
                        _filename);
                findMessageView().setText(message);
            }
        };
        super.onCreate(savedInstanceState);
        showDialog(0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = overwriteDialog;
                break;
            default:
                dialog = null;
        }

        return dialog;
    }
}
