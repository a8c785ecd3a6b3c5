/*
 * Shows a welcome screen with continue and upgrade buttons. It skips straight on when settings
 * disable it, when the timed flag set for a day has not expired, or when the license level is
 * already 2. While resumed it listens for the LICENSE_CHANGED broadcast. Whenever the level is 2,
 * it shows the already_premium toast and leaves. Leaving goes through continueToApp, which opens
 * the permissions screen or the file browser and finishes this activity.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.AdSettings;
import com.fenlerel.android.ui.TimedFlags;
import com.fenlerel.android.ui.OrientationSwitcher;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.GoPremium.GoPremium;
import com.fenlerel.office.GoPremium.PurchaseHandlerFactory;
import com.fenlerel.registration2.InAppConnection;
import com.fenlerel.registration2.LicenseManager;
import com.fenlerel.registration2.LicenseReceiver;

public class WelcomeScreenActivity extends Activity implements View.OnClickListener, OrientationSwitcher.OnOrientationChangedListener, InAppConnection.PurchaseListener, LicenseReceiver.LicenseListener
{
    private LicenseReceiver licenseReceiver;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        IntentUtils.initialize(this);
        setContentView(R.layout.welcome_viewer);
        ((OrientationSwitcher)findViewById(R.id.welcome_content)).setOnOrientationChangedListener(this);

        setupButtons();

        if (!shouldShowWelcome())
        {
            // Returning here skips setting the timed flag and the purchase check.
            continueToApp(); return;
        }

        // Marks the screen as shown. shouldShowWelcome reads the same key and returns false until
        // it expires.
        TimedFlags.set(this, "com.ms.off.WelcomeScreenActivity", DateUtils.DAY_IN_MILLIS);
        PurchaseHandlerFactory.checkIsPurchased(this, this);
    }

    protected void onResume()
    {
        super.onResume();
        // A new receiver is created on each resume and unregistered in onPause, so it is
        // registered only while the activity is in front.
        licenseReceiver = new LicenseReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.fenlerel.office.LICENSE_CHANGED");
        registerReceiver(licenseReceiver, intentFilter);
        LicenseManager lm = LicenseManager.getInstance();
        int currentLicenseType = lm.getLicenseLevel();

        // Checked on every resume, so a license level of 2 gained while paused also skips the
        // screen.
        if (currentLicenseType == 2)
            showAlreadyPremium();
    }

    private void showAlreadyPremium()
    {
        Toast.makeText(this, R.string.already_premium, Toast.LENGTH_LONG).show();
        continueToApp();
    }

    private boolean shouldShowWelcome()
    {
        if (!AdSettings.showWelcomeScreen() || VersionCompatibilityUtils.isWelcomeDisabled() || VersionCompatibilityUtils.isUpgradeDisabled()) return false;

        if (!TimedFlags.isExpired(this, "com.ms.off.WelcomeScreenActivity")) return false;

        LicenseManager lm =
                LicenseManager.getInstance();
        int currentLicenseType = lm.getLicenseLevel();
        return currentLicenseType != 2;
    }

    private void setupButtons()
    {
        findViewById(R.id.btn_continue).setOnClickListener(this);
        findViewById(R.id.btn_upgrade).setOnClickListener(this);

        TextView textView = ((TextView)findViewById(R.id.internet_req));

        if (textView != null)
        {
            textView.setVisibility(View.GONE);
        }
    }

    private void continueToApp()
    {
        // Prevents starting the next activity twice, since showAlreadyPremium can run from
        // onResume, onResult and onLicenseChanged.
        if (!isFinishing())
        {
            // close this activity, go on to the next
            Intent goToNext;

            if (AdSettings.askForPermissions())
            {
                goToNext = new Intent(this, AskForPermissionsActivity.class);
            }
            else
            {
                goToNext = new Intent(this, FileBrowser.class);
            }

            goToNext.setAction(Intent.ACTION_MAIN);
            startActivity(goToNext);
        }
        // finish is called even when the activity is already finishing.
        finish();
    }

    @Override
    public void onOrientationChanged(View v, boolean isTablet)
    {
        // Runs setupButtons again so the buttons found by id after the switch get this listener
        // and internet_req is hidden again.
        setupButtons();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.btn_upgrade)
            GoPremium.launch(this, "WelcomeScreen");
        else if (id == R.id.btn_continue)
            continueToApp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResult(int event)
    {
        if (event == 7)
        {
            LicenseManager lm =
                    LicenseManager.getInstance();
            int currentLicenseType = lm.getLicenseLevel();

            if (currentLicenseType == 2 && !isFinishing())
            {
                // runOnUiThread lets onResult be called from any thread; on the UI thread it runs
                // at once.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showAlreadyPremium();
                    }
                });

            }
        }
    }

    @Override
    public void onLicenseChanged()
    {
        LicenseManager lm =
                LicenseManager.getInstance();
        int currentLicenseType = lm.getLicenseLevel();

        // Reuses the event 7 path in onResult, which reads the level again and checks isFinishing.
        if (currentLicenseType == 2)
            onResult(7);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The receiver is null only if onResume never ran.
        if (licenseReceiver != null)
            unregisterReceiver(licenseReceiver);
    }
}
