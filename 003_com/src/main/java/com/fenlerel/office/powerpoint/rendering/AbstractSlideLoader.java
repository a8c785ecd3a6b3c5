/*
 * Base for loader threads that produce a slide show; subclasses do the loading and report the
 * slide show and whether it is encrypted.
 */
package com.fenlerel.office.powerpoint.rendering;

import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.documentLoader.DocumentLoadThread;

import org.apache.poi.hslf.c.d;

public abstract class AbstractSlideLoader extends DocumentLoadThread
{
	public AbstractSlideLoader(DocumentLoadListener listener)
	{
		super(listener);
	}
	
	public abstract boolean isEncrypted();
	public abstract d getSlideShow();
}
