/*
 * Presents three localized choices in a list dialog and forwards the user's pick to an
 * OptionsListener. The constructor builds and keeps the dialog, and show displays it. onClick maps
 * the picked list position to the matching listener method, while onCancel reports back-key,
 * outside-touch or other cancellation as cancel.
 */
package com.fenlerel.office.excel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources;

class OptionsDialog implements
                           DialogInterface.OnCancelListener,
                           DialogInterface.OnClickListener
{
    OptionsListener listener;
    AlertDialog dialog; // the actual dialog

    public OptionsDialog(final Context context, final OptionsListener listener)
    {
        // The order of these entries fixes the positions that onClick maps to the three listener
        // methods.
        final String[] items = new String[3];
        items[0] = context.getString(AppResources.AppStrings.first_option);
        items[1] = context.getString(AppResources.AppStrings.second_option);
        items[2] = context.getString(AppResources.AppStrings.third_option);

        this.listener = listener;
        // create the dialog
        final AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
        builder.setAdapter(new ArrayAdapter<CharSequence>(ThemedAlertDialog.getThemedContext(context, builder),
                android.R.layout.select_dialog_item, items), this);
        builder.setOnCancelListener(this);
        builder.setTitle(AppResources.AppStrings.options_title);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Runs only on cancellation, not when an item is picked.
     */
    public void onCancel (DialogInterface dialog)
    {
        listener.cancel();
    }

    /**
     * Positions 0, 1 and 2 call the first, second and third option; any other value is ignored.
     */
    public void onClick (DialogInterface dialog, int which)
    {
        switch (which) {
            case 0:
                listener.onFirstOption();
                break;
            case 1:
                listener.onSecondOption();
                break;
            case 2:
                listener.onThirdOption();
                break;
        }
    }

    public void show ()
    {
        dialog.show();
    }

    public interface OptionsListener {
        public void onFirstOption();
        public void onSecondOption();
        public void onThirdOption();
        public void cancel();
    }
}//END class OptionsDialog
