package com.fenlerel.registration2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S25: other apps read the licence level from the provider: free while nothing is bought,
 * premium once the store reports a purchase, free again once it no longer does.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseProviderTest {

    @After
    public void tearDown() {
        PurchasingService.setReceipts(Collections.<Receipt>emptyList());
    }

    private static int queryLevel() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.fenlerel.office.license"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        int level = cursor.getInt(cursor.getColumnIndexOrThrow("license"));
        cursor.close();
        return level;
    }

    private static List<Integer> checkStore(Context context) {
        final List<Integer> results = new ArrayList<Integer>();
        AmazonInApp.checkIsPurchased(context, new InAppConnection.PurchaseListener() {
            public void onResult(int result) {
                results.add(result);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void theProviderReportsTheLevelThatTheStoreChecksLeave() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(LicenseProvider.class, "com.fenlerel.office.license");
        assertEquals(0, queryLevel());

        PurchasingService.setReceipts(Collections.singletonList(
                new Receipt("com.fenlerel.office.premium.yearly", ProductType.SUBSCRIPTION, false)));
        assertEquals(Collections.singletonList(7), checkStore(context));
        assertEquals(2, queryLevel());

        PurchasingService.setReceipts(Collections.singletonList(
                new Receipt("com.fenlerel.office.premium.yearly", ProductType.SUBSCRIPTION, true)));
        assertEquals(Collections.singletonList(8), checkStore(context));
        assertEquals(0, queryLevel());
    }
}
