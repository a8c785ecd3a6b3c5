/*
 * Supplies fixed paint settings for drawing the table, each apply method setting up a
 * caller-supplied Paint for one element such as headers, grid lines, selection or drag border.
 * Most of them reset flags and shader first, so settings left by the previous element do not carry
 * over. Only applyTextStyle turns anti-aliasing on, and only applyStyle and applyActiveStyle
 * install a gradient.
 */
package com.fenlerel.office.excel.tableView;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

public class DefaultCellPaintStyle implements RenderOptions
{
	private ColumnModel textSizes;
	
	public DefaultCellPaintStyle(ColumnModel textSizes)
	{
		this.textSizes = textSizes;
	}
	
	public Typeface getTypeface()
	{
		return Typeface.DEFAULT;
	}
	
	public int getBackgroundColor()
	{
		return 0xFFEFEFEF;
	}
	
	public int getTextColor()
	{
		return 0xFF555555;
	}
	
	public int getTextSize()
	{
		// 10 dip, converted to pixels by the column model.
		return textSizes.dipToPixels(10);
	}
	
	@Override
	public void applyHighlight(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getBackgroundColor());
	}
	
	@Override
	public void applyStyle(Paint paint, Rect bounds)
	{
		paint.setFlags(0);
		// A new vertical gradient runs from the top to the bottom of bounds. Its coordinates are
		// fixed to that rect, so it has to be applied again for each cell.
		paint.setShader(
			new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
				0xFFFDFDFD, 0xffe4e4e4, Shader.TileMode.REPEAT));
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void applyGridLineStyle(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFADADAD);
	}
	
	@Override
	public void applyActiveStyle(Paint paint, Rect bounds)
	{
		paint.setFlags(0);
		paint.setShader(
			new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
				0xffcccccc, 0xFFACACAC, Shader.TileMode.REPEAT));
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public void applyTextStyle(Paint paint)
	{
		paint.setShader(null);
		paint.setTypeface(getTypeface());
		paint.setTextSize(getTextSize());
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(getTextColor());
		// Set last, this replaces all earlier flags with anti-aliasing alone.
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void applyBackground(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFFFFFFF);
	}
	
	@Override
	public void applyHeaderFill(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF9C9C9C);
	}
	
	@Override
	public void applySelectionBorder(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF101010);
	}
	
	@Override
	public void applyHeaderBorderStyle(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF9C9C9C);
	}
	
	/**
	 * Sets no paint style, so the style left by the previous apply call stays in effect.
	 */
	@Override
	public void applyActiveHighlight(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setColor(0xFFCFCFCF);
	}
	
	@Override
	public void applySelectionFill(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		// Alpha 0x80 makes the fill about half transparent, so the cell contents show through.
		paint.setColor(0x80C6E5F7);
	}

	@Override
	public void applyDragBorder(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF3399FF);
	}
	
	@Override
	public void setCommentPaint(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		// Alpha is zero, so anything drawn with this paint is invisible.
		paint.setColor(0x00000000);
	}

	@Override
	public void applyGridStyle(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xEE000000);
	}

	@Override
	public void applyCursorOuter(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF000000);
	}
	
	@Override
	public void applySelectionStyle(Paint paint)
	{
		paint.setFlags(0);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0x804AA4D9);
	}
}
