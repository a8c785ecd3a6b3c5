/*
 * Records every TextWatcher handed to it, so that all of them can be detached from and reattached
 * to the underlying text view as a group through setWatchersAttached. Watchers added while
 * detached are only stored, and they are attached on the next switch back. Removal always applies
 * to both the view and the list.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;

public class OutlineEditText extends ContextEditText
{
    /**
     * Every watcher added and not yet removed, whether or not it is currently attached to the
     * view.
     */
    private ArrayList<TextWatcher> textWatchers = new ArrayList<TextWatcher>();
    boolean watchersAttached = true;

    public OutlineEditText(Context context)
    {
        super(context);
    }

    public OutlineEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OutlineEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher)
    {
        if (watchersAttached)
            super.addTextChangedListener(watcher);
        textWatchers.add(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher)
    {
        super.removeTextChangedListener(watcher);
        textWatchers.remove(watcher);
    }

    public void setWatchersAttached(boolean set)
    {
        // Skipping an unchanged state keeps a watcher from being added to the view twice, for
        // example by a call with true while already attached.
        if (watchersAttached != set)
        {
            for (TextWatcher w : textWatchers)
            {
                if (set)
                    super.addTextChangedListener(w);
                else
                    super.removeTextChangedListener(w);
            }
            watchersAttached = set;
        }
    }

}
