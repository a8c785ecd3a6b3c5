/*
 * Holds the page that a RenderJob loads and possibly renders.
 */
package com.fenlerel.adobepdfview;

public class PageTask {
	protected PdfPage page;
	
	public PageTask(PdfPage page)
	{
		this.page = page;	
	}

}
