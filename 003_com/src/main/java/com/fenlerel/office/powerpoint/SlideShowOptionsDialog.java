/*
 * Builds and controls the slideshow options dialog. In it the user picks manual advance or a timed
 * interval in seconds (starting at 20), plus looping, laser pointer and hyperlink options. One
 * instance serves as the button, text and check-change listener, and keeps the dialog and its
 * inflated view in fields. It keeps the interval field and loop checkbox enabled only in timed
 * mode, and enables Start only for a positive interval or manual mode. After any button click it
 * reports through the callback and clears its fields, so each instance serves only one dialog.
 */
package com.fenlerel.office.powerpoint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppViewIds;

public class SlideShowOptionsDialog implements DialogInterface.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
    Callback callback;
    private AlertDialog dialog;
    private View dialogView;

    /**
     * hasDisplay only decides whether the hyperlinks option is shown. The listeners are attached
     * after builder.create() because onCheckedChanged needs the dialog field.
     */
    public static AlertDialog createDialog(Context context,
                                           Callback callback, boolean hasDisplay) {
        SlideShowOptionsDialog optionsDialog = new SlideShowOptionsDialog();
        optionsDialog.callback = callback;
        AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
        Context themedContext = ThemedAlertDialog.getThemedContext(context, builder);
        optionsDialog.dialogView = LayoutInflater.from(themedContext).inflate(AppLayouts.slideshow_options_dialog,
                null);
        builder.setView(optionsDialog.dialogView);
        TextView intervalView = (TextView) optionsDialog.dialogView
                .findViewById(AppViewIds.slideshow_interval);
        intervalView.setText(Integer.toString(20));
        intervalView.addTextChangedListener(optionsDialog);
        CheckBox hyperlinksBox = (CheckBox) optionsDialog.dialogView
                .findViewById(AppViewIds.slideshow_hyperlinks);
        // The branches differ only in whether the hyperlinks checkbox is visible or
        // gone.
        if (hasDisplay) {
            hyperlinksBox.setVisibility(View.VISIBLE);
            builder.setPositiveButton(AppStrings.slideshow_start, optionsDialog);
            builder.setNegativeButton(AppStrings.cancel, optionsDialog);
            optionsDialog.dialog = builder.create();
            ((RadioButton) optionsDialog.dialogView.findViewById(AppViewIds.slideshow_manual))
                    .setOnCheckedChangeListener(optionsDialog);
            // Starts the dialog in the manual-mode state: interval and loop are disabled and Start
            // is enabled. This is called before the dialog is shown, when getButton may return
            // null, which is why onCheckedChanged checks for null.
            optionsDialog.onCheckedChanged(null, true);
        } else {
            hyperlinksBox.setVisibility(View.GONE);
            builder.setPositiveButton(AppStrings.slideshow_start, optionsDialog);
            builder.setNegativeButton(AppStrings.cancel, optionsDialog);
            optionsDialog.dialog = builder.create();
            ((RadioButton) optionsDialog.dialogView.findViewById(AppViewIds.slideshow_manual))
                    .setOnCheckedChangeListener(optionsDialog);
            optionsDialog.onCheckedChanged(null, true);
        }
        return optionsDialog.dialog;
    }

    /**
     * Text that does not parse leaves interval at 0. For example, "" or "abc" disables Start, "0"
     * or "-3" disables it, and "15" enables it.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        int parsed = 0;
        int interval = 0;
        try {
            parsed = Integer.parseInt(editable.toString());
            interval = parsed;
        } catch (NumberFormatException e) {
            interval = parsed;
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(interval > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        TextView intervalView = (TextView) dialogView.findViewById(AppViewIds.slideshow_interval);
        intervalView.setEnabled(!isChecked);
        ((CheckBox) dialogView.findViewById(AppViewIds.slideshow_loop)).setEnabled(!isChecked);
        if (isChecked) {
            Button startButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (startButton != null)
                startButton.setEnabled(true);
        } else {
            afterTextChanged(intervalView.getEditableText());
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            CheckBox checkbox = (CheckBox) dialogView.findViewById(AppViewIds.slideshow_loop);
            // Reading isEnabled as well means a loop box that stays checked while disabled by
            // manual mode is reported as false.
            boolean loop = checkbox.isChecked() && checkbox.isEnabled();
            boolean laserPointer = ((CheckBox) dialogView.findViewById(AppViewIds.slideshow_laser_pointer)).isChecked();
            // Read even when the checkbox is gone, as it is when there is no display. Its checked
            // state is passed on unchanged.
            boolean hyperlink = ((CheckBox) dialogView.findViewById(AppViewIds.slideshow_hyperlinks)).isChecked();
            boolean manual = ((RadioButton) dialogView.findViewById(AppViewIds.slideshow_manual)).isChecked();
            if (!manual) {
                CharSequence intervalText = ((TextView) dialogView.findViewById(AppViewIds.slideshow_interval)).getText();
                int interval = 0;
                try {
                    int parsed = Integer.parseInt(intervalText.toString());
                    interval = parsed;
                } catch (NumberFormatException e) {
                    interval = 0;
                }
                // In timed mode, an interval that is not positive or does not parse is reported as
                // manual with interval 0. For example, text "x" gives onConfirmed(true, 0, ...).
                if (interval > 0)
                    callback.onConfirmed(false, interval, loop, laserPointer, hyperlink);
                else
                    callback.onConfirmed(true, 0, loop, laserPointer, hyperlink);
            }
            if (manual)
                callback.onConfirmed(true, 0, loop, laserPointer, hyperlink);
        } else {
            // Any button other than the positive one, including the negative Cancel, counts as a
            // cancel.
            callback.onCancelled();
        }
        // Dropping these references ends the instance's use. Later listener calls on it would find
        // them null.
        this.callback = null;
        this.dialog = null;
        this.dialogView = null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    public static abstract interface Callback {
        public abstract void onCancelled();

        public abstract void onConfirmed(boolean manual, int intervalSeconds,
                                         boolean loop, boolean laserPointer,
                                         boolean hyperlink);
    }
}
