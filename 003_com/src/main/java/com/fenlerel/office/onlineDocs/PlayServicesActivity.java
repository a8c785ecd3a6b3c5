/*
 * Runs a Google Play Services flow on behalf of a caller, chosen by the request code extra. Code 0
 * shows the account chooser and returns the chosen name as a GoogleAccount in the result intent.
 * Code 1 launches a caller-supplied intent and sends its result code back over a binder taken from
 * a GDriveCarrier. Both paths finish the activity once their result arrives.
 */
package com.fenlerel.office.onlineDocs;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.AccountPicker;
import com.fenlerel.gdrive.GDriveCarrier;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;

/*
 * An activity to handle all data exchange with Google Play Services from the client side
 */
public class PlayServicesActivity extends Activity
{
	/**
	 * Set only for request code 1, in onCreate, and used when that request's result arrives.
	 */
	private IBinder resultBinder = null;
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                Intent intent = new Intent();
                // This is the same extra key that SelectAccountActivity reads the account from.
                intent.putExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account", (java.io.Serializable) new GoogleAccount(accountName));
                setResult(RESULT_OK, intent);
            }
            // A cancelled pick finishes without setResult, so the caller sees RESULT_CANCELED.
            finish();
        }
        else if (requestCode == 1) // result of the user action started in onCreate, passed back through the binder
        {
            // The parcel carries only the int result code; transaction code 1 is oneway, so no
            // reply parcel is passed.
            Parcel _data = Parcel.obtain();
            _data.writeInt(resultCode);
            try
            {
                resultBinder.transact(1, _data, null, Binder.FLAG_ONEWAY);
            }
            catch (RemoteException e)
            {
                ErrorDialogs.showMessage(this, e.getMessage());
            }
            finally
            {
                // Returns the parcel to the pool even if transact threw.
                _data.recycle();
            }
        	finish();
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	Intent intent = getIntent();
    	// A missing extra gives -1, which matches neither branch and starts nothing.
    	int requestCode = intent.getIntExtra("com.fenlerel.office.PSRequestCodeExtra", -1);
    	if (requestCode == 0) // account picker
    	{
            // Offers only com.google accounts and shows the chooser even when just one account
            // exists.
            Intent picker = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, 
					true, null, null, null, null);
            // After recreation the earlier request is still pending, so it is not started again.
            if (savedInstanceState == null)
                startActivityForResult(picker, requestCode);
    	}
    	else if (requestCode == 1) // user action intent whose result is sent back through the carried binder
    	{
            Intent intent2 = intent.getParcelableExtra("com.fenlerel.office.PSUserActionIntentExtra");
            GDriveCarrier binderCarrier =
            	intent.getParcelableExtra("com.fenlerel.office.PSUserActionBinderCarrierExtra");
            // Read on every create, including recreation, so the binder is set when the result
            // comes back.
            resultBinder = binderCarrier.getBinder();
            if (savedInstanceState == null)
                startActivityForResult(intent2, 1);
    	}
    }

}
