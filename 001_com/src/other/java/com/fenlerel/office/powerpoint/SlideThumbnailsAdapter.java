/*
 * Feeds a list or grid of slide thumbnails, where each row shows a slide's name and its cached
 * thumbnail, or a white placeholder of the same size until one exists. slideOrder maps a list
 * position to a slide index and is changed by moveSlide. itemViews is keyed by slide index so that
 * cache callbacks reach the right row. The adapter registers itself with the ThumbnailCache,
 * repaints the list when thumbnails change, and clears a row's image before its bitmap is
 * recycled.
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

import org.apache.poi.hslf.cache.j;

public class SlideThumbnailsAdapter implements ThumbnailCache.ThumbnailListener, SlideListAdapter {

	Context context;
    int itemLayout;

    DataSetObserver dataObserver;

    ThumbnailCache cache;
    j _slideShow;

    // display string for the slide
	String slideNameFormat;

	private float scale;
	protected Bitmap placeholderBitmap;

	/**
	 * slideOrder[position] is the slide index shown at that position; it starts as the identity
	 * order.
	 */
	int[] slideOrder;
	View[] itemViews;

	Handler _handler;

	AbsListView listView;

	public SlideThumbnailsAdapter(Context ctx, j slideShow, AbsListView listView, ThumbnailCache cache) {
		this(ctx, slideShow, listView, cache, AppResources.LayoutIds.pp_slide_item_view);
	}

	public SlideThumbnailsAdapter(Context ctx, j slideShow, AbsListView listView, ThumbnailCache cache, int itemLayoutId) {
		this._slideShow = slideShow;
		this.context = ctx;
		this.itemLayout = itemLayoutId;
		this.cache = cache;

		this.cache.addListener(this);

		this.scale = this.cache.getScale();

		this.slideNameFormat = ctx.getString(AppResources.StringIds.slide_name);

		Point page = this._slideShow.bwq();
		this.createPlaceholder(page);

		this.slideOrder = new int[this.cache.getSlideProvider().getSlideCount()];
		for (int i = 0; i<this.slideOrder.length ; i++)
			this.slideOrder[i] = i;

		this.itemViews = new View[this.cache.getSlideProvider().getSlideCount()];

		this._handler = new Handler();
		this.listView = listView;

		if (this.listView != null && this.listView instanceof GridView) {
			((GridView)this.listView).setColumnWidth((int)(page.x*this.scale+10));
		}
	}


	protected void createPlaceholder(Point page) {
		// The placeholder is a white RGB_565 bitmap, with no alpha, at the thumbnail size for the
		// page.
		this.placeholderBitmap = Bitmap.createBitmap((int)(page.x * this.scale), (int)(page.y * this.scale), Bitmap.Config.RGB_565);

		Canvas placeholderCanvas = new Canvas(this.placeholderBitmap);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		placeholderCanvas.drawRect(0, 0, page.x * this.scale, page.y * this.scale, paint);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return this.slideOrder.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// Reused row views are filled again; only new rows are inflated.
		if (convertView == null) {
			v = View.inflate(this.context, this.itemLayout, null);
		}

		TextView label = (TextView)v.findViewById(AppResources.IdRes.slide_item_text);
		label.setText(cache.getSlideProvider().getSlideName(this.slideOrder[position]));

		ImageView slideImage = (ImageView)v.findViewById(AppResources.IdRes.slide_item_bitmap);


		Bitmap bitmap = this.cache.getThumbnail(this.slideOrder[position]);

		if (bitmap != null)
			slideImage.setImageBitmap(bitmap);
		else
			slideImage.setImageBitmap(this.placeholderBitmap);

		// Keyed by slide index, matching the index the cache reports on recycle.
		this.itemViews[this.slideOrder[position]] = v;


		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is kept, and registering another replaces it.
		this.dataObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (this.dataObserver == observer)
			this.dataObserver = null;
	}


	@Override
	public synchronized void moveSlide(int oldIndex, int newIndex) {
		Log.v("SlideThumbnailsAdapter", "Move slide from " + oldIndex + " to " + newIndex);

		// Moves the entry at oldIndex to newIndex and shifts the entries between them by one. For
		// example, [0, 1, 2, 3] moving 0 to 2 becomes [1, 2, 0, 3], and moving 3 to 1 becomes [0,
		// 3, 1, 2]. The cache and the observer are not told.
		int slideIdx = this.slideOrder[oldIndex];

		if (oldIndex < newIndex) {
			int i;
			for (i = oldIndex; i<newIndex; i++)
				this.slideOrder[i] = this.slideOrder[i+1];
			this.slideOrder[newIndex] = slideIdx;

		}
		else {
			int i;
			for (i = oldIndex; i>newIndex; i--)
				this.slideOrder[i] = this.slideOrder[i-1];
			this.slideOrder[newIndex] = slideIdx;
		}
	}

	@Override
	public synchronized Bitmap getThumbnail(int slideIndex) {
		// Takes a list position rather than a slide index, and returns the placeholder when no
		// thumbnail exists yet.
		Bitmap bitmap = this.cache.getThumbnail(this.slideOrder[slideIndex]);

		if (bitmap != null)
			return bitmap;
		else
			return this.placeholderBitmap;

	}


	public int[] getSlideOrder() {
		return this.slideOrder;
	}


	@Override
	public void onThumbnailsChanged() {
		if (this.listView != null) {
			// invalidateViews is posted so that it runs on the thread that created the adapter,
			// not on the caller's thread.
			this._handler.post(new Runnable() {
				@Override
				public void run() {
					listView.invalidateViews();
				}
			});
		}

	}


	@Override
	public void onThumbnailRecycled(int index) {
		// Clearing the image stops the row from drawing the bitmap that the cache is about to
		// recycle.
		if (index < this.itemViews.length) {
			if (this.itemViews[index] != null) {
				ImageView slideImage = (ImageView)this.itemViews[index].findViewById(AppResources.IdRes.slide_item_bitmap);
				slideImage.setImageBitmap(null);
			}

		}
	}


	public void recycle() {
		// Stops cache updates until reload registers the adapter again.
		this.cache.removeListener(this);
	}


	/**
	 * Resets the order to identity for the current slide count. itemViews grows when slides were
	 * added but is never shrunk. The adapter registers again, and the cache ignores duplicates.
	 * The observer is then told its data is invalid.
	 */
	public void reload() {
		this.slideOrder = new int[this.cache.getSlideProvider().getSlideCount()];
		for (int i = 0; i<this.slideOrder.length;i++)
			this.slideOrder[i] = i;

		if (this.cache.getSlideProvider().getSlideCount() > this.itemViews.length) {
			View[] newItemViews = new View[this.cache.getSlideProvider().getSlideCount()];
			System.arraycopy(this.itemViews, 0, newItemViews, 0, this.itemViews.length);
			this.itemViews = newItemViews;
		}

		this.cache.addListener(this);

		if (this.dataObserver != null)
			this.dataObserver.onInvalidated();
	}

}
