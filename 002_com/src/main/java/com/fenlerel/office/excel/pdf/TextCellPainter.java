/*
 * Paints a spreadsheet cell's text onto the inherited target canvas. setCellValue or setText
 * stores the string and rebuilds textPaint from the cell style's font, black when there is no
 * style, and updatePaint repeats that. draw skips all but one cell of a merged region, lays merged
 * text across the region when a TableView is given, and otherwise draws within the passed bounds.
 * drawText picks positions from the style and value type, then draws through drawTextInRect or as
 * one line with hand-drawn underline and strikethrough.
 */
package com.fenlerel.office.excel.pdf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.ab;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;

public class TextCellPainter extends ChartElement 
{

    /**
     * Null means nothing to draw; drawText also skips an empty string.
     */
    private String _text = null;

    private Rect textBounds = null;

    /**
     * Created once and reset on each text change, so flags from a previous font such as skew or
     * underline never carry over.
     */
    TextPaint textPaint = null;
    
    public void setCellValue(
        ah value, at workbook, 
        ScreenMetrics metrics)
    {
        if (value == null)
        {
            this._text = null;
        } 
        else 
        {
            _text = value.getString();
            if (textPaint == null)
            {
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            }
            else
            {
                textPaint.reset();    
            }
            if (cellStyle != null)
            {
                ab font = ao.a(cellStyle, workbook);
	            applyFont(font, metrics);
            }
            else
            {
                textPaint.setColor(Color.BLACK);
            } 
        }
    }

    public void setText(String value, at workbook,
            ScreenMetrics metrics)
    {
        this._text = value;
        if (_text != null)
        {
            if (textPaint == null)
            {
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            }
            else
            {
                textPaint.reset();    
            }
            if (cellStyle != null)
            {
                ab font = ao.a(cellStyle, workbook);
                applyFont(font, metrics);
            }
            else
            {
                textPaint.setColor(Color.BLACK);
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect boundsRect,
            TableView tableView)
    {
        // Nothing is drawn, not even the inherited part, until a target canvas is set.
        if (targetCanvas == null)
            return;
        super.draw(canvas, paint, boundsRect, tableView);
        
        if (mergedRegion != null)
        {
            if (cell == null)
                return;
            int row = cell.getRowIndex();
            int col = cell.getColumnIndex();
            // only the top-left cell of a merged region draws its text
            if (row != mergedRegion.bDa() || col != mergedRegion.bCd())
                return;
            
            // Without a TableView the top-left cell falls through and draws within its own bounds.
            if (tableView != null)
            {
                drawMerged(canvas, paint, boundsRect, tableView);
                return;
            }
        }
        
        int n = targetCanvas.save();
        drawText(boundsRect, canvas, paint);
        targetCanvas.restoreToCount(n);
    }



    /**
     * Builds mergeRect spanning the merged columns and rows, with bCd()/bCe() fed to the column
     * lookups and bDa()/bDb() to the row lookups, then draws text laid out in mergeRect but
     * clipped to boundsRect.
     */
    protected void drawMerged(Canvas canvas, Paint paint, Rect boundsRect,
        TableView tableView)
    {
        Rect mergeRect = new Rect();
        int bCd2 = mergedRegion.bCd();
        int bDa2 = mergedRegion.bDa();
        int bCe2 = mergedRegion.bCe();
        int bDb2 = mergedRegion.bDb();
        if (tableView.hasFrozenPanes())
        {
            int freezeCol = tableView.getFreezeCol();
            int freezeRow = tableView.getFreezeRow();
            
            mergeRect.left = tableView.getColumnLeft(bCd2);
            mergeRect.top = tableView.getRowTop(bDa2);


            // These writes change the caller's boundsRect; the unfrozen branch below only
            // reassigns the local variable.
            boundsRect.left = mergeRect.left;
            boundsRect.top = mergeRect.top;
            // For a region starting in the frozen columns, the text's right edge comes from the
            // unscrolled column position while the clip uses the current position; the rows below
            // follow the same rule.
            if (bCd2 < freezeCol)
            {
                mergeRect.right = tableView.getUnscrolledColumnLeft(bCe2) + tableView.getColumnWidth(bCe2);
                boundsRect.right = tableView.getColumnLeft(bCe2) + tableView.getColumnWidth(bCe2);
            }
            else
            {
                mergeRect.right = tableView.getColumnLeft(bCe2) + tableView.getColumnWidth(bCe2);
                boundsRect.right = mergeRect.right;
            }
            if (bDa2 < freezeRow)
            {
                mergeRect.bottom = tableView.getUnscrolledRowTop(bDb2) + tableView.getRowHeight(bDb2);
                boundsRect.bottom = tableView.getRowTop(bDb2) + tableView.getRowHeight(bDb2);
            }
            else
            {
                mergeRect.bottom = tableView.getRowTop(bDb2) + tableView.getRowHeight(bDb2);
                boundsRect.bottom = mergeRect.bottom;
            }
        }
        else
        {
            mergeRect.left = tableView.getColumnLeft(bCd2);
            mergeRect.top = tableView.getRowTop(bDa2);
            mergeRect.right = tableView.getColumnLeft(bCe2) + tableView.getColumnWidth(bCe2);
            mergeRect.bottom = tableView.getRowTop(bDb2) + tableView.getRowHeight(bDb2);
            
            boundsRect = mergeRect;
        }
    
        int n = targetCanvas.save();
        // REPLACE discards any earlier clip so merged text can extend past the anchor cell;
        // restoreToCount brings the old clip back.
        targetCanvas.clipRect(boundsRect, Region.Op.REPLACE);
        drawText(mergeRect, canvas, paint);
        targetCanvas.restoreToCount(n);
    }

    protected void drawText(Rect boundsRect, Canvas canvas, Paint paint)
    {
        if (_text == null || _text.length() < 1)
            return;

        int len = _text.length();
        float x = boundsRect.left;
        float y;

        // horizontal alignment of the style, 0 means general
        short alignment;
        if (cellStyle != null)
        {
            // A style with bNS() set gets its background filled before the text.
            if (cellStyle.bNS())
            {
                fillRect(canvas, boundsRect, paint);
            }
            alignment = ao.n(cellStyle);
        
            if (alignment == 0)
            {
                String formatString = cellStyle.bNF();
                // text formats are left aligned
                if (formatString.compareTo("@") == 0
                    || formatString.compareToIgnoreCase("TEXT") == 0)
                {
                    alignment = 1;
                }
            }
        }
        else
        {
            alignment = 0;
        }
        
        // A bOE() of 2 is replaced by bOW(), so the choice below uses that type instead.
        int valueType = cell.bOE();
        if (valueType == 2)
        {
        		valueType = cell.bOW();
        }

        // 1 = left, 2 = center, 3 = right
        int hAlign = 1;
        
        // Example: general alignment with value type 0 gives hAlign 3 (right), type 4 gives 2
        // (center), anything else stays 1.
        if (alignment == 0) 
        {   
            switch (valueType)
            {
                case 0:
                    hAlign = 3;
                    break;
                case 4:
                    hAlign = 2;
                    break;
                default:
                    break;
            }
        }
        else
        {
            hAlign = alignment;
        } 

        if (textBounds == null)
        	textBounds = new Rect();
        
        textPaint.getTextBounds(_text, 0, len, textBounds);
        
        // indent level is given in average character widths
        int leftIndent = 0;
        // Example: a text 60 px wide with 6 characters and level 2 gives 60 / 6 * 2 = 20 px;
        // integer division truncates, so 65 px also gives 20. Levels of zero or less are used
        // directly as pixels.
        short indentLevel = ao.r(cellStyle);
        if (indentLevel > 0)
        {
            if (len > 0)
            {
                leftIndent = textBounds.width() / len * indentLevel;
            }
        }
        else
        {
        	leftIndent = indentLevel;
        }
       
        
        switch (hAlign)
        {
            case 1:
            {
            	x = boundsRect.left + leftIndent;
                break;
            }

            case 2:
            case 6:
            {
                // Centers the ink box: bounds 0..100 with text bounds 2..42 give (100 - 44) * 0.5
                // = 28.
                x = ((float) (boundsRect.left + boundsRect.right) 
                		- (textBounds.left + textBounds.right)) * 0.5f;
                break;
            }

            case 3:
            {
                // Right-aligns with the indent as a right margin: bounds right 100, text bounds
                // 2..42 and indent 0 give x = 100 - 2 - 42 = 56.
                x = boundsRect.right - textBounds.left - textBounds.right
                	- leftIndent;
                break;
            }

            case 4:
            {
                // Alignment 4 leaves x at the left edge and only clips to the bounds; the caller's
                // restoreToCount removes this clip.
                targetCanvas.clipRect(boundsRect, Region.Op.INTERSECT);
                break;
            }

            default:
            {
                break;
            }

        }

        // Baseline position: 0 puts the ascent at the top, 1 centers ascent-to-descent in the
        // bounds, anything else sits the descent on the bottom.
        switch (ao.p(cellStyle))
        {
            case 0:
            {
                y = boundsRect.top - textPaint.ascent();
                break;
            }

            case 1:
            {
                // Example: top 0, bottom 40, ascent -20 and descent 6 give (40 - (-14)) * 0.5 =
                // 27.
                y = (boundsRect.top + boundsRect.bottom 
                	- (textPaint.ascent() 
                	+ textPaint.descent())) * 0.5f;
                break;
            }

            default:
            {
                y = boundsRect.bottom - textPaint.descent();
            }

        }

        // drawTextInRect gets only the bounds and a Paint.Align ordinal, so x, y and the indent
        // are not used on this path.
        if (needsAlignedDraw())
        {
        	int titleAlign = toAlignment(hAlign); 
        	targetCanvas.drawTextInRect(_text, 
        			boundsRect, 
        			titleAlign, 
        			textPaint);
        }
        else
		{   
            targetCanvas.drawText(_text, x, y, textPaint);
        	{
        		float xb = textBounds.left + x;
        		float xe = x
        			+ textBounds.width() + textBounds.left;
        		
        		boolean underline = textPaint.isUnderlineText();
        		if (underline)
        		{
        			// Half the descent below the baseline; descent 6 puts the underline 3 px down.
        			float lineY = y + textPaint.descent() * 0.5f;
        			targetCanvas.drawLine(xb, lineY, xe, lineY, textPaint);
        		}

        		boolean strikeThru = textPaint.isStrikeThruText();
        		if (strikeThru)
        		{
        			float lineY = y + textPaint.ascent() * 0.25f;
        			targetCanvas.drawLine(xb, lineY, xe, lineY, textPaint);
        		}
        	}
		}
    }



	protected final void applyFont(ab font, ScreenMetrics metrics)
    {
        if (font != null)
        {
            if (font.bRb())
            {
                textPaint.setTextSkewX(-0.25f);
            }
            
            // Weights of 700 and above count as bold, rendered with fake bold rather than a bold
            // typeface.
            boolean bold = font.bRe() >= 700;
            textPaint.setFakeBoldText(bold);
            
            int color = org.apache.poi.hssf.b.i.a(palette.dI(font.bRd()));
            textPaint.setColor(color);

            boolean underline = font.bEB() != 0;
            textPaint.setUnderlineText(underline);
            boolean strikeThru = font.bRc();
            textPaint.setStrikeThruText(strikeThru);
            float textSize = metrics.getTextSize(font.bRa());
            textPaint
                    .setTextSize(textSize);
            // Stroke width scales with size so the hand-drawn underline and strikethrough lines,
            // which use this paint, stay proportional: size 28 gives 2.
            textPaint.setStrokeWidth(textSize / 14.0f);
        }
    }

    @Override
    public CharSequence getText()
    {
        return _text;
    }

    protected final boolean needsAlignedDraw()
    {
        boolean ret = false;
        if (cell.bOE() != 0 || !cell.bOY())
        {
            short alignment = ao.n(cellStyle);
            // justified (5), distributed (7) or wrapped text
            if (alignment == 5 
            	|| alignment == 7
            	|| ao.o(cellStyle))
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Converts hAlign to a Paint.Align ordinal: 2 and 6 give CENTER, 3 gives RIGHT, any other
     * value LEFT.
     */
    private static int toAlignment(int hAlign)
    {
    	int alignment = 0;
        switch (hAlign)
		{
		case 2:
		case 6:
			alignment = Paint.Align.CENTER.ordinal();
			break;
		case 3:
			alignment = Paint.Align.RIGHT.ordinal();
			break;
		default:
			alignment = Paint.Align.LEFT.ordinal();
			break;
		}
		return alignment;
    }

    
	@Override
	public void updatePaint(at workbook,
            ScreenMetrics metrics)
	{
		if (_text != null)
		{
			setText(_text.toString(), workbook, metrics);
		}
	}
    
}
