package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that bypasses the default handling of the enter and D-pad center keys;
 * they are reported as handled only after {@link #markEnterPressed()} was called, until the
 * next such key event or the loss of focus.
 */
public class HandleEnterEditText extends EditText
{
    private boolean enterPressed = false;
    
    public HandleEnterEditText(Context context)
    {
        super(context);
    }

    public HandleEnterEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * Until this is called, nothing clears the mark set by markEnterPressed().
     */
    public void setEnterListener()
    {
        setOnKeyListener(new EnterKeyListener());
    }
    
    /**
     * Marks enter as pressed; the key listener clears the mark
     * on the next enter or D-pad center key event.
     */
    public void markEnterPressed()
    {
        this.enterPressed = true;
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The rest of the marked press goes to the view that took the focus, so the mark ends.
        if (!focused)
            this.enterPressed = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns the mark without clearing it, so the default enter handling never runs. Only the
        // listener resets the mark.
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            return this.enterPressed;
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            return this.enterPressed;
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * A key listener is called before onKeyDown or onKeyUp. When it returns true, those are
     * skipped.
     */
    class EnterKeyListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            boolean result = false;
            if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            {
                result = enterPressed;
                // Cleared on the first enter event of either kind, down or up, so only that one
                // event is consumed.
                enterPressed = false;
            }
            
            return result;
        }
    }
}
