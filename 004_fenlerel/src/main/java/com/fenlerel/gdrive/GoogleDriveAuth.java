/*
 * Obtains an OAuth2 access token for the account's Drive scope. When Google asks for user action,
 * it passes that action to PlayServicesActivity and blocks until the activity reports back.
 * recoverAuth starts the activity with Google's intent and a binder wrapped in a GDriveCarrier,
 * then waits on that binder. onTransact stores the reported int, marks the binder done and wakes
 * the waiter. After a recovery, connect calls itself to request the token again, and only a token
 * in hand leads on to initService.
 */
package com.fenlerel.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import java.io.IOException;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.CannotAccessGoogleAccount;
import com.fenlerel.office.onlineDocs.PlayServicesActivity;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;

public class GoogleDriveAuth extends GoogleDriveClient
{
    private UserActionBinder userAction = null;
    
    protected GoogleDriveAuth(final GoogleAccount account, final ActivityHost host)
    {
        super(account, host);
    }

    @Override
    public void connect() throws IOException
    {
        try
        {
            // The token goes into the shared accessToken field, which clearToken later
            // invalidates.
            accessToken = GoogleAuthUtil.getToken(activityHost.getContext(), account.getName(),
                "oauth2:https://www.googleapis.com/auth/drive");
        }
        catch (final GooglePlayServicesAvailabilityException e1)
        {
            // Both recoverable cases take the same path. recoverAuth returns only after the user
            // has acted and throws CanceledException on a result of 0, so the retry below runs
            // only after a non-zero result.
            recoverAuth(e1.getIntent());
            connect();
            return;
        }
        catch (final UserRecoverableAuthException e1)
        {
            recoverAuth(e1.getIntent());
            connect();
            return;
        }
        catch (final GoogleAuthException e1)
        {
            throw new CannotAccessGoogleAccount(e1);
        }
        initService();
    }

    @Override
    public void clearToken()
    {
        GoogleAuthUtil.invalidateToken(activityHost.getContext(), accessToken);
    }

    private void recoverAuth(final Intent googleIntent)
    {
        // A binder that is still waiting is reused; a finished one is replaced so its old done
        // flag cannot end the next wait at once.
        if (userAction == null || userAction.done)
            initUserAction();
        final Activity activity = activityHost.getActivity();
        final Intent userActionIntent = new Intent(activity, PlayServicesActivity.class);
        userActionIntent.putExtra("com.fenlerel.office.PSUserActionIntentExtra", googleIntent);
        userActionIntent.putExtra("com.fenlerel.office.PSUserActionBinderCarrierExtra", new GDriveCarrier(userAction));
        userActionIntent.putExtra("com.fenlerel.office.PSRequestCodeExtra", 1);
        activity.startActivity(userActionIntent);
        synchronized (userAction)
        {
            // An interrupt does not end the wait; only the done flag set by onTransact does.
            while (!userAction.done)
            {
                try
                {
                    userAction.wait();
                }
                catch (final InterruptedException e)
                {
                    //do nothing, was interrupted
                }
            }
        }
        if (userAction.result == 0)
            throw new CanceledException();
    }

    void initUserAction()
    {
        userAction = new UserActionBinder();
    }

    private class UserActionBinder extends Binder
    {
        boolean done = false;
        int result = -1;

        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
        {
            synchronized (this)
            {
                result = data.readInt();
                done = true;
                notifyAll();
            }
            return true;
        }
    }

}
