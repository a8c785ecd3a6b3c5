/*
 * Connects to the Nokia in-app billing service and does one of three jobs, picked by the static
 * factories: start a purchase (mode 1), check existing purchases (mode 2) or fetch the product
 * price (mode 3). The constructor only binds the service. onServiceConnected stores the bound
 * object in the shared service field and runs the mode's work on a new thread, and each path ends
 * by unbinding through disconnect. Results go back to the listener as a PurchaseListener code or
 * through a PriceCallback, and an owned pro product raises the license level to 9. For a purchase,
 * the caller must pass the activity result to handleResponse.
 */
package com.fenlerel.registration2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.fenlerel.office.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NokiaInApp implements InAppConnection
{
	private Context context;
	private int requestCode;
	/**
	 * Picks the work done once connected: 1 purchase, 2 purchase check, 3 price query; any other
	 * value just unbinds.
	 */
	int mode;
	int actionCode;
	/**
	 * Holds a PurchaseListener or a PriceCallback, depending on the factory, so every use first
	 * tests its type with instanceof.
	 */
	Object listener;

	/**
	 * Null until onServiceConnected sets it, and cleared again in onServiceDisconnected.
	 */
	com.c.a.a.a.a service;

    private NokiaInApp(Context context, int requestCode, int mode, int actionCode, Object listener)
    {
        this.context = context;
        this.requestCode = requestCode;
        this.mode = mode;
        this.actionCode = actionCode;
        this.listener = listener;

        // Defaults to true, so only Activity contexts go through the signature check and other
        // contexts bind directly.
        boolean nokiaIapVerified = true;
        if (context instanceof Activity)
        	nokiaIapVerified = isBillingServiceInstalled((Activity) context);
        // When the check fails nothing is bound, only mode 1 shows a message, and the listener is
        // not called.
        if (nokiaIapVerified)
        {
	        Intent serviceIntent = new Intent(
	                "com.nokia.payment.iapenabler.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.nokia.payment.iapenabler");
	        // Binding is asynchronous; the mode's work starts later in onServiceConnected.
	        this.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else if (this.mode == 1)
        	showMessage(this.context, R.string.nokia_iap_not_supported);
    }

	public static void checkIsPurchased(Context context, PurchaseListener listener)
	{
		// The instance is not returned because mode 2 unbinds itself after reporting.
		new NokiaInApp(context, 0, 2, 0, listener);
	}

	public static InAppConnection requestInAppPurchase(Activity activity, int requestCode, int actionCode, PurchaseListener listener)
	{
		return new NokiaInApp(activity, requestCode, 1, actionCode, listener);
	}

	public static InAppConnection getInAppPurchasePrice(Activity activity, PriceCallback priceCallback)
	{
	    return new NokiaInApp(activity, 0, 3, 0, priceCallback);
	}

	@Override
	public void handleResponse(int responseCode, Intent data)
	{
		// The finally block unbinds even when parsing the result throws, which releases the
		// connection that startPurchase kept open.
		try
		{
			handleResult(responseCode, data);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			disconnect();
		}
	}

	private void handleResult(int responseCode, Intent data)
	{
		// Any result other than RESULT_OK, such as a cancel, is dropped without notifying the
		// listener.
		if (responseCode == Activity.RESULT_OK)
		{
			int responseCode2 = getIntentResponseCode(data);

			// purchase succeeded or item already owned
			if (responseCode2 == 0 || responseCode2 == 7)
			{
				// The purchase data is JSON, and only a productId with the pro prefix (for example
				// com.fenlerel.office.pro.teneur) raises the license level.
				String sig = data.getStringExtra("INAPP_PURCHASE_DATA");
				if (sig != null)
				{
					try
					{
						String itemId = new JSONObject(sig).getString("productId");
						if (itemId != null && itemId.startsWith("com.fenlerel.office.pro"))
							LicenseManager.getInstance().setLevel(9);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}

			// The listener gets the service's code, not the activity result, so 0 or 7 means
			// owned.
			if (listener instanceof PurchaseListener)
				((PurchaseListener)listener).onResult(responseCode2);
		}
	}

	@Override
    public void disconnect()
    {
        try
        {
            // Setting context to null turns later calls into no-ops, so repeated disconnects do
            // not unbind twice.
            if (context != null)
            {
                context.unbindService(serviceConnection);
                context = null;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private boolean isBillingServiceInstalled(Activity activity)
    {
    	try
		{
	    	// Returns true only when the package has exactly one signing certificate whose SHA-1
	    	// digest equals the expected hex value; a missing package, several certificates or a
	    	// mismatch all give false.
	    	PackageInfo pi = activity.getBaseContext().getPackageManager().getPackageInfo("com.nokia.payment.iapenabler", PackageManager.GET_SIGNATURES);
	    	if (pi.signatures.length == 1)
	    	{
	    		byte[] serializedSig = pi.signatures[0].toByteArray();
	    		MessageDigest md = MessageDigest.getInstance("SHA1");
				byte[] signature = md.digest(serializedSig);
	    		return Arrays.equals(signature, hexToBytes("C476A7D71C4CB92641A699C1F1CAC93CA81E0396"));
	    	}
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
    	catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
    	return false;
    }

    /**
     * Each pair of hex characters makes one byte, high nibble first: "A0" gives (10<<4)+0 = 160,
     * stored as -96. An even-length input is assumed.
     */
    private static byte[] hexToBytes(String str)
	{
		int len = str.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte)((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Returns null when the call throws or the response code is non-zero. Otherwise it returns an
	 * ItemPrices, which has oneTimePrice set only if the teneur product appears in DETAILS_LIST,
	 * and it stops at the first match.
	 */
	private ItemPrices queryProductPrice()
	{
		ItemPrices res = null;

		ArrayList<String> skuList = new ArrayList<String>();
    	skuList.add("com.fenlerel.office.pro.teneur");

		Bundle query = new Bundle();
	    query.putStringArrayList("ITEM_ID_LIST", skuList);
	    try
		{
			Bundle skuDetails = service.b(3, context.getPackageName(), "inapp", query);
		    try
			{
		    	int code = skuDetails.getInt("RESPONSE_CODE");
		    	if (code == 0)
		    	{
			        res = new ItemPrices();
			        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			        Iterator<String> it = responseList.iterator();
			        while (it.hasNext())
			        {
			        	String responseListItem = it.next();
			        	JSONObject object = new JSONObject(responseListItem);
			        	String itemId = object.getString("productId");
			        	String itemPrice = object.getString("price");
			        	if (itemId != null && itemId.equals("com.fenlerel.office.pro.teneur"))
			        	{
			        		res.oneTimePrice = itemPrice;
			        		return res;
			        	}
			        }
		    	}
	        }
	    	catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	    return res;
	}

    private boolean startPurchase(int actionCode, String productId)
    {
    	boolean ret = false;
    	com.c.a.a.a.a billingService = service;
    	try
    	{
    		if (billingService != null)
    		{
	    		// Check if Billing is supported.
		    	int response = service.a(3, context.getPackageName(), "inapp");
		    	// Code 9 shows the insert-SIM message and any other non-zero code shows the
		    	// unsupported message; both leave ret false so the caller unbinds.
		    	if (response == 9)
		    		showMessage(context, R.string.nokia_insert_sim);
		    	else if (response != 0)
		    		showMessage(context, R.string.nokia_iap_not_supported);
		    	else
		    	{
		    		// A null product, or one without the pro prefix, is replaced with the teneur
		    		// product.
		    		if (productId == null || !productId.startsWith("com.fenlerel.office.pro"))
		    			productId = "com.fenlerel.office.pro.teneur";
			    	Bundle buyIntentBundle = service.a(3, context.getPackageName(),
			    			productId,
  	                        "inapp", "");

			    	// The labelled block lets a successful launch skip the error checks below;
			    	// every other path falls through with ret still false.
			    	responses: {
			    		int bundleResponseCode = getBundleResponseCode(buyIntentBundle);

		                // Code 0 without a BUY_INTENT matches none of the checks below, so it ends
		                // with false and no message.
		                if (0 == bundleResponseCode)
		                {
		                	PendingIntent purchaseIntentPendingIntent =
		                		(PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
		                	if (purchaseIntentPendingIntent != null)
		                	{
		                		((Activity)context).startIntentSenderForResult(
		                            purchaseIntentPendingIntent.getIntentSender(),
		                            this.requestCode,
		                            new Intent(),
		                            Integer.valueOf(0),
		                            Integer.valueOf(0),
		                            Integer.valueOf(0));
		                		// Returning true keeps the service bound until the activity passes
		                		// the result to handleResponse, which unbinds.
		                		ret = true;
		                		break responses;
		                	}
		                }

		                // Already owned: the license is granted at once and the listener is told
		                // 7, while ret stays false so the thread unbinds.
		                if (7 == bundleResponseCode)
		                {
		                	LicenseManager.getInstance().setLevel(9);
				            if (listener instanceof PurchaseListener)
				                ((PurchaseListener)listener).onResult(bundleResponseCode);
		                }
		                else if (0 != bundleResponseCode)
		                {
		                	if (bundleResponseCode == 9)
		                		showMessage(context, R.string.nokia_insert_sim);
		                }
			    	}
		    	}
    		}
    	}
    	catch (Throwable e)
    	{
			e.printStackTrace();
		}
	    return ret;
    }

	/**
	 * A missing RESPONSE_CODE counts as 0, a Long is narrowed to int, and any other type is logged
	 * and then thrown.
	 */
	int getBundleResponseCode(Bundle bundle) {
        Object responseCodeObj = bundle.get("RESPONSE_CODE");
        if (responseCodeObj == null) {
            return 0;
        } else if (responseCodeObj instanceof Integer) {
            return ((Integer) responseCodeObj).intValue();
        } else if (responseCodeObj instanceof Long) {
            return (int) ((Long) responseCodeObj).longValue();
        } else {
            logError("Unexpected type for bundle response code.");
            logError(responseCodeObj.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " +
                                       responseCodeObj.getClass().getName());
        }
    }

    /**
     * Follows the same rules as getBundleResponseCode but reads the code from the intent's extras.
     */
    int getIntentResponseCode(Intent intent) {
        Object responseCodeObj = intent.getExtras().get("RESPONSE_CODE");
        if (responseCodeObj == null) {
            return 0;
        } else if (responseCodeObj instanceof Integer) {
            return ((Integer) responseCodeObj).intValue();
        } else if (responseCodeObj instanceof Long) {
            return (int) ((Long) responseCodeObj).longValue();
        } else {
            logError("Unexpected type for intent response code.");
            logError(responseCodeObj.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " +
                                       responseCodeObj.getClass().getName());
        }
    }

    void logError(String msg) {
        Log.e("NokiaInApp", "In-app billing error: " + msg);
    }

	/**
	 * Kept in a field so that bindService and unbindService receive the same connection instance.
	 */
	ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
	    	service = null;
		};

		public void onServiceConnected(ComponentName name, IBinder binder)
		{
	    	// Each mode runs on a new thread, because this callback runs on the main thread and
	    	// the service calls block.
	    	service = com.c.a.a.a.a.a_2.A(binder);

	    	switch (mode)
	    	{
	    	case 1:
				new Thread()
				{	// async mode
					public void run()
					{
						// Unbinds only when no purchase screen was launched; a launched purchase
						// stays bound for handleResponse.
						if (!startPurchase(actionCode, "com.fenlerel.office.pro.teneur"))
					    	disconnect();
					}
				}.start();
	    		break;
	    	case 2:
	    		new Thread()
				{	// async mode
					public void run()
					{
					    queryPurchases();
					    disconnect();
					}
				}.start();
	    		break;
	    	case 3:
				new Thread()
				{	// async mode
					public void run()
					{
					    // A null result means the query failed and is reported through onError; an
					    // ItemPrices without a price still goes to onPricesReceived.
					    ItemPrices itemPrices = queryProductPrice();
					    if (listener instanceof PriceCallback)
					    {
					    	if (itemPrices == null)
					    		((PriceCallback)listener).onError();
					    	else
					    		((PriceCallback)listener).onPricesReceived(itemPrices);
					    }
					    disconnect();
					}
				}.start();
	    		break;
	    	default:
			    disconnect();
	    		break;
	    	}
	    };
	};

    private void queryPurchases()
    {
    	// Worked cases: response 0 with a pro item gives 7 and level 9, response 0 without one
    	// gives 8, a non-zero response gives 6, and an exception before these steps leaves 8.
    	int ret = 8;		// not active
        try
		{
        	ArrayList<String> skuList = new ArrayList<String>();
        	skuList.add("com.fenlerel.office.pro.teneur");

    		Bundle query = new Bundle();
    	    query.putStringArrayList("ITEM_ID_LIST", skuList);
        	boolean hasOfficePro = false;
        	Bundle bundle = service.a(3, context.getPackageName(), "inapp", query, null);
            int response = getBundleResponseCode(bundle);
            if (response == 0) {
                hasOfficePro = hasPurchasedItem(bundle);
            } else {
                ret = 6;	// failed
            }

            if (ret != 6)
            {
	            if (hasOfficePro)
	            {
		        	LicenseManager.getInstance().setLevel(9);
		        	ret = 7;	// purchased
	            }
	            else
	            	ret = 8;	// not active
            }
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

        // Exceptions from the listener are swallowed, so the worker thread still reaches
        // disconnect.
        if (listener != null)
    		if (listener instanceof PurchaseListener)
    		{
    			try
    			{
    				((PurchaseListener)listener).onResult(ret);
    			}
    			catch (Throwable e)
    			{
    			}
    		}
    }

    /**
     * Returns {@code true} if purchased item is in the given purchase {@link Bundle}
     *
     * @param getPurchasesBundle Bundle object from which the purchased item id list is extracted
     * @return {@code true} if purchased item is in the {@code getPurchasesBundle}
     */
    private boolean hasPurchasedItem(Bundle getPurchasesBundle) {
    	boolean ret = false;
        ArrayList<String> getPurchasesList = getPurchasesBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

        for (int i = 0; i < getPurchasesList.size(); ++i) {
            String purchasedItemId = getPurchasesList.get(i);

            // Matches by prefix, so any pro-prefixed item counts, not only teneur.
            if (purchasedItemId.startsWith("com.fenlerel.office.pro"))
            {
            	ret = true;
            	break;
            }
        }

        return ret;
    }

    /**
     * Does nothing for a non-Activity context. The dialog is posted to the UI thread because
     * callers run on worker threads. Dismissing it finishes NokiaRequestPurchaseActivity, whose
     * onDestroy then broadcasts 6.
     */
    private static void showMessage(Context context, int ok)
    {
        if (context instanceof Activity)
		{
			final Activity activity = (Activity) context;

			String err = context.getString(ok);

			final String message = err;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder((Context)activity).setMessage(message).setPositiveButton(R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener()
					{
					    public void onDismiss(DialogInterface dialog)
					    {
							if (context instanceof NokiaRequestPurchaseActivity)
								((Activity)context).finish();
					    }
					}).show();
				}
			});
		}
	}

	/**
	 * Registers a receiver built from the listener first, then starts the purchase activity in a
	 * new task.
	 */
	public static void requestInAppPurchaseActivity(Activity activity, PurchaseListener listener)
	{
		IntentFilter filter = PurchaseReceiver.createIntentFilter();
		activity.registerReceiver(new PurchaseReceiver(listener), filter);

        Intent newIntent = new Intent(activity, NokiaRequestPurchaseActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(newIntent);
	}
}
