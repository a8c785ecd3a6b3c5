/*
 * Paints a Button by hand: a rounded white outline, a dark fill while pressed, and one centered
 * line. That line holds the price in orange followed by a light-grey label at 90% of the price
 * size, or a centered fallback text while the price is unconfirmed. fitTextSize steps the size
 * down from the view's own text size until price and label fit, and reruns whenever the strings or
 * the view size change. An optional FontSizeAdjuster is reset on each fit and, when set, supplies
 * the size used for drawing instead of the button's own.
 */
package com.fenlerel.office.GoPremium;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Button;

public class GoProButton extends Button {
    /**
     * One paint is shared for measuring, outline and text, so each drawing step sets its own
     * style, color and size.
     */
    protected TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Rect drawingRect = new Rect();
    private RectF roundRect = new RectF();
    private Rect textBounds = new Rect();
    
    protected float cornerRadius = 3;
    protected float strokeWidth = 1;
    protected float density = 1;
    protected float defaultTextSize = 15;
    protected String price = "";
    protected String _text = "";
    protected float priceWidth = 0;
    protected float textWidth = 0;
    protected FontSizeAdjuster fontSizeAdjuster = null;
    protected float currentTextSize = defaultTextSize;
    protected boolean priceConfirmed = false;
    protected String noPriceText = "";
    
    public GoProButton(Context context, int p1) {
        super(context);
        init(context);
    }
    
    public GoProButton(Context context, AttributeSet attri) {
        super(context, attri);
        init(context);
    }
    
    /**
     * The button's text size is the starting size and scaledDensity drives unit conversion. If
     * anything throws, the field defaults stay.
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
            cornerRadius = toPixels(3);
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
     * This returns the width of the ink bounds from getTextBounds rather than the advance width,
     * and 0 for null or empty text.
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

        // The pressed fill is drawn first so the outline stays visible on top of it.
        if (isPressed()) {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setColor(0xFF555555);
            canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, textPaint);
        }
        
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xFFFFFFFF);
        
        // The stroke width is restored afterwards because the same paint then draws text.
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
        
        // The label is measured at 0.9 of the size and the price at the full size, matching the
        // sizes they are drawn at.
        textPaint.setTextSize(0.9f*textSize);
        textWidth = measureText(_text);
        textPaint.setTextSize(textSize);
        
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xFFF9A500);
        priceWidth = measureText(price);
        
        float h = textPaint.getFontSpacing();
        
        float totalWidth = priceWidth+textWidth;
        
        float x = drawingRect.left;
        // With top 0, height 48, font spacing 20 and descent 4, the baseline y is (20 - 4 + 48) /
        // 2 = 32.
        float y = drawingRect.top + (h - textPaint.getFontMetrics().descent + drawingRect.height())/2;
        
        if (priceConfirmed) {
            // The pair is centered as one span: with a width of 200 and a total of 120, the price
            // starts at left + 40 and the label at left + 40 + priceWidth.
            x += (canvasWidth - totalWidth)/2;
            canvas.drawText(price, x, y, textPaint);
            
            x += priceWidth;
            
            textPaint.setColor(0xFFD0D0D0);
            textPaint.setTextSize(0.9f*textSize);
            canvas.drawText(_text, x, y, textPaint);
        } else {
            textPaint.setColor(0xFFD0D0D0);
            x += (canvasWidth - measureText(noPriceText))/2;
            canvas.drawText(noPriceText, x, y, textPaint);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text is refit once the view has its real width. Before layout the width is 0, so an
        // earlier fit shrinks to the smallest step.
        fitTextSize();
    }
    
    public void setFontSizeSync(FontSizeAdjuster syncTarget) {
        fontSizeAdjuster = syncTarget;
        if (fontSizeAdjuster != null) {
            fontSizeAdjuster.attach(this);
        }
    }
    
    /**
     * Each fit restarts from defaultTextSize, so a wider view or shorter strings let the size grow
     * again.
     */
    protected void fitTextSize() {
        if (fontSizeAdjuster != null) {
            fontSizeAdjuster.reset();
        }
        
        getDrawingRect(drawingRect);
        final float availableWidth = drawingRect.width();
        
        currentTextSize = defaultTextSize;
        textPaint.setTextSize(currentTextSize);
        float h = textPaint.getFontSpacing();
        
        priceWidth = measureText(price);
        
        textPaint.setTextSize(0.9f*currentTextSize);
        textWidth = measureText(_text);
        
        float totalWidth = priceWidth+textWidth;
        // One line's font spacing is kept as horizontal padding.
        float allow = availableWidth - h;
        // Example: density 2 gives a step of 4 px. Starting from 30 px with width 200 and spacing
        // 20, sizes 26, 22 and so on are tried until price plus label fit within 180. The loop
        // stops before dropping below one step, even if the text still overflows.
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
     * Units convert at twice the scaled density: with density 2, a radius of 3 becomes 12 px and a
     * stroke of 1 becomes 4 px.
     */
    private float toPixels(float value) {
        return value*2*density;
    }
}
