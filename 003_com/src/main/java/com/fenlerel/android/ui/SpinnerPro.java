/*
 * A Spinner that can change its selection without reporting it to the item-selected listener.
 * setOnItemSelectedListener remembers the caller's listener. setSelectionSilently detaches it,
 * selects, then posts a runnable that reattaches it 100 ms later.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerPro extends Spinner
{
    public SpinnerPro(Context context)
    {
        super(context);
    }

    public SpinnerPro(Context context, int mode)
    {
        super(context, mode);
    }

    public SpinnerPro(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SpinnerPro(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public SpinnerPro(Context context, AttributeSet attrs, int defStyle, int mode)
    {
        super(context, attrs, defStyle, mode);
    }

    private Handler _handler = new Handler();
    private Runnable restoreRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            restoreListener();
        }
    };

    private void restoreListener()
    {
        super.setOnItemSelectedListener(userListener);
    }

    /**
     * The selection callback is delivered after layout rather than inside setSelection, hence the
     * delayed restore. Any pending restore is cancelled first, so rapid calls reattach only once.
     */
    public void setSelectionSilently(int position)
    {
        super.setOnItemSelectedListener(null);
        setSelection(position);
        _handler.removeCallbacks(restoreRunnable);
        _handler.postDelayed(restoreRunnable, 100);
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
    {
        // A listener set during the silent window takes effect at once and is the one restored
        // afterwards.
        super.setOnItemSelectedListener(listener);
        userListener = listener;
    }

    private AdapterView.OnItemSelectedListener userListener;
}
