/*
 * Links the app's premium licensing to the Amazon Appstore in-app purchasing SDK. The public
 * static methods hand their work to one lazily created PurchaseListener, registered with
 * PurchasingService when it is made. It keeps the caller's callback in a field and finishes the
 * job in the SDK's asynchronous responses. An ownership check runs getUserData, then
 * getPurchaseUpdates, and ends in notifyResult, which updates LicenseManager. A price lookup runs
 * getUserData, then getProductData, and a purchase loads settings, picks a SKU and calls purchase.
 * A second request of the same kind, made before the first is answered, replaces the earlier
 * callback.
 */
package com.fenlerel.registration2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fenlerel.AdSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonInApp implements InAppConnection
{

    /**
     * Matches this process id against the running app processes and returns an empty string when
     * none matches.
     */
    private static String getProcessName(Context context)
    {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo proc : manager.getRunningAppProcesses())
            if (proc.pid == pid)
                return proc.processName;
        return "";
    }

    /**
     * A null context logs the process name as "null".
     */
    private static void logDebug(String msg, Context context)
    {
        String pname = context != null ? getProcessName(context) : null;
        Log.d("AmazonInApp", "AmazonInApp(process=" + pname + "): " + msg);
    }

    @Override
    public void handleResponse(int requestCode, Intent data)
    {
    }

    @Override
    public void disconnect()
    {
    }

    public static void checkIsPurchased(Context context, final InAppConnection.PurchaseListener callback)
    {
        logDebug("begin checkIsPurchased", context);
        // In subscription-only mode, a call from a process whose name does not end in ":browser"
        // returns without ever invoking the callback.
        if (AdSettings.isSubscriptionOnly())
        {
            // in this mode the check runs only in the browser process
            String pname = getProcessName(context);
            if (!pname.endsWith(":browser"))
                return;
        }
        PurchaseListener.checkIsPurchased(context.getApplicationContext(), callback);
    }

    /**
     * Prices arrive later through the callback. The returned object's handleResponse and
     * disconnect do nothing.
     */
    public static InAppConnection getInAppPurchasePrice(Activity activity, final PriceCallback callback)
    {
        logDebug("begin getInAppPurchasePrice", activity);
        PurchaseListener.fetchPrice(activity.getApplicationContext(), callback);
        return new AmazonInApp();
    }

    /**
     * The second int is not read. The SKU is chosen only after the purchase settings load, so this
     * method returns before the purchase starts.
     */
    public static InAppConnection requestInAppPurchase(final Activity activity, int unused, final int purchaseType,
            final InAppConnection.PurchaseListener callback)
    {
        logDebug("begin requestInAppPurchase", activity);
        PurchaseSettings.loadSettings(activity.getApplicationContext(), new PurchaseSettings.SettingsListener()
        {
            @Override
            public void onSettingsLoaded(String skuPrefix)
            {
                // A missing prefix, or one outside the base premium prefix, falls back to the
                // base, so a prefix of "x" with type 0 gives
                // "com.fenlerel.office.premium.monthly".
                if (skuPrefix == null || !skuPrefix.startsWith("com.fenlerel.office.premium"))
                    skuPrefix = "com.fenlerel.office.premium";
                String sku = null;
                // Types 2 and 3 both map to the one-off SKU. Any other type leaves sku null, so no
                // purchase starts and the callback is never called.
                switch (purchaseType)
                {
                case 0:
                    sku = skuPrefix + ".monthly";
                    break;
                case 1:
                    sku = skuPrefix + ".yearly";
                    break;
                case 2:
                case 3:
                    sku = skuPrefix + ".oneoff";
                    break;
                default:
                    break;
                }
                if (sku != null)
                    PurchaseListener.startPurchase(activity.getApplicationContext(), callback, sku);
            }
        });
        return new AmazonInApp();
    }

    private static class PurchaseListener implements PurchasingListener
    {

        /**
         * Shared by all three entry points and registered with PurchasingService only once, using
         * the context of whichever call created it.
         */
        private static PurchaseListener instance;

        private PriceCallback priceCallback;
        private InAppConnection.PurchaseListener checkCallback;
        private InAppConnection.PurchaseListener purchaseCallback;
        private Context appContext;
        private String skuPrefix;
        /**
         * One user-data answer can serve both the ownership check and the price lookup, so these
         * flags record which of them is waiting for it.
         */
        private boolean checkPending;
        private boolean pricePending;

        /**
         * The callback and flag are set before getUserData so that onUserDataResponse sees them.
         * Failures are only printed, and the callback is not called.
         */
        private static void checkIsPurchased(Context context, InAppConnection.PurchaseListener callback)
        {
            logDebug("checkIsPurchased", context);
            try {
                if (instance == null)
                {
                    logDebug("checkIsPurchased - create", context);
                    instance = new PurchaseListener(context);
                    PurchasingService.registerListener(context, instance);
                }
                instance.checkCallback = callback;
                instance.checkPending = true;
                PurchasingService.getUserData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private static void fetchPrice(Context context, final PriceCallback callback)
        {
            logDebug("getInAppPurchasePrice", context);
            try {
                if (instance == null)
                {
                    logDebug("getInAppPurchasePrice - create", context);
                    instance = new PurchaseListener(context);
                    PurchasingService.registerListener(context, instance);
                }
                instance.priceCallback = callback;
                instance.pricePending = true;
                PurchasingService.getUserData();
            } catch (Throwable e) {
                // Unlike the other two entry points, a failure here is reported to the caller
                // through onError.
                if (callback != null)
                    callback.onError();
                e.printStackTrace();
            }
        }

        private static void startPurchase(Context context, InAppConnection.PurchaseListener callback, String sku)
        {
            logDebug("requestInAppPurchase", context);
            try {
                if (instance == null)
                {
                    logDebug("requestInAppPurchase - create", context);
                    instance = new PurchaseListener(context);
                    PurchasingService.registerListener(context, instance);
                }
                // The purchase flow skips getUserData and has no pending flag; onPurchaseResponse
                // clears this callback.
                instance.purchaseCallback = callback;
                PurchasingService.purchase(sku);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        private PurchaseListener(Context appContext)
        {
            this.appContext = appContext;
        }

        @Override
        public void onUserDataResponse(UserDataResponse response)
        {
            try {
                UserDataResponse.RequestStatus status = response.getRequestStatus();
                logDebug("onUserDataResponse status=" + status, appContext);
                switch (status)
                {
                case SUCCESSFUL:
                    // On success each pending flow moves on to its next request, and both can move
                    // on from the same response.
                    if (checkPending)
                        PurchasingService.getPurchaseUpdates(true);
                    if (pricePending)
                    {
                        // The prefix is read on a new thread and stored in skuPrefix, which
                        // onProductDataResponse later uses to build the same three SKU names that
                        // are requested here.
                        new Thread() {
                            @Override
                            public void run() {
                                skuPrefix = PurchaseSettings.getSkuPrefix(appContext);
                                if (skuPrefix == null || !skuPrefix.startsWith("com.fenlerel.office.premium"))
                                    skuPrefix = "com.fenlerel.office.premium";
                                Set<String> productSkus = new HashSet<String>();
                                productSkus.add(skuPrefix + ".monthly");
                                productSkus.add(skuPrefix + ".yearly");
                                productSkus.add(skuPrefix + ".oneoff");
                                PurchasingService.getProductData(productSkus);
                            }
                        }.start();
                    }
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    // A failed check drops its callback without calling it, while a failed price
                    // lookup reports onError.
                    if (checkPending)
                    {
                        checkPending = false;
                        checkCallback = null;
                    }
                    if (pricePending)
                    {
                        if (priceCallback != null)
                            priceCallback.onError();
                        pricePending = false;
                        priceCallback = null;
                    }
                    break;
                default:
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
        {
            try {
                PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
                logDebug("onPurchaseUpdatesResponse status=" + status, appContext);
                switch (status)
                {
                case SUCCESSFUL:
                    List<Receipt> receipts = response.getReceipts();
                    if (receipts != null && !receipts.isEmpty())
                    {
                        logDebug("onPurchaseUpdatesResponse receipt count=" + receipts.size(), appContext);
                        // The first receipt that counts ends the scan with result 7: an
                        // entitlement, or a subscription that is not canceled, whose SKU is null
                        // or has the premium prefix. Canceled subscriptions and other product
                        // types are skipped.
                        for (Receipt receipt : receipts)
                        {
                            String sku = receipt.getSku();
                            if (sku == null || sku.startsWith("com.fenlerel.office.premium"))
                            {
                                if (receipt.getProductType() == ProductType.SUBSCRIPTION)
                                {
                                    if ((!receipt.isCanceled()))
                                    {
                                        notifyResult(7);
                                        return;
                                    }
                                }
                                else if (receipt.getProductType() == ProductType.ENTITLED)
                                {
                                    notifyResult(7);
                                    return;
                                }
                            }
                        }
                        // If more receipts remain, another update request is made and no result is
                        // reported yet. Result 8 is sent only when none remain, or when the
                        // receipt list is null or empty.
                        if (response.hasMore())
                        {
                            logDebug("onPurchaseUpdatesResponse hasMore", appContext);
                            PurchasingService.getPurchaseUpdates(true);
                        }
                        else
                        {
                            notifyResult(8);
                        }
                    }
                    else
                        notifyResult(8);
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    notifyResult(8);
                    break;
                default:
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // 7: an active purchase was found, 8: none was found
        private void notifyResult(int result)
        {
            // Result 8 clears license level 8 and result 7 sets it, so the latest answer replaces
            // the stored state. The callback is cleared after one call.
            if (result == 8)
                LicenseManager.getInstance().clearLevel(8);
            else if (result == 7)
                LicenseManager.getInstance().setLevel(8);
            if (checkCallback != null)
            {
                checkCallback.onResult(result);
                checkCallback = null;
            }
            checkPending = false;
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response)
        {
            try {
                ProductDataResponse.RequestStatus status = response.getRequestStatus();
                logDebug("onProductDataResponse status=" + status, appContext);
                switch (status)
                {
                case SUCCESSFUL:
                    // Repeats the fallback, so the SKU names looked up match the ones requested
                    // even if skuPrefix was never set.
                    if (skuPrefix == null || !skuPrefix.startsWith("com.fenlerel.office.premium"))
                        skuPrefix = "com.fenlerel.office.premium";
                    Map<String, Product> products = response.getProductData();
                    String monthlySku = skuPrefix + ".monthly";
                    String yearlySku = skuPrefix + ".yearly";
                    String unlimitedSku = skuPrefix + ".oneoff";
                    Product monthlyProduct = products.get(monthlySku);
                    Product yearlyProduct = products.get(yearlySku);
                    Product unlimitedProduct = products.get(unlimitedSku);
                    ItemPrices prices = new ItemPrices();
                    if (monthlyProduct != null)
                    {
                        Price price = monthlyProduct.getPrice();
                        // Joins currency and value with a space, so USD and 4.99 give "USD 4.99".
                        // A product missing from the response leaves its field as ItemPrices set
                        // it.
                        prices.monthPrice = price.getCurrency() + " " + price.getValue();
                        logDebug("onProductDataResponse monthly=" + prices.monthPrice, appContext);
                    }
                    if (yearlyProduct != null)
                    {
                        Price price = yearlyProduct.getPrice();
                        prices.yearPrice = price.getCurrency() + " " + price.getValue();
                        logDebug("onProductDataResponse yearly=" + prices.yearPrice, appContext);
                    }
                    // In subscription-only mode no one-time price is reported, even when that
                    // product exists.
                    if (!AdSettings.isSubscriptionOnly() && unlimitedProduct != null)
                    {
                        Price price = unlimitedProduct.getPrice();
                        prices.oneTimePrice = price.getCurrency() + " " + price.getValue();
                        logDebug("onProductDataResponse onetime=" + prices.oneTimePrice, appContext);
                    }
                    if (priceCallback != null)
                        priceCallback.onPricesReceived(prices);
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    if (priceCallback != null)
                        priceCallback.onError();
                    break;
                default:
                    break;
                }
                // Runs after every status, so the price callback is used at most once. For any
                // status other than the three handled, it is dropped without being called.
                priceCallback = null;
                pricePending = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response)
        {
            try {
                PurchaseResponse.RequestStatus status = response.getRequestStatus();
                logDebug("onPurchaseResponse status=" + status, appContext);
                switch (status)
                {
                // A new purchase and an already owned one both grant level 8 and report 0. Any
                // other status clears the callback without calling it.
                case SUCCESSFUL:
                case ALREADY_PURCHASED:
                    LicenseManager.getInstance().setLevel(8);
                    if (purchaseCallback != null)
                        purchaseCallback.onResult(0);
                    break;
                default:
                    break;
                }
                purchaseCallback = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    
}
