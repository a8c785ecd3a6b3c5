/*
 * Runs in-app purchase work against the com.sec.android.iap service for three kinds of request:
 * starting a purchase, checking whether a purchase is held, and reading prices. Check and price
 * requests bind to the service in the constructor. Once onServiceConnected stores the binder, a
 * worker thread runs the query, reports to the callback and unbinds through disconnect. A purchase
 * instead creates a payment helper in the constructor and waits for PurchaseSettings to supply a
 * slash-separated group/item/product string. If no account of the sign-in type is found, it runs
 * the verification service first. Results are stored in LicenseManager as level 7, or cleared, and
 * passed on to a PurchaseListener.
 */
package com.fenlerel.registration2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.fenlerel.AdSettings;
import com.fenlerel.office.GoPremium.SamsungCheckPurchasedActivity;
import com.fenlerel.office.GoPremium.SamsungCheckPurchasedService;
import com.fenlerel.office.GoPremium.VerificationReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SamsungInApp implements InAppConnection
{
    public static final String TAG = "SamsungInApp";

    /**
     * Values for requestType; onServiceConnected starts work only for CHECK_PURCHASED and
     * GET_PRICE, and unbinds at once for any other value.
     */
    public static final int IAP_MODE        = 0;
    public static final int START_IN_APP_PURCHASE = 1;
    public static final int CHECK_PURCHASED = 2;
    public static final int GET_PRICE = 3;
    
    /**
     * Shared by all instances; checkPurchasedStatus formats today's date with it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Either a PurchaseListener or a PriceCallback; each use checks the type with instanceof, so a
     * callback of any other type is ignored.
     */
    private Object callback;
    /**
     * Set to null by disconnect, so a second disconnect call skips the unbind.
     */
    private Context context;
    private int requestCode;
    private int requestType;
    /**
     * Chooses which of the group, item or product id launchPurchase buys, and whether a successful
     * payment calls setHpLevel (mode 3) or setLevel.
     */
    private int purchaseMode;
    /**
     * Created only when the constructor does not bind the service, so only purchase requests have
     * it.
     */
    private com.sec.android.iap.lib.a.a paymentHelper;
    /**
     * Set in onServiceConnected and cleared on disconnection; the worker threads read it only
     * after it has been set.
     */
    private com.sec.android.iap.a service;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is wrapped before the switch so that the worker threads started below can
            // use it.
            SamsungInApp.this.service = com.sec.android.iap.a.a_2.B(service);
            
            switch (requestType)
            {
            case SamsungInApp.CHECK_PURCHASED:
                // The query runs on a new thread rather than the one delivering
                // onServiceConnected, and the connection is released only after the listener has
                // been told.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        checkPurchasedStatus();
                        disconnect();
                    }
                }.start();
                break;
                
            case SamsungInApp.GET_PRICE:
                new Thread()
                {
                    @Override
                    public void run()
                    {
                    	// The prefix setting is split the same way as for a purchase, so empty or
                    	// "0" parts fall back to the defaults.
                    	ProductIds groupItemProduct = parseProductIds(PurchaseSettings.getSkuPrefix(context));
                        ItemPrices prices = queryPrice(groupItemProduct.groupId, groupItemProduct.itemId, groupItemProduct.productId);
                        // A null result from queryPrice means a non-zero status or an exception;
                        // the error path still unbinds.
                        if (callback instanceof PriceCallback)
                        {
                            if (prices == null)
                                ((PriceCallback)callback).onError();
                            else
                                ((PriceCallback)callback).onPricesReceived(prices);
                        }
                        disconnect();
                    }
                }.start();
                break;

            default:
                disconnect();
                break;
            }
        }
        
    };

    /**
     * Returns at once; the purchase starts only when loadSettings calls back with the
     * group/item/product string. The object does not bind the service, so it uses a payment helper
     * instead.
     */
    public static InAppConnection requestInAppPurchase(final Activity activity, int requestCode, int mode, PurchaseListener purchaseListener)
    {
        final SamsungInApp purchase = new SamsungInApp(activity, requestCode, START_IN_APP_PURCHASE, mode, purchaseListener, false);
        
        PurchaseSettings.loadSettings(activity, new PurchaseSettings.SettingsListener() {

            @Override
            public void onSettingsLoaded(String groupItemProduct) {
                ProductIds groupItemProduct2 = parseProductIds(groupItemProduct);
                purchase.startPurchase(activity, groupItemProduct2.groupId, groupItemProduct2.itemId, groupItemProduct2.productId);
            }
        });

        return purchase;
    }

    /**
     * Matches any device account whose type equals the sign-in type, ignoring case; an empty
     * account list yields false.
     */
    public static boolean isSamsungAccountLoggedIn(Activity activity) {
        android.accounts.AccountManager am = (android.accounts.AccountManager)activity.getSystemService(Context.ACCOUNT_SERVICE);
        for (android.accounts.Account acc : am.getAccounts()) {
            if (acc != null && "com.osp.app.signin".equalsIgnoreCase(acc.type))
                return true;
        }
        return false;
    }

    /**
     * Opens the account screen of the IAP package through an explicit component; the result
     * returns to the activity under requestCode.
     */
    public static void startAccountActivity(Activity activity, int requestCode) {
        android.content.ComponentName cn = new android.content.ComponentName("com.sec.android.iap","com.sec.android.iap.activity.AccountActivity");
        Intent intent = new Intent();

        intent.setComponent(cn);
        activity.startActivityForResult(intent, requestCode);
    }

    /// <summary>
    /// Получить цену продукта через IAP.
    /// </summary>
    public static InAppConnection getInAppPurchasePrice(Context base, InAppConnection.PriceCallback callback)
    {
        // Binding starts in the constructor, and prices arrive on the callback from a worker
        // thread; the returned object can be passed to disconnect.
        return new SamsungInApp(base, 0, GET_PRICE, 0, callback, true);
    }

    /**
     * Registers a VerificationReceiver for the callback before starting the check service, so the
     * receiver is in place when the service runs; loud is forwarded as the requestUser extra.
     */
    public static void startAccountVerificationService(Context context, Object callback, int requestCode, boolean loud) {
        android.content.IntentFilter filter = VerificationReceiver.createIntentFilter();        

        context.registerReceiver(new VerificationReceiver(callback, requestCode), filter);

        android.content.Intent intent = new android.content.Intent(context, SamsungCheckPurchasedService.class);

        intent.putExtra("requestUser", loud);    

        context.startService(intent);
    }

    /**
     * NEW_TASK is needed because the context passed in may not be an activity.
     */
    public static void startCheckPurchasedActivity(Context context, boolean loud) {
        android.content.Intent intent = new android.content.Intent(context, SamsungCheckPurchasedActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("requestUser", loud);    
        context.startActivity(intent);

    }

    /**
     * Binds at once; checkPurchasedStatus then runs on a worker thread and reports the level to
     * callback.
     */
    public static SamsungInApp checkIsPurchasedWithVerifiedAccount(Context base, PurchaseListener callback)
    {
        return new SamsungInApp(base, 0, CHECK_PURCHASED, 0, callback, true);
    }

    /// <summary>
    /// Проверить, приобретен ли во входе продукт через IAP.
    /// </summary>
    public static void checkIsPurchased(final Context base, final PurchaseListener callback)
    {
        // Runs the verification service without the user-request flag.
        startVerification(base, callback, false);
    }

    private static void startVerification(final Context base, final PurchaseListener callback, final boolean userRequest) {
        startAccountVerificationService(base, callback, 2, userRequest);
    }

    /**
     * When bindService is true, work begins only in onServiceConnected. Otherwise only the payment
     * helper is created, and nothing runs until startPurchase.
     */
    public SamsungInApp(Context base, int requestCode, int requestType, int purchaseMode, Object callback, boolean bindService)
    {
        this.context = base;
        this.requestCode = requestCode;
        this.requestType = requestType;
        this.purchaseMode = purchaseMode;
        this.callback = callback;
        
        if (bindService)
        {
            this.context.bindService(new Intent("com.sec.android.iap.service.iapService"), 
                serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            paymentHelper = com.sec.android.iap.lib.a.a.j(this.context, 0);
        }
    }

    /**
     * Unbinds and drops the context. Any error, such as unbinding a connection that was never
     * bound, is printed and swallowed.
     */
    @Override
    public void disconnect()
    {
        try
        {
            if (context != null)
            {
                context.unbindService(serviceConnection);
                context = null;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void handleResponse(int requestCode, Intent data) {}

    /**
     * Reads STATUS_CODE, ERROR_STRING and RESULT_LIST from the Bundle returned by service.a. It
     * matches each entry's bil() value against the ids: a match on groupId fills monthPrice from
     * bim(), itemId fills yearPrice and productId fills oneTimePrice. Example: with ids A/B/C and
     * entries for B and C, yearPrice and oneTimePrice are set and monthPrice keeps its default. If
     * two ids are equal, only the first matching branch fires.
     */
    private ItemPrices queryPrice(String groupId, String itemId, String productId)
    {
        try
        {
            Bundle bundle = service.a(0, context.getPackageName(), 
                AdSettings.getIapGroupId(), 1, 10, "10");

            int responseCode = bundle.getInt("STATUS_CODE");
            String errorString = bundle.getString("ERROR_STRING");

            // Only status 0 yields an ItemPrices; any other status is logged and leads to null, as
            // does any exception.
            if (responseCode == 0)
            {
                List<String> list = bundle.getStringArrayList("RESULT_LIST");
                ArrayList<com.sec.android.iap.lib.c.d> prices = 
                    new ArrayList<com.sec.android.iap.lib.c.d>();
                
                ItemPrices itemPrices = new ItemPrices();

                // A missing list still gives an ItemPrices, with no prices set, rather than null.
                if (list != null)
                {
                    for (String item : list)
                    {
                        prices.add(new com.sec.android.iap.lib.c.d(item));
                    } 
                }

                for (com.sec.android.iap.lib.c.d price : prices)
                {
                    if (price.bil().equals(groupId))
                    {
                        itemPrices.monthPrice = price.bim();
                    }
                    else if (price.bil().equals(itemId))
                    {
                        itemPrices.yearPrice = price.bim();
                    }
                    else if (price.bil().equals(productId))
                    {
                        itemPrices.oneTimePrice = price.bim();
                    }
                }
                
                return itemPrices;
            }
            else
            {
                Log.e(TAG, "(getPrice) Status code = " + responseCode + 
                    "; Error msg = " + errorString);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        
        return null;
    }
    
    // Returns 7 when a valid purchase is found, 8 otherwise
    private int parseCheckResult(Bundle bundle)
    {
        // The time is read once, so every entry is compared against the same instant.
        long time = System.currentTimeMillis();

        int responseCode = bundle.getInt("STATUS_CODE");
        String errorString = bundle.getString("ERROR_STRING");
        
        if (responseCode == 0)
        {
            List<String> list = bundle.getStringArrayList("RESULT_LIST");
            ArrayList<com.sec.android.iap.lib.c.c> purchases = 
                new ArrayList<com.sec.android.iap.lib.c.c>();

            // A null list leaves no entries, so the method falls through to 8.
            if (list != null)
            {
                for (String item : list)
                    purchases.add(new com.sec.android.iap.lib.c.c(item));
            }

            // Stops at the first entry that qualifies. Type "02" counts only while the current
            // time is below bip(), type "01" counts at once, and other types are skipped. Example:
            // a "02" entry whose bip() is earlier than now is passed over.
            for (com.sec.android.iap.lib.c.c purchase : purchases)
            {
                if ("02".equals(purchase.getType()))
                {
                    if (time < purchase.bip())
                        return 7;
                }
                else if ("01".equals(purchase.getType()))
                {
                    return 7;
                }
            }
        }
        else
        {
            Log.e(TAG, "(CheckPurchased) Status code = " + responseCode + 
                "; Error msg = " + errorString);
        }
        
        return 8;
    }
    
    private void checkPurchasedStatus()
    {
        // Starting at 8 means a RemoteException or a missing group id still reports 8 to the
        // listener.
        int level = 8;
        
        try
        {
            // Today's date as yyyyMMdd, passed as the last argument to both calls below.
            String vtime = dateFormat.format(new Date());
            // The main group is checked first. The HP group is checked only when the main group
            // gave no 7, and a 7 there sets the HP level instead of the main level.
            if (AdSettings.getIapGroupId() != null)
            {
                level = parseCheckResult(service.a(
                    context.getPackageName(), 
                    AdSettings.getIapGroupId(), 1, 100, 
                    "20140501", vtime));
            }
            
            if (level == 7)
            {
                LicenseManager.getInstance().setLevel(7);
            }
            else if (AdSettings.getIapHpGroupId() != null)
            {
                level = parseCheckResult(service.a(
                    context.getPackageName(), 
                    AdSettings.getIapHpGroupId(), 1, 100, 
                    "20140501", vtime));
                
                if (level == 7)
                    LicenseManager.getInstance().setHpLevel(7);
            }
            
            // Runs only when neither group produced 7; after a RemoteException this step is
            // skipped and the stored level stays as it was.
            if (level == 8)
            {
                LicenseManager.getInstance().clearLevel(7);
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        
        // Exceptions from the listener are swallowed, so the worker thread still goes on to
        // disconnect.
        if (callback != null && callback instanceof PurchaseListener)
        {
            try
            {
                ((PurchaseListener)callback).onResult(level);
            }
            catch (Throwable t) { }
        }
    }
    
    /**
     * Maps purchaseMode to the id to buy: 0 group, 1 item, 2 product, 3 product in the HP group.
     * Any other mode leaves itemName null, so no payment starts. Example: mode 3 with ids G/I/P
     * sends getIapHpGroupId() with item P.
     */
    private void launchPurchase(final String groupId, final String itemId, final String productId)
    {
        String groupName = AdSettings.getIapGroupId();
        String itemName = null;
        switch (purchaseMode)
        {
            case 0:
                itemName = groupId;
                break;
            case 1:
                itemName = itemId;
                break;
            case 2:
                itemName = productId;
                break;
            case 3:
                groupName = AdSettings.getIapHpGroupId();
                itemName = productId;
                break;
        }

        if (itemName != null)
        {
            paymentHelper.a(groupName, itemName, true, 
                new PaymentResultListener());
        }
    }
    
    /**
     * With an account signed in, the payment starts directly. Otherwise verification runs with the
     * user-request flag set, and its listener either forwards a level of 7 to callback without
     * paying, or starts the payment anyway.
     */
    private void startPurchase(final Activity mainActivity, final String groupId, final String itemId, final String productId)
    {
        if (isSamsungAccountLoggedIn(mainActivity))
        {
            launchPurchase(groupId, itemId, productId);
        }
        else
        {
            startVerification(context, new PurchaseListener() {
                @Override
                public void onResult(int level)
                {
                    if (level == 7)
                    {
                        if (callback instanceof PurchaseListener)
                            ((PurchaseListener)callback).onResult(level);
                    }
                    else
                    {
                        launchPurchase(groupId, itemId, productId);
                    }
                }
            }, true);
        }
        
    }

    /**
     * Holds the three parts of the group/item/product setting after parseProductIds has applied
     * the defaults.
     */
    private static class ProductIds
    {
        String groupId;
        String itemId;
        String productId;

        public ProductIds(String groupId, String itemId, String productId)
        {
            this.groupId = groupId;
            this.itemId = itemId;
            this.productId = productId;
        }
    }

    /**
     * Splits on "/" and uses up to three parts, ignoring any after the third; a missing, empty or
     * "0" part is replaced by the matching AdSettings default. Example: "12/0" gives group 12 with
     * the default item and product ids, and null gives all three defaults.
     */
    private static ProductIds parseProductIds(String groupItemProduct)
    {
        String[] groupItemProductArray = groupItemProduct != null ? groupItemProduct.split("/") : null;

        String groupId = groupItemProductArray != null && groupItemProductArray.length > 0 ? groupItemProductArray[0] : null;
        if (groupId == null || groupId.length() == 0 || "0".equals(groupId))
            groupId = AdSettings.getDefaultGroupId();

        String itemId = groupItemProductArray != null && groupItemProductArray.length > 1 ? groupItemProductArray[1] : null;
        if (itemId == null || itemId.length() == 0 || "0".equals(itemId))
            itemId = AdSettings.getDefaultItemId();

        String productId = groupItemProductArray != null && groupItemProductArray.length > 2 ? groupItemProductArray[2] : null;
        if (productId == null || productId.length() == 0 || "0".equals(productId))
            productId = AdSettings.getDefaultProductId();

        return new ProductIds(groupId, itemId, productId);
    }

    /**
     * Treats error codes 0 and -1003 alike: it stores level 7 (the HP level in mode 3) and reports
     * 0 to a PurchaseListener. Any other code changes nothing and calls no listener.
     */
    private class PaymentResultListener implements com.sec.android.iap.lib.b.e
    {
        @Override
        public void a(com.sec.android.iap.lib.c.b result, com.sec.android.iap.lib.c.e obj)
        {
            if (result.getErrorCode() == 0 ||
                result.getErrorCode() == -1003)
            {
                if (purchaseMode == 3)
                    LicenseManager.getInstance().setHpLevel(7);
                else
                    LicenseManager.getInstance().setLevel(7);
                
                if (callback instanceof PurchaseListener)
                    ((PurchaseListener)callback).onResult(0);
            }
        }
    }
}
