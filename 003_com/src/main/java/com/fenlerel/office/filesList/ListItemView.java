/*
 * Declares what code filling a file-list row can do to it: set the checkbox state and its
 * listener, set three text fields, and set an image in one of four ways. It can also ask whether
 * the row has an image view and whether a bitmap was set.
 */
package com.fenlerel.office.filesList;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

public interface ListItemView
{
	public abstract void setCheckable(boolean checkable);
	public abstract void setChecked(boolean checked);
	public abstract void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener);
	public abstract void setName(CharSequence name);
	public abstract void setSummary(CharSequence summary);
	public abstract void setDetail(CharSequence detail);
    public abstract void setIconResource(int iconResId);
    public abstract void setImageDrawable(Drawable drawable);
    public abstract void setImageBitmap(Bitmap bitmap);
	public abstract void setImageResource(int resId);
	public boolean isImageSet();
	public boolean hasImageView();
}
