/*
 * Represents a linked online account as a folder-like entry in the file list, with its name,
 * summary and sort key all taken from the wrapped account. Opening it checks connectivity and
 * hands the caller an ACTION_VIEW intent for the account URI, or reports a NoInternetException.
 * Deleting removes the account from the AccountStore saved under ".accountSettings" and wipes its
 * indexed search entries. For Google accounts it also clears the Drive tokens, and it empties the
 * file clipboard if that holds items from the account. Path, size, date, stream and local file are
 * fixed empty values.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.ActivityRouter;
import com.fenlerel.office.FileClipboard;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.search.SearchDatabaseProvider;
import com.fenlerel.office.util.UriUtils;
import com.fenlerel.office.util.ConnectivityUtils;
import com.fenlerel.office.util.NoInternetException;

import java.io.File;
import java.io.InputStream;

public class AccountFileEntry extends FileEntry
{
    /**
     * Most getters call this directly and need it non-null; getSummary and getEntryType return
     * fallback values when it is null.
     */
    BaseAccount _account;
    Drawable icon;

    public AccountFileEntry(BaseAccount account, Drawable icon)
    {
        this._account = account;
        this.icon = icon;
    }

    @Override
    public boolean canOpen() {
        return true;
    }

    public void prepareOpen(Activity context, final OpenListener callback) {

    }

    @Override
    public void delete(Context context, final DeleteCallback callback) {

        // Search history is cleared before the store is touched, so it is removed even when
        // removeAccount later fails.
        clearSearchHistory(context);

        // Only accounts of type "com.google" are cast to GoogleAccount, and both stored Drive
        // tokens are set to null before the account leaves the store.
        if ("com.google".equals(_account.getType())) {
            GoogleAccount googleAcct = ((GoogleAccount)_account);
            googleAcct.setToken("gdriveToken", null);
            googleAcct.setToken("gdriveRefreshToken", null);
        }

        // A fresh AccountStore loads the saved list from disk, and removeAccount saves only when
        // the account was found. Only then is the clipboard checked and onDeleted called;
        // otherwise onDeleteFailed receives no exception.
        AccountStore accounts = new AccountStore(context, ".accountSettings");
        if(accounts.removeAccount(_account)) {
            clearStoredAccount(context);
            callback.onDeleted(this);
        }
        else {
            callback.onDeleteFailed(null);
        }
    }

    @Override
    public void delete(ActivityHost context, UnlinkCallback callback) {

        // Repeats the history, store and clipboard steps of the other overload using the host's
        // Context; Google tokens are not touched here.
        clearSearchHistory(context.getContext());

        AccountStore accounts = new AccountStore(context.getContext(), ".accountSettings");
        if(accounts.removeAccount(_account))
            clearStoredAccount(context.getContext());
    }

    /**
     * Empties the file clipboard only when its items come from this account. For example, a base
     * URL that starts with this account's URL is cleared, and a URL from another account is left
     * alone.
     */
    private void clearStoredAccount(Context context) {

        FileClipboard settings = new FileClipboard(context);
        String url = settings.getBaseUri();

        // getBaseUri may be null when nothing is stored; the prefix test compares against the
        // account's toString form returned by getAccountUrl.
        if(url != null && url.startsWith(getAccountUrl()))
            settings.clear();
    }

    private void clearSearchHistory(Context context)
    {
        // The account URI string is normalized before being passed to the search database as the
        // directory whose entries are deleted.
        SearchDatabaseProvider.getInstance(context).deleteDirectory(UriUtils.normalize(getAccountUri().toString()));
    }


    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String getFileName() {
        return _account.getName();
    }

    public String getEntryName() {
        return _account.getEntryName();
    }

    @Override
    public CharSequence getDescription() {
        return _account.getName();
    }

    @Override
    public String getSummary() {
        // Returns an empty string rather than failing when there is no account.
        return _account == null ? "" : _account.getName();
    }

    @Override
    public String getThumbnailPath() {
        return null;
    }

    @Override
    public String getParentPath() {
        return null;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean isSharable() {
        return false;
    }

    @Override
    public long getFileSize() {
        return 0;
    }


    @Override
    public boolean  isLocal() {
        return false;
    }

    @Override
    public long lastModified() {
        return 0;
    }

    @Override
    public Drawable getIconDrawable() {
        return icon;
    }

    @Override
    public int getOptionsLabel() {
        return AppResources.StringIds.account_options;
    }

    @Override
    public int getEntryType() {
        // With no account, the entry falls back to the Google account type string id.
        return _account == null ? AppResources.StringIds.google_account_type : _account.getEntryType();
    }

    @Override
    public int getDeleteLabel() {
        return AppResources.StringIds.delete;
    }

    @Override
    public String getTitle() {
        return _account.getName();
    }

    @Override
    public int getDeleteConfirmationText() {
        return AppResources.StringIds.delete_account_confirmation;
    }

    @Override
    public int getPropertiesTitle() {
        return AppResources.StringIds.properties_account_title;
    }

    @Override
    public void open(final Activity context, final OpenListener openCallback) {
        // Connectivity is checked before the intent is built. The intent carries the account URI
        // as data and targets the activity class ActivityRouter returns for 5; on success no error
        // is passed.
        if (ConnectivityUtils.isNetworkAvailable(context)) {
            openCallback.onOpened(
                    new Intent(Intent.ACTION_VIEW, getAccountUri(), context,
                            ActivityRouter.getActivityClass(5)), null);
        }
        else {
            openCallback.onError(new NoInternetException());
        }
    }

    @Override
    public File getLocalFile(Context context) {
        return null;
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public String getAccountUrl() {
        // The account's toString value is the URL used for this entry everywhere: getUri parses
        // it, and clearStoredAccount matches clipboard URLs against it as a prefix.
        return _account.toString();
    }

    @Override
    public Uri getUri() {
        return Uri.parse(getAccountUrl());
    }

    @Override
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public boolean isDownloadable() {
        return false;
    }

    @Override
    public int getSortOrder() {
        return 1;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public String getSortName() {
        // Lowercases the account name so sorting ignores case; this needs a non-null account.
        return getFileName().toLowerCase();
    }
}
