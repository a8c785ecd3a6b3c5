/*
 * Builds the start-slideshow dialog and turns its settings into one call to
 * SlideShowSettingsListener.onStart or onCancelled. create() makes a one-shot instance that serves
 * as the button, text and radio listener; it holds the inflated view and the dialog and clears
 * them after the first button click. The seconds field is seeded from SlideShowPreferences (20 if
 * nothing is stored), and a valid positive entry becomes the new stored default. Start is enabled
 * only in manual mode or when the field holds a positive number.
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

import com.fenlerel.android.ui.dialogs.DialogHelper;
import com.fenlerel.office.AppResources;

public class SlideShowSettingsDialog implements DialogInterface.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener
{

    SlideShowSettingsListener listener;
    private View dialogView;
    private AlertDialog dialog;

    public static AlertDialog create(Context ctx, SlideShowSettingsListener listener, boolean twoScreensMode)
    {
        SlideShowSettingsDialog ssd = new SlideShowSettingsDialog();

        ssd.listener = listener;

        AlertDialog.Builder builder = DialogHelper.createBuilder(ctx);
        LayoutInflater inflater = LayoutInflater.from(DialogHelper.getThemedContext(ctx, builder));

        ssd.dialogView = inflater.inflate(AppResources.LayoutIds.start_slideshow, null);

        builder.setView(ssd.dialogView);

        TextView durationView = (TextView)ssd.dialogView.findViewById(AppResources.IdRes.advance_seconds);
		// The text is set before the watcher is added on the next step, so seeding it does not
		// trigger afterTextChanged while dialog is still null.
		durationView.setText(Integer.toString(SlideShowPreferences.readIntPreference(ctx, 
				                                                                    SlideShowPreferences.defaultSlideShowTimeKey, 
				                                                                    20)));
        durationView.addTextChangedListener(ssd);

        CheckBox twoScreensMirror = (CheckBox) ssd.dialogView.findViewById(AppResources.IdRes.secondary_screen_mirror);
        // The mirror box is hidden unless two screens are in use, but its checked state is still
        // read on Start.
        twoScreensMirror.setVisibility(twoScreensMode ? View.VISIBLE : View.GONE);

        builder.setPositiveButton(AppResources.StringIds.start_button, ssd);
        builder.setNegativeButton(AppResources.StringIds.cancel, ssd);
        ssd.dialog = builder.create();


        RadioButton manualAdvance = (RadioButton) ssd.dialogView.findViewById(AppResources.IdRes.manual_advance);
        manualAdvance.setOnCheckedChangeListener(ssd);
        // Forces the manual-advance state at creation, whatever the radio's initial check is, so
        // the seconds field and loop box start disabled. The Start button does not exist until the
        // dialog is shown, which is why onCheckedChanged allows for a null button.
        ssd.onCheckedChanged(null, true);

        return ssd.dialog;
    }

    /**
     * Only the positive and negative buttons call this method. Cancelling with back does not, so
     * onCancelled is not sent in that case. All references are dropped at the end, so the instance
     * serves one click.
     */
    public void onClick(DialogInterface arg0, int which)
    {
        if (which == AlertDialog.BUTTON_POSITIVE)
        {
            boolean loop = false;

            CheckBox loopSlides = (CheckBox)dialogView.findViewById(AppResources.IdRes.loop_slides_continuously);
            // Loop counts only when the box is enabled, and manual mode disables it, so a manual
            // start never loops.
            if (loopSlides.isChecked() && loopSlides.isEnabled())
            {
                loop = true;
            }

            boolean enableShapeAnimation = ((CheckBox)dialogView.findViewById(AppResources.IdRes.enable_shape_animation)).isChecked();

            boolean twoScreenMirror = ((CheckBox)dialogView.findViewById(AppResources.IdRes.secondary_screen_mirror)).isChecked();

            boolean manualAdv = ((RadioButton)dialogView.findViewById(AppResources.IdRes.manual_advance)).isChecked();

            int currentDefaultSeconds = SlideShowPreferences.readIntPreference(dialogView.getContext(), SlideShowPreferences.defaultSlideShowTimeKey, 20);

            // In timed mode, a positive entry such as 15 is stored as the new default and starts
            // timed advance with 15 seconds. Zero, a negative number, or text that does not parse
            // (including empty text) falls back to manual advance with the stored default.
            if (!manualAdv)
            {
                TextView durationView = (TextView)dialogView.findViewById(AppResources.IdRes.advance_seconds);
                CharSequence text = durationView.getText();
                int seconds = 0;
                try
                {
                    seconds = Integer.parseInt(text.toString());
                }
                catch (NumberFormatException e)
                {
                }

                if (seconds > 0)
                {
                    SlideShowPreferences.writeIntPreference(dialogView.getContext(), SlideShowPreferences.defaultSlideShowTimeKey, seconds);

                    listener.onStart(false, seconds, loop, enableShapeAnimation, twoScreenMirror);
                }
                else
                {
                    listener.onStart(true, currentDefaultSeconds, loop, enableShapeAnimation, twoScreenMirror);
                }

            }

            
            if (manualAdv)
            {
                listener.onStart(true, currentDefaultSeconds, loop, enableShapeAnimation, twoScreenMirror);
            }
        }
        else
        {
            listener.onCancelled();
        }

        listener = null;
        dialog = null;
        dialogView = null;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /**
     * Parses the field and enables Start only for a value above zero. "15" enables it. "", "0",
     * "-3" and any number too large for an int disable it; the last throws NumberFormatException
     * and leaves seconds at 0.
     */
    public void afterTextChanged(Editable s)
    {
        int seconds = 0;
        boolean valueOK = false;
        try
        {
            seconds = Integer.parseInt(s.toString());
        }
        catch (NumberFormatException e)
        {
        }

        if (seconds > 0)
        {
            valueOK = true;
        }

        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setEnabled(valueOK);
    }

    /**
     * Registered only on the manual-advance radio, so b means manual is checked; the button
     * argument is not used and may be null. Manual mode disables the seconds field and loop box
     * and enables Start if the button exists. Timed mode re-enables them and checks the current
     * text again.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        TextView durationView = (TextView) dialogView.findViewById(AppResources.IdRes.advance_seconds);

        durationView.setEnabled(!b);
        CheckBox loopSlides = (CheckBox)dialogView.findViewById(AppResources.IdRes.loop_slides_continuously);
        loopSlides.setEnabled(!b);
        if (b)
        {
            Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okBtn != null)
                okBtn.setEnabled(true);
        }
        else
        {
            afterTextChanged(durationView.getEditableText());
        }
    }


    public interface SlideShowSettingsListener
    {
        public void onStart(boolean manualAdvance, int delay, boolean loop, boolean enableShapeAnimation, boolean twoScreensMirror);

        public void onCancelled();
    }
}
