/*
 * Detects whether the com.evernote package is installed, then either sends it a note search or
 * shows a dialog that opens that package's store page. isEvernoteInstalled looks the package up
 * once and keeps the answer in the static evernoteInstalled. Every later call, including the one
 * in searchNotes, reuses that answer until reset clears it. The dialog's positive button calls
 * openEvernoteInMarket, which picks a market: URI or an http URL depending on
 * ConnectivityUtils.isUsingGoogleService.
 */
package com.fenlerel.evernote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.util.ConnectivityUtils;

public class Evernote
{
    public static boolean isEvernoteInstalled(Context ctx)
    {

        	// The Boolean is null only before the first lookup or after reset, so a package
        	// installed or removed in between is noticed only after reset.
        	if (evernoteInstalled == null)
        	{
    		    // Check for Evernote
    		    ApplicationInfo evernote = null;
    		    // Any Throwable from the lookup, including the not-found exception, leaves
    		    // evernote null and so caches false.
    		    try 
    		    {
    		    	evernote = ctx.getPackageManager().getApplicationInfo("com.evernote", PackageManager.GET_META_DATA); 
    		    } 
    		    catch (Throwable nnfe) {}
    			evernoteInstalled = (evernote != null);
        	}
        	return evernoteInstalled;
    }
    
    public static boolean isSearchSupported(Context context)
    {
        return false;
    }
    
    public static void searchNotes(final Activity activity, final String query)
    {
        if (isEvernoteInstalled(activity))
        {
            final Intent searchNotes = new Intent("com.evernote.action.SEARCH_NOTES");
            // Binding the intent to the package means only that app can receive the search action.
            setEvernotePackage(searchNotes);
            searchNotes.putExtra(SearchManager.QUERY, query);
            searchNotes.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(searchNotes);
        }
        else
        {
            // When the package is missing, no activity is started and the user gets the install
            // dialog instead.
            showInstallDialog(activity);
        }
    }

    @TargetApi(5)
    public static void setEvernotePackage(final Intent intent)
    {
        intent.setPackage("com.evernote");
    }

    public static void showInstallDialog(final Activity activity)
    {
        final AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(activity);
        builder.setTitle(AppResources.AppStrings.evernote_install_title);
        builder.setMessage(AppResources.AppStrings.evernote_install_message);
        builder.setPositiveButton(AppResources.AppStrings.evernote_install_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                openEvernoteInMarket(activity);
            }
        });
        builder.setNegativeButton(AppResources.AppStrings.cancel, null);
        builder.show();
    }

    public static void openEvernoteInMarket(final Activity activity)
    {
        final Uri uri = Uri.parse(ConnectivityUtils.isUsingGoogleService(activity) ?
            "market://details?id=com.evernote&referrer=utm_source%3Dofficesuite-reco"
                :
                "http://market.android.com/details?id=com.evernote&referrer=utm_source%3Dofficesuite-reco"
        );
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void reset()
    {
        evernoteInstalled = null;
    }
    
	private static Boolean evernoteInstalled = null;    
    
}
