/*
 * Base for premium screens: an Activity that receives purchase results and supplies a price
 * callback when asked.
 */
package com.fenlerel.office.GoPremium;

import android.app.Activity;

import com.fenlerel.registration2.InAppConnection;

public abstract class BaseGoPremiumActivity extends Activity implements
        InAppConnection.PurchaseListener {
    public abstract InAppConnection.PriceCallback createPriceCallback();
}
