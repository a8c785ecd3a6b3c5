/*
 * Base for named pattern resources; each pattern exposes one cached Shader subclass that carries a
 * weak link back to it.
 */
package com.fenlerel.office.pdfExport;

import android.graphics.Shader;

import java.lang.ref.WeakReference;

public abstract class PdfPattern extends PdfResourceDict.PdfResource
{
	private PatternRef shaderRef;
	
	protected PdfPattern(String name)
	{
		super(name);
	}
	
	/**
	 * Created lazily once, so repeated calls return the same PatternRef.
	 */
	public PatternRef getPatternRef()
	{
		if (shaderRef == null)
			shaderRef = new PatternRef(this);
		return shaderRef;
	}

	/**
	 * A Shader used only as a handle; getPattern returns null once the pattern has been
	 * garbage-collected.
	 */
	public static class PatternRef extends Shader
	{
		private WeakReference<PdfPattern> pattern;
		
		PatternRef(PdfPattern pattern)
		{
			this.pattern = new WeakReference<PdfPattern>(pattern);
		}

		public PdfPattern getPattern()
		{
			return pattern.get();
		}
	}
}
