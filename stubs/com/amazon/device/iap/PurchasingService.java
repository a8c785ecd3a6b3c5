// Stand-in for the Amazon Appstore in-app purchasing SDK (not on Maven Central): a store where nothing has been bought; only a test's own call to setReceipts adds purchases.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Answers on the main thread, as the store does. The user is known; the purchases are the
 * receipts set by a test (none by default); the catalogue lists no products, so a purchase that
 * has no receipt fails.
 */
public final class PurchasingService {
    private static PurchasingListener listener;
    private static List<Receipt> receipts = Collections.emptyList();

    private PurchasingService() {
    }

    /**
     * For tests only: the purchases that the stand-in store reports from now on.
     */
    public static synchronized void setReceipts(List<Receipt> newReceipts) {
        receipts = new ArrayList<Receipt>(newReceipts);
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static void answer(Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(delivery);
    }

    public static void getUserData() {
        final PurchasingListener target = listener;
        answer(new Runnable() {
            public void run() {
                target.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final PurchasingListener target = listener;
        final List<Receipt> current;
        synchronized (PurchasingService.class) {
            current = new ArrayList<Receipt>(receipts);
        }
        answer(new Runnable() {
            public void run() {
                target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, current, false));
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        final PurchasingListener target = listener;
        answer(new Runnable() {
            public void run() {
                target.onProductDataResponse(new ProductDataResponse(
                        ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>()));
            }
        });
    }

    public static void purchase(String sku) {
        final PurchasingListener target = listener;
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        synchronized (PurchasingService.class) {
            for (Receipt receipt : receipts) {
                if (sku.equals(receipt.getSku()) && !receipt.isCanceled())
                    status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
            }
        }
        final PurchaseResponse response = new PurchaseResponse(status);
        answer(new Runnable() {
            public void run() {
                target.onPurchaseResponse(response);
            }
        });
    }
}
