/*
 * Draws the thumbnails for a shape gallery: each item is an Integer type code, drawn as a grey
 * outline on a translucent grey square 80 pixels wide. One code is drawn as a fixed cubic curve
 * built here. Every other code goes through the geometry calls with a built-in shape whose bounds
 * are the 64 x 64 inner area, and the resulting path is scaled to fill that area. The paint, both
 * rectangles and the render context are fields reused on every draw call.
 */
package com.fenlerel.office.powerpoint.shapestyle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.powerpoint.PowerPointResources;
import com.fenlerel.office.ui.IconDrawer;

import org.apache.poi.hslf.model.ab;
import org.apache.poi.hslf.model.b;
import org.apache.poi.hslf.model.t;

public class ShapePreview implements IconDrawer
{
	private float size = 80;
	/**
	 * Ten percent of the size: 8 pixels on each side for the 80-pixel preview.
	 */
	private float padding = size * 0.1f;
	private float strokeWidth = 2;

	private ShapeRenderer renderContext = new ShapeRenderer (PowerPointResources.getInstance ());

	/**
	 * Inner drawing area: 80 - 2 * 8 = 64 pixels square, with its origin at 0,0 so that padding
	 * comes only from the canvas translation.
	 */
	private RectF shapeBounds = new RectF (0, 0, size - padding * 2, size - padding * 2);
	private RectF pathBounds = new RectF ();
	private Paint paint = new Paint ();
	private ab dummyShape;

	public ShapePreview ()
	{
		paint.setAntiAlias (true);
		// Stand-in shape sized to the preview area
		dummyShape = new ab ()
		{
			// Every adjustment lookup returns its default, so each shape is previewed with its
			// default proportions.
			@Override
			public int bt (int adjValue, int defaultValue)
			{
				return defaultValue;
			}

			@Override
			public RectF asn ()
			{
				return shapeBounds;
			}

			@Override
			public RectF aso ()
			{
				return shapeBounds;
			}
		};
	}

	@Override
	public boolean enableHardwareAcceleration ()
	{
		return false;
	}

	@Override
	public void drawPreview (Canvas canvas, Object thumbnailInfo)
	{
		if (thumbnailInfo instanceof Integer)
		{
			Integer type = (Integer)thumbnailInfo;

			// 0x00FFFFFF marks the free line item, drawn as a curve
			if (0x00FFFFFF == type.intValue ())
			{
				// Fills the whole canvas before any translation, so the grey square covers the
				// padding too.
				paint.setColor (0x33888888);
				paint.setStyle (Paint.Style.FILL);
				canvas.drawPaint (paint);

				// Moves the origin to 8,8 so that curve coordinates from 0 to 64 fit inside the
				// padding.
				canvas.translate (padding, padding);

				paint.setColor (0xFFBDBDBD);
				paint.setStyle (Paint.Style.STROKE);
				paint.setStrokeWidth (strokeWidth);

				float width = shapeBounds.width ();
				float height = shapeBounds.height ();

				pathBounds.set (0, 0, width / 4, height / 4);

				Path path = new Path ();
				// The curve starts at the path origin 0,0 and ends at width, height/4, which is
				// 64,16 here.
				path.cubicTo (width / 4, 0, 0, height / 4, width / 4, height / 4);
				path.cubicTo (width / 2, height / 4, width / 4, height / 2, width / 2, height / 2);
				path.cubicTo (width, height, width, 0, width / 2, height / 2);
				path.cubicTo (0, height, width, height, width, height / 4);
				canvas.drawPath (path, paint);
			}
			else
			{
				// Only a result whose eXT holds a Path is drawn; any other result leaves the
				// canvas blank.
				t picture = b.a (b.Dw (type).a (dummyShape, renderContext), shapeBounds, renderContext);
				if (picture.eXT instanceof Path)
				{
					Path path = (Path)picture.eXT;
					// Exact bounds of the path are needed, because the scale below divides by
					// their width and height.
					path.computeBounds (pathBounds, true);

					// Stretches the path bounds to 64 x 64; a path 32 wide gives an x factor of 2.
					// The scale also applies to the stroke width.

					paint.setColor (0x33888888);
					paint.setStyle (Paint.Style.FILL);
					canvas.drawPaint (paint);

					canvas.translate (padding, padding);
					canvas.scale (shapeBounds.width () / pathBounds.width (), shapeBounds.height () / pathBounds.height ());
					// Scale runs before this shift, so the path's top-left corner lands at the
					// padding: with left 10 and width 32, x 10 draws at 8 and x 42 draws at 8 + 64
					// = 72.
					canvas.translate (-pathBounds.left, -pathBounds.top);

					paint.setColor (0xFFBDBDBD);
					paint.setStyle (Paint.Style.STROKE);
					paint.setStrokeWidth (strokeWidth);

					canvas.drawPath (path, paint);
				}
			}
		}
	}

	@Override
	public int getWidth ()
	{
		// Width and height both report the 80-pixel square, truncated to int.
		return (int)size;
	}

	@Override
	public int getHeight ()
	{
		return (int)size;
	}
}
