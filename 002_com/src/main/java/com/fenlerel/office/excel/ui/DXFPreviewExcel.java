/*
 * Draws a preview of one spreadsheet cell styled by the dxf object: a white background, optional
 * gray gridlines inset by a margin, a fill, up to four styled borders, and the sample text with
 * spans for font, color, underline and strikethrough. setDXF and resizes call refresh, which
 * builds styledText, reads the drawing rect and margin, and builds a StaticLayout. onDraw
 * refreshes bounds and margin, builds a missing layout, and paints in layers before translating
 * the canvas to place the text. The fields bounds, margin, styledText, layout and one Paint are
 * shared by all of these steps. Exceptions during refresh and drawing are caught and dropped.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.excel.border.BorderPainter;

public class DXFPreviewExcel extends View {

    /**
     * Text carrying the spans from applySpans, with the StaticLayout built from it on the next
     * line. Both are null while no dxf is set, and onDraw rebuilds layout only when it is null.
     */
    SpannableStringBuilder styledText = null;
    Layout layout = null;
    TextPaint textPaint = null;
    /**
     * Shared by the background, grid, fill and border methods. Each sets its own style and color,
     * and the grid and border methods restore the stroke width afterwards.
     */
    Paint paint = new Paint();

    private String _text = "Preview";
    private Rect bounds = new Rect();

    private org.apache.poi.hssf.usermodel.f.a dxf = null;

    /**
     * Set to the display's scaledDensity in the constructor and used only to scale the font size
     * in applySpans.
     */
    private double scaleFactor = 1.;

    /**
     * Inset between the view edge and the drawn cell, recomputed as one eighth of the drawing
     * height.
     */
    private int margin = 10;

    public boolean showBorder = true;

    public DXFPreviewExcel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleFactor(context);
        VersionCompatibilityUtils.getInstance().setLayerType(this, View.LAYER_TYPE_SOFTWARE);
    }

    /**
     * @param text
     *            The _text to set.
     */
    public void setText(String text) {
        // Only the styled text is rebuilt here. The existing layout keeps the old text until
        // refresh, a size change, or a null layout in onDraw runs buildLayout.
        this._text = text;
        buildText();
    }

    private void buildText() {
        styledText = buildStyledText();
    }

    public void setDXF(org.apache.poi.hssf.usermodel.f.a dxf) {
        this.dxf = dxf;
        refresh();
    }

    private void computeMargin() {
    	// Example: a 96 px tall view gives 96 >> 3 = 12.
    	margin = bounds.height() >> 3;
    }
    
    public void refresh() {
    	// Order matters because buildLayout reads styledText, bounds and margin, so all three are
    	// refreshed first. A failure is swallowed and skips the repaint request.
    	try {
            buildText();
            getDrawingRect(bounds);
            computeMargin();
            buildLayout();
            postInvalidate();
    	} catch (Throwable e) {
    	}
    }

    protected void drawBackground(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds, paint);
    }
    
    protected void drawGrid(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFCFCFCF);
        float width = paint.getStrokeWidth();
        // The stroke width is saved above and restored below so that the 2 px setting does not
        // carry into the fill and border drawing that share paint.
        paint.setStrokeWidth(2);
        // Four lines at the margin inset cross the whole view, like neighbouring gridlines around
        // the previewed cell. The bottom and right ones sit one pixel further in, matching the
        // border lines drawn over them.
        canvas.drawLine(bounds.left, bounds.bottom - margin - 1, bounds.right, bounds.bottom - margin - 1, paint);
        canvas.drawLine(bounds.left + margin, bounds.top, bounds.left + margin, bounds.bottom, paint);
        canvas.drawLine(bounds.right - margin - 1, bounds.top, bounds.right - margin - 1, bounds.bottom, paint);
        canvas.drawLine(bounds.left, bounds.top + margin, bounds.right, bounds.top + margin, paint);
        paint.setStrokeWidth(width);
    }
    
    protected void drawFill(Canvas canvas) {
    	// Nothing is filled without a dxf or without bYD. Otherwise bYD._color fills the area
    	// inside the margin.
    	if (dxf == null || dxf.bYD == null)
    		return;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(dxf.bYD._color);
        canvas.drawRect(bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.bottom - margin, paint);
    }

    protected void drawBottomBorder(Canvas canvas) {
    	// This side is drawn only when both fxl and fxp are set, and each side has the same
    	// two-flag test with its own fields. bPd and fxh reach BorderPainter.drawStyledLine
    	// unchanged apart from the short cast.
    	if (!dxf.bYC.fxl || !dxf.bYC.fxp)
    		return;
       	float width = paint.getStrokeWidth();
       	paint.setStrokeWidth(2);
    	BorderPainter bp = BorderPainter.getInstance();
        bp.drawStyledLine(canvas, paint, bounds.left + margin, bounds.bottom - margin - 1, bounds.right - margin, bounds.bottom - margin - 1,
        		dxf.bYC.bPd, (short) dxf.bYC.fxh);
       	paint.setStrokeWidth(width);
    }

    protected void drawLeftBorder(Canvas canvas) {
    	if (!dxf.bYC.fxm || !dxf.bYC.fxq)
    		return;
       	float width = paint.getStrokeWidth();
       	paint.setStrokeWidth(2);
    	BorderPainter bp = BorderPainter.getInstance();
        bp.drawStyledLine(canvas, paint, bounds.left + margin, bounds.top + margin, bounds.left + margin, bounds.bottom - margin,
        		dxf.bYC.bPf, (short) dxf.bYC.fxi);
       	paint.setStrokeWidth(width);
    }

    protected void drawRightBorder(Canvas canvas) {
    	if (!dxf.bYC.fxn || !dxf.bYC.fxr)
    		return;
       	float width = paint.getStrokeWidth();
       	paint.setStrokeWidth(2);
    	BorderPainter bp = BorderPainter.getInstance();
        bp.drawStyledLine(canvas, paint, bounds.right - margin - 1, bounds.top + margin, bounds.right - margin - 1, bounds.bottom - margin,
        		dxf.bYC.bPh, (short) dxf.bYC.fxj);
       	paint.setStrokeWidth(width);
   }
    
    protected void drawTopBorder(Canvas canvas) {
    	if (!dxf.bYC.fxk || !dxf.bYC.fxo)
    		return;
       	float width = paint.getStrokeWidth();
       	paint.setStrokeWidth(2);
    	BorderPainter bp = BorderPainter.getInstance();
        bp.drawStyledLine(canvas, paint, bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.top + margin,
        		dxf.bYC.bPb, (short) dxf.bYC.fxg);
       	paint.setStrokeWidth(width);
    }

    protected void drawBorders(Canvas canvas) {
    	// Sides are drawn bottom, left, right, top, so where lines meet at a corner the later side
    	// paints over the earlier one.
    	if (dxf == null || dxf.bYC == null)
    		return;
        paint.setStyle(Paint.Style.STROKE);
        drawBottomBorder(canvas);
        drawLeftBorder(canvas);
        drawRightBorder(canvas);
        drawTopBorder(canvas);
    }

    /**
     * Returns the x at which the layout is drawn. buildLayout makes the layout at least as wide as
     * the area inside the margins and aligns the text within it, so for short text every branch
     * yields bounds.left + margin. The branches differ only for wider text. Example: width 200,
     * margin 10 and a 251 px layout, centered, give ((200 - 20 - 251) >> 1) + 10 = -36 + 10 = -26.
     */
    private int getHorizontalAlignmentX() {
    	if (dxf == null || dxf.bYB == null || !dxf.bYB.fxf) {
        	return ((bounds.width() - (margin << 1) - layout.getWidth()) >> 1) + bounds.left + margin;
    	}
    	int align = dxf.bYB.fxd;
    	switch (align) {
    	case 0: { // left
        	return bounds.left + margin;
        }

    	case 1: { // right
        	return bounds.right - margin - layout.getWidth();
        }
    	
    	default:{
    		return ((bounds.width() - (margin << 1) - layout.getWidth()) >> 1) + bounds.left + margin;
    	}
    	}
    }
    
    /**
     * The layout height is just the text height, so these branches do move the text. Example: a
     * height of 100 gives margin 12. A 30 px layout is then placed at top + 35 when centered ((100
     * - 24 - 30) >> 1 = 23, plus 12), at top + 12 for top, and at top + 100 - 12 - 30 = top + 58
     * for bottom.
     */
    private int getVerticalAlignmentY() {
    	if (dxf == null || dxf.bYB == null || !dxf.bYB.fxe) {
        	return ((bounds.height() - (margin << 1) - layout.getHeight()) >> 1) + bounds.top + margin;
    	}
    	int align = dxf.bYB.fxc;
    	switch (align) {
    	case 0: { // top
        	return bounds.top + margin;
        }

    	case 1: { // bottom
        	return bounds.bottom - margin - layout.getHeight();
        }
    	
    	default:{
    		return ((bounds.height() - (margin << 1) - layout.getHeight()) >> 1) + bounds.top + margin;
    	}
    	}
    }
    
    protected void onDraw(Canvas canvas) {
    	try {
            super.onDraw(canvas);
            
            // bounds and margin are refreshed on every draw because onMeasure uses bounds as
            // scratch space for text measurement.
            getDrawingRect(bounds);
            computeMargin();
            if(layout == null)
                buildLayout();
            // The save and clip keep painting inside the drawing rect, and restoreToCount below
            // undoes both along with the translation.
            int saveState = canvas.save();
            canvas.clipRect(bounds, Region.Op.INTERSECT);
            drawBackground(canvas);
            if (showBorder)
            	drawGrid(canvas);
            // The call order sets the layering: background, grid, fill, borders, then text on top.
            drawFill(canvas);
            drawBorders(canvas);
            int align_x = getHorizontalAlignmentX() ;
            int align_y = getVerticalAlignmentY();
            canvas.translate(align_x, align_y);
            layout.draw(canvas);
            canvas.translate(-align_x, -align_y);
            canvas.restoreToCount(saveState);
    	} catch (Throwable e) {
    		
    	}
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    protected SpannableStringBuilder buildStyledText() {
    	// Returns null without a dxf and also when span setup throws. In both cases buildLayout
    	// then leaves layout null.
    	if (dxf != null) {
            try {
                SpannableStringBuilder result = new SpannableStringBuilder(
                    _text);
                applySpans(result, 0, result.length());
                return result;
            } catch (Throwable e) {

            }
        }
        return null;
    }

    protected void applySpans(SpannableStringBuilder span, int start, int end){
        // Each property applies only when its flag in bYE is set together with its value field.
        // Without bYE the text is upright, non-bold Arial at the default size in opaque black.
        boolean exists = dxf != null && dxf.bYE != null;
        int style = exists && dxf.bYE.fxw && dxf.bYE._italic ? Typeface.ITALIC : 0;
        style = style | (exists && dxf.bYE.fxv && dxf.bYE.eng ? Typeface.BOLD : 0);
        String fontFamily = "Arial";
        // The size in pixels is 2 × points × scaleFactor, and an unset or non-positive fxs falls
        // back to 11. Example: fxs 12 with scaledDensity 1.5 gives 2 × 12 × 1.5 = 36.
        short size = (short) (2 * (exists && dxf.bYE.fxz && dxf.bYE.fxs > 0? (short) dxf.bYE.fxs: 11) * scaleFactor); // represents 11 in Excel
        TextAppearanceSpan tas = new TextAppearanceSpan(fontFamily, style, size, null, null);
        span.setSpan(tas, start, end, 0);
        
        ForegroundColorSpan fgcs = new ForegroundColorSpan(exists && dxf.bYE.fxA? dxf.bYE._color : 0xff000000);
        span.setSpan(fgcs, start, end, 0);
        
        if (exists && dxf.bYE.fxx && dxf.bYE.fxt) {
            UnderlineSpan us = new UnderlineSpan();
            span.setSpan(us, start, end, 0);
        }
        
        if (exists && dxf.bYE.fxy && dxf.bYE.fxu) {
            StrikethroughSpan us = new StrikethroughSpan();
            span.setSpan(us, start, end, 0);
        }
    }

    private void ensurePaint() {
        // Created once and reused. The spans set the visible font and color, and Layout measures
        // the text with those spans applied.
        if(textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFF000000);
        }
    }

    protected void buildLayout() {
    	try {
            ensurePaint();
            
            // Cleared first so that an early return or a caught failure leaves layout null instead
            // of stale.
            layout = null;
            if(styledText == null) {
                buildText();
                if(styledText == null)
                    return;
            }
            float desiredWidth = Layout.getDesiredWidth(styledText, textPaint);
            boolean exists = dxf != null && dxf.bYE != null;
            // Italic text leans past its measured advance, so half the width of the first
            // character is added. Example: 100 px of text whose first character is 8 px wide gives
            // 104, and then a line width of 105.
            if (exists && dxf.bYE.fxw && dxf.bYE._italic) {
                try {
            desiredWidth = desiredWidth  + 
            		(styledText.length() > 0? Layout.getDesiredWidth(styledText, 0, 1, textPaint): 0)
            		 / (float) 2.;
                } catch (Throwable e) {
                }
            }
        
            int linewidth = (int)desiredWidth + 1 ; //one more width to avoid problems with decimals
            
            // The line is at least as wide as the area inside both margins, so alignment happens
            // within the StaticLayout. Longer text keeps its own width and fits on one line. The
            // result is clamped to zero for views narrower than two margins.
            linewidth = Math.max(linewidth, bounds.width() - (margin << 1));
            linewidth = Math.max(linewidth, 0);
            
            // Only fxf with fxd set to 0 or 1 changes the alignment. Every other value stays
            // centered, matching getHorizontalAlignmentX.
            Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_CENTER;
        	if (dxf != null && dxf.bYB != null && dxf.bYB.fxf) {
        		int align = dxf.bYB.fxd;
        		switch (align) {
        		case 0: { // left
        			layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
        			break;
        		}
        		case 1: { // right
        			layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        			break;
        		}
        		}
        	}
        
            // A spacing multiplier of 1 with 0 extra keeps the font's natural line height, and
            // includepad false drops the extra top and bottom padding.
            layout = new StaticLayout(styledText,  textPaint,
                linewidth, layoutAlignment, 1,
                0, false);
    	} catch (Throwable e) {
    		layout = null;
    	}
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	try {
            ensurePaint();
            // Measurement uses 2 × fxs without the fxz check or the scaleFactor used in
            // applySpans, and writes the text bounds into the shared bounds rect.
            short size = (short) (2*(dxf != null && dxf.bYE != null ? dxf.bYE.fxs : 11)); // represents 11 in Excel 
            textPaint.setTextSize(size);
            
            textPaint.getTextBounds(_text, 0, _text.length(), bounds);
            
            int textHeight = bounds.height() + getPaddingTop()  + getPaddingBottom();
            int textWidth = bounds.width() + getPaddingLeft() + getPaddingRight();
            
            int w;
            int h;
            
            // AT_MOST caps the padded text size at the parent's limit, EXACTLY takes the parent's
            // size, and UNSPECIFIED uses the text size. Height follows the same rule.
            int specModePadding = MeasureSpec.getMode(widthMeasureSpec);
            if (specModePadding == MeasureSpec.AT_MOST) {
                w = Math.min(textWidth, MeasureSpec.getSize(widthMeasureSpec));
            } else if (specModePadding == MeasureSpec.EXACTLY) {
                w = MeasureSpec.getSize(widthMeasureSpec);
            } else {
                w = textWidth;
            }
            
            specModePadding = MeasureSpec.getMode(heightMeasureSpec);
            if (specModePadding == MeasureSpec.AT_MOST) {
                h = Math.min(textHeight, MeasureSpec.getSize(heightMeasureSpec));
            } else if (specModePadding == MeasureSpec.EXACTLY) {
                h = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                h = textHeight;
            }
            
            setMeasuredDimension(w, h);
    	} catch (Throwable e) {
    		
    	}
    }
    
    private void setScaleFactor(Context context){
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // scaledDensity includes the user's font-size setting, so the preview text grows with it.
        scaleFactor = metrics.scaledDensity;
    }
}
