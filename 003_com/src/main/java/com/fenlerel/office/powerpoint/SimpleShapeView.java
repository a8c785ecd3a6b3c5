/*
 * Renders a shape once, at construction, into an ARGB bitmap sized from the rectangle TK()
 * returns, then stretches that bitmap over the view's own bounds on every draw; if no bitmap was
 * made, nothing is drawn.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.util.BitmapUtils;
import org.apache.poi.hslf.b.w;

public class SimpleShapeView extends View {

	
	private w _shape;
	private RectF shapeBounds;
	private Paint paint;
	private Bitmap bitmap;
	private Rect sourceRect;
	
	public SimpleShapeView(Context context, w shape, float scale, int auxValue) {
		super(context);
		_shape = shape;
		shapeBounds = new RectF();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(0xFFFFFFFF);
        RectF oldBounds = _shape.TK();
        BitmapUtils.ScaledBitmap imageSize = BitmapUtils.createBitmap((int)oldBounds.width(), (int)oldBounds.height(), 1.0F, Bitmap.Config.ARGB_8888);
        bitmap = imageSize.bitmap;
        if(bitmap != null)
        {
	        // The whole bitmap is the source rectangle; onDraw scales it to whatever size the view
	        // is laid out at.
	        sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	        Canvas canvas = new Canvas(bitmap);
	        // Scaled as the bitmap was (a smaller one after an OutOfMemoryError), then the shape's
	        // top-left corner moves to the bitmap origin.
	        canvas.scale(imageSize._scale, imageSize._scale);
	        canvas.translate(-oldBounds.left, -oldBounds.top);
	        ShapeRenderer renderer = new ShapeRenderer(PptResources.getInstance());
	        renderer.setAuxValue(auxValue);
	        renderer.scale = imageSize._scale;
	        renderer.canvas = canvas;
	        renderer.paint = paint;
	        
	        // aJo() and aJp() bracket the render call here, as in SlideEditAutoShape's draw.
	        shape.aJo();
	
	        shape.a(renderer);
	        shape.aJp();
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bitmap != null)
			canvas.drawBitmap(bitmap, sourceRect, shapeBounds, paint);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With the view at 100,50, a layout of l 100, t 50, r 300, b 150 becomes shapeBounds 0,0
		// to 200,100.
		l -= getLeft();
		t -= getTop();
		r -= getLeft();
		b -= getTop();
		shapeBounds.set(l, t, r, b);
	}

}
