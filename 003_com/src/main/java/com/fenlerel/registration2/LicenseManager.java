package com.fenlerel.registration2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenlerel.office.IntentUtils;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.registration.RegistrationState;

/**
 * The licence level of the program: 2 (premium) once a store reports a purchase or a
 * registration code has been accepted, 0 otherwise. Each store reports under its own number
 * (7 Samsung, 8 Amazon, 9 Nokia); the purchases are kept in the preferences so that every
 * process sees them. The HP add-on bought from a store is kept apart and leaves the level as it
 * is. A change is announced with the broadcast
 * "com.fenlerel.office.LICENSE_CHANGED".
 */
public class LicenseManager
{
    private static final String PREFERENCES_NAME = "com.fenlerel.office.license";
    private static final String PURCHASES_KEY = "purchases";
    private static final String HP_PURCHASES_KEY = "hp_purchases";

    private static LicenseManager instance;

    private Context context;

    /**
     * One bit for each store that reported a purchase.
     */
    private int purchases;

    /**
     * One bit for each store that reported a purchase of the HP add-on.
     */
    private int hpPurchases;

    private LicenseManager(Context context)
    {
        this.context = context;
        reload();
    }

    /**
     * The instance follows the context that IntentUtils holds; before IntentUtils is initialized
     * the purchases are kept in memory only.
     */
    public static synchronized LicenseManager getInstance()
    {
        Context context = IntentUtils.getContext();
        if (instance == null || instance.context != context)
            instance = new LicenseManager(context);
        return instance;
    }

    /**
     * Reads the purchases again, as another process may have changed them.
     */
    public synchronized void reload()
    {
        if (context != null)
        {
            purchases = getPreferences().getInt(PURCHASES_KEY, 0);
            hpPurchases = getPreferences().getInt(HP_PURCHASES_KEY, 0);
        }
    }

    private SharedPreferences getPreferences()
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private RegistrationState getRegistration()
    {
        return context != null ? RegistrationHelper.getRegistration(context) : null;
    }

    public synchronized int getLicenseLevel()
    {
        if (purchases != 0)
            return 2;
        RegistrationState registration = getRegistration();
        if (registration != null && registration.isRegistered())
            return 2;
        return 0;
    }

    /**
     * True while the trial period of an unregistered copy runs.
     */
    public synchronized boolean isTrial()
    {
        RegistrationState registration = getRegistration();
        return registration != null && !registration.isRegistered() && !registration.isTrialExpired();
    }

    /**
     * Records a purchase reported by the store with this number.
     */
    public void setLevel(int store)
    {
        setPurchases(purchases | (1 << store));
    }

    /**
     * Records a purchase of the HP add-on reported by the store with this number.
     */
    public synchronized void setHpLevel(int store)
    {
        hpPurchases |= 1 << store;
        if (context != null)
            getPreferences().edit().putInt(HP_PURCHASES_KEY, hpPurchases).commit();
    }

    /**
     * Forgets the purchase of the store with this number, when the store no longer reports it.
     */
    public void clearLevel(int store)
    {
        setPurchases(purchases & ~(1 << store));
    }

    private synchronized void setPurchases(int newPurchases)
    {
        if (newPurchases == purchases)
            return;
        purchases = newPurchases;
        if (context != null)
        {
            getPreferences().edit().putInt(PURCHASES_KEY, purchases).commit();
            context.sendBroadcast(new Intent("com.fenlerel.office.LICENSE_CHANGED"));
        }
    }
}
