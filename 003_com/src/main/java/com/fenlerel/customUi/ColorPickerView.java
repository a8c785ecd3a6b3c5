/*
 * Draws a circular color wheel, with hue set by angle and a white-to-black shade set by distance
 * from the center, and turns touches into colors. Touch points are taken relative to the center
 * and mapped through the same color tables that build the gradients. The result is kept in _color
 * and tints an indicator dot. onSizeChanged recenters the wheel and rebuilds the shaders for the
 * new radius.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	private Paint shaderPaint;
	private Paint radialPaint;
	private Paint indicatorPaint;
	private Rect drawingRect = new Rect();
	private int _color;

	private int radius = 130;
	private int centerX = 130;
	private int centerY = 130;



	/**
	 * The stops are spread evenly round the circle, and the first and last are equal so the wheel
	 * has no seam. blendColor indexes this same table.
	 */
	private final int[] sweepColors = {
	         0xFFFF0000, /** red */ 0xFFFF00FF, /** magenta */ 0xFF0000FF, /** blue */ 0xFF00FFFF, /** cyan */ 0xFF00FF00, /** green */ 0xFFFFFF00, /** yellow */ 0xFFFFFFFF, /** white */ 0xFF000000, /** black */ 0xFFFF0000 /** red */
	    };

	/**
	 * The middle stop has zero alpha, so near half the radius the overlay leaves the pure hue
	 * showing; -1 is opaque white.
	 */
	private final int[] radialColors = {-1, 0x888888, 0xEE000000 }; // white, mild gray and black

	public ColorPickerView(Context context, int startColor) {
		super(context);
		init(startColor);
		setFocusable(true);	
	}

    public ColorPickerView(Context context, AttributeSet attrs) {
    	super(context, attrs);
		init(0);
		setFocusable(true);	
	}

    /**
     * A rounded linear blend: for example, from 0 to 255 at 0.5 gives 0 + round(127.5) = 128.
     */
    private int interpolate(int startValue, int endValue, float unit) {
    	return startValue + Math.round(unit * (endValue - startValue));
    }
    
    private int blendColor(int[] colors, float unit, double radBlendUnit) {
	    int resultColor;
	    
    	if (unit <= 0)
	         resultColor = colors[0];
    	else if (unit >= 1)
    		resultColor = colors[colors.length - 1];
    	else {
    		// Scales unit onto the segments between stops. With nine stops and unit 0.25, p = 2.0,
    		// so i = 2 with fraction 0, which gives pure blue.
    		float p = unit * (colors.length - 1);
    		int i = (int)p;
    		p -= i;
    		int c0 = colors[i];
    		int c1 = colors[i+1];
    		int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
    		int r = interpolate(Color.red(c0), Color.red(c1), p);
    		int g = interpolate(Color.green(c0), Color.green(c1), p);
    		int b = interpolate(Color.blue(c0), Color.blue(c1), p);
    		resultColor = Color.argb(a,  r, g, b);
    	}
    	
	    // Blends toward the radial shade by that shade's own alpha, so opaque white or black
	    // replaces the hue while the zero-alpha middle stop leaves it unchanged. The result is
	    // always opaque.
	    int radColor = radialColor(radBlendUnit);
	    float radAlpha = Color.alpha(radColor) / 255.f;
	    return Color.argb(255, interpolate(Color.red(resultColor), Color.red(radColor), radAlpha),
	    		interpolate(Color.green(resultColor), Color.green(radColor), radAlpha),
	    		interpolate(Color.blue(resultColor), Color.blue(radColor), radAlpha));
    }
    
    private int radialColor(double p) {
    	 int c = 0xFF000000;
    	 
    	 int interLen = radialColors.length - 1;
    	 // Maps the distance onto the two radial segments. With radius 130, a distance of 65 gives
    	 // fp = 65 / (130 / 2) = 1.0, so ip = 1 and the zero-alpha stop is used.
    	 float fp = (float)(p / (radius / (double)interLen));
    	 int ip = (int)fp;
    	 float f = fp - ip;
    	 // At or beyond the radius, ip reaches 2 and the default opaque black is returned.
    	 if (ip < radialColors.length - 1) {
    		 int c0 = radialColors[ip];
    		 int c1 = radialColors[ip+1];
    		 c = Color.argb(interpolate(Color.alpha(c0), Color.alpha(c1), f), 
    				 interpolate(Color.red(c0),  Color.red(c1), f),
    				 interpolate(Color.green(c0),  Color.green(c1), f),
    				 interpolate(Color.blue(c0),  Color.blue(c1), f));
    	 }
    	 return c;
    }
    
	private void updateColorAt(float x, float y) {
		// Gives the angle as a fraction of a turn, in 0..1 once negatives have 1 added. Because y
		// grows downward, a point straight below the center gives 0.25.
		float p = (float)Math.atan2(y, x) / (float)(Math.PI * 2);
		if (p < 0) ++p;
		
		double lengthToCenter = Math.sqrt(x * x + y * y);
		int c = blendColor(sweepColors, p, lengthToCenter);
		_color = c;
		indicatorPaint.setColor(_color);
	}

    private void init(int startColor) {
	    // Sweep Gradient based on sweep angle for hue
	    SweepGradient s = new SweepGradient(0, 0, sweepColors, null);
	    shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    shaderPaint.setShader(s);
	    shaderPaint.setStyle(Paint.Style.FILL);
	    
	    // Radial Gradient based on distance from center for windrose
	    radialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    RadialGradient radShader = new RadialGradient(0, 0, radius, radialColors, null, Shader.TileMode.CLAMP);
	    radialPaint.setShader(radShader);
	    radialPaint.setStyle(Paint.Style.FILL);
	    
	    _color = startColor;
	    indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    indicatorPaint.setColor(_color);
	    indicatorPaint.setStrokeWidth(5);
	    
	    getDrawingRect(drawingRect);
    }
    
    private void rebuildShaders() {
	    // Sweep Gradient based on sweep angle for hue
	    SweepGradient s = new SweepGradient(0, 0, sweepColors, null);
	    shaderPaint.setShader(s);
	    shaderPaint.setStyle(Paint.Style.FILL);

	    RadialGradient radShader = new RadialGradient(0, 0, radius, radialColors, null, Shader.TileMode.CLAMP);
	    radialPaint.setShader(radShader);
	    radialPaint.setStyle(Paint.Style.FILL);

    }
    
    public int getColor() {
    	return _color;
    }

	@Override
    protected void onDraw(Canvas canvas) {
		// Moves the origin to the wheel center, where both shaders are centered.
		canvas.translate(centerX, centerY);
		
		canvas.drawCircle(0, 0, radius, shaderPaint);
		canvas.drawCircle(0, 0, radius, radialPaint);
		// Subtracting the center undoes the translate, which places the dot at 25,25 in view
		// coordinates.
		canvas.drawCircle(25 - centerX, 25 - centerY, 20, indicatorPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    /*
	     * Set View dimensions 
	     */
	    int width = 0;  
	    int height = 0;   
	    
	    int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);  
	    // With no size constraint it falls back to 260 by 285; otherwise the offered size is taken
	    // whole.
	    if (wSpecMode == MeasureSpec.UNSPECIFIED) {  
	        width = 260;   
	    } else if (wSpecMode == MeasureSpec.AT_MOST) {  
	        width = MeasureSpec.getSize(widthMeasureSpec);   
	    } else if (wSpecMode == MeasureSpec.EXACTLY) {  
	        width = MeasureSpec.getSize(widthMeasureSpec);
	    }
	          
	    int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);  
	    if (hSpecMode == MeasureSpec.UNSPECIFIED) {  
	        height = 285;
	    } else if (hSpecMode == MeasureSpec.AT_MOST) {  
	        height = MeasureSpec.getSize(heightMeasureSpec);
	    } else if (hSpecMode == MeasureSpec.EXACTLY) {
	        height = MeasureSpec.getSize(heightMeasureSpec);
	    }

	    setMeasuredDimension(width, height);  
    }  
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
		
		// keep the center of the sweep shader at the center of the control
		centerX = w / 2;
		centerY = h / 2;
		// The wheel fills the shorter side: for example, 300 by 400 gives radius 150 centered at
		// 150,200.
		radius  = Math.min(w,  h) / 2;
		
		getDrawingRect(drawingRect);
		
		rebuildShaders();

		invalidate();
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - centerX;
		float y = event.getY() - centerY;

		// Down and move both update the color. Other actions are ignored, yet returning true keeps
		// the move events coming.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			updateColorAt(x,  y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			updateColorAt(x,  y);
			invalidate();
			break;
		}
		return true;
	}
	
	public void setColor(int c) {
		_color = c;
		indicatorPaint.setColor(_color);
		invalidate();
	}
}
