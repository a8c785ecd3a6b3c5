/*
 * Gives static access to one shared RegistrationState, built lazily by getRegistration and
 * refreshed on each later call. The dialog entry points show RegistrationDialog only from
 * showRegistrationDialogIfNeeded, and only while the state is unregistered. The other show methods
 * just call the dismiss listener straight away. openUpdatesPage builds a query URL through
 * RegistrationDialog and opens it in a viewing activity.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.registration.AndroidSerialNumber;
import com.fenlerel.registration.RegistrationDialog;
import com.fenlerel.registration.RegistrationKeys;
import com.fenlerel.registration.RegistrationState;

public class RegistrationHelper {
    private static boolean registrationChecked = false; 
    private static String shownExtraKey = "com.fenlerel.office.registration.shown";

    
    public static boolean isRegistrationNeeded(Context context) {
        // Returns true for any context, so MailRegisterFlow's choice depends only on
        // MailRegisterActivity.shouldShowRegister.
        return true;
    }
    
    private static RegistrationState registration = null;
    
    /**
     * Synchronized together with resetRegistration. The first call builds and configures the state
     * and runs a registration check. Later calls reload the cached state from the context and
     * check for a day change, and this cast relies on the cached object being an
     * AndroidSerialNumber.
     */
    public static synchronized RegistrationState getRegistration(Context context) {
        if (registration == null) {
            registration = new AndroidSerialNumber(context);
            registration.configure(RegistrationKeys.flagBit2, (short) 7);
            registration.selectRecord((short) 250, (short) 0, (short) 2);
            registration.recheckRegistration();
        } else {
            ((AndroidSerialNumber)registration).reloadState(context);
            registration.checkDayChanged();
        }
        return registration;
    }
        
    /**
     * register runs only when the refreshed state reports that it is not registered.
     */
    public static void checkRegistration(Context context) {
        AndroidSerialNumber registration = (AndroidSerialNumber)getRegistration(context);
        if (!registration.isRegistered())
            registration.register();
    }

    public static void showRegistration(Activity activity, Intent intent) {
        RegistrationHelper.showRegistrationDialog(activity, intent, null);
    }

    
    /**
     * Shows no dialog; control passes straight to notifyDismissed.
     */
    public static void showRegistrationDialog(Activity activity, Intent intent, 
        DialogInterface.OnDismissListener listener) {
        notifyDismissed(activity, intent, listener);
    }
    
    public static void notifyDismissed(Activity activity,Intent intent, DialogInterface.OnDismissListener listener) {
        if (listener != null) {
            // The listener is called synchronously with a null dialog, so any listener passed in
            // must accept null.
            listener.onDismiss(null);
        }
    }
    
    public static boolean showRegistrationIfNeeded(Activity activity, Intent intent) {
        return RegistrationHelper.showRegistrationDialogIfNeeded(activity, intent, null);
    }

    public static boolean showRegistrationDialogIfNeeded(Activity activity, Intent intent, 
                        DialogInterface.OnDismissListener listener) {
    	boolean showedDialog = false;
        // check against window leak
        if (activity.isFinishing())
            return showedDialog;

        // The call refreshes the shared state first, and a dialog is created only when it is not
        // registered. The returned flag tells the caller whether anything was shown.
        RegistrationState registration = RegistrationHelper.getRegistration(activity);
        if (!registration.isRegistered()) {
	        RegistrationDialog reg = RegistrationDialog.create(activity, registration, isEvernotePremium(intent), listener);
	        reg.show();
	        showedDialog = true;
        }
        return showedDialog;
    }

    
    private static boolean isEvernotePremium(Intent intent) {
        // The flag comes from a boolean intent extra and is false when there is no intent or no
        // such extra.
        if (intent != null)
            return intent.getBooleanExtra("is_evernote_premium", false);
        return false;
    }

    public static synchronized void resetRegistration() {
        // The next getRegistration call builds and configures a new state.
        registration = null;
    }
    
    public static void markRegistrationShown(Intent intent) {
        // Marks the intent with shownExtraKey set to true.
        intent.putExtra(shownExtraKey, true);
    }
    
    public static void openUpdatesPage(Activity context, String source) {
        // The system property "com.fenlerel.office.updatesUrl" points the page at another server.
        String url = System.getProperty("com.fenlerel.office.updatesUrl", "https://www.suite-vendor.example/office_pro/android/updates.html")
            + "?lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s";
        url = RegistrationDialog.buildRequestQuery(context, url, source);    
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {                                                       
            // If no activity can view the URL, the call ends silently.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
