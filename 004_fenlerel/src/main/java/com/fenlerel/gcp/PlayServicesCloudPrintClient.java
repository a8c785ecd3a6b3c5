/*
 * Gets the cloud print token from Google Play services for the cloud print OAuth2 scope instead of
 * from tokens stored on the account. When Play services asks for user action, awaitUserAction
 * starts PlayServicesActivity carrying that action intent and a Binder, blocks until the activity
 * sends a result code through the binder, and connect then retries. A canceled result ends in
 * CanceledException; other auth failures become IOException.
 */
package com.fenlerel.gcp;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.fenlerel.gdrive.GDriveCarrier;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.onlineDocs.PlayServicesActivity;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.io.IOException;

public class PlayServicesCloudPrintClient extends CloudPrintClient {

    /**
     * Reused across prompts until it has received a result, then replaced on the next prompt.
     */
    private ResultBinder resultBinder = null;

    protected PlayServicesCloudPrintClient(Activity activity, BaseAccount account) {
        super(activity, account);
    }

    @Override
    public void connect() throws IOException {
        try {
            _authToken = GoogleAuthUtil.getToken(
                    activity,
                    _account.getName(),
                    "oauth2:https://www.googleapis.com/auth/cloudprint");

        } catch (GooglePlayServicesAvailabilityException playEx) {
            // GooglePlayServices.apk is either old, disabled, or not present
            // so we need to let the user fix it
            awaitUserAction(playEx.getIntent());
            // Retries after the user has acted; each further recoverable failure prompts again
            // through another recursive call.
            connect();
        } catch (UserRecoverableAuthException e) {
            awaitUserAction(e.getIntent());
            connect();
        } catch (GoogleAuthException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void clearToken() {
        // Invalidates the cached token with Play services so the next getToken fetches a new one;
        // _authToken itself keeps the old value.
        GoogleAuthUtil.invalidateToken(activity, _authToken);
    }

    void createBinder() {
        resultBinder = new ResultBinder();
    }

    private void awaitUserAction(Intent userAction) {
        // launch intent
        if (resultBinder == null || resultBinder.resultReceived) {
            createBinder();
        }

        Intent userIntent = new Intent(activity, PlayServicesActivity.class);
        // Extras carry the user action intent, the binder wrapped in a GDriveCarrier, and request
        // code 1.
        userIntent.putExtra("com.fenlerel.office.PSUserActionIntentExtra", userAction);
        userIntent.putExtra("com.fenlerel.office.PSUserActionBinderCarrierExtra", new GDriveCarrier(resultBinder));
        userIntent.putExtra("com.fenlerel.office.PSRequestCodeExtra", 1);
        activity.startActivity(userIntent);

        // Wait for user action
        synchronized (resultBinder) {
            // The loop re-checks the flag after each wake-up, so spurious wake-ups and ignored
            // interrupts keep the thread waiting.
            while (!resultBinder.resultReceived) {
                try {
                    resultBinder.wait();
                } catch (InterruptedException ingore) {}
            }
        }

        // Only RESULT_CANCELED throws; any other code returns normally and connect retries
        // getToken.
        if (resultBinder.resultCode == Activity.RESULT_CANCELED) {
            throw new CanceledException();
        }

    }

    private class ResultBinder extends Binder {
        boolean resultReceived = false;
        int resultCode = Activity.RESULT_OK;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            synchronized (this) {
                // Whatever the transaction code, the first int in the parcel is taken as the
                // activity result and waiting threads are woken.
                resultCode = data.readInt();
                resultReceived = true;
                notifyAll();
            }
            return true;
        }
    }
}
