/*
 * Turns an image into a PDF image XObject plus an optional soft-mask object. Images come either
 * from an IImageSource, decoded lazily at write time at the largest requested size, or from a
 * Bitmap that is encoded at once into a JPEG temp file and an alpha temp file. The writer calls
 * writeEnd first: for non-opaque images it registers a mask object, and writeContent then passes
 * that object to openImageStream. The mask is cancelled when the final bitmap has no alpha or a
 * raw JPEG is copied. When foreground and background colors are both set, pixels are remapped to
 * those two colors.
 */
package com.fenlerel.office.pdfExport;

import android.graphics.Bitmap;

import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.image.ImageInfo;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class PdfImage extends PdfResourceDict.PdfResource
{
	private BitmapLoader imageLoader;
	private Bitmap bitmap;
	private IImageSource imageSource;
	private int _id;
	private int _textPos;
	private BitmapLoader.LoadCallback listener;
	/**
	 * Both colors must be non-null for color mapping to apply; see hasColorMapping.
	 */
	private Integer backgroundColor;
	private Integer foregroundColor;
	/**
	 * Grow-only maxima set by setMaxSize and used as the decode size limit.
	 */
	private int maxWidth;
	private int maxHeight;
	private TempFileManager tempFiles; 
	/**
	 * Filled only by encodeBitmaps; when present they replace re-encoding and per-pixel alpha
	 * reads.
	 */
	private File jpegFile;
	private File alphaFile;
	/**
	 * Weak reference to the mask object created in writeEnd, which writeImage links to or cancels.
	 */
	private WeakReference<PdfObject> cachedObject;
	/**
	 * True for the metafile and PICT MIME types checked in the source constructor.
	 */
	private boolean vector;
	private int density;
	private int height;
	private int width;
	/**
	 * Set only by encodeBitmaps, so source-based images stay non-opaque and always get a mask
	 * object in writeEnd.
	 */
	private boolean opaque;

	public PdfImage(String name, int id, int textPos,
			IImageSource imageSource,
			BitmapLoader imageLoader,
			BitmapLoader.LoadCallback listener,
			Integer foregroundColor,
			Integer backgroundColor,
			TempFileManager tempFiles)
	{
		this(name, id, textPos, imageSource, imageLoader, listener, tempFiles);
		this.foregroundColor = foregroundColor;
		this.backgroundColor = backgroundColor;
		
	}

	public PdfImage(String name, int id, int textPos,
			IImageSource imageSource,
			BitmapLoader imageLoader,
			BitmapLoader.LoadCallback listener,
			TempFileManager tempFiles)
	{
		super(name);
		assert imageSource != null;
		assert imageLoader != null;
		this.tempFiles = tempFiles;
		this._id = id;
		this._textPos = textPos;
		this.imageSource = imageSource;
		this.imageLoader = imageLoader;
		this.listener = listener;
		
		String type = imageSource.getMimeType();
		vector = ("image/x-emf".equals(type) ||
				  "image/x-wmf".equals(type) ||
				  "image/pict".equals(type));
	}
	
	public PdfImage(String name, Bitmap bitmap, TempFileManager tempFiles)
	{
		super(name);
		assert bitmap != null;
		this.bitmap = bitmap;
		this.tempFiles = tempFiles;
		// Encodes immediately, which fills opaque, width, height, density and the temp files; on
		// failure the bitmap is kept and encoded at write time.
		encodeBitmaps();
	}

	/**
	 * One byte per pixel, row by row; for example, pixel 0x80FF0000 shifted right by 24 writes
	 * 128.
	 */
	private void writeAlpha(File file) throws IOException
	{
		int width = this.width;
		int height = this.height;
		BufferedOutputStream out =
			new BufferedOutputStream(new FileOutputStream(file));
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				out.write(bitmap.getPixel(x, y) >>> 24);
			}
		}
		out.close();
	}
	
	private void writeJpegFile(File file) throws IOException
	{
		Bitmap bitmapToSave = bitmap;
		if (hasColorMapping())
			bitmapToSave = recolor(bitmap);
		
		BufferedOutputStream out =
			new BufferedOutputStream(new FileOutputStream(file));
		if (!bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, out))
			throw new IOException();
		out.close();
	}


	private boolean encodeBitmaps()
	{
		// Computed before the null check so that opaque is defined even when encoding is skipped.
		opaque = bitmap != null && !bitmap.hasAlpha();
		if (tempFiles == null || bitmap == null)
			return false;
		density = bitmap.getDensity();
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		// The alpha file is written before the JPEG, because JPEG output drops the alpha channel.
		if (!opaque)
		{
			try
			{
				alphaFile = tempFiles.createTempFile();
				writeAlpha(alphaFile);
			}
			catch (IOException e)
			{
				alphaFile = null;
				e.printStackTrace();
				return false;
			}
		}
		try
		{
			jpegFile = tempFiles.createTempFile();
			writeJpegFile(jpegFile);
			return true;
		}
		catch (IOException e)
		{
			// A JPEG failure also drops the alpha file reference, so both files are unused and the
			// bitmap path is taken later.
			jpegFile = null;
			alphaFile = null;
			e.printStackTrace();
			return false;
		}
	}

	private boolean hasColorMapping()
	{
		if (foregroundColor == null || backgroundColor == null)
			return false;
		return true;
	}

	/**
	 * Only decoded bitmaps are released; a bitmap passed to the constructor is left for its owner.
	 */
	private void recycleBitmap()
	{
		if (imageSource != null)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}

	private void writeImage(PdfWriter w)
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			PdfObject newObject = null;
			if (cachedObject != null)
				newObject = cachedObject.get();
			
			if (imageSource != null)
			{
				// An unmapped JPEG source is copied byte for byte; the mask object is marked
				// cancelled because JPEG data carries no alpha.
				if (!hasColorMapping() &&
					"image/jpeg".equals(imageSource.getMimeType()))
				{
					ImageInfo info = imageLoader.readInfo(imageSource);
					if (info != null)
					{
						// JPEG data is copied unchanged and needs no mask
						out = w.openImageStream(info.w, info.height, null);
						
						in = imageSource.openStream();
						
						StreamUtils.copy(in, out);
						newObject.cancel();
						return;
					}
				}

				// decode at the largest size requested so far
				bitmap = imageLoader.load(imageSource, maxWidth, maxHeight);
			}
			
			// Either a decoded bitmap or a pre-encoded JPEG is required to produce image data.
			if (bitmap == null && jpegFile == null)
				throw new IOException();
			
			// process for color mapping if there is no jpeg file
			if (hasColorMapping() && jpegFile == null)
			{
				Bitmap replaced = recolor(bitmap);
				if (replaced != null)
				{
					bitmap.recycle();
					bitmap = replaced;
				}
			}

			// A mask is written only if the final bitmap has alpha; otherwise the pending mask
			// object is cancelled and openImageStream gets null.
			if (newObject != null && !bitmap.hasAlpha())
			{
				newObject.cancel();
				newObject = null;
			}

			out = w.openImageStream(bitmap.getWidth(), bitmap.getHeight(), newObject);

			if (jpegFile != null)
			{
				in = new BufferedInputStream(new FileInputStream(jpegFile));
				StreamUtils.copy(in, out);
			}
			else
			{
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
				{
					throw new IOException();
				}
			}

			// When a mask is still pending, the bitmap stays alive because writeMask reads its
			// pixels and recycles it afterwards.
			if (newObject == null)
			{
				recycleBitmap();
			}
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// I/O failures are rethrown as WriteException, while other exceptions are only logged.
			throw new PdfWriter.WriteException(e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// onReuse runs on every exit path, including failures.
			if (listener != null) listener.onReuse(imageSource, _id, _textPos);
			if (in != null) try
			{
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (out != null) try
			{
				out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw new PdfWriter.WriteException(e);
			}
		}
	}
	
	/**
	 * Writes the soft-mask bytes, taken from the alpha temp file if one exists or else from the
	 * bitmap's alpha; it does nothing when neither is present.
	 */
	private void writeMask(PdfWriter w)
	{
		if (alphaFile == null && bitmap == null)
			return;
		
		OutputStream stream = null;

		try
		{
			int width;
			int height;
			
			if (alphaFile != null)
			{
				width = this.width;
				height = this.height;
			}
			else
			{
				width = bitmap.getWidth();
				height = bitmap.getHeight();
			}
			
			stream = w.openMaskStream(width, height);
			
			if (alphaFile != null)
			{
				BufferedInputStream in =
					new BufferedInputStream(new FileInputStream(alphaFile));
				try
				{
					StreamUtils.copy(in, stream);
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				// Same row-major, one-byte-per-pixel layout as writeAlpha.
				for (int y = 0; y < height; ++y)
				{
					for (int x = 0; x < width; ++x)
					{
						stream.write(bitmap.getPixel(x, y) >>> 24);
					}
				}
				
				// The last use of a decoded bitmap, so it is released here.
				recycleBitmap();
			}
		}
		catch (IOException e)
		{
			throw new PdfWriter.WriteException(e);
		}
		finally
		{
			if (stream != null) try
			{
				stream.close();
			}
			catch (IOException e)
			{
				throw new PdfWriter.WriteException(e);
			}
		}
	}

	public ImageInfo getImageInfo()
	{
		try
		{
			return imageLoader.readInfo(imageSource);
		}
		catch (Exception e)
		{
			// A failure to read info is rethrown unchecked, so callers such as TilingPattern fail
			// the write.
			throw new RuntimeException(e);
		}
	}

	public boolean isVector()
	{
		return vector;
	}
	
	/**
	 * Keeps the per-axis maximum; for example, (100,300) then (200,150) gives 200x300.
	 */
	public void setMaxSize(int maxWidth, int maxHeight)
	{
		if (maxWidth > this.maxWidth)
			this.maxWidth = maxWidth;
		if (maxHeight > this.maxHeight)
			this.maxHeight = maxHeight;
	}
	
	@Override
	protected void writeEnd(PdfWriter w)
	{
		if (opaque)
		{
			// opaque image
			assert imageSource == null;
			return;
		}

		// The mask is its own object, written later by the writer, and it calls back into
		// writeMask.
		PdfObject object = new PdfObject()
		{
			@Override
			protected void writeContent(PdfWriter w)
			{
				writeMask(w);
			}
		};
		w.addObject(object);
		cachedObject = new WeakReference<PdfObject>(object);
	}

	@Override
	protected void writeContent(PdfWriter w)
	{
		writeImage(w);
	}
	
	
	/**
	 * density, width and height are set only by encodeBitmaps and stay 0 for source-based images.
	 */
	public int getDensity()
	{
		return density;
	}

	public int getHeight()
	{
		return height;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	/**
	 * Pixels that are exactly opaque black become the background color; all others become the
	 * foreground. For example, 0xFF000000 becomes background and 0xFF000001 becomes foreground.
	 * Returns null if the copy fails.
	 */
	public Bitmap recolor(Bitmap bmp)
	{
		Bitmap replaced = bmp.copy(Bitmap.Config.ARGB_8888, true);
		if (replaced == null)
			return null;
			
		int len = replaced.getWidth();
		for (int i = 0; i < len; i++)
		{
			for (int j = 0; j < replaced.getHeight(); j++)
			{
				if (replaced.getPixel(i, j) != 0xFF000000)
					replaced.setPixel(i, j, foregroundColor);
				else
					replaced.setPixel(i, j, backgroundColor);
			}
		}
		return replaced;
	}

}
