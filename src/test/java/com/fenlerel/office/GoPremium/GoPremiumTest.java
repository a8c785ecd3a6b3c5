/*
 * Robolectric tests walk a user from the welcome screen's upgrade button into the GoPremium screen
 * and check the licence level that LicenseManager reports after purchases. Each test opens
 * GoPremium from the intent the welcome screen asked for. What the stores report comes from
 * receipts given to PurchasingService and items given to a.a.setPaid, both set before the screen
 * opens. tearDown resets those and the system properties, so no test sees another's purchases.
 */
package com.fenlerel.office.GoPremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.fenlerel.office.R;
import com.fenlerel.office.WelcomeScreenActivity;
import com.fenlerel.registration2.LicenseManager;
import com.fenlerel.registration2.SamsungInApp;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * S24: the upgrade offer opens the premium screen; with the store stand-in a
 * purchase ends unpaid and the licence stays free. Only a purchase that the store reports unlocks
 * premium.
 */
@RunWith(RobolectricTestRunner.class)
public class GoPremiumTest {

    /**
     * Runs after every test, so the receipts, paid items and the four properties that the Samsung
     * test sets do not carry over into a later test in the same run.
     */
    @After
    public void tearDown() {
        PurchasingService.setReceipts(Collections.<Receipt>emptyList());
        com.sec.android.iap.lib.a.a.setPaid();
        for (String key : new String[] { "channel", "iapGroupId", "iapHpGroupId", "iapOneTimeItem" })
            System.clearProperty("com.fenlerel.office." + key);
    }

    /**
     * The upgrade button of the welcome screen (which the file browser opens on the first start).
     */
    private Intent upgrade() {
        Intent welcome = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), WelcomeScreenActivity.class);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the button is clicked.
        Activity screen = Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup().get();
        screen.findViewById(R.id.btn_upgrade).performClick();
        // The click only records the intent; the tests build GoPremium from it themselves, which
        // keeps the path the same as a real start.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoPremium.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static GoPremium open(Intent intent) {
        GoPremium premium = Robolectric.buildActivity(GoPremium.class, intent).setup().get();
        // Runs whatever the screen posted to the main looper while starting, so its responses have
        // arrived before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return premium;
    }

    @Test
    public void aPurchaseEndsUnpaidAndTheFeaturesStayLocked() {
        GoPremium premium = open(upgrade());

        // No receipt or paid item is set here, so after both purchase buttons the level stays 0,
        // the screen stays open and nothing else is started.
        premium.findViewById(R.id.premium_month).performClick();
        premium.findViewById(R.id.premium_onetime).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, LicenseManager.getInstance().getLicenseLevel());
        assertFalse(premium.isFinishing());
        assertNull(shadowOf(premium).getNextStartedActivity());
    }

    @Test
    public void aPurchaseThatTheStoreReportsUnlocksPremium() {
        Intent upgrade = upgrade();
        // the test's own purchase in the store stand-in
        PurchasingService.setReceipts(Collections.singletonList(
                new Receipt("com.fenlerel.office.premium.oneoff", ProductType.ENTITLED, false)));
        // The receipt is set before the screen is built, so the store already reports it during
        // setup: the level is 2, the already_premium toast shows and the add-ons screen is
        // started.
        GoPremium premium = open(upgrade);

        assertEquals(2, LicenseManager.getInstance().getLicenseLevel());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.already_premium),
                ShadowToast.getTextOfLatestToast());
        assertEquals(PremiumAddonsActivity.class.getName(),
                shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSamsungHpAddonLeavesTheLicenceFreeWhilePremiumUnlocksIt() {
        // These properties are set before the screen opens; tearDown clears the same four keys.
        System.setProperty("com.fenlerel.office.channel", "3");
        System.setProperty("com.fenlerel.office.iapGroupId", "premium");
        System.setProperty("com.fenlerel.office.iapHpGroupId", "hp");
        System.setProperty("com.fenlerel.office.iapOneTimeItem", "oneoff");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user", "com.osp.app.signin"));
        // the test's own purchases in the store stand-in
        com.sec.android.iap.lib.a.a.setPaid("hp/oneoff", "premium/oneoff");
        GoPremium premium = open(upgrade());

        // the HP add-on (purchase mode 3), which no screen of this build offers
        SamsungInApp.requestInAppPurchase(premium, 1004, 3, premium);
        // Although "hp/oneoff" is paid, this request leaves the level at 0; only the one-time
        // button below, with "premium/oneoff" paid, raises it to 2.
        assertEquals(0, LicenseManager.getInstance().getLicenseLevel());

        premium.findViewById(R.id.premium_onetime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, LicenseManager.getInstance().getLicenseLevel());
    }
}
