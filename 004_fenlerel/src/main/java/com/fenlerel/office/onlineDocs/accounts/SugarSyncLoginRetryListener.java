/*
 * Restarts SugarSync login with the account's stored login listener and host each time the dialog
 * it is attached to is dismissed.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.DialogInterface;

import com.fenlerel.office.ActivityHost;

class SugarSyncLoginRetryListener
        implements DialogInterface.OnDismissListener {
   final SugarSyncAccount owner;
   final ActivityHost     host;
   
   SugarSyncLoginRetryListener (SugarSyncAccount account, ActivityHost activityHost) {
      owner = account;
      host = activityHost;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
    owner.login(owner.loginListener, host);
   }
}
