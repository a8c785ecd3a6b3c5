/*
 * Lists the saved accounts of one kind and returns the one the user taps as the activity result.
 * The list comes from an AccountStore on the ".accountSettings" file and keeps the non-system
 * accounts that pass the filter chosen by the "filterAccounts" extra. The add button starts a
 * Google sign-in, and whichever path delivers the new account, toggleAccount stores it and
 * rebuilds the list. The list is reloaded on create and on every resume, so file changes made
 * elsewhere show up when the user returns.
 */
package com.fenlerel.office.onlineDocs;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.fenlerel.gdrive.GoogleAuthenticator;
import com.fenlerel.office.AccountFileHelper.AccountItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.onlineDocs.auth.AuthListener;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.GDocsAccount;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;

import java.util.ArrayList;
import java.util.List;

public class SelectAccountActivity extends ListActivity
    implements View.OnClickListener, AuthListener
{
    // 1: GDocs accounts, 2: Google accounts
    private int                       filterType     = 1;

    /**
     * Fills each row from an AccountItem; the row layout must hold both the account_icon image and
     * the account_name text.
     */
    public static class AccountAdapter extends ArrayAdapter<AccountItem>
    {
        public AccountAdapter(Context context, AccountItem[] objects)
        {
            super(context, AppResources.AppLayouts.account_list_item, AppResources.AppViewIds.account_name, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base adapter writes the item's toString into account_name, and that text is then
            // replaced with the account name below.
            View v = super.getView(position, convertView, parent);
            AccountItem item = getItem(position);
            ImageView imageView = (ImageView) v.findViewById(AppResources.AppViewIds.account_icon);
            imageView.setImageDrawable(item.icon);
            TextView textView = (TextView) v.findViewById(AppResources.AppViewIds.account_name);
            textView.setText(item._account.getName());
            return v;
        }
    }
    
    private AccountItem[] loadAccountItems()
    {
        // A fresh store reads the file again, so each load sees the latest saved state.
        AccountStore accountsStore = new AccountStore(this, ".accountSettings");
        ArrayList<BaseAccount> accs = accountsStore.getAccounts();
        List<AccountItem> list = new ArrayList<AccountItem>();
        for (int i = 0, size = accs.size(); i < size; ++i)
        {
            BaseAccount acc = accs.get(i); 
            // System accounts are never listed, whatever the filter.
            if (!acc.isSystemAccount() && matchesFilter(acc))
            {
                AccountItem item = new AccountItem();
                item._account = acc;
                item.icon = acc.getIcon(this);
                list.add(item);
            }
        }
        // The array is sized exactly, so toArray fills it instead of allocating another; an empty
        // store gives a zero-length array.
        AccountItem[] res = new AccountItem[list.size()];
        return list.toArray(res);
    }
    
    /**
     * With Play Services available, the pick runs through PlayServicesActivity and comes back in
     * onActivityResult with code 0. Otherwise GoogleAuthenticator reports through onAccountAuthorized
     * or onAuthError.
     */
    private void startGoogleSignIn()
    {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(SelectAccountActivity.this) == ConnectionResult.SUCCESS)
        {
            Intent intent = new Intent(this, PlayServicesActivity.class);
            intent.putExtra("com.fenlerel.office.PSRequestCodeExtra", 0);
            startActivityForResult(intent, 0);
        }
        else
        {
            new GoogleAuthenticator(this, this).authorize(GoogleAuthenticator.GoogleServiceType.CLOUD_PRINT);
        }
    }

    private void finishWithAccount(AccountItem item)
    {
        Intent intent = new Intent();
        // The key matches the one PlayServicesActivity writes, so the account travels under one
        // name on both paths.
        intent.putExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account", item._account);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void setAccountItems(AccountItem[] acc)
    {
        AccountAdapter adapter = new AccountAdapter(this, acc);
        setListAdapter(adapter);
    }
    
    private boolean matchesFilter(BaseAccount acc)
    {
        // Filter 1 keeps only GDocsAccount instances and filter 2 only GoogleAccount instances;
        // any other value lists nothing.
        switch (filterType)
        {
            case 1:
                if (acc instanceof GDocsAccount)
                    return true;
                else
                    return false;
            case 2:
                if (acc instanceof GoogleAccount)
                    return true;
                else
                    return false;
        }
        return false;
    }
    
    /**
     * An account that is already stored is moved to the end and a new one is appended; neither
     * case removes anything.
     */
    private void toggleAccount(BaseAccount acc)
    {
        AccountStore store = new AccountStore(this, ".accountSettings");
        if (store.hasAccount(acc))
            store.moveAccountToEnd(acc);
        else
            store.addAccount(acc);
        // Saved before the reload so that loadAccountItems, which opens a new store, reads the
        // change.
        store.save();
        AccountItem[] accountItems = loadAccountItems();
        setAccountItems(accountItems);
    }
    
    private void reload()
    {
        AccountItem[] accountItems = loadAccountItems();
        setAccountItems(accountItems);
    }
    
    /**
     * Called when successfully authenticated a new user.
     * @param account the newly authenticated user
     */
    @Override
    public void onAccountAuthorized(BaseAccount account)
    {
        // Sign-in without Play Services ends here, and the Play Services path ends in
        // onActivityResult; both feed toggleAccount.
        toggleAccount(account);
    }

    @Override
    public void onAuthError(Throwable th)
    {
        ErrorDialogs.showError(this, th);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled picks and other request codes are ignored, leaving the list unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK)
        {
            BaseAccount account = (BaseAccount)data.getSerializableExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account");
            toggleAccount(account);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the add button has this listener, so any click here is a sign-in request.
        startGoogleSignIn();
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        this.setContentView(AppResources.AppLayouts.select_account);
        Intent intent = getIntent();
        // Defaults to 1 when the caller gives no filter.
        filterType = intent.getIntExtra("filterAccounts", 1);
        reload();
        View plusBtn = findViewById(AppResources.AppViewIds.add_account_button);
        // Requires the layout to contain add_account_button.
        plusBtn.setOnClickListener(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        AccountAdapter listAdapter = (AccountAdapter)getListAdapter();
        // The tapped row's item is returned and the activity finishes without reloading the list.
        AccountItem item = listAdapter.getItem(position);
        finishWithAccount(item);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Together with onCreate, this loads the list twice on first show.
        reload();
    }
}
