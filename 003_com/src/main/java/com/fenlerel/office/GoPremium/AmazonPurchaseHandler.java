/*
 * Forwards the premium screen's price and purchase requests to AmazonInApp, passing the activity
 * both as context and as the purchase listener.
 */
package com.fenlerel.office.GoPremium;

import android.content.Intent;

import com.fenlerel.registration2.AmazonInApp;
import com.fenlerel.registration2.InAppConnection;

public class AmazonPurchaseHandler extends PurchaseHandler {
	public AmazonPurchaseHandler(BaseGoPremiumActivity activity) {
		super(activity);
	}
	
	@Override
	public void requestPrices() {
		// Checks for an existing purchase before the base class makes its price request.
		AmazonInApp.checkIsPurchased(activity, activity);
		super.requestPrices();
	}

	@Override
	void purchaseMonthly() {
		// Each purchase passes a request code and an item index; the three purchase methods use
		// indexes 0, 1 and 2.
		AmazonInApp.requestInAppPurchase(activity, 1001, 0, activity);
	}

	@Override
	void purchaseYearly() {
		AmazonInApp.requestInAppPurchase(activity, 1002, 1, activity);
	}

	@Override
	void purchaseOneTime() {
		AmazonInApp.requestInAppPurchase(activity, 1002, 2, activity);
	}

	@Override
	void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	InAppConnection getInAppPrice() {
		// A fresh callback from the activity receives the price result.
		return AmazonInApp.getInAppPurchasePrice(activity, activity.createPriceCallback());
	}
}
