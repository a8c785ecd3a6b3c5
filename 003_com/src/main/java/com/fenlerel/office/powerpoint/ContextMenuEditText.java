/*
 * Extends EditText so callers can fill an outside context menu with the text view's own items,
 * hear every selection change, and paste styled clipboard text as plain text. populateContextMenu
 * builds the menu during a simulated D-pad centre press and then puts the old selection back.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fenlerel.android.ui.VersionCompatibilityUtils;

public class ContextMenuEditText extends EditText {
	
	public interface SelectionListener {
		void selectionChanged();
	}
	
	
	public ContextMenuEditText(Context context) {
		super(context);
	}

	public ContextMenuEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContextMenuEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null until setSelectionListener is called; onSelectionChanged checks for null, so changes
	 * before then are not reported.
	 */
	private SelectionListener selectionListener;
	/**
	 * Shared handler that does nothing; setting it makes the view clickable during
	 * populateContextMenu without reacting to the simulated press.
	 */
	private final static OnClickListener noOpClickListener = new OnClickListener() {
		public void onClick(View v) { }
	};
	
	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void populateContextMenu(ContextMenu menu) {
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
		// Simulate a centre key press around filling the context menu,
		// then restore the selection that was active before
		
		setOnClickListener(noOpClickListener);
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER); 
		onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, event);
		onCreateContextMenu(menu);
		KeyEvent.changeAction(event, KeyEvent.ACTION_UP);
		onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, event);
		setSelection(selectionStart, selectionEnd);
		setOnClickListener(null);
		
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (selectionListener != null) {
			selectionListener.selectionChanged();
		}
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		// On paste, styled clipboard content is first written back to the clipboard as its plain
		// string, so the superclass paste inserts unstyled text; the clipboard keeps the plain
		// copy afterwards.
		if (id == android.R.id.paste) {
			CharSequence clipboard = VersionCompatibilityUtils.getInstance().getClipboardText(getContext());
			if (clipboard instanceof Spanned) {
				VersionCompatibilityUtils.getInstance().copyToClipboard(getContext(), clipboard.toString());
			}
		}
		return super.onTextContextMenuItem(id);
	}
}
