/*
 * Draws a spreadsheet cell's text onto an Android Canvas after the superclass has drawn the cell
 * borders. setText turns a plain string, or a string split into formatting runs, into a
 * SpannableStringBuilder whose spans come from the cell style's font. buildLayout wraps that text
 * in a StaticLayout, and drawText places the layout by horizontal and vertical alignment, first
 * replacing numeric text with shorter formats when it overflows the cell. draw rebuilds the layout
 * whenever the cell width changes. For the top-left cell of a merged region, draw hands over to
 * drawMergedRegion, which draws across the whole region through one or more clip rectangles so the
 * text lines up with frozen and scrolled panes.
 */
package com.fenlerel.office.excel.border;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.x;

public class CellTextRenderer extends CellBorderRenderer{
	/**
	 * Current cell text with its style spans; drawText may replace its contents in place with a
	 * shortened number, so getText returns the shortened string after such a draw.
	 */
	SpannableStringBuilder styledText;
	/**
	 * Cached layout of styledText; it is null until the first draw and is rebuilt whenever the
	 * target width no longer matches layoutWidth.
	 */
	Layout layout = null;
	TextPaint textPaint;
	/**
	 * Width passed to layout - used to judge whether layout has to be recreated.
	 */
	int layoutWidth = 0;
	
	/**
	 * Set once drawText has swapped a numeric value for a shorter format; together with
	 * widthBeforeShrink it lets a later, wider draw try a longer format again.
	 */
	boolean formatShrunk = false;
	
	/**
	 * Cell width at the last shrink; a draw wider than this value retries the longer format.
	 */
	int widthBeforeShrink = 0;
	
	/**
	 * Written by applyCellFont, so the last font applied decides whether buildLayout adds the
	 * italic width correction.
	 */
	boolean italic = false;
	
	/**
	 * Pixel indent computed in buildLayout as level × 3 × indentUnit, for example level 2 with
	 * indentUnit 4 gives 24; drawText uses it to offset left- and right-aligned text.
	 */
	float indent = 0;
	
	/**
	 * Length of one indentation unit in pixels
	 */
	protected float indentUnit = 0;

	/**
	 * With a cell style, the style's font is spread over the whole text; without one, the text
	 * only gets a black colour span.
	 */
	protected SpannableStringBuilder buildStyledText(String text, an book, ColumnModel columnModel)
	{
		SpannableStringBuilder styledText = new SpannableStringBuilder(text);
		if(topStyle != null)
		{
			x font = al.a(topStyle, book);
			applyCellFont(styledText, 0, styledText.length(), font, columnModel);
		}
		else
		{
			styledText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, styledText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return styledText;
	}
	
	/**
	 * Each span covers [spanStart, spanEnd) with SPAN_INCLUSIVE_EXCLUSIVE, so a call over a
	 * sub-range, as buildRichText makes, stacks on top of spans set earlier over the whole text.
	 * The call also overwrites the italic field as a side effect.
	 */
	protected final void applyCellFont(SpannableStringBuilder styledText, int spanStart, int spanEnd, x font, ColumnModel columnModel)
	{
		int fontStyle = Typeface.NORMAL;
		if(font.bkP())
		{
			italic = true;
			fontStyle |= Typeface.ITALIC;
		}
		else
		{
			italic = false;
		}
		// A font.bkS() value of 700 or more adds BOLD to the typeface style.
		if(font.bkS() >= 700)
			fontStyle |= Typeface.BOLD;
		
		// The font's colour comes from workbook.dE(font.bkR()) passed through i.a.
		int fontColor = i.a(workbook.dE(font.bkR()));
		styledText.setSpan(new ForegroundColorSpan(fontColor), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		if(font.aYY() != 0)
		{
			styledText.setSpan(new UnderlineSpan(), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		if(font.bkQ())
		{
			styledText.setSpan(new StrikethroughSpan(), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// A font.bkT() of 2 adds a subscript span and 1 adds a superscript span; any other value
		// adds neither.
		if(font.bkT() == 2)
		{
			styledText.setSpan(new SubscriptSpan(), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		else if(font.bkT() == 1)
		{
			styledText.setSpan(new SuperscriptSpan(), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// The colour arguments are null, so this span leaves the colour to the ForegroundColorSpan
		// set above; the size goes through columnModel.scaleSize.
		styledText.setSpan(new TextAppearanceSpan(font.oQ(), fontStyle, columnModel.scaleSize(font.bkO()), null, null), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	}

	public void setText(String text, an book, ColumnModel columnModel)
	{
		styledText = buildStyledText(text, book, columnModel);
	}

	public void setText(ae text, an book, ColumnModel columnModel)
	{
		styledText = buildRichText(text, book, columnModel);
	}

	/**
	 * Horizontal alignment comes from the style when it is non-zero. Otherwise a "@" or "TEXT"
	 * format forces 1 (left), and after that the cell type decides. The return value is the
	 * restoreClip flag, forced to true for alignment 4 because that case clips the canvas to the
	 * cell.
	 */
	protected boolean drawText(Rect bounds, Canvas canvas, boolean restoreClip)
	{
		int xPos = bounds.left;
		short halign = 0;
		
		if(topStyle != null)
		{
			halign = al.m(topStyle);
			if(halign == 0)
			{
				String format = topStyle.biC();
				if((format.compareTo("@") == 0)
					   || (format.compareToIgnoreCase("TEXT") == 0))
				{
					halign = 1;
				}
			}
		}
		int cellType = cell.big();
		// Formula cells are aligned by the type that cell.bix() reports rather than by the formula
		// type itself.
		if(cellType == 2)  // Formula.
		{
			cellType = cell.bix();
		}
		if(halign == 0)
		{
			switch(cellType)
			{
				case 0:  // Numeric.
					halign = 3;  // Right.
					break;
				case 4:  // Boolean.
					halign = 2;  // Center.
					break;
				default:
					halign = 1;  // Left.
					break;
			}
		}
		// Numeric values are shortened when they do not fit into the cell
		if((cellType == 2 ? cell.bix() : cellType) == 0)
		{
			// Shrinking runs only when cell.biz() is true and the layout is wider than the cell.
			// It tries eHr, then eHs, then "####", rebuilding the layout after each replacement
			// and stopping at the first that fits.
			if(layout.getWidth() > bounds.width() && styledText != null && cell.biz())
			{
				formatShrunk = true;
				widthBeforeShrink = bounds.width();
				double value = cell.bil();
				String shrinked = HSSFDataFormatter.eHr.format(new Double(value));
				styledText.replace(0, styledText.length(), shrinked);
				buildLayout(bounds);
				if(layout.getWidth() > bounds.width())
				{
					shrinked = HSSFDataFormatter.eHs.format(new Double(value));
					styledText.replace(0, styledText.length(), shrinked);
					buildLayout(bounds);
					if(layout.getWidth() > bounds.width())
					{
						shrinked = "####";
						styledText.replace(0, styledText.length(), shrinked);
						buildLayout(bounds);
					}
				}
			}
			// If the cell has grown wider since the last shrink, a longer format is tried: eHp
			// when |value| is below 100000000000, otherwise eHq. If that still overflows, the
			// shrink chain runs again with the new width as the baseline.
			if(formatShrunk && widthBeforeShrink < bounds.width())
			{
				double value = cell.bil();
				String shrinked;
				boolean exponentialFormat = Math.abs(value) < 100000000000.0;
				if(exponentialFormat)
				{
					shrinked = HSSFDataFormatter.eHp.format(new Double(value));
				}
				else
				{
					shrinked = HSSFDataFormatter.eHq.format(new Double(value));
				}
				styledText.replace(0, styledText.length(), shrinked);
				buildLayout(bounds);
				formatShrunk = false;

				if(layout.getWidth() > bounds.width())
				{
					// Revert to previous format
					formatShrunk = true;
					widthBeforeShrink = bounds.width();
					shrinked = HSSFDataFormatter.eHr.format(new Double(value));
					styledText.replace(0, styledText.length(), shrinked);
					buildLayout(bounds);
					if(layout.getWidth() > bounds.width())
					{
						shrinked = HSSFDataFormatter.eHs.format(new Double(value));
						styledText.replace(0, styledText.length(), shrinked);
						buildLayout(bounds);
						if(layout.getWidth() > bounds.width())
						{
							shrinked = "####";
							styledText.replace(0, styledText.length(), shrinked);
							buildLayout(bounds);
						}
					}
				}
			}
		}
		if(halign == 3)
		{
			// Right-aligned text ends indent pixels before the right edge: with right 200, layout
			// width 80 and indent 24, xPos is 96.
			xPos = (int)(bounds.right - layout.getWidth() - indent);
		}
		else if(halign == 2 || halign == 6)
		{
			// Centred text for bounds 100..300 and layout width 80 gives 100 + (200 - 80) / 2 =
			// 160; a layout wider than the cell gives a negative offset, so the text spills over
			// both sides.
			xPos = bounds.left + ((bounds.width() - layout.getWidth()) >> 1);
		}
		else if(halign == 1)
		{
			xPos = (int)(bounds.left + indent);
		}

		if(halign == 4)
		{
			canvas.clipRect(bounds);
			restoreClip = true;
		}
		// valign 0 aligns to the top, and 1 centres but never starts above bounds.top; any other
		// value keeps the bottom alignment computed here.
		short valign = al.o(topStyle);
		int yPos = bounds.bottom - layout.getHeight();  // Align on bottom.
		if(valign == 0)
		{
			yPos = bounds.top;  // Align on top.
		}
		else if(valign == 1)
		{
			yPos = bounds.top + ((bounds.height() - layout.getHeight()) >> 1);  // Center.
			if(yPos < bounds.top)
			{
				yPos = bounds.top;
			}
		}
		// The layout draws at the origin, so the canvas is moved to the text position and then
		// moved back for later drawing.
		canvas.translate(xPos, yPos);
		layout.draw(canvas);
		canvas.translate(-xPos, -yPos);

		
		return restoreClip;
	}
	
	/**
	 * Inside a merged region, only the cell at the region's first row and first column draws text,
	 * and only when a TableView is given; otherwise the cell falls through and draws within its
	 * own bounds.
	 */
	@Override
	public void draw(Canvas canvas, Paint paint, Rect bounds, TableView v)
	{
		super.draw(canvas, paint, bounds, v);
		
		boolean restoreClip = false;
		if(mergedRegion != null)
		{
			if(cell == null)
			{
				return;
			}
			else
			{
				int rowIndex = cell.bie();
				int colIndex = cell.bif();
				if(rowIndex != mergedRegion.aXz()
					   || colIndex != mergedRegion.aWD())
				{
					return;
				}
			}
			if(v != null)
			{
				drawMergedRegion(canvas, paint, bounds, v);
				return;
			}
		}
		// A StaticLayout wraps at a fixed width, so a change in cell width forces a rebuild.
		if(layout == null)
			buildLayout(bounds);
		else if(layoutWidth != bounds.width())
		{
			layout = null;
			buildLayout(bounds);
		}
		// The clip is captured before drawText so that a clip set for alignment 4 can be replaced
		// back afterwards.
		Rect clipBounds = canvas.getClipBounds();
		restoreClip = drawText(bounds, canvas, restoreClip);
		
		if(restoreClip)
		{
			canvas.clipRect(clipBounds, Region.Op.REPLACE);
		}
	}
	
	/**
	 * Draws text in cell which is defined as merged region.
	 * <br> This borderRenderers holds for top left merged area.
	 * 
	 * @param cv Canvas to draw
	 * @param bounds Rect
	 * @param v TableView
	 */
	protected void drawMergedRegion(Canvas cv, Paint paint, Rect bounds, TableView v)
	{
		boolean restoreClip = false;

		// fullMerged spans the whole region, from the scroll positions of the first column and row
		// to the last ones plus their inner sizes. When frozen, bounds gets the same left and top,
		// but for regions that start in frozen columns or rows the far edge of fullMerged uses
		// getColumnLeft or getRowTopOffset, while bounds keeps the scroll positions.
		Rect fullMerged = new Rect();
		int firstColIndex = mergedRegion.aWD();
		int firstRowIndex = mergedRegion.aXz();
		int lastColIndex = mergedRegion.aWE();
		int lastRowIndex = mergedRegion.aXA();
		if(v.isFrozen())
		{
			int frozenCols = v.getFrozenColCount();
			int frozenRows = v.getFrozenRowCount();
			
			fullMerged.left = v.getColumnScrollPosition(firstColIndex);
			fullMerged.top = v.getRowScrollPosition(firstRowIndex);
			
			bounds.left = fullMerged.left;
			bounds.top = fullMerged.top;
			if(firstColIndex < frozenCols)
			{
				fullMerged.right = v.getColumnLeft(lastColIndex) + v.getRowInnerHeight(lastColIndex);
				bounds.right = v.getColumnScrollPosition(lastColIndex) + v.getRowInnerHeight(lastColIndex);
			}
			else
			{
				fullMerged.right = v.getColumnScrollPosition(lastColIndex) + v.getRowInnerHeight(lastColIndex);
				bounds.right = fullMerged.right;
			}
			if(firstRowIndex < frozenRows)
			{
				fullMerged.bottom = v.getRowTopOffset(lastRowIndex) + v.getColumnInnerWidth(lastRowIndex);
				bounds.bottom = v.getRowScrollPosition(lastRowIndex) + v.getColumnInnerWidth(lastRowIndex);
			}
			else
			{
				fullMerged.bottom = v.getRowScrollPosition(lastRowIndex) + v.getColumnInnerWidth(lastRowIndex);
				bounds.bottom = fullMerged.bottom;
			}
		}
		else
		{
			fullMerged.left = v.getColumnScrollPosition(firstColIndex);
			fullMerged.top = v.getRowScrollPosition(firstRowIndex);
			fullMerged.right = v.getColumnScrollPosition(lastColIndex)
				+ v.getRowInnerHeight(lastColIndex);
			fullMerged.bottom = v.getRowScrollPosition(lastRowIndex)
				+ v.getColumnInnerWidth(lastRowIndex);
			// Without frozen panes, bounds and fullMerged become the same object.
			bounds = fullMerged;
		}

		// The layout is sized to the whole merged width so the text wraps across the region, not
		// the single cell.
		if(layout == null)
			buildLayout(fullMerged);
		else if(layoutWidth != fullMerged.width())
		{
			layout = null;
			buildLayout(fullMerged);
		}
		Rect clipBounds = cv.getClipBounds();
		// One clip is enough when nothing is frozen, or when the region lies entirely inside the
		// frozen columns and rows.
		boolean scrolled = !v.isFrozen();

		int frozenCols = v.getFrozenColCount();
		int frozenRows = v.getFrozenRowCount();
		if(mergedRegion.aWE() < frozenCols
			&& mergedRegion.aXA() < frozenRows)
		{
			scrolled = true;
		}
		
		if(scrolled)
		{
			cv.clipRect(bounds, Op.REPLACE);
			restoreClip = true;
			restoreClip = drawText(fullMerged, cv, restoreClip);
			if(restoreClip)
			{
				cv.clipRect(clipBounds, Op.REPLACE);
			}
		}
		else
		{
			// Right and bottom edges of the last frozen column and row, left at 0 when none are
			// frozen; they split the region into panes.
			int cellEndXOffset = 0;
			int cellEndYOffset = 0;
			if(frozenCols > 0)
				cellEndXOffset = v.getColumnScrollPosition(frozenCols - 1) + v.getRowInnerHeight(frozenCols - 1);
			if(frozenRows > 0)
				cellEndYOffset = v.getRowScrollPosition(frozenRows - 1) + v.getColumnInnerWidth(frozenRows - 1);
			
			Rect clipRect = new Rect();
			Rect fullMerged1 = new Rect();
			// The region starts in both frozen columns and frozen rows, so up to four quadrants
			// are drawn. Past a frozen edge, fullMerged1 is shifted by the view's scroll, for
			// example 50 px left for scrollX 50, so the text lines up with the scrolled cells.
			if(frozenCols > mergedRegion.aWD()
				   && frozenRows > mergedRegion.aXz())
			{
				// Top left
				clipRect.left = bounds.left;
				clipRect.top = bounds.top;

				clipRect.right = cellEndXOffset;
				clipRect.bottom = cellEndYOffset;
				cv.clipRect(clipRect, Op.REPLACE);
				restoreClip = true;
				restoreClip = drawText(fullMerged, cv, restoreClip);

				if(cellEndYOffset < bounds.bottom)
				{
					// Bottom left
					clipRect.left = bounds.left;
					clipRect.top = cellEndYOffset;
					clipRect.right = cellEndXOffset;
					clipRect.bottom = bounds.bottom;
					fullMerged1.set(fullMerged);
					fullMerged1.top -= v.getViewScrollY();
					cv.clipRect(clipRect, Op.REPLACE);
					restoreClip = drawText(fullMerged1, cv, restoreClip);
				}

				if(cellEndXOffset < bounds.right)
				{
					// Top right
					clipRect.left = cellEndXOffset;
					clipRect.top = bounds.top;
					clipRect.right = bounds.right;
					clipRect.bottom = cellEndYOffset;
					fullMerged1.set(fullMerged);
					fullMerged1.left -= v.getViewScrollX();
					cv.clipRect(clipRect, Op.REPLACE);
					restoreClip = drawText(fullMerged1, cv, restoreClip);
				}

				// Bottom right
				clipRect.left = cellEndXOffset;
				clipRect.top = cellEndYOffset;
				clipRect.right = bounds.right;
				clipRect.bottom = bounds.bottom;
				// The bottom-right quadrant is drawn only when its clip is non-empty.
				if(clipRect.left < clipRect.right
					   && clipRect.bottom > clipRect.top)
				{
					fullMerged1.set(fullMerged);
					fullMerged1.left -= v.getViewScrollX();
					fullMerged1.top -= v.getViewScrollY();
					cv.clipRect(clipRect, Op.REPLACE);
					restoreClip = drawText(fullMerged1, cv, restoreClip);
				}
				cv.clipRect(clipBounds, Op.REPLACE);
			}
			else if(frozenCols > mergedRegion.aWD()
				   && frozenRows <= mergedRegion.aXz())
			{
				if(cellEndXOffset < bounds.right)
				{
					// Left
					clipRect.left = bounds.left;
					clipRect.top = bounds.top;
					clipRect.right = cellEndXOffset;
					clipRect.bottom = bounds.bottom;
					if(bounds.top < cellEndYOffset)
						clipRect.top = cellEndYOffset;
					cv.clipRect(clipRect, Op.REPLACE);
					restoreClip = true;
					restoreClip = drawText(fullMerged, cv, restoreClip);

					// Right
					clipRect.left = cellEndXOffset;
					clipRect.top = bounds.top;
					clipRect.right = bounds.right;
					clipRect.bottom = bounds.bottom;
					if(bounds.top < cellEndYOffset)
						clipRect.top = cellEndYOffset;
					
					if(clipRect.left < clipRect.right
						&& clipRect.bottom > clipRect.top)
					{
						fullMerged1.set(fullMerged);
						fullMerged1.left -= v.getViewScrollX();
						cv.clipRect(clipRect, Op.REPLACE);
						drawText(fullMerged1, cv, restoreClip);
					}
				}
				else
				{
					clipRect.left = bounds.left;
					clipRect.top = bounds.top;
					clipRect.right = cellEndXOffset;
					clipRect.bottom = bounds.bottom;
					if(bounds.top < cellEndYOffset)
						clipRect.top = cellEndYOffset;
					if(clipRect.left < clipRect.right
						   && clipRect.bottom > clipRect.top)
					{
						cv.clipRect(clipRect, Op.REPLACE);
						restoreClip = drawText(fullMerged, cv, restoreClip);
					}
				}
				cv.clipRect(clipBounds, Op.REPLACE);
			}
			else if(frozenRows > mergedRegion.aXz()
				   && frozenCols <= mergedRegion.aWE())
			{
				if(cellEndYOffset < fullMerged.bottom)
				{
					// Top
					clipRect.left = bounds.left;
					clipRect.top = bounds.top;
					clipRect.right = bounds.right;
					clipRect.bottom = cellEndYOffset;
					if(bounds.left < cellEndXOffset)
						clipRect.left = cellEndXOffset;
					cv.clipRect(clipRect, Op.REPLACE);
					restoreClip = true;
					restoreClip = drawText(fullMerged, cv, restoreClip);
	
					// Bottom
					clipRect.left = bounds.left;
					clipRect.top = cellEndYOffset;
					clipRect.right = bounds.right;
					clipRect.bottom = bounds.bottom;
					if(bounds.left < cellEndXOffset)
					{
						clipRect.left = cellEndXOffset;
					}
					if(clipRect.left < clipRect.right
						   && clipRect.bottom > clipRect.top)
					{
						fullMerged1.set(fullMerged);
						fullMerged1.top -= v.getViewScrollY();
						cv.clipRect(clipRect, Op.REPLACE);
						restoreClip = drawText(fullMerged1, cv, restoreClip);
					}
				}
				else
				{
					clipRect.left = bounds.left;
					clipRect.top = bounds.top;
					clipRect.right = bounds.right;
					clipRect.bottom = bounds.bottom;
					if(bounds.left < cellEndXOffset)
						clipRect.left = cellEndXOffset;
					if(clipRect.left < clipRect.right
						   && clipRect.bottom > clipRect.top)
					{
						cv.clipRect(clipRect, Op.REPLACE);
						restoreClip = drawText(fullMerged, cv, restoreClip);
					}
				}
				cv.clipRect(clipBounds, Op.REPLACE);
			}
			else
			{
				// Otherwise only the part outside both frozen bands is drawn; the saved clip is
				// restored whether or not that part is empty.
				clipRect.left = bounds.left;
				clipRect.top = bounds.top;
				clipRect.right = bounds.right;
				clipRect.bottom = bounds.bottom;
				if(bounds.left < cellEndXOffset)
					clipRect.left = cellEndXOffset;
				if(bounds.top < cellEndYOffset)
					clipRect.top = cellEndYOffset;
				if(clipRect.bottom > clipRect.top
					   && clipRect.right > clipRect.left)
				{
					cv.clipRect(clipRect, Op.REPLACE);
					restoreClip = true;
					restoreClip = drawText(fullMerged, cv, restoreClip);
					cv.clipRect(clipBounds, Op.REPLACE);
				}
				else
					cv.clipRect(clipBounds, Op.REPLACE);
			}
		}
	}

	/**
	 * May return the shortened numeric text that drawText left in styledText.
	 */
	@Override
	public CharSequence getText()
	{
		return styledText;
	}
	
	/**
	 * Records the width, then measures the text on one line with a new black anti-aliased paint;
	 * italic text gets half the first character's width added. The layout is only as wide as the
	 * text, not the cell, so drawText places it, and the alignment chosen here only affects how
	 * wrapped lines sit against each other.
	 */
	protected final void buildLayout(Rect bounds)
	{
		layoutWidth = bounds.width();
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		int textWidth = (int)Math.ceil(Layout.getDesiredWidth(styledText, textPaint));
		if(italic && styledText.length() > 0)
		{
			// Measured text width is less than required.
			textWidth += (int)Layout.getDesiredWidth(styledText, 0, 1, textPaint) / 2;
		}
		indent = 0;
		boolean shrinkIndent = false;
		// In the isFillOrJustify case, a cell with big() 0 and biz() true keeps its full text
		// width; any other cell is capped at the cell width. Without a cell, the indent is
		// subtracted later instead.
		if(this.isFillOrJustify())
		{
			if(cell != null)
			{
				if(cell.big() == 0 && cell.biz())
				{
				}
				else
				{
					textWidth = Math.min(bounds.width(), textWidth);
				}
			}
			else
			{
				shrinkIndent = true;
			}
		}
		if(textWidth < 0)
			textWidth = 0;

		Alignment alignment = Alignment.ALIGN_NORMAL;
		short halign = al.m(topStyle);
		if(halign == 0)
		{
			String format = topStyle.biC();
			if((format.compareTo("@") == 0)
					|| (format.compareToIgnoreCase("TEXT") == 0))
			{
				halign = 1;
			}
			else
			{
				int cellType = cell.big();
				if(cellType == 2)  // Formula.
				{
					cellType = cell.bix();
				}
				switch(cellType)
				{
					case 0:  // Numeric.
						halign = 3;  // Right.
						break;
					case 4:  // Boolean.
						halign = 2;  // Center.
						break;
					default:
						halign = 1;  // Left.
						break;
				}
			}
		}
		if(halign == 2 || halign == 6)
			alignment = Alignment.ALIGN_CENTER;
		else if(halign == 3)
			alignment = Alignment.ALIGN_OPPOSITE;

		short inden = al.q(topStyle);
		if(inden > 0)
		{
			inden *= 3;
			indent = inden * indentUnit;
			if(shrinkIndent)
			{
				// For example, a width of 100 with an indent of 24 gives 76; any result below 4 is
				// raised to 4.
				textWidth = (int)(textWidth - indent);
				if(textWidth < 4)
					textWidth = 4;
			}
		}
		layout = new StaticLayout(styledText, textPaint, textWidth, alignment, 1f, 0f, false);
	}
	
	public void setIndentUnit(float indentUnit)
	{
		this.indentUnit = indentUnit;
	}
	
	/**
	 * True for horizontal alignment 5 or 7, or when al.n(topStyle) is true.
	 */
	protected final boolean isFillOrJustify()
	{
		short halign = al.m(topStyle);
		if(halign == 5 || halign == 7 || al.n(topStyle))
			return true;
		else
			return false;
	}
	
	/**
	 * The base font covers the whole string first. Each run then covers from its own start to the
	 * next run's start, and the last run reaches the end: runs at 0 and 5 in a 12-character string
	 * give [0,5) and [5,12).
	 */
	protected SpannableStringBuilder buildRichText(ae text, an book, ColumnModel columnModel)
	{
		SpannableStringBuilder styledText = new SpannableStringBuilder(text.getString());
		if(topStyle != null)
		{
			x font = al.a(topStyle, book);
			applyCellFont(styledText, 0, styledText.length(), font, columnModel);
		}
		else
		{
			styledText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, styledText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// With zero runs, only the base styling remains.
		int runLength = text.blu();
		for(int idx = 0; idx < runLength; idx++)
		{
			x font = book.dK(text.FB(idx));
			int spanStart = text.FA(idx);
			int spanEnd;
			if(idx < runLength - 1)
				spanEnd = text.FA(idx + 1);
			else
				spanEnd = styledText.length();
			applyCellFont(styledText, spanStart, spanEnd, font, columnModel);
		}
		return styledText;
	}
}
