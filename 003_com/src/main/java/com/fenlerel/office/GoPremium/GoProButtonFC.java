/*
 * Paints a Button as a filled white rounded rectangle holding one centered line. That line shows a
 * bold price followed by a regular-weight label at 90% of the price size, both dark grey, or a
 * centered fallback text while the price is unconfirmed. GoPremiumFC drives it through
 * setNoPriceText, setPriceConfurmed, setPriceAndText and setPrice. Each string change and size
 * change reruns fitTextSize, which steps the size down from the view's own text size until price
 * and label fit. A FontSizeAdjusterFC, when set, is reset on each fit and supplies the size used
 * when drawing.
 */
package com.fenlerel.office.GoPremium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;

public class GoProButtonFC extends Button {
    /**
     * This one paint measures text, fills the background and draws the labels, so each step sets
     * the style, color, size and typeface it needs.
     */
    protected TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Rect drawingRect = new Rect();
    private RectF roundRect = new RectF();
    private Rect textBounds = new Rect();
    
    protected float cornerRadius = 1;
    protected float strokeWidth = 1;
    protected float density = 1;
    protected float defaultTextSize = 15;
    protected String price = "";
    protected String _text = "";
    protected float priceWidth = 0;
    protected float textWidth = 0;
    protected FontSizeAdjusterFC fontSizeAdjuster = null;
    protected float currentTextSize = defaultTextSize;
    protected boolean priceConfirmed = false;
    protected String noPriceText = "";
    
    public GoProButtonFC(Context context, int p1) {
        super(context);
        init(context);
    }
    
    public GoProButtonFC(Context context, AttributeSet attri) {
        super(context, attri);
        init(context);
    }
    
    /**
     * The button's own text size becomes the starting size, and scaledDensity drives unit
     * conversion. If anything throws, the field defaults stay.
     */
    protected void init(Context context) {
        try {
            float labelSize = getTextSize();
            textPaint.setTextSize(labelSize);

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            
            wm.getDefaultDisplay().getMetrics(metrics);
            
            density = metrics.scaledDensity;
            defaultTextSize = labelSize;
            // With density 2, toPixels(1) gives 4 px for both the corner radius and the stroke.
            cornerRadius = toPixels(1);
            strokeWidth = toPixels(1);
            currentTextSize = defaultTextSize;
        } catch(Throwable e) {}
    }
    
    public void setPriceConfurmed(boolean value) {
        priceConfirmed = value;
    }
    
    public void setNoPriceText(String value) {
        if (value == null)
            noPriceText = "";
        else
            noPriceText = value;
    }
    
    public void setPriceAndText(String _price, String text) {
        price = _price;
        if (price == null)
            price = "";
        
        _text = text;
        if (_text == null)
            _text = "";
        
        fitTextSize();
    }
    
    public void setPrice(String _price) {
        price = _price;
        if (price == null)
            price = "";
        
        fitTextSize();
    }
    
    /**
     * This returns the ink-bounds width from getTextBounds and 0 for null or empty text, so an
     * empty label adds nothing to the fitted width.
     */
    protected float measureText(String text) {
        if (text == null) {
            return 0;
        }
        
        int len = text.length();
        if (len<=0) {
            return 0;
        }
        
        textPaint.getTextBounds(text, 0, len, textBounds);
        return textBounds.width();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            getDrawingRect(drawingRect);

            drawBackground(canvas);
            drawLabels(canvas);
        } catch(Throwable e) {}
    }
    
    protected void drawBackground(Canvas canvas) {
        roundRect.set(drawingRect);

        if (isPressed()) {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setColor(0xFF555555);
            canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, textPaint);
        }
        
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        // The stroke width is restored because the same paint draws the text next.
        float oldStrokeWidth = textPaint.getStrokeWidth();
        textPaint.setStrokeWidth(strokeWidth);
        
        canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, textPaint);
        
        textPaint.setStrokeWidth(oldStrokeWidth);
    }

    protected void drawLabels(Canvas canvas) {
        final float canvasWidth = drawingRect.width();
        final float textSize;
        if (fontSizeAdjuster != null) {
            textSize = fontSizeAdjuster.getAdjustedTextSize();
        } else {
            textSize = currentTextSize;
        }
        
        // The label is measured at 0.9 of the size before the paint goes back to full size for the
        // price.
        textPaint.setTextSize(0.9f*textSize);
        textWidth = measureText(_text);
        textPaint.setTextSize(textSize);
        
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xFF333333);
        priceWidth = measureText(price);
        
        float h = textPaint.getFontSpacing();
        
        float totalWidth = priceWidth+textWidth;
        
        float x = drawingRect.left;
        // With top 0, height 48, font spacing 20 and descent 4, the baseline y is (20 + 48) / 2 -
        // 4 = 30.
        float y = drawingRect.top + (h + drawingRect.height()) /2 - textPaint.getFontMetrics().descent;
        
        if (priceConfirmed) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // The span is centered: with a width of 200 and a total of 120, the price starts at
            // left + 40 and the label right after it.
            x += (canvasWidth - totalWidth)/2;
            canvas.drawText(price, x, y, textPaint);
            
            x += priceWidth;
            
            // The typeface goes back to regular before the label, so the label and later
            // measurements with this paint do not use bold.
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setColor(0xFF333333);
            textPaint.setTextSize(0.9f*textSize);
            canvas.drawText(_text, x, y, textPaint);
        } else {
            textPaint.setColor(0xFF333333);
            x += (canvasWidth - measureText(noPriceText))/2;
            canvas.drawText(noPriceText, x, y, textPaint);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refitting here uses the real width; before layout the width is 0 and a fit shrinks to
        // the smallest step.
        fitTextSize();
    }
    
    public void setFontSizeSync(FontSizeAdjusterFC syncTarget) {
        fontSizeAdjuster = syncTarget;
        if (fontSizeAdjuster != null) {
            fontSizeAdjuster.attach(this);
        }
    }
    
    protected void fitTextSize() {
        if (fontSizeAdjuster != null) {
            fontSizeAdjuster.reset();
        }
        
        getDrawingRect(drawingRect);
        final float availableWidth = drawingRect.width();
        
        // Each fit restarts from defaultTextSize, so the size can grow again when there is more
        // room.
        currentTextSize = defaultTextSize;
        textPaint.setTextSize(currentTextSize);
        float h = textPaint.getFontSpacing();
        
        priceWidth = measureText(price);
        
        textPaint.setTextSize(0.9f*currentTextSize);
        textWidth = measureText(_text);
        
        float totalWidth = priceWidth+textWidth;
        float allow = availableWidth - h;
        // Example: density 2 gives a 4 px step. From 30 px with width 200 and spacing 20, the size
        // drops by 4 until price plus label fit within 180, stopping before it would fall below
        // one step.
        final float step = 2*density;
        
        while(totalWidth > allow) {
            float s = currentTextSize - step;
            if (s < step)
                break;
                
            currentTextSize = s;
            
            textPaint.setTextSize(currentTextSize);
            h = textPaint.getFontSpacing();
            
            priceWidth = measureText(price);

            textPaint.setTextSize(0.9f*currentTextSize);
            textWidth = measureText(_text);
            
            totalWidth = priceWidth+textWidth;
            allow = availableWidth - h;
        }
    }

    /**
     * Units are scaled at twice the scaled density, so 1 unit at density 2 is 4 px.
     */
    private float toPixels(float value) {
        return value*2*density;
    }
}
