/*
 * Adapts a file-list row whose layout may or may not contain an image view and a background view,
 * and tracks whether a real bitmap thumbnail is showing. setImageBitmap marks the row as
 * thumbnailed, paints the thumbnail background and tells a SmallGridNameView row it has a
 * thumbnail. setImageDrawable and setImageResource clear that state, remove the background and
 * delegate to the base holder.
 */
package com.fenlerel.office.filesList;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.office.AppResources.AppViewIds;

class ImageItemHolder extends BaseItemHolder
{
	/**
	 * True only after setImageBitmap; both other image setters reset it, and isImageSet reports
	 * it.
	 */
	boolean imageSet=false;
    ImageView imageView;
    View backgroundView;

	public ImageItemHolder(View res)
	{
		super(res);
		// Either lookup can return null when the inflated layout lacks that id, so every later use
		// checks for null first.
		imageView = (ImageView)res.findViewById(AppViewIds.item_image);
        backgroundView = res.findViewById(AppViewIds.item_background);
	}

    @Override
    protected int getItemType()	{ return 1; }

	@Override
	public boolean hasImageView() { return imageView != null; }

	@Override
	public boolean isImageSet() { return imageSet; }

	@Override
	public void setIconResource(int iconResId) 
	{
        if (imageView != null) {
            // A zero id hides the image with INVISIBLE, so the row keeps the space the image would
            // take.
            if (iconResId != 0) {
			    imageView.setImageResource(iconResId);
                imageView.setVisibility(View.VISIBLE);
    		} else {
                imageView.setVisibility(View.INVISIBLE);
    		}
        }
	}

    @Override
    public void setCheckable(boolean checkable)
    {
        super.setCheckable(checkable);
        if (view instanceof SmallGridNameView)
        {
            SmallGridNameView grid = (SmallGridNameView)view;
            grid.setCheckable(checkable);
        }
    }

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		// The bitmap goes to the base holder's icon view; imageView is touched only by
		// setIconResource.
		imageSet = true;
		if (iconView != null)
			iconView.setImageBitmap(bitmap);
        if (backgroundView != null)
            backgroundView.setBackgroundResource(AppDrawables.thumbnail_background);
        if (view instanceof SmallGridNameView)
        {
            SmallGridNameView grid = (SmallGridNameView)view;
            grid.setHasThumbnail(true);
        }
	}
	
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// Clearing the flag and the background comes before the base call so the row no longer
		// looks like a thumbnail.
		imageSet = false;
        if (backgroundView != null)
            backgroundView.setBackgroundResource(0);

		super.setImageDrawable(drawable);
        if (view instanceof SmallGridNameView)
        {
            SmallGridNameView grid = (SmallGridNameView)view;
            grid.setHasThumbnail(false);
        }
	}

	@Override
	public void setImageResource(int resId)
	{
		imageSet = false;
        if (backgroundView != null)
            backgroundView.setBackgroundResource(0);
		super.setImageResource(resId);
        if (view instanceof SmallGridNameView)
        {
            SmallGridNameView grid = (SmallGridNameView)view;
            // Only the small_image placeholder counts as a thumbnail for the grid view; any other
            // resource clears that state.
            grid.setHasThumbnail(resId == AppDrawables.small_image);
        }
	}
}
