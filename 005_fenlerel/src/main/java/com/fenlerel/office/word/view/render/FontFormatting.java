/*
 * A TextPaint that keeps a weak reference to an IntPair owner. While that owner is still
 * reachable, each color passed to setColor is combined with the owner's alpha through
 * IntPair.withAlpha. Once the owner is gone, colors pass through unchanged.
 */
package com.fenlerel.office.word.view.render;

import android.text.TextPaint;

import java.lang.ref.WeakReference;

public class FontFormatting extends TextPaint
{
    WeakReference<IntPair> ownerRef;

    public FontFormatting(IntPair owner)
    {
        super();
        ownerRef = new WeakReference<>(owner);
    }

    public FontFormatting(IntPair owner, int flags)
    {
        super(flags);
        ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void setColor(int color)
    {
        IntPair owner = ownerRef.get();
        if (owner != null)
        { super.setColor(IntPair.withAlpha(color, owner.getAlpha())); }
        else
        { super.setColor(color); }
    }

    public void setOwner(IntPair owner)
    {
        // A WeakReference cannot be re-pointed, so the old one is cleared and replaced. getOwner
        // returns null once the owner has been collected.
        ownerRef.clear();
        ownerRef = new WeakReference<>(owner);
    }

    public IntPair getOwner()
    {
        return ownerRef.get();
    }
}
