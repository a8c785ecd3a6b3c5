/*
 * Reads image sizes and decodes images stored in temporary files into Bitmaps, either at once or
 * through a queue that a background thread drains. Callers add DecodeTask entries with enqueue,
 * which replaces any queued task for the same owner, and then call startLoading. That starts a
 * LoadThread running runPending only while no run is flagged as active. Each task opens its file
 * through the TempFileManager, probes the source size when the cache entry has no bounds yet, and
 * picks a sample size from its target rectangle. EMF/WMF and PICT data are decoded with their own
 * converters and anything else with BitmapFactory, and a non-null result goes to the task's
 * callback.
 */
package com.fenlerel.office.excel.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.fenlerel.mfconverter.ConverterContext;
import com.fenlerel.mfconverter.EmfConverter;
import com.fenlerel.pictFormat.PictDecoder;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class BitmapLoader {
	private ArrayList<DecodeTask> pendingTasks = new ArrayList<DecodeTask>();
	private TempFileManager tempFiles = null;
	private boolean loading = false;
	private Context context = null;

	/**
	 * Returns the pixel size of an EMF/WMF or PICT source as a rectangle anchored at 0,0. For any
	 * other or null type, or when reading throws, the 500x500 default comes back unchanged.
	 */
	public static Rect readVectorSize(RandomAccessFile raf, String type) {
		Rect bounds = new Rect(0, 0, 500, 500);
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(raf.getFD());
	    	if (null != type) {
	    		if (  type.compareTo("application/emf") == 0
	    		   || type.compareTo("windows/metafile") == 0)
	    		{
	    			EmfConverter reader = new EmfConverter(fis);
	    			Rect r = reader.getBounds();
	    			// Only the size of the converter's bounds is kept; any offset is dropped by
	    			// resetting left and top.
	    			bounds.bottom = r.height();
	    			bounds.right = r.width();
	    			bounds.left = 0;
	    			bounds.top = 0;
	    		}
	    		else if (type.compareTo("image/pict") == 0) {
	    			Rect r = PictDecoder.readBounds(fis);
	    			if (null != r) {
	    				bounds.bottom = r.height();
	    				bounds.right = r.width();
	    			}
	    			else {
	    				// A PICT source whose bounds can't be read falls back to 100x100, not to
	    				// the 500x500 default.
	    				bounds.bottom = 100;
	    				bounds.right = 100;
	    			}
	    			bounds.left = 0;
	    			bounds.top = 0;
	    		}
	    	}
			fis.close();
		}
		catch (Throwable t) {
			try {
				fis.close();
			}
			catch (Throwable tt) {}
		}
		
		return bounds;
	}
	
    /**
     * Works like readVectorSize, but other non-null types are measured by BitmapFactory with
     * inJustDecodeBounds, which parses only the header and allocates no pixels.
     */
    public static Rect readImageSize(RandomAccessFile raf, String type) {
    	Rect bounds = new Rect(0, 0, 500, 500);
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(raf.getFD());
	    	if (null != type) {
	    		if (  type.compareTo("application/emf") == 0
	    		   || type.compareTo("windows/metafile") == 0)
	    		{
	    			EmfConverter reader = new EmfConverter(fis);
	    			Rect r = reader.getBounds();
	    			bounds.bottom = r.height();
	    			bounds.right = r.width();
	    			bounds.left = 0;
	    			bounds.top = 0;
	    		}
	    		else if (type.compareTo("image/pict") == 0) {
	    			Rect r = PictDecoder.readBounds(fis);
	    			if (null != r) {
	    				bounds.bottom = r.height();
	    				bounds.right = r.width();
	    			}
	    			else {
	    				bounds.bottom = 100;
	    				bounds.right = 100;
	    			}
	    			bounds.left = 0;
	    			bounds.top = 0;
	    		}
	    		else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					try {
						options.inJustDecodeBounds = true;
						// Preset to -1 so that a header BitmapFactory cannot parse yields a right
						// edge of -1 instead of a plausible width.
						options.outWidth = -1;
						BitmapFactory.decodeStream(fis, null, options);
						bounds.bottom = options.outHeight;
						bounds.right = options.outWidth;
					}
					catch (Throwable t) {}
	    		}
	    	}
			fis.close();
		}
		catch (Throwable t) {
			try {
				fis.close();
			}
			catch (Throwable tt) {}
		}
		
    	return bounds;
    }
    
	/**
	 * Lets the EMF converter poll for cancellation through the options' mCancel flag, which
	 * BitmapFactory.Options.requestCancelDecode sets.
	 */
	static class CancellableContext extends ConverterContext {
    	
    	private BitmapFactory.Options options = null;
    	
    	public CancellableContext(Context context, BitmapFactory.Options options) {
    		super(context);
    		this.options = options;
    	}
    	
    	@Override
		public boolean isCanceled() {
			return options.mCancel;
		}
    }
    
	/**
	 * One queued decode: the cache entry to read, a private copy of the target rectangle, the
	 * callback that receives the bitmap, and the owner that enqueue matches to replace earlier
	 * requests.
	 */
	private static class DecodeTask {
        ImageCache.ImageEntry request = null;
        Rect bounds = new Rect();
    	BitmapCallback callback = null;
    	DrawingObject owner = null;
    	Context context = null;

    	protected DecodeTask(Context context, DrawingObject ao, ImageCache.ImageEntry req, 
    			Rect bounds, BitmapCallback callback)
    	{
    		request = req;
    		this.bounds.set(bounds);
    		this.callback = callback;
    		owner = ao;
    		this.context = context;
    	}

    	/**
    	 * For EMF/WMF and PICT, writes the source size into outWidth/outHeight and returns null
    	 * when inJustDecodeBounds is set. Otherwise it divides that size by an inSampleSize above
    	 * 1 and renders at the result, so 800x600 with inSampleSize 2 renders at 400x300. Other or
    	 * null types go straight to BitmapFactory.decodeStream.
    	 */
    	private Bitmap decode(InputStream is, BitmapFactory.Options options, String mimeType) {
    		Bitmap bitmap = null;
    		
    		if (null != mimeType) {
	    		if (  mimeType.compareTo("application/emf") == 0
	    		   || mimeType.compareTo("windows/metafile") == 0)
	    		{
	    			EmfConverter emf = new EmfConverter(is);
	    			Rect bounds = emf.getBounds();
	    			// In a full decode, a zero-width or zero-height EMF bound leaves
	    			// outWidth/outHeight as computeOptions set them, so the target size is used
	    			// instead. A bounds-only probe always writes the source size, even when it is
	    			// zero.
	    			if (  0 != bounds.width() && 0 != bounds.height() || options.inJustDecodeBounds)
	    			{
		    			options.outWidth = bounds.width();
		    			options.outHeight = bounds.height();
	    			}
	    			if (options.inJustDecodeBounds) {
	    				return bitmap;
	    			}
	    			
	    			int dw = options.outWidth;
	    			int dh = options.outHeight;
	    			
		        	if (options.inSampleSize > 1) {
		        		dw /= options.inSampleSize;
		        		dh /= options.inSampleSize;
		        	}
		    			    			
	    			return emf.convert(dw, dh, 
	    					new CancellableContext(context, options));
	    		}
	    		else if (mimeType.compareTo("image/pict") == 0) {
	    			Rect r = PictDecoder.readBounds(is);
	    			if (null != r) {
						options.outWidth = r.width();
						options.outHeight = r.height();
	    			}
	    			else {
	    				options.outWidth = 100;
	    				options.outHeight = 100;
	    			}
	    			
	    			if (options.inJustDecodeBounds) {
	    				return bitmap;
	    			}
	    			
	    			int dw = options.outWidth;
	    			int dh = options.outHeight;
	    			
		        	if (options.inSampleSize > 1) {
		        		dw /= options.inSampleSize;
		        		dh /= options.inSampleSize;
		        	}
	    			bitmap = PictDecoder.decodeBitmap(is, dw, dh);
	    			return bitmap;
	    		}
    		}
    		bitmap = BitmapFactory.decodeStream(is, null, options);
    		return bitmap;
    	}
    	
    	/**
    	 * Builds the options for a full decode. If the entry has no bounds, the file is opened
    	 * separately and probed, and the source size is stored on the entry so later tasks skip
    	 * the probe. With known bounds, a source of 2000x1000 into a 300x400 target gives
    	 * inSampleSize min(2000/300, 1000/400) = min(6, 2) = 2. If either dimension already fits,
    	 * the sample size is 1. outWidth/outHeight are then set to the target size, which the EMF
    	 * path falls back on.
    	 */
    	private BitmapFactory.Options computeOptions(ImageCache.ImageEntry request, TempFileManager tempFiles) {
			RandomAccessFile raf = null;
			FileInputStream fis = null;
			boolean failed = false;
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			if (null == request.bounds) {
				try {
					raf = tempFiles.openFile(this.request.fileName);
					fis = new FileInputStream(raf.getFD());
					if (probeBounds(fis, this.request.mimeType, options)) {
						request.bounds = new Rect();
						request.bounds.top = 0;
						request.bounds.left = 0;
						request.bounds.bottom = options.outHeight;
						request.bounds.right = options.outWidth;
					}
					// Cleared so the returned options drive a full decode rather than another
					// header-only pass.
					options.inJustDecodeBounds = false;
				}
				catch (Throwable t) {
					failed = true;
					t.printStackTrace();
				}
				finally {
					try {
						fis.close();
						raf.close();
					}
					catch (Throwable tt) {}
				}
			}
			
			// The task's own target rectangle, not the entry's source bounds.
			int destWidth = bounds.width();
			int destHeight = bounds.height();
    		if (!failed && null != request.bounds) {
    			if (  request.bounds.width() > destWidth 
    				&& request.bounds.height() > destHeight)
    			{
        			options.inSampleSize = Math.min(
        					request.bounds.width() / destWidth,
        					request.bounds.height() / destHeight
        					);
    			}
    			else {
        			options.inSampleSize = 1;
    			}
    		}
    		
			options.outWidth = destWidth;
			options.outHeight = destHeight;
			return options;
    	}

    	/**
    	 * Returns without work when tempFiles, the request or its fileName is null. Otherwise it
    	 * opens the file, gets options from computeOptions (which may open the same file again to
    	 * probe), decodes, and passes only a non-null bitmap to the callback. Any throwable,
    	 * including running out of memory, is caught here and the streams are closed in finally.
    	 */
    	protected void loadBitmap(TempFileManager tempFiles) {
			FileInputStream fis = null;
			RandomAccessFile raf = null;
			
    		if (null == tempFiles) {
				try {
					if (null != raf) {
						raf.close();
					}
					if (null != fis) {
						fis.close();
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				return;
    		}
    		
    		try {
    			if (null == request) {
					try {
						if (null != raf) {
							raf.close();
						}
						if (null != fis) {
							fis.close();
						}
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
        			return;
    			}

    			if (null == request.fileName) {
					try {
						if (null != raf) {
							raf.close();
						}
						if (null != fis) {
							fis.close();
						}
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
        			return;
    			}
    			
    			raf = tempFiles.openFile(this.request.fileName);
    			fis = new FileInputStream(raf.getFD());
    			BitmapFactory.Options options = computeOptions(request, tempFiles);
	        	Bitmap bitmap = decode(fis, options, request.mimeType);
	        	if (null != bitmap && null != callback) {
	        		callback.onBitmapReady(bitmap);
	        	}
    		}
    		catch (Throwable t) {
    			System.gc();
    			t.printStackTrace();
    		}
    		finally {
    			try {
					if (null != fis) {
						fis.close();
					}
					if (null != raf) {
						raf.close();
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
    		}
    	}

    	/**
    	 * Runs decode as a header-only pass and closes the stream on both outcomes. It returns
    	 * false for a null stream or options or when decode throws, and true otherwise, even if
    	 * BitmapFactory left outWidth at -1.
    	 */
    	public boolean probeBounds(InputStream is, String mimeType, BitmapFactory.Options options) throws IOException {
    		if (null != is && null != options) {
				try {
	    			options.inJustDecodeBounds = true;
	    			options.outWidth = -1;
	    	    	decode(is, options, mimeType);
				}
				catch (Throwable t) {
					is.close();
					return false;
				}
				is.close();
			}
    		else
    			return false;
			return true;
    	}
	}
	
	/**
	 * Invoked on the thread that runs the task: the loader thread for queued tasks, or the
	 * caller's thread for loadNow.
	 */
	public interface BitmapCallback {
		public void onBitmapReady(Bitmap bitmap);
	}
	
	public BitmapLoader(Context context, TempFileManager tmm) {
		tempFiles = tmm;
		this.context = context;
	}

	protected int pendingCount() {
		synchronized (pendingTasks) {
			return pendingTasks.size();
		}
	}

	protected void clearPending() {
		synchronized (pendingTasks) {
			pendingTasks.clear();
		}
	}
	
	/**
	 * Synchronized on the loader, so two drains never overlap. It always takes index 0 and decodes
	 * it with the list lock released, then removes that task object by reference. Tasks enqueued
	 * meanwhile therefore wait their turn, and a task that enqueue already replaced is simply not
	 * found. A null at the head is removed by index. If anything throws, the flag is cleared and
	 * the whole queue is discarded.
	 */
	synchronized void runPending() {
    	try  {
    		loading = true;
	    	if (pendingCount() > 0) {
	    		do {
		    		DecodeTask task = getTask(0);
		    		if (null != task) {
		            	task.loadBitmap(tempFiles);
		            	synchronized (pendingTasks) {
		            		pendingTasks.remove(task);
		            	}
		    		}
		    		else {
		    			removeTask(0);
		    		}
	    		}
	    		while (pendingCount() > 0);
	    	}
	    	loading = false;
    	}
    	catch (Throwable t) {
    		loading = false;
    		clearPending();
    	}
	}
	
	/**
	 * Adds a new task to the end of the pending requests list.
	 * If there's any pending task for the same owner, it will be removed
	 * before adding it.
	 */
    protected void enqueue(DrawingObject owner, ImageCache.ImageEntry request, Rect bounds, BitmapCallback callback) {
    	// The owner match is by reference. A removal does not advance n because the next element
    	// shifts into index n. A request lacking fileName, bounds or callback is ignored and
    	// leaves any older task for that owner in place.
    	synchronized (pendingTasks) {
    		if (null != request && 
    			null != request.fileName &&
    			null != bounds &&
    			null != callback
    			)
    		{
    			int N = pendingTasks.size();
    			for (int n = 0; n < N; ) {
    				DecodeTask task = pendingTasks.get(n);
    				if (task == null) {
    					++n;
    					continue;
    				}
    				
    				if (task.owner == owner) {
    					pendingTasks.remove(n);
    					--N;
    					continue;
    				}
    				++n;
    			}
		    	DecodeTask task = new DecodeTask(context, owner, request, bounds, callback);
		    	pendingTasks.add(task);
    		}
    	}
    }

    /**
     * Decodes synchronously on the caller's thread, outside the queue, so a queued task for the
     * same owner stays queued. It uses the same input checks as enqueue.
     */
    protected void loadNow(DrawingObject owner, ImageCache.ImageEntry request, Rect bounds, BitmapCallback callback) {
		if (null != request && 
			null != request.fileName &&
			null != bounds &&
			null != callback
			)
		{
	    	DecodeTask task = new DecodeTask(context, owner, request, bounds, callback);
	        task.loadBitmap(tempFiles);
		}
    }

    /**
     * An out-of-range index is ignored.
     */
    protected void removeTask(int index) {
    	synchronized (pendingTasks) {
	    	if (index >= 0 && index < pendingTasks.size()) {
	    		pendingTasks.remove(index);
	    	}
    	}
    }
    
    /**
     * Returns null for an out-of-range index.
     */
    protected DecodeTask getTask(int index) {
    	synchronized (pendingTasks) {
    		if (  index >= 0
    			&& index < pendingTasks.size())
    		{
    			return pendingTasks.get(index);
    		}
    		else {
    			return null;
    		}
    	}
    }

    /**
     * Call after enqueue, or queued tasks wait for a later call. No thread is started while the
     * loading flag is set or the queue is empty.
     */
    public void startLoading() {
    	if (!loading && pendingCount() > 0) {
    		new LoadThread().start();
    	}
    }
    
	/**
	 * Runs one drain and discards anything it throws; the thread ends once the queue is empty.
	 */
	private class LoadThread extends Thread {
    	public LoadThread() {}
    	
    	public void run() {
    		try {
    			runPending();
			}
        	catch (Throwable t) {}
    	}
    }
}
