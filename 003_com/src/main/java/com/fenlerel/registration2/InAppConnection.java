package com.fenlerel.registration2;

import android.content.Intent;

/**
 * A running request to a store's in-app billing. Purchase and check results come back through
 * PurchaseListener, prices through PriceCallback.
 */
public interface InAppConnection
{
    /**
     * Hands the result of the store's purchase screen to the request that started it.
     */
    void handleResponse(int resultCode, Intent data);

    void disconnect();

    /**
     * Result codes: 0 purchased now, 6 failed, 7 an active purchase exists, 8 none exists. Other
     * codes are the store's own.
     */
    interface PurchaseListener
    {
        void onResult(int result);
    }

    interface PriceCallback
    {
        void onPricesReceived(ItemPrices prices);

        void onError();
    }

    /**
     * Prices as the store formats them; null where the store gave none.
     */
    class ItemPrices
    {
        public String monthPrice;
        public String yearPrice;
        public String oneTimePrice;
    }
}
