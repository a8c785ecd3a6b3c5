/*
 * Hands out shared PDF resource objects so a document reuses one image, tiling pattern or font per
 * source instead of creating duplicates. Each getter looks in its own map and creates and stores a
 * new object only on a miss, naming it from a running counter. Images are found by one of three
 * keys: a header id, a header id plus colour parameters, or an identity key for a bitmap. Each new
 * image receives whatever temp file manager was set at the time it is created.
 */
package com.fenlerel.office.pdfExport;

import android.graphics.Bitmap;
import android.util.Pair;
import android.util.SparseArray;

import com.fenlerel.office.image.BitmapLoader;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.tempFiles.TempFileManager;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class PdfObjectCache {
	/**
	 * One counter serves all three image maps, so image names stay unique across them, e.g. Img0,
	 * Img1, Img2.
	 */
	private int imageCount;
	private int patternCount;

	private SparseArray<PdfImage> imagesById = new SparseArray<PdfImage>();
	/**
	 * Keyed by identity, so two equal but distinct key objects get separate images.
	 */
	private Map<Object, PdfImage> imagesByBitmap = new IdentityHashMap<Object, PdfImage>();
	private Map<Pair<Integer, Pair<Integer, Integer> >, PdfImage> imagesByKey
		= new HashMap<Pair<Integer,Pair<Integer,Integer> >, PdfImage>();
	
	private Map<PdfImage, TilingPattern> patternsByImage = new IdentityHashMap<PdfImage, TilingPattern>();
	private Map<String, EmbeddedFont> fontsByName = new HashMap<String, EmbeddedFont>(64);
    private TempFileManager tempFiles;
	
	private String nextImageName() {
		return "Img" + imageCount++;
	}
	
	private String nextPatternName() {
		return "P" + patternCount++;
	}
	
	public TilingPattern getPattern(PdfImage image) {
		TilingPattern result = patternsByImage.get(image);
		
		if (result == null) {
			result = new TilingPattern(nextPatternName(), image);
			patternsByImage.put(image, result);
		}
		
		return result;
	}
	
	public PdfImage getImage(int header_id, int ref_id, IImageSource imgSource, BitmapLoader bitmapLoad, BitmapLoader.LoadCallback loadCallback) {
		PdfImage result = imagesById.get(header_id);
		
		if (result == null) {
			result = new PdfImage(nextImageName(), header_id, ref_id, imgSource, bitmapLoad, loadCallback, tempFiles);
			imagesById.put(header_id, result);
		} else {
			// A hit still tells the callback that the image is reused, passing the caller's source
			// and ids.
			loadCallback.onReuse(imgSource, header_id, ref_id);
		}
		
		return result;
	}
	
	public PdfImage getImageWithParams(int header_id, int ref_id, IImageSource imgSource, BitmapLoader bitmapLoad, BitmapLoader.LoadCallback loadCallback, Integer halfToneColor, Integer bkgColor) {
		Pair<Integer, Integer> paramsPair = new Pair<Integer, Integer>(halfToneColor, bkgColor);
		Pair<Integer, Pair<Integer, Integer>> imgKey = new Pair<Integer, Pair<Integer,Integer>>(header_id, paramsPair);
		PdfImage result = imagesByKey.get(imgKey);
		
		if (result == null) {
			result = new PdfImage(nextImageName(), header_id, ref_id, imgSource, bitmapLoad, loadCallback, halfToneColor, bkgColor, tempFiles);
			imagesByKey.put(imgKey, result);
		} else {
			loadCallback.onReuse(imgSource, header_id, ref_id);
		}
		
		return result;
	}
	
	public PdfImage getImageForKey(Object key, Bitmap bitmap) {
		PdfImage result = imagesByBitmap.get(key);
		
		if (result == null && bitmap != null) {
			result = new PdfImage(nextImageName(), bitmap, tempFiles);
			imagesByBitmap.put(key, result);
		}
		
		return result;
	}

	public void setTempFiles(TempFileManager tempFiles) {
		this.tempFiles = tempFiles;
	}

	public EmbeddedFont getFont(String name) {
        EmbeddedFont result = fontsByName.get(name);

		if (result == null) {
			// Fonts are never removed, so the map size gives the next number: the third new font
			// becomes F2.
			result = new EmbeddedFont("F" + fontsByName.size(), name);
			fontsByName.put(name, result);
		}
		
		return result;
	}

	public PdfImage getBitmapImage(Bitmap bm) {
		return getImageForKey(bm, bm);
	}
}
