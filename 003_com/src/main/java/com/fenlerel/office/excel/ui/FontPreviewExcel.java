/*
 * Draws a text sample styled from a font description object, centered on a solid background.
 * Setting the text, description or color calls refresh, which rebuilds the spans, reads the view's
 * drawing rect and builds a one-line StaticLayout. onDraw then paints the background and
 * translates the canvas to center that layout. The background color alone only triggers a repaint
 * because it is not part of the layout. Exceptions during drawing and span building are caught and
 * end that step silently.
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
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class FontPreviewExcel extends View {

    SpannableStringBuilder styledText = null;
    Layout layout = null;
    TextPaint textPaint = null;
    Paint bgPaint = new Paint();

    private String _text = "Preview";
    private Rect bounds = new Rect();

    /**
     * Null until setFontDescription is called, and while it is null no styled text or layout is
     * built.
     */
    private org.apache.poi.hssf.usermodel.c _description = null;
    /**
     * Used by applySpans only when the description's NR flag is set. Otherwise the text is black.
     */
    private int _color = Color.BLACK;
    private int backColor = Color.WHITE;

    private double scaleFactor = 1.;
    
    public FontPreviewExcel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleFactor(context);
    }

    /**
     * @param text
     *            The _text to set.
     */
    public void setText(String text) {
        this._text = text;
        refresh();
    }

    private void buildText() {
        styledText = buildStyledText();
    }

    public void setFontDescription(org.apache.poi.hssf.usermodel.c description) {
        _description = description;
        refresh();
    }

    public void refresh() {
        buildText();
        getDrawingRect(bounds);
        buildLayout(bounds);
        postInvalidate();
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
        // Only a repaint is needed, since the background is drawn in onDraw and the layout does
        // not depend on it.
        postInvalidate();
    }
    
    public void setColor(int _color) {
        this._color = _color;
        refresh();
    }
    
    protected void onDraw(Canvas canvas) {
    	try {
            super.onDraw(canvas);
            
            getDrawingRect(bounds);
            // A null layout is rebuilt here from the fresh bounds. With no description it stays
            // null, and the catch below ends drawing right after the background.
            if(layout == null)
                buildLayout(bounds);
            int saveState = canvas.save();
            canvas.clipRect(bounds, Region.Op.INTERSECT);
            bgPaint.setColor(backColor);
            bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(bounds, bgPaint);
            // Centering uses integer division, which rounds toward zero. The layout is at least as
            // wide as bounds, so align_x is bounds.left for short text. For a 251 px layout in a
            // 200 px view it is left + (-51 / 2) = left - 25.
            int align_x = bounds.left 
                + (bounds.width() - layout.getWidth())
                    / 2;
            int align_y = bounds.top 
                + (bounds.height()- layout
                    .getHeight())
                    / 2;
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
    	if (_description != null) {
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
        // Each property applies only when its flag field is set. Bold requires eFe to be exactly
        // 700, so any other weight renders regular.
        int style = _description.eFa && _description._italic ? Typeface.ITALIC : 0;
        style = style | (_description.eFf && _description.eFe == 700 ? Typeface.BOLD : 0);
        String fontFamily = _description.eFk && _description._name != null? _description._name: "Arial";
        // Example: euk 240 with scaledDensity 1.5 gives 240 / 20 = 12, then 2 × 12 × 1.5 = 36 px.
        // An unset or non-positive euk uses 11, giving 33 px at the same density.
        short size = (short) (2 * (_description.eEZ && _description.euk > 0? (short) (_description.euk / 20): 11) * scaleFactor); // represents 11 in Excel
        TextAppearanceSpan tas = new TextAppearanceSpan(fontFamily, style, size, null, null);
        span.setSpan(tas, start, end, 0);
        
        ForegroundColorSpan fgcs = new ForegroundColorSpan(_description.NR? _color: 0xff000000);
        span.setSpan(fgcs, start, end, 0);
        
        // Any nonzero eFi gives the same single underline, since UnderlineSpan has only one style.
        if (_description.eFj && _description.eFi != 0) {
            UnderlineSpan us = new UnderlineSpan();
            span.setSpan(us, start, end, 0);
        }
        
        if (_description.eFc && _description.eFb) {
            StrikethroughSpan us = new StrikethroughSpan();
            span.setSpan(us, start, end, 0);
        }
        
        // eFg 2 gives subscript and 1 gives superscript. Other values add neither.
        if (_description.eFh) {
        	if (_description.eFg == 2) { // subscript
                SubscriptSpan us = new SubscriptSpan();
                span.setSpan(us, start, end, 0);
        	} else if (_description.eFg == 1) { // superscript
        		SuperscriptSpan us = new SuperscriptSpan();
        		span.setSpan(us, start, end, 0);
        	}
        }
    }

    private void ensurePaint() {
        if(textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFF000000);
        }
    }

    protected void buildLayout(Rect rect) {
    	try {
            ensurePaint();
            // Reset first so that an early return or a caught failure leaves layout null, which
            // onDraw then retries.
            layout = null;
            if(styledText == null) {
                buildText();
                if(styledText == null)
                    return;
            }
            float desiredWidth = Layout.getDesiredWidth(styledText, textPaint);
            // Half the first character's width is added to cover the italic slant that extends
            // past the measured advance.
            if (_description.eFa && _description._italic) {
                try {
            desiredWidth = desiredWidth + (styledText.length() > 0? Layout.getDesiredWidth(styledText, 0, 1, textPaint): 0) / (float) 2.;
                } catch (Throwable e) {
                }
            }
            int linewidth = (int)desiredWidth + 1 ; //one more width to avoid problems with decimals
            
            // No margin applies here. The line is at least the full drawing width, so ALIGN_CENTER
            // centers short text inside the layout.
            linewidth = Math.max(linewidth, rect.width());
            linewidth = Math.max(linewidth, 0);
            
            Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_CENTER;
            layout = new StaticLayout(styledText,  textPaint,
                linewidth, layoutAlignment, 1,
                0, false);
    	} catch (Throwable e) {
    		layout = null;
    	}
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ensurePaint();
        // Measurement uses 2 × fkF / 20 with no density scaling. Example: fkF 240
        // gives 24 px.
        short size = (short) (2 * (_description == null ? 11 : _description.euk / 20)); // represents 11 in Excel 
        textPaint.setTextSize(size);
        
        // Writes into bounds as scratch space. refresh and onDraw reload the drawing rect before
        // they use it.
        textPaint.getTextBounds(_text, 0, _text.length(), bounds);
        
        int textHeight = bounds.height() + getPaddingTop()  + getPaddingBottom();
        int textWidth = bounds.width() + getPaddingLeft() + getPaddingRight();
        
        int w;
        int h;
        
        // AT_MOST caps the padded text size, EXACTLY takes the parent's size, and UNSPECIFIED uses
        // the text size. Height follows the same rule.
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
    }
    
    private void setScaleFactor(Context context){
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // scaledDensity includes the user's font-size setting. It scales the span size but not the
        // measurement in onMeasure.
        scaleFactor = metrics.scaledDensity;
    }
}
