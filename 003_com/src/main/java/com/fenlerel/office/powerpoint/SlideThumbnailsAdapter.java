/*
 * Adapter that shows the slide bitmaps of a SlideShowThumbnails in a list or grid, in an order the
 * user can change. slideOrder maps list positions to slide indices; moveItem reorders it, and
 * getView binds each item's title and bitmap, falling back to a white placeholder at the thumbnail
 * scale. As a ThumbnailListener it posts invalidateViews when bitmaps change and clears the image
 * of the view last bound to a slide whose bitmap is about to be recycled.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

import org.apache.poi.hslf.c.d;

public class SlideThumbnailsAdapter implements ThumbnailAdapter, 
	SlideShowThumbnails.ThumbnailListener 
{
	Context context;
	AbsListView listView;
	DataSetObserver dataObserver;
	SlideShowThumbnails thumbnails;	
	Bitmap emptyBitmap;
	d _slideShow;
	String label;
	int itemLayout;
	Handler _handler;
	
	/**
	 * Read once from the thumbnails at construction; later changes to their scale are not seen
	 * here.
	 */
	private float scale;
	
	/**
	 * list of indices of slides, each index 
	 * pointing to a real slide in the presentation
	 */
	int[] slideOrder;
	
	/**
	 * the views that hold each of the slides shown
	 * in this list
	 */
	View[] itemViews;
	
	public SlideThumbnailsAdapter(Context context, d slideShow,
			AbsListView listView, SlideShowThumbnails thumbnails)
	{
		this(context, slideShow, listView, thumbnails, AppResources.AppLayouts.slideThumbnailItem);
	}

	public SlideThumbnailsAdapter(Context context, d slideShow,
			AbsListView listView, SlideShowThumbnails thumbnails, int layout)
	{
		_slideShow = slideShow;
		this.context = context;
		itemLayout = layout;
		this.thumbnails = thumbnails;
		this.thumbnails.addListener(this);
		
		scale = this.thumbnails.getScale();
		label = context.getString(AppResources.AppStrings.slideLabel);
		
		Point size = _slideShow.getPageSize();
		createEmptyBitmap(size);
		
		// Starts as the identity order, position i showing slide i.
		slideOrder = new int[this.thumbnails.getSlides().getSlideCount()];	
		for (int ii = 0; ii < slideOrder.length; ++ ii)
			slideOrder[ii] = ii;

		itemViews = new View[this.thumbnails.getSlides().getSlideCount()];
		_handler = new Handler();
		this.listView = listView;
		// The column fits the scaled page width plus 10 px; for a 720-point width at scale 0.333
		// that is 249.
		if (listView != null && listView instanceof GridView)
		{
			GridView gridView = (GridView) listView;
			gridView.setColumnWidth((int) (size.x * scale + 10));
		}
	}
	
	@Override
	public void onThumbnailsChanged()
	{
		if (listView != null)
		{
			// Posted to the handler's thread so invalidateViews runs there whatever thread reports
			// the change.
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listView.invalidateViews();
				}				
			});
		}
	}

	public int[] getSlideOrder()
	{
		return slideOrder;
	}
	
	/**
	 * Shifts the entries between the two positions by one; for example, moving 1 to 3 in [0, 1, 2,
	 * 3] gives [0, 2, 3, 1]. Both indices must be in range, and no data observer is told.
	 */
	@Override
	public synchronized void moveItem(int oldIndex, int newIndex) 
	{
		Log.v("SlideThumbnailsAdapter", "Move slide from " + oldIndex + " to " + newIndex);
		
		int slide = slideOrder[oldIndex];
		
		if (oldIndex < newIndex)
		{
			for (int ii = oldIndex; ii < newIndex; ++ ii)
				slideOrder[ii] = slideOrder[ii + 1];
			slideOrder[newIndex] = slide;
		}
		else if (oldIndex > newIndex)
		{
			for (int ii = oldIndex; ii > newIndex; -- ii)
				slideOrder[ii] = slideOrder[ii - 1];
			slideOrder[newIndex] = slide;
		}
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	/**
	 * White RGB_565 bitmap shown for slides with no render yet.
	 */
	protected void createEmptyBitmap(Point size)
	{
		emptyBitmap = Bitmap.createBitmap((int) (size.x * scale), (int) (size.y * scale),
				Bitmap.Config.RGB_565);
		
		Canvas c = new Canvas(emptyBitmap);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		c.drawRect(0, 0, size.x * scale, size.y * scale, paint);
	}

	@Override
	public int getCount() 
	{
		return slideOrder.length;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent)
	{
		View itemView;
		
		if (convertView == null)
			itemView = View.inflate(context, itemLayout, null);
		else
			itemView = convertView;
		
		TextView title = (TextView) itemView.findViewById(AppResources.AppViewIds.thumbnailTitle);
		title.setText(thumbnails.getSlides().getSlideTitle(slideOrder[position]));
		
		ImageView image = (ImageView) itemView.findViewById(AppResources.AppViewIds.thumbnailImage);
		
		Bitmap bitmap = thumbnails.getThumbnail(slideOrder[position]);
		if (bitmap != null)
			image.setImageBitmap(bitmap);
		else
			image.setImageBitmap(emptyBitmap);
		
		// Keyed by slide index, the index onBitmapRecycled is told; grows when slides were added.
		if (slideOrder[position] >= itemViews.length)
		{
			View[] newItemViews = new View[slideOrder[position] + 1];
			System.arraycopy(itemViews, 0, newItemViews, 0, itemViews.length);
			itemViews = newItemViews;
		}
		
		itemViews[slideOrder[position]] = itemView;
		
		return itemView;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	@Override
	public boolean isEmpty()
	{
		return false;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}
	
	/**
	 * Takes a list position, not a slide index, and maps it through slideOrder.
	 */
	@Override
	public synchronized Bitmap getThumbnail(int slideIndex)
	{
		Bitmap bitmap = thumbnails.getThumbnail(slideOrder[slideIndex]);
		return bitmap != null ? bitmap : emptyBitmap;
	}
	
	@Override
	public void onBitmapRecycled(int slideIndex)
	{
		// The bounds check covers slides whose views were never bound.
		if (slideIndex < itemViews.length && itemViews[slideIndex] != null)
		{
			ImageView image = (ImageView) itemViews[slideIndex].findViewById(AppResources.AppViewIds.thumbnailImage);
			image.setImageBitmap(null);
		}
	}
	
	public void recycle()
	{
		thumbnails.removeListener(this);
	}

	/**
	 * Only one observer is kept; registering another replaces the first.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		dataObserver = observer;
	}

	/**
	 * Resets the order to identity and notifies the observer; re-adding the listener is harmless
	 * because addListener skips duplicates.
	 */
	public void reload()
	{
		slideOrder = new int[thumbnails.getSlides().getSlideCount()];
		for (int ii = 0; ii < slideOrder.length; ++ ii)
			slideOrder[ii] = ii;
		
		thumbnails.addListener(this);
		
		if (dataObserver != null)
			dataObserver.onChanged();
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if (dataObserver == observer)
			dataObserver = null;
	}
}
