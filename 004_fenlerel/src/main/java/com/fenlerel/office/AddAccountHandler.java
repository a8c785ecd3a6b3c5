/*
 * Routes the user's choice of cloud service to the matching sign-in flow and hands each resulting
 * account to the AccountMethods it holds. onAccountSelected picks the flow by a type number. Each
 * provider reports back through its own callback: the Dropbox manager events, Box, SugarSync,
 * SkyDrive, the Google authenticator, or the Play Services activity result. These callbacks end in
 * handleAddAcount, or in save when Box re-authorizes an existing account. The ActivityHost
 * supplies the context, which is cast to Activity, PlayServicesHost or DropboxHost depending on
 * the flow. The dropBoxManager field lives for one Dropbox connection attempt and is cleared on
 * load, error or cancel.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxUser;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.requests.requestobjects.BoxUserRequestObject;
import com.dropbox.client2.DropboxAPI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.boxnet.BoxNetAuth;
import com.fenlerel.dropbox.DropBoxAccount;
import com.fenlerel.dropbox.DropBoxManager;
import com.fenlerel.gdrive.GoogleAuthenticator;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.onlineDocs.auth.AuthListener;
import com.fenlerel.office.onlineDocs.CreateAccountDialog;
import com.fenlerel.office.onlineDocs.PlayServicesActivity;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;
import com.fenlerel.office.onlineDocs.accounts.DropBoxAcc;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;

import java.io.File;
import java.lang.ref.WeakReference;

class AddAccountHandler implements BoxNetAuth.BoxAuthListener, DropBoxManager.DropBoxListener, PlayServicesHost.PlayServicesListener,
		SkyDriveAccount.LoginListener, SugarSyncAccount.SugarSyncListener, AuthListener, CreateAccountDialog.AccountDialogListener
{
    ActivityHost host;
    /**
     * Held weakly so this handler does not keep the account screen alive; each callback rechecks
     * get() and silently drops the result if the target has been collected.
     */
    WeakReference<AccountMethods> methodsRef;
    
    public AddAccountHandler(ActivityHost ah, AccountMethods am)
    {
        host = ah;
        methodsRef = new WeakReference<AccountMethods>(am);
    }

    @Override
    public void onAccountSelected(int type)
    {
        // Type numbers 0 to 5 each start one flow; any other value does nothing.
        switch (type) 
        {
        case 0: // Google Drive
        {
            Analytics.trackEvent("FB", "gdrive", "add_account");
            if(host != null)
            {
                Context ctx = host.getContext();
                assert(ctx instanceof Activity);
                // The Play Services activity is used only when the library reports SUCCESS and the
                // compatibility utility does not ask to avoid it. Otherwise authorization runs
                // through GoogleAuthenticator with this as its AuthListener, so it ends in
                // onAccountAuthorized or onAuthError.
                if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) 
                        == ConnectionResult.SUCCESS 
                    && !VersionCompatibilityUtils.getInstance().shouldAvoidPlayServices(ctx))
                {
                	startPlayServicesActivity(); 
                }
                else
                {
                	new GoogleAuthenticator(this, (Activity)ctx).authorize(GoogleAuthenticator.GoogleServiceType.GDRIVE);
                }
            }
            break;
        }
        case 1: // Dropbox
        {
            Analytics.trackEvent("FB", "dropbox", "add_account");
            connectDropbox();
            break;
        }
        case 2: // Box
            Analytics.trackEvent("FB", "boxnet", "add_account");
            addBoxNetAccount();
            break;
        case 3: // SugarSync
            Analytics.trackEvent("FB", "sugarsync", "add_account");
            addSugarSyncAccount();
            break;
        case 4: // SkyDrive
            Analytics.trackEvent("FB", "skydrive", "add_account");
            addSkyDriveAccount();
            break;
            
        case 5: // remote shares
            
            Analytics.trackEvent("FB", "remoteshares", "add_account");
            openRemoteShares();
            break;
        }
    }

    @Override
    public void onDialogDismissed()
    {
    }
    
	private void startPlayServicesActivity()
	{
		if (host == null)
		{
			return;
		}
		Context ctx = host.getContext();
		assert(ctx instanceof Activity);
		Activity context = (Activity) ctx;
		
		// The host Activity must implement PlayServicesHost. Registering this as its listener
		// before starting lets the result reach onActivityResult, which unregisters it again.
		Intent intent = new Intent(context, PlayServicesActivity.class);
		intent.putExtra("com.fenlerel.office.PSRequestCodeExtra", 0);
		((PlayServicesHost)context).setPlayServicesListener(this);
		// the result comes back in onActivityResult with request code 300
        context.startActivityForResult(intent, 300);
	}
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) { 
        // Only request code 300, set in startPlayServicesActivity, is handled. The listener is
        // cleared for any result code, so a canceled run also stops routing to this handler.
        case 300:
            if (host != null)
            {
            	((PlayServicesHost)host.getContext()).setPlayServicesListener(null);
            }
            if (resultCode == Activity.RESULT_OK)
            {
                AccountMethods accThis = methodsRef.get();
                if(accThis != null)
                {
                    // On RESULT_OK the returned intent must carry the chosen account as a
                    // Serializable extra under this key.
                    BaseAccount autoAcc = (BaseAccount)data.getSerializableExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account");
                    accThis.handleAddAcount(autoAcc);
                }
            }
            break;
        }
    }

	@Override
	public void onAuthError(Throwable e) 
	{
		if(host != null)
        {
            Context ctx = host.getContext();
            if(ctx instanceof Activity)
                ErrorDialogs.showError((Activity)ctx, e);
        }
	}

	@Override
	public void onAccountAuthorized(BaseAccount account)
	{
		AccountMethods accThis = methodsRef.get();
        if(accThis != null)
        {
            accThis.handleAddAcount(account);
        }
	}   
    
	
	/** -------------------------------------- DropBox ---------------------------------
	 */
    private DropBoxManager dropBoxManager = null;
    private void connectDropbox()
    {
        try
        {
            // Dropping any earlier manager means only the newest connection attempt reports to
            // this handler.
            if(dropBoxManager != null)
                dropBoxManager = null;
            
            if(host != null)
            {
                // connect(true) starts the sign-in, and the outcome arrives in onAccountLoaded,
                // onError or onCanceled. If building or connecting throws, dropBoxManager stays
                // null and those later callbacks are ignored.
                dropBoxManager = new DropBoxManager(new DropBoxAccount(), host, this);
                dropBoxManager.connect(true);
            }
        }
        catch(Throwable thr)
        {
            dropBoxManager = null;
        }
    }
    
    @Override
    public void onAccountLoaded(DropBoxAccount account)
    {
        // Events that arrive when no attempt is pending (manager null) are ignored. The listener
        // is detached before the reference is cleared so the manager stops calling back.
        if(dropBoxManager != null)
        {
            dropBoxManager.setListener(null);
            dropBoxManager = null;
            
            if(account != null)
            {
                // Copies the name, key and secret from the Dropbox library account into the app's
                // DropBoxAcc before handing it on.
                DropBoxAcc dbx = new DropBoxAcc(account._name);
                dbx.setTokens(account._key, account._secret);
                
                AccountMethods accThis = methodsRef.get();
                if(accThis != null)
                {
                    accThis.handleAddAcount(dbx);
                }
            }
        }    
    }
    /**
     * The entry, download, conflict, path and limit events are not used when only adding an
     * account, so they do nothing.
     */
    @Override public void onEntryLoaded(DropboxAPI.Entry entry) {}
    @Override public void onFileDownloaded(File file) {}
    @Override public void onConflict() {}
    @Override public void onPathError() {}
    @Override public void onLimitReached() {}
    @Override
    public void onError(int res)
    {
        if(dropBoxManager != null)
        {
            dropBoxManager.setListener(null);
            dropBoxManager = null;
        }
    }
    @Override
    public void onCanceled()
    {
        if(dropBoxManager != null)
        {
            dropBoxManager.setListener(null);
            dropBoxManager = null;
        }
    }    
    
    /** -------------------------------------- Add Account --------------------------------------
     */
    
    private void addSugarSyncAccount()
    {
        if(host != null)
        {
            // The SugarSync flow reports back through onSugarSyncAccountAdded.
            new SugarSyncAccount(null).authenticate(this, host);
        }
    }
    
    private void addSkyDriveAccount()
    {
        if(host != null)
        {
            Context ctx = host.getContext();
            // SkyDrive needs an Activity; if the host context is not one, nothing starts.
            if(ctx instanceof Activity)
                (new SkyDriveAccount(null)).authenticate((Activity)ctx, this);
        }
    }
    
    private void addBoxNetAccount()
    {
    	if(host != null)
    	{
    		Context ctx = host.getContext();
    		if(ctx instanceof Activity)
    			BoxNetAuth.startAuthentication((Activity)ctx, this, 301);
    	}
    }
    
    private void openRemoteShares()
    {
    	// Builds an explicit launcher intent for another app's entry activity.
    	ComponentName cn = new ComponentName ("com.velnenor.remotefileaccess", "com.velnenor.remotefileaccess.ui.activity.RemoteFileAccessEntry");
    	Intent i = new Intent();
    	i.setComponent(cn);
    	i.addCategory("android.intent.category.LAUNCHER");
    	
    	if(host != null)
    	{
			Context context = host.getContext();
    		
			// If launching it throws, for example because no such activity exists, the system
			// settings screen opens instead.
			try {
				context.startActivity(i);
			} catch (Throwable thr) {
				context.startActivity(new Intent("android.settings.SETTINGS"));
			}
    	}
    }

    @Override public void onSugarSyncAccountAdded(SugarSyncAccount entry)
    {
        AccountMethods acc = methodsRef.get();
        if(acc != null)
            acc.handleAddAcount(entry);
    }

    @Override
    public void onSuccess(SkyDriveAccount entry)
    {
        AccountMethods acc = methodsRef.get();
        if(acc != null)
            acc.handleAddAcount(entry);
    }

    /**
     * Throwable errors reported to this handler show an error dialog, but only when the host
     * context is an Activity.
     */
    @Override
    public void onError(Throwable e)
    {
		if(host != null)
        {
            Context ctx = host.getContext();
            if(ctx instanceof Activity)
                ErrorDialogs.showError((Activity)ctx, e);
        }
    }
    
    /**
     * Reuses the pending Dropbox manager, or builds one, and registers it with the host Activity,
     * which must implement DropboxHost. This lets a recreated Activity pass the Dropbox result
     * back to this handler.
     */
    public void recreateDropboxActivityListener()
    {
        if(host != null)
        {
            if(dropBoxManager == null)
                dropBoxManager = new DropBoxManager(new DropBoxAccount(), host, this);
            ((DropboxHost)host.getContext()).setDropBoxManager(dropBoxManager);
        }
    }

	@Override
	public void onBoxAuth(BoxClient boxClient, final String login, final int requestCode) 
	{
		// Copied to a final local so the background thread below can use it.
		final BoxClient client = boxClient;
		try
		{
			// getAuthData can throw AuthFatalFailureException, which restarts Box authentication
			// with the same request code.
			final BoxOAuthToken token = (BoxOAuthToken) boxClient.getAuthData();
			
			if(login != null)
			{
				AccountMethods acc = methodsRef.get();
                if(acc != null)
                {
                    // 301: a new account is being added; otherwise an existing one is re-authorized
                    if(requestCode == 301)
                    	acc.handleAddAcount(new BoxNetAccountV2(login, token));
                    else
                    	acc.save(new BoxNetAccountV2(login, token));
                }
			}
			else
			{
				// the login name has to be fetched from the server off the UI thread
				(new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						try
						{
							// Fetches the current user over the network on the new thread. The
							// login is then posted to the UI thread before AccountMethods is
							// touched, using the same 301 rule as above.
							BoxUser user = client.getUsersManager().getCurrentUser(BoxUserRequestObject.updateUserInfoRequestObject(false));
							final String login = user.getLogin();
							
							if(host != null)
							{
								host.getActivity().runOnUiThread(new Runnable() 
								{
									@Override
									public void run() 
									{
										AccountMethods acc = methodsRef.get();
						                if(acc != null)
						                {
						                    if(requestCode == 301)
						                    	acc.handleAddAcount(new BoxNetAccountV2(login, token));
						                    else
						                    	acc.save(new BoxNetAccountV2(login, token));
						                }
									}
								});
							}
						}
						catch (AuthFatalFailureException e) 
						{
							// A fatal auth error while fetching the user restarts authentication
							// as a new-account flow (301), whatever the original request code was.
							// This handler is also registered as the host's Play Services
							// listener.
							e.printStackTrace();
							
							if(host != null)
							{
								Activity activity = host.getActivity();
								((PlayServicesHost)activity).setPlayServicesListener(AddAccountHandler.this);
								BoxNetAuth.startAuthentication(activity, AddAccountHandler.this, 301);
							}
						}
						catch (Throwable thr) 
						{
							// Any other failure shows an error dialog on the host Activity.
							if(host != null)
								ErrorDialogs.showError(host.getActivity(), thr);
						}
					}
				})).start();
			}
		}
		catch (AuthFatalFailureException e) 
		{
			e.printStackTrace();
			
			if(host != null)
            {
                Context ctx = host.getContext();
                if(ctx instanceof Activity)
                	BoxNetAuth.startAuthentication((Activity)ctx, this, requestCode);
            }
			
		}
	}
	
	@Override
	public void onErrorMessage(String message) 
	{
		// Null messages are ignored; others show only when the host context is an Activity.
		if(message != null)
		{
			if(host != null)
	        {
	            Context ctx = host.getContext();
	            if(ctx instanceof Activity)
	                ErrorDialogs.showMessage((Activity)ctx, message);
	        }
		}
	}

	@Override
	public void onCompleted() 
	{
	}
}
