/*
 * Verifies a store account for the caller and reports the outcome both as the activity result and
 * as a broadcast with a resultCode extra. onCreate either launches the account activity with
 * request code 1005 or finishes at once with RESULT_CANCELED, and onActivityResult maps that
 * request's outcome to OK or cancelled. When the account is already logged in, a 2000 ms handler
 * task closes the account activity and this one if they are still open. onDestroy removes that
 * task and sends a cancel if nothing was sent yet.
 */
package com.fenlerel.office.GoPremium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenlerel.registration2.SamsungInApp;

public class SamsungCheckPurchasedActivity extends Activity
{
    private boolean requestUser;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent();
        // requestUser lets a logged-out user still be sent to the account activity instead of
        // being cancelled at once.
        requestUser = i.getBooleanExtra("requestUser", false);
        
        // The account activity opens only when a.a.K(this) returns true; otherwise the result is
        // cancelled.
        if (SamsungInApp.isSamsungAccountLoggedIn(this))
        {
            timeoutTask = new FinishTimeoutTask();
            // The timeout is armed only on this logged-in path.
            _handler.postDelayed(timeoutTask, 2000);
            
            if (com.sec.android.iap.lib.a.a.K(this))
            {
                SamsungInApp.startAccountActivity(this, 1005);
            }
            else
            {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        }
        else if (requestUser)
        {
            if (com.sec.android.iap.lib.a.a.K(this))
            {
                SamsungInApp.startAccountActivity(this, 1005);
            }
            else
            {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        }
        else
        {
            finishWithResult(Activity.RESULT_CANCELED);
        }
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode)
        {
        case 1005:
            if (resultCode == Activity.RESULT_OK)
            {
                finishWithResult(Activity.RESULT_OK);
            }
            else
            {
                finishWithResult(Activity.RESULT_CANCELED);
            }
            break;
        default:
            finishWithResult(Activity.RESULT_CANCELED);
            break;
        }
    }
    
    private boolean resultSent;
    
    /**
     * Broadcasts first, then sets the activity result; resultSent keeps onDestroy from sending a
     * second cancel.
     */
    private void finishWithResult(int resultCode)
    {
        Intent i = new Intent("com.fenlerel.office.SAMSUNG_ACCOUNT_VERIFICATION");
        i.putExtra("resultCode", resultCode);
        sendBroadcast(i);
        
        resultSent = true;
        
        setResult(resultCode);
        finish();
    }
    
    private FinishTimeoutTask timeoutTask;
    private Handler _handler = new Handler();
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        if (timeoutTask != null)
        {
            _handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        
        if (!resultSent)
            finishWithResult(Activity.RESULT_CANCELED);
    }
    
    private class FinishTimeoutTask implements Runnable
    {
        @Override
        public void run()
        {
            // Skipped when already finishing; this path sets no result code, so onDestroy is what
            // broadcasts the cancel.
            if (!isFinishing())
            {
                finishActivity(1005);
                finish();
                timeoutTask = null;
            }
        }
    }
}
