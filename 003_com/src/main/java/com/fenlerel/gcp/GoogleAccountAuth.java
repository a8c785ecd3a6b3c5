/*
 * Obtains a token for the account's cloud print scope and, when Google Play services asks for a
 * user action, hands that action to PlayServicesActivity and blocks until it answers. The waiting
 * thread and the launched activity share one UserActionBinder: the activity's binder call stores a
 * result code and wakes the waiter. connect() then retries, and it stops on cancellation or on an
 * auth error that needs no user action.
 */
package com.fenlerel.gcp;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.fenlerel.gdrive.BinderCarrier;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.onlineDocs.PlayServicesActivity;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

public class GoogleAccountAuth extends AccountAuthenticator
{
	/**
	 * Passed to the launched activity inside a BinderCarrier, and replaced only after its previous
	 * result has arrived.
	 */
	private UserActionBinder pendingResult = null;
	
	private class UserActionBinder extends Binder
	{
		boolean done = false;
		int resultCode = -1;
	
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags)
		{
			// Any transaction code counts as the result; locking on this pairs with the wait in
			// awaitUserAction, so the waiter sees done and resultCode together.
			synchronized (this)
			{
				resultCode = data.readInt();
				done = true;
				this.notifyAll();
			}
			
            return true;
		}
	}
	
    protected GoogleAccountAuth(Activity activity, BaseAccount account)
    {
        super(activity, account);
    }
    
    private void awaitUserAction(Intent userActionIntent) throws CanceledException
    {
		// A binder that is still pending is reused, so a second caller waits on the same result
		// instead of a new one.
		if (pendingResult == null || pendingResult.done)
			createResultHolder();
    	
        //create an intermediary activity in order to execute the user action
        Intent intent = new Intent(activity, PlayServicesActivity.class);
        intent.putExtra("com.fenlerel.office.PSUserActionIntentExtra", userActionIntent);
        intent.putExtra("com.fenlerel.office.PSUserActionBinderCarrierExtra", new BinderCarrier(pendingResult));
        intent.putExtra("com.fenlerel.office.PSRequestCodeExtra", 1);
        activity.startActivity(intent);
        
        //the aforementioned activity will notify us through the binder when the user action has been completed
        //we cannot continue until then
        synchronized (pendingResult)
        {
            // Loops because wait() can wake without a notify; interrupts are swallowed, so only a
            // binder transaction ends the wait.
            while (!pendingResult.done)
            {
                try { pendingResult.wait(); } catch (InterruptedException e) { }
            }
        }
        
        // Any other code, such as RESULT_OK, returns normally and lets connect() try again.
        if (pendingResult.resultCode == Activity.RESULT_CANCELED)
        	throw new CanceledException(); //turn the canceled user action into a user-canceled exception
    }
    
	@Override
	public void connect() throws CanceledException
	{
		try
		{
			_authToken = com.google.android.gms.auth.a.a
			(
				activity,
        		_account.getName(),
				"oauth2:https://www.googleapis.com/auth/cloudprint"
			);
		}
		catch (GooglePlayServicesAvailabilityException e)
		{
			// This catch comes first because the exception subclasses
			// UserRecoverableAuthException. The recursion ends when the call succeeds, the user
			// cancels, or a non-recoverable error is thrown.
			awaitUserAction(e.getIntent());
			connect();
		}
		catch (UserRecoverableAuthException e)
		{
			awaitUserAction(e.getIntent());
			connect();
		}
        catch (GoogleAuthException e)
		{
            throw new RuntimeException(e);
		}
	}

	@Override
	public void revokeToken()
	{
        com.google.android.gms.auth.a.a(activity, _authToken);
	}
    
    //creates the binder that receives the result of the user action
    void createResultHolder() {
    	pendingResult = new UserActionBinder();
    }
}
