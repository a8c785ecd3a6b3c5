/*
 * Shows a cell comment's current text in an editable dialog and, when OK is pressed, hands the
 * edited text to a CommentListener together with the same comment object and cell coordinates. The
 * constructor only stores its inputs; onCreate builds the view and buttons, onStart fills the text
 * field each time the dialog is shown, and onClick reports the result.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.t;

public class CommentDialog extends AlertDialog 
	implements
	DialogInterface.OnClickListener,
	DialogInterface.OnDismissListener 
{

	public CommentDialog(CommentListener listener,
						 Context context,
						 j comment,
						 int row,
						 int col) 
	{
		super(context);
		this.comment = comment;
		this.listener = listener;
		this._row = row;
		this._col = col;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext ();
		this.contentView = LayoutInflater.from(context).inflate (AppResources.LayoutIds.commentdlg, null);
		setView(contentView);
		setTitle(AppResources.StringIds.comment_menu);
		setButton(DialogInterface.BUTTON_POSITIVE, context
				.getString(AppResources.StringIds.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context
				.getString(AppResources.StringIds.cancel), this);
		// AlertDialog lays out its content in super.onCreate, so the view, title and buttons must
		// be set before this call.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		loadComment();
	}

	public interface CommentListener 
	{
		public void onCommit (String text, j comment, int row, int col);
	}
	
	j comment = null;
	View contentView = null;
	CommentListener listener;
	int _row = 0, _col = 0;

	// ///////
	// Comment Dialog
	// ///////
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		switch (which) 
		{
		case DialogInterface.BUTTON_POSITIVE:
			saveComment();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		comment = null;
		contentView = null;
		listener = null;		
	}
	
	private void loadComment() 
	{
		if (comment != null) 
		{
            // Any step of this chain may be null; a null stops loading and leaves the text field
            // as inflated.
            t note = comment.bOU();
            if (note == null)
            	return;
            ah text = note.bSr();
            if (text == null)
            	return;
            String s = text.getString();
            if (getCommentView ()!= null)
            	getCommentView ().setText(s);
		}
	}
	
	private void saveComment ()
	{		
		// The comment, row and column go back unchanged, so the listener decides where the text is
		// stored; a null comment is passed through as is.
		String text = getCommentView().getText().toString();
		listener.onCommit(text, comment, _row, _col);
	}
	
	protected TextView getCommentView ()
	{
		return (TextView)findViewById(AppResources.IdRes.comment_view);
	}

}
