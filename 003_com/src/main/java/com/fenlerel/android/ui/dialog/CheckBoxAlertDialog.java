/*
 * Builds an alert dialog from string resource ids: a message, two buttons and an optional check
 * box, inflated from a shared layout. The constructors only store the ids. onCreate inflates the
 * layout, fills it and registers the dialog itself as the listener of both buttons. onClick then
 * forwards each press to one of two abstract handlers that a subclass supplies. isChecked and
 * findMessageView read the inflated view, so they work only after onCreate has run.
 */
package com.fenlerel.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

public abstract class CheckBoxAlertDialog extends AlertDialog
    implements DialogInterface.OnClickListener
{
    /**
     * String resource ids, read only in onCreate; a checkBoxTextId of 0 means the check box is
     * hidden.
     */
    int						titleId; 
    int						messageId;
    int						positiveButtonId;
    int						negativeButtonId;
    int						checkBoxTextId;
    View					contentView;
    
    public CheckBoxAlertDialog(Context context, int titleId, int messageId, int positiveButtonId, int negativeButtonId)
    {
    		// Passes 0 as the check box text id, so this form of the dialog shows no check box.
    		this(context, titleId, messageId, positiveButtonId, negativeButtonId, 0);
    }
    
    public CheckBoxAlertDialog(Context context, int titleId, int messageId, int positiveButtonId, int negativeButtonId, int checkBoxTextId)
    {
        super(context);
        this.titleId = titleId;
        this.messageId = messageId;
        this.positiveButtonId = positiveButtonId;
        this.negativeButtonId = negativeButtonId;
        this.checkBoxTextId = checkBoxTextId;
    }
    
    private CheckBox findCheckBox()
    {
        return (CheckBox)contentView.findViewById(AppResources.AppViewIds.checkBox);
    }
    
    public boolean isChecked()
    {
        // Throws NullPointerException if called before onCreate, because contentView is still null
        // then.
        return findCheckBox().isChecked();
    }
    
    protected TextView findMessageView()
    {
        return (TextView)contentView.findViewById(AppResources.AppViewIds.message);
    }
    
    public abstract void onPositiveClick();
    public abstract void onNegativeClick();
    
    // interface DialogInterface.OnClickListener
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any button other than the positive one goes to onNegativeClick.
        if (which == DialogInterface.BUTTON_POSITIVE)
            onPositiveClick();
        else
            onNegativeClick();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {        
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because AlertDialog hosts the view itself through setView.
        contentView = inflater.inflate(AppResources.AppLayouts.checkBoxDialog, null);
        setView(contentView);
        findMessageView().setText(messageId);
        
        // A nonzero id labels the box; 0 sets it to GONE so it takes no space in the layout.
        if (checkBoxTextId != 0)
        {
        	 findCheckBox().setText(checkBoxTextId);
        }
        else
        {
        	findCheckBox().setVisibility(View.GONE);
        }
        
        setTitle(titleId);
        // Both buttons report to this dialog's onClick, which routes by the which argument.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(positiveButtonId), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(negativeButtonId), this);
        // The view, title and buttons are set before super.onCreate so that AlertDialog builds
        // them into its layout.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
    }    
}
