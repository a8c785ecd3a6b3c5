/*
 * Runs one purchase: onCreate starts it with request code 1004, and whichever outcome comes first
 * (activity result, listener callback or destruction) is broadcast with its code and ends the
 * activity.
 */
package com.fenlerel.registration2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NokiaRequestPurchaseActivity extends Activity implements InAppConnection.PurchaseListener
{
	private InAppConnection inAppConnection;
	/**
	 * Stops onDestroy from sending a second broadcast with 6 once a result has been sent.
	 */
	private boolean finished;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        inAppConnection = NokiaInApp.requestInAppPurchase(this, 1004, 3, this);
    }

	private void finishWithResult(int resultCode)
	{
		Intent broadCastIntent = new Intent("com.fenlerel.office.NOKIA_PURCHASE_FINISHED");
		broadCastIntent.putExtra("resultCode", resultCode);
		sendBroadcast(broadCastIntent);

		finished = true;
		setResult(resultCode);
        finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (!finished)
			finishWithResult(6);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
        case 1004:
	        if (inAppConnection != null)
	        {
		        // handleResponse parses the data and unbinds, and nulling the field keeps a later
		        // result from reaching it again.
		        inAppConnection.handleResponse(resultCode, data);
		        inAppConnection = null;
	        }
			// Sends the activity result code here, for example -1 for RESULT_OK, not the service's
			// code.
			finishWithResult(resultCode);
	        break;
		}
	}

	@Override
	public void onResult(int responseCode)
	{
		finishWithResult(responseCode);
	}
}
