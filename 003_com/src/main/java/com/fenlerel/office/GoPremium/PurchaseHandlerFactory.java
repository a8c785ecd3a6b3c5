package com.fenlerel.office.GoPremium;

import android.app.Activity;

import com.fenlerel.AdSettings;
import com.fenlerel.registration2.AmazonInApp;
import com.fenlerel.registration2.InAppConnection;
import com.fenlerel.registration2.NokiaInApp;
import com.fenlerel.registration2.SamsungInApp;

/**
 * Picks the store of this build's distribution channel: Samsung Apps, the Nokia Store, or else
 * the Amazon Appstore.
 */
public class PurchaseHandlerFactory {
    private static final int CHANNEL_SAMSUNG = 3;
    private static final int CHANNEL_NOKIA = 4;

    public static PurchaseHandler create(BaseGoPremiumActivity activity) {
        switch (AdSettings.getDistributionChannel()) {
        case CHANNEL_SAMSUNG:
            return new SamsungPurchaseHandler(activity);
        case CHANNEL_NOKIA:
            return new NokiaPurchaseHandler(activity);
        default:
            return new AmazonPurchaseHandler(activity);
        }
    }

    /**
     * Asks the store whether premium was bought; the listener gets 7 when it was, 8 when not.
     */
    public static void checkIsPurchased(Activity activity, InAppConnection.PurchaseListener listener) {
        switch (AdSettings.getDistributionChannel()) {
        case CHANNEL_SAMSUNG:
            SamsungInApp.checkIsPurchased(activity, listener);
            break;
        case CHANNEL_NOKIA:
            NokiaInApp.checkIsPurchased(activity, listener);
            break;
        default:
            AmazonInApp.checkIsPurchased(activity, listener);
            break;
        }
    }
}
