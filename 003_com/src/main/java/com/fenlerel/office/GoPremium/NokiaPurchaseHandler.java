/*
 * Routes one-time purchases and price lookups through the in-app helper class imported here.
 * purchaseOneTime opens a request under code 1004 only when none is pending. onActivityResult
 * passes the matching result to that request and clears it, so a new purchase can start.
 */
package com.fenlerel.office.GoPremium;

import android.content.Intent;

import com.fenlerel.registration2.InAppConnection;
import com.fenlerel.registration2.NokiaInApp;

public class NokiaPurchaseHandler extends PurchaseHandler {
    
    public NokiaPurchaseHandler(BaseGoPremiumActivity _activity) {
        super(_activity);
    }

    void onConnect() {
    }
    
    void onDisconnect() {
    }
    
    @Override
    void purchaseOneTime() {
        if (purchaseConnection == null) {
            purchaseConnection = NokiaInApp.requestInAppPurchase(activity, 1004, 2, activity);
        }
    }
        
    @Override
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1004:
            if (purchaseConnection != null) {
                purchaseConnection.handleResponse(resultCode, data);
                purchaseConnection = null;
            }
            break;
        default:
        }
    }
    
    @Override
    InAppConnection getInAppPrice() {
        // Each price request reports to a fresh callback from the activity.
        return NokiaInApp.getInAppPurchasePrice(activity, activity.createPriceCallback());
    }
}
