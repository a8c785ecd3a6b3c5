package com.fenlerel.office.word;

import android.app.Activity;

import com.fenlerel.android.ui.dialog.CheckBoxAlertDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.GoPremium.GoPremium;

/**
 * Ad whose only action opens the premium upgrade. The last argument is 0 (no check box), and
 * the close button stores nothing.
 */
public class OxfordDictAdDialog
        extends CheckBoxAlertDialog
{

    public OxfordDictAdDialog(Activity activity, boolean askOnClose)
    {
        super(activity,
              AppResources.StringIds.dict_of_english_name,
              AppResources.StringIds.advertise_oxford_dictionary_of_english_msg,
              AppResources.StringIds.go_premium,
              AppResources.StringIds.close,
              0);

        this.activity = activity;
    }

    public void onPositiveClick()
    {
        GoPremium.launch(activity, "AdvertiseOxfordDictOfEngAppDialog");
    }

    public void onNegativeClick()
    {
    }

    private final Activity activity;
}
