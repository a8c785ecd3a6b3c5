/*
 * Builds an alert dialog that asks for a password and reports the result through a
 * PasswordDialog.Callback. create inflates the password layout and wires OK and Cancel to a single
 * instance that also listens for dismissal, and it blocks dismissal by an outside touch. OK passes
 * the entered text to onPassword and marks the dialog confirmed. Dismissal without confirmation
 * calls onCancel, so Cancel, back, or a submit that throws all end in onCancel.
 */
package com.fenlerel.office.excel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fenlerel.android.ui.dialogs.DialogHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.PasswordDialog;

public class ExcelEnterPasswordDialog extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    private Dialog dialog;
    private View dialogView;
    private PasswordDialog.Callback passwordCallback;
    /**
     * Set only after submitPassword returns, and read by onDismiss to decide whether to report a
     * cancel.
     */
    private boolean confirmed = false;

    public static Dialog create(Context appContext, PasswordDialog.Callback passwordCallback, String fileName)
    {
    	Dialog result = null;
    	AlertDialog.Builder oBuilder = DialogHelper.createBuilder(appContext); 
    	Context context = DialogHelper.getThemedContext(appContext, oBuilder); 
        ExcelEnterPasswordDialog dlg = new ExcelEnterPasswordDialog(context, passwordCallback);
        // Without a file name the generic title is used. Otherwise the name is formatted into
        // password_title.
        oBuilder.setTitle((fileName == null) ? appContext.getString(AppResources.StringIds.password_title2) : String.format(appContext.getString(AppResources.StringIds.password_title), fileName));
        oBuilder.setView(dlg.dialogView);
        oBuilder.setPositiveButton(AppResources.StringIds.ok, dlg);
        oBuilder.setNegativeButton(AppResources.StringIds.cancel, dlg);
        
        Dialog p = dlg.dialog = oBuilder.create();
        p.setOnDismissListener(dlg);
        p.setCanceledOnTouchOutside(false);
        result = p;
        
        return result;
    }
    
    public static void show(final Activity activity, PasswordDialog.Callback passwordCallback, String fileName)
    {
        // The ShowPasswordDialog runnable runs on the activity's UI thread, so this method may be
        // called from any thread.
        activity.runOnUiThread(new ShowPasswordDialog(activity, passwordCallback, fileName)) ;
    }
    
    private ExcelEnterPasswordDialog(Context context, PasswordDialog.Callback passwordCallback)
    {
        this.passwordCallback = passwordCallback;        
        this.dialogView = LayoutInflater.from(context).inflate(AppResources.LayoutIds.excel_enter_password_dialog, null); 
    }
    
    private void submitPassword()
    {
        // Does nothing once onDismiss has cleared dialogView.
        if(dialogView == null || passwordCallback == null)
            return;
        EditText password = (EditText) dialogView.findViewById(AppResources.IdRes.password);
        String sPassword = password.getText().toString();
        passwordCallback.onPassword(sPassword);        
    }

    public void onClick(DialogInterface dialog, int which)
    {
        switch(which)
        {
            case Dialog.BUTTON_POSITIVE:
                try {
                    submitPassword();
                    confirmed = true;
                    
                } 
                catch (Throwable e) {
                    
                }
                break;
        }
    }
    
    public void onDismiss(DialogInterface dialog)
    {
        // References are dropped so that the inflated view and the dialog are not held after
        // dismissal.
        dialogView = null;
        this.dialog = null;
        if(! confirmed)
            if(passwordCallback != null)
                try
                {
                    passwordCallback.onCancel();
                }
                catch (Throwable t) { }
    }
    
}
