package com.fenlerel.adobepdfview;

/**
 * The page is loaded and Size is set on context.
 *
 */
public class PreloadTask extends PageTask {

	/**
	 * Only loads the page and sets its size; no bitmaps are built.
	 */
	public PreloadTask(PdfPage page) {
		super(page);
	}
		
}
