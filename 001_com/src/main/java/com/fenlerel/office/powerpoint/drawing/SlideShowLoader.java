/*
 * Abstract DocumentLoader that adds access to the loaded j and whether loading is deferred;
 * FileSlideShowLoader answers false.
 */
package com.fenlerel.office.powerpoint.drawing;

import com.fenlerel.office.documentLoader.DocumentLoader;
import com.fenlerel.office.documentLoader.LoaderListener;

import org.apache.poi.hslf.cache.j;

public abstract class SlideShowLoader extends DocumentLoader
{

	public SlideShowLoader(LoaderListener callback)
	{
		super(callback);
	}

	public abstract j getSlideShow();

	public abstract boolean isDeferred();

}
