/*
 * Advertises a keyboard app from the word editor. When AdSettings offers a premium upgrade the
 * dialog shows the alternate message. In that case, unless the license level is 2, its action
 * button launches the premium upgrade; otherwise the button opens the app's market page. Showing,
 * installing, closing and disabling are each logged as analytics events. With the don't-ask-again
 * box added and checked, closing stores the don't-ask preference.
 */
package com.fenlerel.office.word;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.AdSettings;
import com.fenlerel.android.ui.dialogs.CheckboxMessageDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.GoPremium.GoPremium;
import com.fenlerel.office.analytics.AnalyticsLogger;
import com.fenlerel.office.util.NetworkUtils;
import com.fenlerel.registration.MarketLinks;
import com.fenlerel.registration2.LicenseManager;

public class QuickWriteAdDialog extends CheckboxMessageDialog
{
    public QuickWriteAdDialog(Activity activity, boolean addDontAskAgainCheckbox)
    {
        super(activity,
              AppResources.StringIds.keyboardapp_title,
              AdSettings.isPremiumUpgradeOffered()
              		? AppResources.StringIds.advertise_keyboardapp_msg_5
                      : AppResources.StringIds.advertise_keyboardapp_msg,
              AdSettings.isPremiumUpgradeOffered() && LicenseManager.getInstance().getLicenseLevel() != 2
                      ? AppResources.StringIds.go_premium
                      : AppResources.StringIds.install_button,
              AppResources.StringIds.close,
              addDontAskAgainCheckbox ? AppResources.StringIds.dont_ask_again : 0
        );

        this.activity = activity;
        setIcon(AppResources.DrawableIds.quickwrite);
        // Tapping outside the dialog does not dismiss it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AnalyticsLogger.logEvent("word","quickwrite","show_ad");
    }

    public void onActionClicked()
    {
        // Uses the same test as the constructor's button label, so the action matches the text on
        // the button.
        if (AdSettings.isPremiumUpgradeOffered() && LicenseManager.getInstance().getLicenseLevel() != 2)
        {
            GoPremium.launch(activity, "AdvertiseKeyboardAppDialog");
        }
        else
        {
            try
            {
                // If building or starting the intent fails, the exception is caught and printed
                // and the install event is not logged.
                Intent intent = NetworkUtils.createViewIntent(Uri.parse(MarketLinks.getAppUrl(activity, AdSettings.getKeyboardAppId(),"word_keyboard_button")));
                activity.startActivity(intent);
                AnalyticsLogger.logEvent("word","quickwrite","install");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void onCloseClicked()
    {
        // The preference is stored only when the check box is checked.
        if (isChecked())
        {
            disableQuickWriteAd();
        }

        AnalyticsLogger.logEvent("word","quickwrite","closed");
    }

    private void disableQuickWriteAd()
    {
        WordPreferences.setAdvertiseDontAsk(activity, true);
        AnalyticsLogger.logEvent("word","quickwrite","disabeld");
    }

    private final Activity activity;
}
