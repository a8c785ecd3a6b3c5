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

/**
 * Builds the slideshow options dialog and turns its controls into one callback call; an instance
 * serves a single dialog.
 */
public class SlideShowOptionsDialog implements DialogInterface.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
    Callback callback;
    private AlertDialog dialog;
    private View dialogView;

    public static AlertDialog createDialog(Context paramContext,
                                           Callback paramCallback, boolean paramBoolean) {
        SlideShowOptionsDialog localSlideShowOptionsDialog = new SlideShowOptionsDialog();
        localSlideShowOptionsDialog.callback = paramCallback;
        AlertDialog.Builder localBuilder = ThemedAlertDialog.createBuilder(paramContext);
        Context localContext = ThemedAlertDialog.getThemedContext(paramContext, localBuilder);
        localSlideShowOptionsDialog.dialogView = LayoutInflater.from(localContext).inflate(AppLayouts.slideshow_options_dialog,
                null);
        localBuilder.setView(localSlideShowOptionsDialog.dialogView);
        TextView localTextView = (TextView) localSlideShowOptionsDialog.dialogView
                .findViewById(AppViewIds.slideshow_interval);
        // Default interval is 20; the text is set before the watcher is attached, so it does not
        // trigger validation.
        localTextView.setText(Integer.toString(20));
        localTextView.addTextChangedListener(localSlideShowOptionsDialog);
        CheckBox localCheckBox = (CheckBox) localSlideShowOptionsDialog.dialogView
                .findViewById(AppViewIds.slideshow_hyperlinks);
        // The branches differ only in whether the hyperlinks checkbox is visible (0, VISIBLE) or
        // gone (8, GONE).
        if (paramBoolean) {
            localCheckBox.setVisibility(0);
            localBuilder.setPositiveButton(AppStrings.slideshow_start, localSlideShowOptionsDialog);
            localBuilder.setNegativeButton(AppStrings.cancel, localSlideShowOptionsDialog);
            // The dialog must exist before onCheckedChanged runs, since that reads its positive
            // button.
            localSlideShowOptionsDialog.dialog = localBuilder.create();
            ((RadioButton) localSlideShowOptionsDialog.dialogView.findViewById(AppViewIds.slideshow_manual))
                    .setOnCheckedChangeListener(localSlideShowOptionsDialog);
            // Applies the checked state once, disabling the interval and loop controls.
            localSlideShowOptionsDialog.onCheckedChanged(null, true);
        } else {
            localCheckBox.setVisibility(8);
            localBuilder.setPositiveButton(AppStrings.slideshow_start, localSlideShowOptionsDialog);
            localBuilder.setNegativeButton(AppStrings.cancel, localSlideShowOptionsDialog);
            localSlideShowOptionsDialog.dialog = localBuilder.create();
            ((RadioButton) localSlideShowOptionsDialog.dialogView.findViewById(AppViewIds.slideshow_manual))
                    .setOnCheckedChangeListener(localSlideShowOptionsDialog);
            localSlideShowOptionsDialog.onCheckedChanged(null, true);
        }
        return localSlideShowOptionsDialog.dialog;
    }

    /**
     * Start is enabled only for a positive integer: "15" enables it, while "0", "-3", empty or
     * "abc" end up at most 0 and disable it.
     */
    @Override
    public void afterTextChanged(Editable paramEditable) {
        int j = 0;
        int i = 0;
        try {
            j = Integer.parseInt(paramEditable.toString());
            i = j;
        } catch (NumberFormatException localNumberFormatException) {
            i = j;
        }
        dialog.getButton(-1).setEnabled(i > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
    }

    @Override
    public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
        TextView localTextView = (TextView) dialogView.findViewById(AppViewIds.slideshow_interval);
        localTextView.setEnabled(!paramBoolean);
        ((CheckBox) dialogView.findViewById(AppViewIds.slideshow_loop)).setEnabled(!paramBoolean);
        if (paramBoolean) {
            Button localButton = dialog.getButton(-1);
            // getButton returns null until the dialog has been shown, which is the case for the
            // call from createDialog.
            if (localButton != null)
                localButton.setEnabled(true);
        } else {
            afterTextChanged(localTextView.getEditableText());
        }
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        if (paramInt == -1) {
            CheckBox checkbox = (CheckBox) dialogView.findViewById(AppViewIds.slideshow_loop);
            // A checked loop box counts only while it is enabled, that is while slideshow_manual
            // is unchecked.
            boolean loop = checkbox.isChecked() && checkbox.isEnabled();
            boolean laserPointer = ((CheckBox) dialogView.findViewById(AppViewIds.slideshow_laser_pointer)).isChecked();
            boolean hyperlink = ((CheckBox) dialogView.findViewById(AppViewIds.slideshow_hyperlinks)).isChecked();
            boolean presentOnSecondaryDisplay = ((RadioButton) dialogView.findViewById(AppViewIds.slideshow_manual)).isChecked();
            // A non-positive or unparsable interval falls back to the same call as the manual
            // choice: true with interval 0.
            if (!presentOnSecondaryDisplay) {
                CharSequence localObject1 = ((TextView) dialogView.findViewById(AppViewIds.slideshow_interval)).getText();
                int i = 0;
                try {
                    int j = Integer.parseInt(localObject1.toString());
                    i = j;
                } catch (NumberFormatException localNumberFormatException) {
                    i = 0;
                }
                if (i > 0)
                    callback.onConfirmed(false, i, loop, laserPointer, hyperlink);
                else
                    callback.onConfirmed(true, 0, loop, laserPointer, hyperlink);
            }
            if (presentOnSecondaryDisplay)
                callback.onConfirmed(true, 0, loop, laserPointer, hyperlink);
        } else {
            callback.onCancelled();
        }
        // References are dropped after either button, so the instance cannot be reused.
        this.callback = null;
        this.dialog = null;
        this.dialogView = null;
    }

    @Override
    public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2,
                              int paramInt3) {
    }

    public static abstract interface Callback {
        public abstract void onCancelled();

        public abstract void onConfirmed(boolean presentOnSecondaryDisplay, int paramInt,
                                         boolean paramBoolean1, boolean laserPointer,
                                         boolean hyperlink);
    }
}
