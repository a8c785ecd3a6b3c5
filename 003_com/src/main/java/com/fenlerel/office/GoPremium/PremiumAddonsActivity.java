/*
 * Hosts the add-ons table view and keeps it in step with purchases and installed fonts. onCreate
 * builds a FontsManager with this activity as its listener and hands the activity to the table.
 * onStart resets purchases, while onResume refreshes installed fonts and then purchases. The
 * manager's updatePurchaseState calls are forwarded to the table, and onDestroy unregisters the
 * manager.
 */
package com.fenlerel.office.GoPremium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.fonts.FontsManager;
import com.fenlerel.office.fonts.FontManager;

public class PremiumAddonsActivity extends Activity implements FontsManager.Listener {
    private FontsManager fontsManager;

    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, PremiumAddonsActivity.class);
            context.startActivity(intent);
        } catch(Throwable e) {
        }
    }

    /**
     * GoPremiumFC uses this with request code 1003 and finishes when this activity returns.
     * Failures to start are swallowed.
     */
    public static void startForResult(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent(activity, PremiumAddonsActivity.class);
            activity.startActivityForResult(intent, requestCode);
        } catch(Throwable e) {
        }
    }

    /**
     * This returns null when the layout lacks the view or holds another type, which is why every
     * caller checks for null.
     */
    public PremiumAddonsTableView getAddonsTableView() {
        View v = findViewById(AppResources.IdRes.premium_apps_table_view);
        if (v instanceof PremiumAddonsTableView) {
            return (PremiumAddonsTableView)v;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.premium_addons);
        fontsManager = new FontsManager(this, this);
        fontsManager.init();

        final PremiumAddonsTableView addonsTable = getAddonsTableView();
        if (addonsTable != null) {
            addonsTable.setActivity(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final PremiumAddonsTableView addonsTable = getAddonsTableView();
        if (addonsTable != null) {
            addonsTable.resetPurchases();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FontManager.refreshInstalled(this);
        final PremiumAddonsTableView addonsTable = getAddonsTableView();
        if (addonsTable != null) {
            addonsTable.refreshPurchases();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fontsManager != null) {
            fontsManager.unregister();
        }
    }

    @Override
    public void updatePurchaseState(boolean purchased) {
        PremiumAddonsTableView addonsTable = getAddonsTableView();
        if (addonsTable != null) {
            addonsTable.updatePurchaseState(purchased);
        }
    }
}
