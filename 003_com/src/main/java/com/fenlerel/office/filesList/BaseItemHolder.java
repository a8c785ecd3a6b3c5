/*
 * Binds one file list row: the constructor looks up each child view once by id, and each setter
 * then writes to its view, doing nothing when the layout lacks that view. The text setters share
 * one helper that also hides a view whose text is empty. Icon resources go through
 * setImageResource, and this holder reports no image slot.
 */
package com.fenlerel.office.filesList;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.office.AppResources.AppViewIds;

/**
 * A file list row: icon, name, summary, detail and check box. Views the row layout lacks are
 * skipped.
 */
abstract class BaseItemHolder implements ListItemView
{
	View view;
	ImageView iconView;
	TextView nameView;
	TextView summaryView;
	TextView detailView;
	CompoundButton checkBox;

	BaseItemHolder(View view)
	{
		this.view = view;
		// findViewById gives null for an id the layout lacks, so every setter checks its field
		// before using it.
		iconView = (ImageView) view.findViewById(AppViewIds.item_icon);
		nameView = (TextView) view.findViewById(AppViewIds.item_name);
		summaryView = (TextView) view.findViewById(AppViewIds.item_summary);
		detailView = (TextView) view.findViewById(AppViewIds.item_detail);
		checkBox = (CompoundButton) view.findViewById(AppViewIds.item_checkbox);
	}

	/**
	 * 0 for a plain row, 1 for a row with an image slot.
	 */
	protected abstract int getItemType();

	@Override
	public void setCheckable(boolean checkable)
	{
		// GONE rather than INVISIBLE, so a row that cannot be checked gives the box's space to the
		// other views.
		if (checkBox != null)
			checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setChecked(boolean checked)
	{
		if (checkBox != null)
			checkBox.setChecked(checked);
	}

	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		if (checkBox != null)
			checkBox.setOnCheckedChangeListener(listener);
	}

	@Override
	public void setName(CharSequence name)
	{
		setText(nameView, name);
	}

	@Override
	public void setSummary(CharSequence summary)
	{
		setText(summaryView, summary);
	}

	@Override
	public void setDetail(CharSequence detail)
	{
		setText(detailView, detail);
	}

	private static void setText(TextView view, CharSequence text)
	{
		if (view != null)
		{
			view.setText(text);
			// Null or empty text hides the view. For example, setSummary("") leaves the summary
			// GONE and the row shorter, and any non-empty text shows it again.
			view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void setIconResource(int iconResId)
	{
		// Goes through setImageResource, so a subclass that overrides it also changes what
		// setIconResource does.
		setImageResource(iconResId);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		if (iconView != null)
			iconView.setImageDrawable(drawable);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		if (iconView != null)
			iconView.setImageBitmap(bitmap);
	}

	@Override
	public void setImageResource(int resId)
	{
		if (iconView != null)
			iconView.setImageResource(resId);
	}

	@Override
	public boolean isImageSet()
	{
		return false;
	}

	@Override
	public boolean hasImageView()
	{
		return false;
	}
}
