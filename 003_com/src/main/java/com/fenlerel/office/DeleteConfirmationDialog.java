/*
 * Builds a themed alert dialog that shows a formatted delete prompt and passes the user's button
 * choice to a DeleteListener. The static create method builds an instance that holds the inflated
 * view, the listener and the built dialog. It registers that instance as the click listener for
 * both buttons, and the dialog field is set before create returns.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

public class DeleteConfirmationDialog extends Activity implements DialogInterface.OnClickListener, android.view.View.OnKeyListener
{
	/**
	 * Notified of the user's choice. It is up to this listener to act on it.
	 */
	public interface DeleteListener 
	{
		public void delete();
		public void cancel();
	}
	
	private Dialog dialog;
	
	private View view;
	
	private DeleteListener listener;
	
	/**
	 * Inflates the layout with the given context and passes deleteName as the only format argument
	 * to the message resource, so a message "Delete %s?" with name "a.txt" shows "Delete a.txt?".
	 */
	protected DeleteConfirmationDialog (Context context, DeleteListener listener, String deleteName, int messageId)
	{

		this.listener = listener;

		this.view = LayoutInflater.from (context).inflate (R.layout.delete_confirmation_dlg, null);
		String message = context.getText (messageId).toString ();
		((TextView)this.view.findViewById (R.id.delete_confirmation_dlg_textview)).setText (
			String.format (
				message,
				deleteName
			)
		);
		
	}
	
	/**
	 * The view is inflated with the builder's themed context so it matches the dialog. The dialog
	 * field is filled here, and confirmDelete relies on it to dismiss.
	 */
	public static Dialog create (Context context, DeleteListener listener, String deleteName, int messageId, int titleId)
	{
		
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder (context);
		
		final DeleteConfirmationDialog that = new DeleteConfirmationDialog (
			ThemedAlertDialog.getThemedContext (context, builder), 
			listener,
			deleteName, 
			messageId
		);
		
		builder.setIcon (android.R.drawable.ic_dialog_alert);
		builder.setTitle (titleId);
		
		builder.setView (that.view);
		
		builder.setPositiveButton (R.string.ok, that);
		builder.setNegativeButton (R.string.cancel, that);

		that.dialog = builder.create ();
		
		return that.dialog;
		
	}
	
	/**
	 * The listener's delete runs before the dismiss, while the dialog is still showing.
	 */
	private void confirmDelete ()
	{
		this.listener.delete ();
		this.dialog.dismiss ();
	}
	
	// implementation of DialogInterface.OnClickListener
	@Override
	public void onClick (DialogInterface dialog, int which) 
	{
		// BUTTON1 and BUTTON2 are the positive (OK) and negative (Cancel) buttons registered in
		// create. Any other value is ignored.
		if (which == DialogInterface.BUTTON1)
		{
			this.confirmDelete ();
		}
		else if (which == DialogInterface.BUTTON2)
		{
			this.listener.cancel ();
		}
	}

	// implementation of OnKeyListener:
	@Override
	public boolean onKey (View view, int keyCode, KeyEvent event) 
	{
		// Enter dismisses the dialog without notifying the listener and reports the key as
		// consumed. Every other key returns false so default handling continues.
		boolean result = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_ENTER:
				this.dialog.dismiss ();
			break;
			default:
				result = false;
			break;
		}
		return result;
	}
	
}
