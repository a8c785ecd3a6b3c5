package com.fenlerel.registration2;

import android.content.Context;

/**
 * The store's product setting of this build: the SKU prefix for Amazon, "group/item/product" for
 * Samsung. It is taken from the system property "com.fenlerel.office.purchaseSettings"; without
 * it the callers use their defaults.
 */
public class PurchaseSettings
{
    public interface SettingsListener
    {
        void onSettingsLoaded(String settings);
    }

    public static String getSkuPrefix(Context context)
    {
        return System.getProperty("com.fenlerel.office.purchaseSettings");
    }

    public static void loadSettings(Context context, SettingsListener listener)
    {
        listener.onSettingsLoaded(getSkuPrefix(context));
    }
}
