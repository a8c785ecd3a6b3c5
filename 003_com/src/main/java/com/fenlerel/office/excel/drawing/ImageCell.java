/*
 * Draws a cached image inside a cell-anchored shape, both on screen and in PDF export, by painting
 * a Bitmap obtained from the view's BitmapLoader. drawTree records the view weakly. A load is then
 * requested from onLayout, or from setBoundsRect while a load is pending, and onBitmapReady swaps
 * in the result. The pendingLoad flag lets reload schedule one fresh request on the next bounds
 * change.
 */
package com.fenlerel.office.excel.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.fenlerel.office.excel.drawing.ImageCache.ImageEntry;
import com.fenlerel.office.excel.pdfExport.PdfCanvas;
import com.fenlerel.office.excel.tableView.TableView;

import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.an;

public class ImageCell extends CellShape implements BitmapLoader.BitmapCallback {

	protected ImageEntry entry = null;
	protected Bitmap bitmap = null;
	/**
	 * Target size passed to the loader: the width and height of bounds2 placed at the origin,
	 * reused across requests.
	 */
	protected Rect bounds3 = new Rect();
	/**
	 * Held weakly so a cell does not keep its view alive. It stays null until drawTree runs, and
	 * until then requestBitmap does nothing.
	 */
	protected WeakReference<ShapeSelector> viewRef = null;

	protected ShapeSelector getView() {
		if (viewRef == null) {
			return null;
		}
		else {
			return viewRef.get();
		}
	}

	@Override
	public void invalidateLayout() {
		super.invalidateLayout();
		// Drops the bitmap without recycling it, so nothing is drawn until a new one arrives.
		bitmap = null;
	}

	/**
	 * Starts true so the first setBoundsRect call requests a bitmap.
	 */
	private boolean pendingLoad = true;

	protected void requestBitmap() {
		ShapeSelector view = getView();
		if (view != null) {
			BitmapLoader bitmapLoader = view.getImageLoader();
			if (bitmapLoader != null) {
				bounds3.top = 0;
				bounds3.left = 0;
				bounds3.right = bounds2.width();
				bounds3.bottom = bounds2.height();

				// When view.enabled is true the loader is asked to load now; otherwise the request
				// is queued.
				boolean loadNow = view.enabled;
				if (loadNow) {
					bitmapLoader.loadNow(this, entry, bounds3, this);
				}
				else {
					bitmapLoader.enqueue(this, entry, bounds3, this);
				}
			}
		}
	}

	public ImageCell(ImageEntry entry) {
		super();
		this.entry = entry;
		visible = true;
		flags = 0x4b;
	}

	public ImageEntry getEntry() {
		return entry;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public void writeRecords() {
		writePictureRecords();
	}

	@Override
	protected void drawContent(Canvas c, Rect shapeBounds) {
		if (bitmap != null) {
			c.drawBitmap(bitmap, null, shapeBounds, null);
		}
	}

	@Override
	protected void drawTree(ShapeSelector view, an workbook, int layer) {
		viewRef = new WeakReference<ShapeSelector>(view);
		drawChildren(view, workbook, layer);
	}

	@Override
	protected void drawTreeWithBounds(ShapeSelector view, an workbook, int layer, int pageIndex, int tableBoundsRight) {
	}

	@Override
	protected void drawPdfContent(PdfCanvas canvas, Rect shapeBounds) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, shapeBounds);
		}
	}

	@Override
	protected void onLayout(TableView view) {
		super.onLayout(view);
		pendingLoad = false;
		requestBitmap();
	}

	@Override
	public void onBitmapReady(Bitmap bitmap) {
		// The previous bitmap is recycled only after the field points to the new one. A repaint is
		// posted only when view.enabled is false, the same case in which requestBitmap queues the
		// load.
		if (bitmap != null) {
			Bitmap tmpBitmap = this.bitmap;
			this.bitmap = bitmap;
			if (tmpBitmap != null) {
				tmpBitmap.recycle();
				System.gc();
			}
			ShapeSelector view = getView();
			if (view != null) {
				if (!view.enabled) {
					view.invalidateOnUiThread();
				}
			}
		}
	}

	@Override
	protected void setBoundsRect(Rect r) {
		// Only the first call after construction or reload requests a bitmap; later bounds changes
		// keep the current bitmap.
		bounds2.set(r);
		if (pendingLoad) {
			requestBitmap();
			pendingLoad = false;
		}
	}

	@Override
	public void reload() {
		pendingLoad = true;
	}
}
