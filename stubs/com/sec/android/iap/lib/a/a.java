// Stand-in for the Samsung in-app purchase library (not on Maven Central), under the names the code calls: the payment helper. No payment can be made here, so every payment ends unpaid; only a test's own call to setPaid lets a payment go through.
package com.sec.android.iap.lib.a;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sec.android.iap.lib.b.e;
import com.sec.android.iap.lib.c.b;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class a {
    /**
     * The error code of a payment that could not be made because the store is not there.
     */
    public static final int ERROR_STORE_NOT_AVAILABLE = 1;

    private static volatile Set<String> paid = new HashSet<String>();

    private final Context context;
    private final int mode;

    private a(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * For tests only: the items ("group/item") whose payment goes through from now on.
     */
    public static void setPaid(String... groupItems) {
        paid = new HashSet<String>(Arrays.asList(groupItems));
    }

    public static a j(Context context, int mode) {
        return new a(context, mode);
    }

    /**
     * Whether the Samsung IAP package is installed.
     */
    public static boolean K(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.sec.android.iap", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the payment of an item; the listener gets the result.
     */
    public void a(String groupId, String itemId, boolean showSuccessDialog, e listener) {
        if (paid.contains(groupId + "/" + itemId)) {
            listener.a(new b(0, ""), new com.sec.android.iap.lib.c.e(itemId));
        } else {
            listener.a(new b(ERROR_STORE_NOT_AVAILABLE, "The store is not available"), null);
        }
    }
}
