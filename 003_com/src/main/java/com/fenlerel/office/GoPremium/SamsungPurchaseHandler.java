/*
 * Implements the purchase handler by passing each request to SamsungInApp with the owning
 * activity. Prices arrive through the activity's price callback. Each plan's purchase uses its own
 * request code (1001 monthly, 1002 yearly, 1004 one-time) and an index from 0 to 2. The returned
 * connections are kept so disconnect can close each one that was opened.
 */
package com.fenlerel.office.GoPremium;

import android.content.Intent;

import com.fenlerel.registration2.InAppConnection;
import com.fenlerel.registration2.SamsungInApp;

public class SamsungPurchaseHandler extends PurchaseHandler
{
    private InAppConnection inAppPurchase;
    private InAppConnection firstPurchaseRequest;
    private InAppConnection secondPurchaseRequest;
    private InAppConnection thirdPurchaseRequest;
    
    public SamsungPurchaseHandler(BaseGoPremiumActivity activity)
    {
        super(activity);
    }
    
    @Override
    public void requestPrices() {
        // Prices arrive through the callback from activity.createPriceCallback rather than as a
        // return value.
        SamsungInApp.startAccountVerificationService(activity, activity.createPriceCallback(), 3, false);
    }

    @Override
    void purchaseMonthly() {
        // The connection is kept so disconnect can close it.
        firstPurchaseRequest = SamsungInApp.requestInAppPurchase(activity, 1001, 0, activity);
    }

    @Override
    void purchaseYearly() {
        secondPurchaseRequest = SamsungInApp.requestInAppPurchase(activity, 1002, 1, activity);
    }

    @Override  
    void purchaseOneTime() {
        thirdPurchaseRequest = SamsungInApp.requestInAppPurchase(activity, 1004, 2, activity);
    }

    @Override
    void onActivityResult(int requestCode, int resultCode, Intent data) 
    {

    }
    
    @Override
    InAppConnection getInAppPrice()
    {
        return SamsungInApp.getInAppPurchasePrice(activity, activity.createPriceCallback());
    }
    
    /**
     * Closes only connections that were created; calling this before any purchase does nothing.
     */
    @Override
    public void disconnect()
    {
        if (firstPurchaseRequest != null)
            firstPurchaseRequest.disconnect();
        
        if (secondPurchaseRequest != null)
            secondPurchaseRequest.disconnect();
        
        if (thirdPurchaseRequest != null)
            thirdPurchaseRequest.disconnect();
        
        if (inAppPurchase != null)
            inAppPurchase.disconnect();
    }
}
