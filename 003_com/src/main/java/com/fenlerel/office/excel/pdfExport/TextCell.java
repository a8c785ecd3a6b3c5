/*
 * Draws a cell's text onto the export drawer on top of the border and background that
 * PdfBorderRenderer paints. setText and setRichText store the string and configure a TextPaint
 * from the style's font. draw then places the text by horizontal and vertical alignment, or passes
 * it to drawWrappedText when needsLayout says so. In a merged region only the top-left cell draws
 * text, spanning the whole region through drawClipped when a pane view is given. The drawer state
 * is saved and restored around each text draw so clips do not carry over to other cells.
 */
package com.fenlerel.office.excel.pdfExport;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.x;

public class TextCell extends PdfBorderRenderer
{
	// Maps a cell's horizontal alignment to the alignment code used for wrapped text.
	private static int toHorizontalAlignment(int hal)
	{
		// Center and center-across (2, 6) become 1, right (3) becomes 2, and every other code,
		// including left, justify and distributed, becomes 0.
		int a;
		switch (hal)
		{
		case 2: case 6:
			a = 1;
			break;
		case 3:
			a = 2;
			break;
		default:
			a = 0;
		}
		
		return a;
	}
	
	
	private String _text = null;
	
	/**
	 * Reused across draws so measuring does not allocate a Rect per cell.
	 */
	private Rect textBounds = null;
	
	/**
	 * Created or reset whenever non-null text is stored, so it always exists by the time drawText
	 * gets past its null-text check.
	 */
	TextPaint textPaint = null;
	
	@Override
	public void draw(Canvas canvas, Paint pBGPaint, Rect rect, TableView paneView)
	{
		// Without a drawer neither the decoration nor the text is drawn.
		if(drawer == null)
			return;
		//draw decoration
		super.draw(canvas, pBGPaint, rect, paneView);

		if (mergedRegion != null)
		{
			if (cell == null)
				return;

			int row = cell.bie();
			int col = cell.bif();
			// Cells inside a merged region other than its first row and column draw only their
			// decoration.
			if (row != mergedRegion.aXz() || col != mergedRegion.aWD())
				return;
			
			if (paneView != null)
			{
				drawClipped(canvas, pBGPaint, rect, paneView);
				return;
			}
						
		}
			
		int saveCount = drawer.save();
					
		//draw text
		drawText(rect, canvas);
							
		drawer.restoreToCount(saveCount);
	}
	
	protected void drawText(Rect rect, Canvas canvas)
	{
		if (_text == null)
			return;
		
		int length = _text.length();
		if (length < 1)
			return;
		
		float x = rect.left;
		float y = rect.top;
		
		int horzAlign = 0;
		
		// Alignment 0 means unspecified; a text number format ("@" or "TEXT") turns it into left
		// (1) before the value-type default below is considered.
		if (topStyle != null)
		{
			horzAlign = al.m(topStyle);
			if (horzAlign == 0)
			{
				String afString = topStyle.biC();
				if (afString.compareTo("@") == 0 || afString.compareToIgnoreCase("TEXT") == 0)
					horzAlign = 1;
			}
		}
		
		// If horizontal alignment is unspecified, it depends
		// on the type of the cell's value.
		if (horzAlign == 0)
		{
			int cellType = cell.big();
			if(cellType == 2)
			{
				cellType = cell.bix();
			}
			
			// The defaults are strings left, numbers right, booleans centered, and anything else
			// left.
			switch (cellType)
			{
			case 1:
				horzAlign = 1;
				break;
				
			case 0:
				horzAlign = 3;
				break;
				
			case 4:
				horzAlign = 2;
				break;
				
			default:
				horzAlign = 1;
			}
		}
		
		if (textBounds == null)
		{
			textBounds = new Rect();
		}
		
		textPaint.getTextBounds(_text, 0, length, textBounds);


		// The indent level is converted to pixels using the average character width, with integer
		// division: bounds 120 pixels wide over 10 characters with indent 2 give 120 / 10 * 2 =
		// 24.
		int hIndent = al.q(topStyle);
		if(hIndent > 0)
		{
			if (length > 0)
				hIndent = textBounds.width() / length * hIndent;
		}
		
		switch (horzAlign)
		{
		case 1: // left
			{
				x = rect.left + hIndent;
				break;
			}
		case 2: // center
		case 6: // center across selection
			{
				// For rect 0..100 and ink bounds 2..42, x = (100 - 44) / 2 = 28, so the ink spans
				// 30..70 around the center at 50.
				x = rect.left + rect.right - textBounds.left - textBounds.right;
				x *= .5;
				break;
			}
		case 3: // right
			{
				x = rect.right - textBounds.left - textBounds.right - hIndent;
				break;
			}
		case 5: // justify
		case 7: // distributed
			{
				// x stays at rect.left; needsLayout routes these alignments to drawWrappedText
				// unless the cell is numeric and biz() holds.
				break;
			}
		case 4: // fill
			{
				// Fill draws the text once from rect.left, clipped to the cell, without repeating
				// it.
				drawer.clipRect(rect, Region.Op.INTERSECT);
				break;
			}
		default:
			break;
		}
		
		int valign = al.o(topStyle);
		switch (valign)
		{
		case 0: // top
			{
				// Ascent is negative, so subtracting it puts the baseline one ascent below the top
				// edge.
				y = rect.top - textPaint.ascent();
				break;
			}
		case 1: // center
			{
				// With top 0, bottom 40, ascent -12 and descent 4, fullHeight is -8 and y = (40 +
				// 8) / 2 = 24, so the ink spans 12..28 around 20.
				float fullHeight = textPaint.ascent() + textPaint.descent();
				
				y = rect.top + rect.bottom - fullHeight;
				y *= .5;
				
				break;
			}
		default:
			{
				y = rect.bottom - textPaint.descent();
				break;
			}
		}

		if (needsLayout())
		{
			int align = toHorizontalAlignment(horzAlign);
			drawer.drawWrappedText(_text, rect, align, textPaint);
		}
		else
		{
			// Underline and strikethrough are drawn as explicit lines across the measured ink
			// width, from x plus the left bound.
			drawer.drawText(_text, x, y, textPaint);

			float x0 = x + textBounds.left;
			float x1 = x + textBounds.width() + textBounds.left;

			if (textPaint.isUnderlineText())
			{
				// Half the descent below the baseline; the strike line below sits a quarter of the
				// (negative) ascent above it.
				float underlineY = y + textPaint.descent() * .5f;
				drawer.drawLine(x0, underlineY, x1, underlineY, textPaint);
			}
			if (textPaint.isStrikeThruText())
			{
				float lineY = y + textPaint.ascent() * .25f;
				drawer.drawLine(x0, lineY, x1, lineY, textPaint);
			}
		}
	}
	
	/**
	 * The sheet view calls update before this, and the font is read from topStyle and workbook as
	 * they stand at this call. A null text returns before the paint is touched, and drawText then
	 * skips the cell.
	 */
	public void setText(String parent, an book, ColumnModel colModel)
	{
		_text = parent;
		
		if (_text == null)
			return;
		
		if (textPaint == null)
		{
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		}
		else
		{
			// Reset clears the previous cell's font settings so attributes such as underline do
			// not carry over when the renderer is reused.
			textPaint.reset();
		}
		
		if (topStyle != null)
		{
			x font = al.a(topStyle, book);
			applyFont(font, colModel);
		}
		else
		{
			textPaint.setColor(Color.BLACK);
		}
	}
	
	/**
	 * Only the plain string of the rich text is kept; the whole cell is drawn with the style's
	 * single font.
	 */
	public void setRichText(ae rtString, an book, ColumnModel colModel)
	{
		if (rtString == null)
		{
			_text = null;
			return;
		}
		
		_text = rtString.getString();
		
		if (textPaint == null)
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		else
			textPaint.reset();
			
		if (topStyle != null)
		{
			x font = al.a(topStyle, book);
			applyFont(font, colModel);
		}
		else
		{
			textPaint.setColor(Color.BLACK);
		}
	}
	
	protected final void applyFont(x font, ColumnModel colModel)
	{
		if (font == null)
			return;
		
		if (font.bkP())
		{
			textPaint.setTextSkewX(-.25f);
		}
		int weight = font.bkS();
		// Weights of 700 and above render bold, so 400 is normal and 700 is bold.
		textPaint.setFakeBoldText(weight >= 700 ? true : false);

		int color = i.a(workbook.dE(font.bkR()));
		textPaint.setColor(color);

		textPaint.setUnderlineText(font.aYY() != 0);
		textPaint.setStrikeThruText(font.bkQ());

		float px = colModel.scaleSize(font.bkO());
		textPaint.setTextSize(px);
		// The stroke width scales with the size, so a 28-pixel font gives a 2-pixel stroke for the
		// underline and strikethrough lines.
		textPaint.setStrokeWidth(px / 14f);
	}
	
	protected void drawClipped(Canvas canvas, Paint pBGPaint, Rect rect, TableView paneView)
	{
		Rect position = new Rect();
		
		int firstCol = mergedRegion.aWD();
		int firstRow = mergedRegion.aXz();
		int lastCol = mergedRegion.aWE();
		int lastRow = mergedRegion.aXA();
		
		// position is where the text is laid out across the whole merged region, and rect is the
		// clip. In this frozen branch the caller's Rect is written in place.
		if (paneView.isFrozen())
		{
			int frozenCol = paneView.getFrozenColCount();
			int frozenRow = paneView.getFrozenRowCount();
			
			position.left = paneView.getColumnScrollPosition(firstCol);
			position.top = paneView.getRowScrollPosition(firstRow);
			
			rect.left = position.left;
			rect.top = position.top;
			
			if (firstCol < frozenCol)
			{
				position.right = paneView.getColumnLeft(lastCol) + paneView.getRowInnerHeight(lastCol);
				rect.right = paneView.getColumnScrollPosition(lastCol) + paneView.getRowInnerHeight(lastCol);
			}
			else
			{
				position.right = paneView.getColumnScrollPosition(lastCol) + paneView.getRowInnerHeight(lastCol);
				rect.right = position.right;
			}
			
			if (firstRow < frozenRow)
			{						
				position.bottom = paneView.getRowTopOffset(lastRow) + paneView.getColumnInnerWidth(lastRow);
				rect.bottom = paneView.getRowScrollPosition(lastRow) + paneView.getColumnInnerWidth(lastRow);
			}
			else
			{
				position.bottom = paneView.getRowScrollPosition(lastRow) + paneView.getColumnInnerWidth(lastRow);
				rect.bottom = position.bottom;
			}
		}
		else
		{					
			position.left = paneView.getColumnScrollPosition(firstCol);
			position.top = paneView.getRowScrollPosition(firstRow);
			position.right = paneView.getColumnScrollPosition(lastCol) + paneView.getRowInnerHeight(lastCol);
			position.bottom = paneView.getRowScrollPosition(lastRow) + paneView.getColumnInnerWidth(lastRow);
			
			// Only the local reference is reassigned here, so the caller's Rect is left unchanged
			// and the clip equals the layout area.
			rect = position;
		}
		
		int saveCount = drawer.save();

		// REPLACE discards the current clip, letting the text run across the merged cells beyond
		// this cell's own bounds.
		drawer.clipRect(rect, Region.Op.REPLACE);

		drawText(position, canvas);

		drawer.restoreToCount(saveCount);
	}

	@Override
	public CharSequence getText() { return _text; }
	
	// Text is laid out (wrapped) for justified or distributed alignment or when wrapping is set.
	protected final boolean needsLayout()
	{
		boolean needed = false;

		// The raw type code is tested here, so formula cells count as non-numeric whatever their
		// cached result type.
		if (cell.big() != 0 || !cell.biz())
		{
			short hAlign = al.m(topStyle);
			if (hAlign == 5 || hAlign == 7 ||
				al.n(topStyle))
			{
				needed = true;
			}
		}

		return needed;
	}
}
