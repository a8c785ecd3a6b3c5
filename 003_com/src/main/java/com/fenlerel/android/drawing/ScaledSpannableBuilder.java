/*
 * Spannable text that measures widths with the paint's horizontal text scale multiplied by a
 * canvas scale, then divides the results back by that scale. Widths therefore come out in unscaled
 * units, while the glyph metrics reflect the scaled size. Numbered bullet spans are collected in a
 * list for later reading. Each span set through setAnimationSpan is recorded so that all of them
 * can be removed together.
 */
package com.fenlerel.android.drawing;

import android.graphics.Paint;
import android.text.SpannableStringBuilder;

import com.fenlerel.office.powerpoint.TextShapeStringBuilder;

import java.util.ArrayList;

public class ScaledSpannableBuilder extends SpannableStringBuilder
{
	/**
	 * Factor applied to the text scale while measuring; 1 leaves measurements unchanged, and
	 * results are divided by it, so it must be nonzero.
	 */
	float canvasScale = 1;
	/**
	 * Reusable scratch buffer for the characters being measured; ranges longer than its length get
	 * a fresh array from ensureCharBuffer.
	 */
	char[] charBuffer = new char[128];
	ArrayList<TextShapeStringBuilder.NumberedBulletSpan> bullets = new ArrayList<TextShapeStringBuilder.NumberedBulletSpan>();
	ArrayList<Object> animationSpans = new ArrayList<Object>();
	
    public ScaledSpannableBuilder(String _text) 
	{
		super(_text);
	}
    
	/**
	 * Returns the shared buffer when it holds at least l chars, otherwise a new array of exactly l
	 * chars that is not stored.
	 */
	private final char[] ensureCharBuffer(int l)
	{
		return charBuffer.length >= l ? charBuffer : new char[l]; 
	}
	
	public void appendBullet(TextShapeStringBuilder.NumberedBulletSpan span)
	{
		bullets.add(span);
	}
	
	public ArrayList<TextShapeStringBuilder.NumberedBulletSpan> getBullets()
	{
		return bullets;
	}

	@Override
	public int getTextWidths(int start, int end, float[] widths, Paint paint)
	{
		float originalScaleX = paint.getTextScaleX();
		float multipliedScaleX = originalScaleX * canvasScale;
		paint.setTextScaleX(multipliedScaleX);
		char[] textChars = ensureCharBuffer(end - start);
		this.getChars(start, end, textChars, 0);
		int nChars = paint.getTextWidths(textChars, 0, end - start, widths);
		// The paint's scale is restored before returning, so the caller's paint is left as it was
		// given.
		paint.setTextScaleX(originalScaleX);
		// Each width was measured at the multiplied scale, so dividing by canvasScale returns it
		// to unscaled units; for example, a width of 20 at canvasScale 2 becomes 10.
		for (int i = 0; i < nChars; ++i)
			widths[i] /= canvasScale;
		return nChars;
	}

	@Override
	public float measureText(int start, int end, Paint paint)
	{
		float originalScaleX = paint.getTextScaleX();
		float multipliedScaleX = originalScaleX * canvasScale;
		paint.setTextScaleX(multipliedScaleX);
		char[] textChars = ensureCharBuffer(end - start);
		this.getChars(start, end, textChars, 0);
		float res = paint.measureText(textChars, 0, end - start);
		paint.setTextScaleX(originalScaleX);
		return res / canvasScale;
	}

	public void removeAnimationSpans()
	{
		// Only spans added through setAnimationSpan are removed; spans set directly through
		// setSpan stay in place.
		for (int i = 0; i < animationSpans.size(); i++)
			super.removeSpan(animationSpans.get(i));
		animationSpans.clear();
	}
	
	public void setAnimationSpan(Object what, int start, int end, int flags)
	{
		animationSpans.add(what);
		super.setSpan(what, start, end, flags);
	}
	
	public void setCanvasScale(float val)
	{
		canvasScale = val;
	}
}
