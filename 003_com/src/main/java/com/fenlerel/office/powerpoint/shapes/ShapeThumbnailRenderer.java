package com.fenlerel.office.powerpoint.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.powerpoint.PptResources;
import com.fenlerel.office.ui.ShapePreviewRenderer;

import org.apache.poi.hslf.b.aa;
import org.apache.poi.hslf.b.b;
import org.apache.poi.hslf.b.t;

/**
 * Draws each shape id as a grey outline on a translucent grey background in an 80 by 80 cell.
 */
public class ShapeThumbnailRenderer implements ShapePreviewRenderer
{
	private float size = 80.0f;
	/**
	 * The inset is 10% of the cell, so the shape area is 80 - 2 * 8 = 64 units square.
	 */
	private float inset = size * 0.1f;
	private float strokeWidth = 2.0f;
	private ShapeRenderer resolver;
	private RectF previewBounds;
	private aa shapeContext;
	private RectF pathBounds;
	private Paint paint;
	
	public ShapeThumbnailRenderer()
	{
		this.resolver = new ShapeRenderer(PptResources.getInstance());
		this.previewBounds = new android.graphics.RectF(0, 0, size - inset * 2.0f, size - inset * 2.0f);
		this.pathBounds = new RectF();
		
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		
		// Reports the preview rectangle for both TK and TL, and bd returns its second argument
		// unchanged.
		this.shapeContext = new aa()
		{
			@Override
			public RectF TK()
			{
				return previewBounds;
			}

			@Override
			public RectF TL()
			{
				return previewBounds;
			}

			@Override
			public int bd(int arg0, int arg1)
			{
				return arg1;
			}			
		};
	}

	@Override
	public int getPreviewWidth()
	{
		return (int)size;
	}

	@Override
	public int getPreviewHeight()
	{
		return (int)size;
	}

	@Override
	public void draw(Canvas canvas, Object data)
	{
		if(data instanceof Integer)
		{
			Integer shapeType = (Integer) data;
			t transformed = b.a(b.ys(shapeType).a(shapeContext, resolver), previewBounds, resolver);
			// Geometry that is not a Path draws nothing, leaving the cell empty.
			if (transformed.ehR instanceof Path)
			{
				// compute the size of the shape to be able to fit it to the specified bounds
				transformed.ehR.computeBounds(pathBounds, true);
				// A path with zero width or height makes the scale infinite.
				float scaleX = previewBounds.width() / pathBounds.width();
				float scaleY = previewBounds.height() / pathBounds.height();
				
				// draw the background
				paint.setColor(0x33888888);				
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPaint(paint);
				
				// draw the shape
				canvas.translate(inset, inset);
				canvas.scale(scaleX, scaleY);
				// the path's own top left corner goes to the inset, as its size was fitted to the cell
				canvas.translate(-pathBounds.left, -pathBounds.top);
				// The stroke width comes after the scale, so it is stretched by scaleX and scaleY.
				paint.setColor(0xffbdbdbd);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokeWidth);					
				canvas.drawPath((Path)transformed.ehR, paint);
			}
		}
	}

	@Override
	public boolean enableHardwareAcceleration()
	{
		return false;
	}
}
