/*
 * Advertises a spellcheck app. When a premium upgrade is offered and the license level is not 2,
 * the action launches the upgrade; otherwise it downloads the app. The download URL comes from
 * MarketLinks and is either fetched in-app through DownloadActivity or opened with a view intent.
 * Closing with the check box checked stores the spellcheck don't-ask preference. No analytics
 * events are logged here.
 */
package com.fenlerel.office.word;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.AdSettings;
import com.fenlerel.android.ui.dialogs.CheckboxMessageDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DownloadActivity;
import com.fenlerel.office.GoPremium.GoPremium;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.util.NetworkUtils;
import com.fenlerel.registration.MarketLinks;
import com.fenlerel.registration2.LicenseManager;

public class SpellcheckAdDialog extends CheckboxMessageDialog
{
    public SpellcheckAdDialog(Activity activity, boolean addDontAskAgain)
    {
        super(activity,
              AppResources.StringIds.spellcheckapp_title,
              AdSettings.isPremiumUpgradeOffered()
              		? AppResources.StringIds.advertise_spellcheckapp_msg_5
                      : AppResources.StringIds.advertise_spellcheckapp_msg,
              AdSettings.isPremiumUpgradeOffered() && LicenseManager.getInstance().getLicenseLevel() != 2
                      ? AppResources.StringIds.go_premium
                      : AppResources.StringIds.install_button,
              AppResources.StringIds.close,
              addDontAskAgain ? AppResources.StringIds.dont_ask_again : 0);
        this.activity = activity;
    }

    public void onActionClicked()
    {
        if(AdSettings.isPremiumUpgradeOffered() && LicenseManager.getInstance().getLicenseLevel() != 2)
        {
            GoPremium.launch(activity, "AdvertiseSpellcheckAppDialog");
        }
        else
        {
            openSpellcheckDownload();
        }
    }

    public void onCloseClicked()
    {
        if (isChecked())
        {
            disableSpellcheckPrompt();
        }
    }

    private void openSpellcheckDownload()
    {
        try
        {
            String url = MarketLinks.getAppUrl(activity,AdSettings.getSpellcheckAppId(),"word_spell_button");
            // URLs containing "getProductFile.php" are downloaded in-app by DownloadActivity,
            // which is told to expect an APK. These need a network, and without one a network
            // error is shown instead. Any other URL opens through a view intent.
            if (url.contains("getProductFile.php"))
            {
                if (NetworkUtils.isNetworkAvailable(activity))
                {
                    Intent intent = new Intent(activity, DownloadActivity.class);
                    intent.putExtra("expected_content_type", "APK");
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                }
                else
                {
                    ExceptionReporter.showNetworkError(activity,null);
                }
            }
            else
            {
                Intent intent = NetworkUtils.createViewIntent(Uri.parse(url));
                activity.startActivity(intent);
            }
        }
        catch (Exception ex)
        {
            // Any failure here, such as no activity able to handle the intent, is printed and
            // nothing else happens.
            ex.printStackTrace();
        }
    }

    private void disableSpellcheckPrompt()
    {
        // Stored through the dialog's own context, while the download path uses the activity.
        WordPreferences.setSpellcheckAdDontAsk(getContext(), true);
    }

    private final Activity activity;
}
