/*
 * An EditText that intercepts paste, reports selection changes and can open its context menu from
 * code. Pastes first pass through VersionCompatibilityUtils. Selection changes go to one optional
 * SelectionChangedListener. showContextMenu simulates a centre-key press around building the menu
 * and keeps the selection unchanged.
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

public class ContextEditText extends EditText
{
    /**
     * Installed only while showContextMenu runs and removed again at its end.
     */
    private static final View.OnClickListener NO_OP_CLICK_LISTENER = new View.OnClickListener() {
        public void onClick(View v) {}
    };

    private SelectionChangedListener selectionListener;

    public ContextEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}

	public ContextEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContextEditText(Context context) {
		super(context);
	}
	
    public void setSelectionChangedListener(SelectionChangedListener listener) {
        selectionListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Only the paste id is intercepted; every other id goes straight to the default handling
        // below, whose result is returned.
        if (id == android.R.id.paste) {
            CharSequence cb = VersionCompatibilityUtils.yE().S(getContext());
            if (cb instanceof Spanned) {
                // replace styled clipboard content with plain text
                VersionCompatibilityUtils.yE().a(getContext(), cb.toString());
            }
        }

        boolean onTextContextMenuItem = super.onTextContextMenuItem(id);


        return onTextContextMenuItem;
    }

    public void showContextMenu(ContextMenu contextMenu) {
        // The selection is captured before the synthetic key press and restored at the end, so
        // opening the menu leaves no lasting selection change.
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();

        setOnClickListener(NO_OP_CLICK_LISTENER);
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER);

        onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, keyEvent);
        onCreateContextMenu(contextMenu);
        KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP);
        onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, keyEvent);
        setSelection(selectionStart, selectionEnd);
        // Clearing with null also removes any click listener that was set before this method ran.
        setOnClickListener(null);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The callback carries no positions; a listener reads getSelectionStart and
        // getSelectionEnd itself.
        if (selectionListener != null) {
            selectionListener.selectionChanged();
        }
    }

    public interface SelectionChangedListener {
        public void selectionChanged();
    }
}
