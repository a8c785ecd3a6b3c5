package com.fenlerel.registration2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.fenlerel.office.WelcomeScreenActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S25: another app reads the licence level from the provider that the manifest publishes: free
 * while nothing is bought, premium once the program's store check (the welcome screen's) finds a
 * purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseProviderTest {

    private static final String AUTHORITY = "com.fenlerel.office.license";

    @After
    public void tearDown() {
        PurchasingService.setReceipts(Collections.<Receipt>emptyList());
    }

    /** Another app's query, through the system's content resolver. */
    private static int queryLevel() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(Uri.parse("content://" + AUTHORITY), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(cursor.getColumnIndexOrThrow("license"));
        }
    }

    @Test
    public void anotherAppReadsTheLevelThatTheStoreCheckLeaves() {
        ProviderInfo provider = RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider(AUTHORITY, 0);
        assertTrue("other apps may query the provider", provider.exported);
        assertEquals(0, queryLevel());

        // the test's own purchase in the store stand-in; the welcome screen checks the store
        PurchasingService.setReceipts(Collections.singletonList(
                new Receipt("com.fenlerel.office.premium.yearly", ProductType.SUBSCRIPTION, false)));
        Robolectric.buildActivity(WelcomeScreenActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeScreenActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, queryLevel());
    }
}
