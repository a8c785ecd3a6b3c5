package com.fenlerel.office.GoPremium;

import android.content.Intent;

import com.fenlerel.registration2.InAppConnection;

/**
 * Connects a premium screen to one store: asks for the prices, which come back through the
 * screen's price callback, and starts the purchases, whose results come back through the screen
 * as purchase listener.
 */
public abstract class PurchaseHandler {
    protected BaseGoPremiumActivity activity;
    protected InAppConnection purchaseConnection;
    private InAppConnection priceConnection;

    public PurchaseHandler(BaseGoPremiumActivity activity) {
        this.activity = activity;
    }

    public void requestPrices() {
        priceConnection = getInAppPrice();
    }

    /**
     * The prices have arrived; the store request ends by itself.
     */
    void removePriceHandler() {
        priceConnection = null;
    }

    /**
     * Stops waiting for the prices.
     */
    void disconnectPriceHandler() {
        if (priceConnection != null) {
            priceConnection.disconnect();
            priceConnection = null;
        }
    }

    public void disconnect() {
        disconnectPriceHandler();
        if (purchaseConnection != null) {
            purchaseConnection.disconnect();
            purchaseConnection = null;
        }
    }

    /**
     * A store that sells only the one-time licence sells it from every button.
     */
    void purchaseMonthly() {
        purchaseOneTime();
    }

    void purchaseYearly() {
        purchaseOneTime();
    }

    abstract void purchaseOneTime();

    abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    abstract InAppConnection getInAppPrice();
}
