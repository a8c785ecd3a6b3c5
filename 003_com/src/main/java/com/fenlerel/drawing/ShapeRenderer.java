/*
 * Draws shape fills, strokes and pictures onto an Android Canvas, or onto a PdfCanvas when
 * exportCanvas is set. applyFill reads a fill description and sets up the shared paint (colour,
 * gradient shader or bitmap shader) and fillMode. fillRect, fillPath and fillPathTextured then
 * draw from that state, while strokePath uses the separately stored stroke colour and width.
 * Picture fills are decoded lazily by loadPicture at the device-space size of the first shape
 * drawn, and the bitmap is kept until setPicture or loadBitmap replaces it. canvas and paint must
 * be assigned before any drawing call.
 */
package com.fenlerel.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.RenderOwner;
import com.fenlerel.office.powerpoint.pdfexport.PdfCanvas;
import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.pdfExport.ScreenPath;
import com.fenlerel.util.ColorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.poi.hslf.b.t;
import org.apache.poi.util.POILogFactory;

public class ShapeRenderer extends DrawTarget
{

		public static final int MODE_NORMAL = 0;
		public static final int MODE_ALTERNATE = 1;

		/**
		 * Per-thread mode; isDefaultMode treats an unset value as not normal.
		 */
		public static final ThreadLocal<Integer> currentMode = new ThreadLocal<Integer>();

		private static Object lock = new Object();

		/**
		 * -1 means nothing is filled and 3 means a textured picture fill; other values come
		 * straight from aIk() in applyFill.
		 */
		protected int fillMode = 0;
		protected int fillColor;
		protected int strokeColor;
		protected float strokeWidth;
		public Bitmap bitmap = null;
		/**
		 * Scratch matrix shared by drawBitmapRect, drawBitmapToTarget, strokePath and
		 * fillPathTextured, so its contents never survive from one call to the next.
		 */
		Matrix matrix = new Matrix();
		/**
		 * Zero means no colour key; setTransparentColor always stores a nonzero value because it
		 * forces alpha to 0xFF.
		 */
		private int transparentColor;
		private org.apache.poi.hslf.c.a picture;
		private int auxValue = 0;
		private AnimationContext host;
		private RenderOwner owner;
		/**
		 * Filtering smooths bitmaps that are scaled by the matrix in the bitmap drawing methods.
		 */
		private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public float scale;
		
		/**
		 * Keyed by the target object passed to drawBitmapToTarget; gives the pixel bounds used to
		 * clamp the crop there.
		 */
		public HashMap<Object, Point> sizes; 
		public HashMap<Typeface, String> typefaceNames;
		
		public ShapeRenderer(AnimationContext host)
		{
			this.host = host;
		}
		
		public ShapeRenderer(AnimationContext host, RenderOwner owner)
		{
			this(host);
			this.owner = owner;
		}

		/**
		 * Reflects the point x,y in the line going through x1,y1 and x2,y2
		 *
		 * @return the image of x,y in the symmetry of x1,y1 x2,y2
		 */
		static PointF reflectPoint(float x, float y, float x1, float y1, float x2, float y2)
		{
			// The line is written as a*x + b*y + c = 0. t is the y of the foot of the
			// perpendicular from (x,y), and the image is twice the foot minus the point. For a
			// vertical line x1 = x2 = 5, the point (2,7) maps to (8,7).
			PointF p;
			if (x1 == x2)
			{
				p = new PointF(x1 * 2 - x, y);
			}
			else
			{
				float a = y1 - y2;
				float b = x2 - x1;
				float c = x1 * y2 - x2 * y1;
				float t = -((b * x - a * y) * a + b * c) / (a * a + b * b);
				p = new PointF(-(t * b + c) / a * 2 - x, t * 2 - y);
			}
			return p;
		}

		/*
		 * Puts the angle in positive format, in the domain [0,360).
		 */
		static final int normalizeAngle(int angle)
		{
			// For example -90 gives 360 - 90 = 270, while -360 gives 360, which the next check
			// folds to 0.
			if (angle < 0)
				angle = 360 - (-angle) % 360;
			if (angle >= 360)
			{
				angle %= 360;
			}
			return angle;
		}

		// converts a 16.16 fixed-point value to float
		static final float fixedToFloat(int angle)
		{
			// For example 0x10000 gives 1.0 and 45 << 16 gives 45.0.
			return (float)angle / 65536;
		}

		public static boolean isDefaultMode() {
		  // True only when this thread's mode was set to MODE_NORMAL.
		  return currentMode.get() !=null ? currentMode.get() == MODE_NORMAL : false;
		}
		
		public void drawBitmapRect(Bitmap bmp, RectF source, RectF dest,
				boolean flipH, boolean flipV, int rotation)
		{			
			// The crop origin is clamped to 0 and the crop size to the bitmap edge. A
			// 100-pixel-wide bitmap with left 80 and width 50 copies only 20 columns.
			if (bmp == null || source.width() < 1 || source.height() < 1)
				return;
			
			int sourceX = (int) source.left;
			if (sourceX < 0) sourceX = 0;
			int sourceY = (int) source.top;
			if (sourceY < 0) sourceY = 0;
			
			int sourceWidthToCopy = (int) source.width();
			
			if (sourceX + sourceWidthToCopy > bmp.getWidth()) 
			    sourceWidthToCopy = bmp.getWidth() - sourceX;
			
			int sourceHeightToCopy = (int) source.height();
			
			if (sourceY + sourceHeightToCopy > bmp.getHeight())
			    sourceHeightToCopy = bmp.getHeight() - sourceY;
			
			Bitmap cropedImage = Bitmap.createBitmap(bmp, sourceX, sourceY,
					sourceWidthToCopy, sourceHeightToCopy);

			float ratioX = dest.width() / cropedImage.getWidth();
			float ratioY = dest.height() / cropedImage.getHeight();
			float cx = dest.centerX();
			float cy = dest.centerY();

			// The order matters: stretch the crop to dest's size, move it to dest's corner, then
			// mirror and rotate about dest's centre so flips and rotation do not shift the image.
			Matrix matrix = this.matrix;
			matrix.setScale(ratioX, ratioY);
			matrix.postTranslate(dest.left, dest.top);
			matrix.postScale(flipH ? -1 : 1, flipV ? -1 : 1, cx, cy);
			matrix.postRotate(rotation, cx, cy);
			
            canvas.drawBitmap(cropedImage, matrix, bitmapPaint);			
		}

		public void setColorFilter(ColorFilter cf)
		{
			bitmapPaint.setColorFilter(cf);
		}

		public void fillRect(RectF rect) {
			if (fillMode != -1) {
				if (fillMode == 3) {
					drawTexturedRect(rect);
				} else {
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(rect, paint);			
				}
			}
		}

		public void setOwner(RenderOwner owner) {
			this.owner = owner;			
		}

		public PdfCanvas exportCanvas; 
		
		public void drawBitmapToTarget(Object targetView, Bitmap bmp, RectF source, RectF dest,
		  boolean flipH, boolean flipV, int rotation)
		{
			// Unlike drawBitmapRect, this clamps against the size stored in sizes for targetView
			// rather than the bitmap's own size, so that entry must exist.
			if (exportCanvas == null ||
			    source.width() < 1 || source.height() < 1)
			  return;
			
			int sourceX = (int) source.left;
			if (sourceX < 0) sourceX = 0;
			int sourceY = (int) source.top;
			if (sourceY < 0) sourceY = 0;
			
			Point size = sizes.get(targetView);			

			int maxWidth = size.x;
      int maxHeight = size.y;
			
			int sourceWidthToCopy = (int) source.width();
			
			if (sourceX + sourceWidthToCopy > maxWidth) 
          sourceWidthToCopy = maxWidth - sourceX;
			
			int sourceHeightToCopy = (int) source.height();
			
			if (sourceY + sourceHeightToCopy > maxHeight)
          sourceHeightToCopy = maxHeight - sourceY;
			
			Bitmap cropedImage = null;
			
			float ratioX, ratioY;
			// With no bitmap, the scale is based on the stored target size instead of a crop.
			if (bmp != null) {
  			try {
  		    cropedImage = Bitmap.createBitmap(bmp, sourceX, sourceY,
  		        sourceWidthToCopy, sourceHeightToCopy);
  			}
  			catch (OutOfMemoryError e) {
  			  e.printStackTrace();
  			  return;
  			}
  
  			ratioX = dest.width() / cropedImage.getWidth();
        ratioY = dest.height() / cropedImage.getHeight();
			}
			else {        
			  ratioX = dest.width() / maxWidth;
        ratioY = dest.height() / maxHeight;
			}

			
			float cx = dest.centerX();
			float cy = dest.centerY();

			Matrix matrix = this.matrix;
			matrix.setScale(ratioX, ratioY);
			matrix.postTranslate(dest.left, dest.top);
			matrix.postScale(flipH ? -1 : 1, flipV ? -1 : 1, cx, cy);
			matrix.postRotate(rotation, cx, cy);
			
			exportCanvas.drawBitmap(targetView, cropedImage, matrix, bitmapPaint);			
			
			// The crop is recycled as soon as the export call returns; a crop of the whole bitmap is
			// the caller's bitmap itself.
			if (cropedImage != null && cropedImage != bmp)
			  cropedImage.recycle();
		}
		
		public void applyFill(org.apache.poi.hslf.b.d pptFill)
		{
			// fillMode is kept after this call so that fillRect and fillPath know whether to skip,
			// texture or draw plainly.
			fillMode = pptFill.aIk();
			switch (fillMode)
			{
				case 0:
					// Clearing the shader lets the solid paint colour show instead of a gradient
					// left over from an earlier fill.
					setFillColor(ColorUtils.toArgb(pptFill.aIl(), Color.WHITE));
					paint.setShader(null);
					break;
				case 4:
				case 5:
				case 6:
				{
				    ArgbColor foreColor = pptFill.aIl();
          ArgbColor backColor = pptFill.aIm();
          // Without both colours the fill is disabled by setting fillMode to -1.
          if (foreColor == null || backColor == null) {
            fillMode = -1;
            break;
          }
				    
					int fillFocus_x = pptFill.b((short) 397, 0);
					int fillFocus_y = pptFill.b((short) 398, 0);
					int fillToRight = pptFill.b((short) 399, 0);
					int fillToBottom = pptFill.b((short) 400, 0);
					int fillAngle = pptFill.b((short) 396, -100);
					boolean shadeFlag = fillMode == 6 ? true
					    : pptFill.b((short) 442, true);
					RectF rect = pptFill.aIh();

					int rotation = pptFill.aIj();
					float focusX, insetRight, focusY, insetBottom;
					// The focus scales the rect width over 16 bits. For example, a focus of 0x8000
					// gives 128; with width 200, 200*128 >> 8 = 100, so focusX = left + 100.
					focusX = rect.left + ((int)(rect.width() * (fillFocus_x >> 8 )) >> 8);
					focusY = rect.top + ((int)(rect.height() * (fillFocus_y >> 8)) >> 8);
					float dx, dy;

					// In mode 6, dx and dy span from the focus to the farther edge. The other
					// modes span to the inset edge given by fillToRight and fillToBottom.
					if (fillMode == 6)
					{
						dx = Math.max(focusX - rect.left, rect.right - focusX);
						dy = Math.max(focusY - rect.top, rect.bottom - focusY);
					}
					else
					{
						// Same 16-bit scaling as the focus: a width of 200 with fillToRight 0x4000
						// gives 64, then 200*64 >> 8 = 50, so insetRight = right - 50.
						fillToRight = (int)(rect.width() * (fillToRight >> 8 )) >> 8;
						fillToBottom = (int)(rect.height() * (fillToBottom >> 8 )) >> 8;
						insetRight = rect.right - fillToRight;
						insetBottom = rect.bottom - fillToBottom;
						dx = Math.abs(insetRight - focusX);
						dy = Math.abs(insetBottom - focusY);
					}

					Shader shader1, shader2 = null;
					PorterDuff.Mode using2ndColor;
										
					int colors1[];
					float positions[];
					int col1, col2;

				    {
						int colorCount = pptFill.aIp();
						if (colorCount > 0)
						{
							colors1 = new int[colorCount];
							positions = new float[colorCount];
							// A fillAngle below 100, including the default -100 when the value is
							// absent, is passed as the third argument.
							pptFill.a(colors1, positions, fillAngle <100);

							// The vertical and horizontal ramps are merged per pixel by DARKEN
							// when the first colour is brighter, otherwise by LIGHTEN. This always
							// keeps the end nearer the last colour, giving a rectangular band
							// around the focus. MIRROR reflects each ramp beyond its end.
							using2ndColor = ColorUtils.getBrightness(colors1[0]) > ColorUtils.getBrightness(colors1[colors1.length-1])?PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN;
							shader1 = new LinearGradient(focusX, focusY, focusX, focusY + dy, colors1, positions, Shader.TileMode.MIRROR);
							shader2 = new LinearGradient(focusX, focusY, focusX + dx, focusY, colors1, positions, Shader.TileMode.MIRROR);
						}
						else
						{
							// Without stop colours, a fillAngle below 100 runs from back colour to
							// fore colour, and any other value runs the reverse way.
							if (fillAngle < 100)
							{
								col1 = ColorUtils.toArgb(backColor, 0);
								col2 = ColorUtils.toArgb(foreColor, 0);
							}
							else
							{
								col1 = ColorUtils.toArgb(foreColor, 0);
								col2 = ColorUtils.toArgb(backColor, 0);
							}

							using2ndColor = ColorUtils.getBrightness(col1) > ColorUtils.getBrightness(col2)?PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN;
							shader1 = new LinearGradient(focusX, focusY, focusX, focusY + dy, col1, col2, Shader.TileMode.MIRROR);
							shader2 = new LinearGradient(focusX, focusY, focusX + dx, focusY, col1, col2, Shader.TileMode.MIRROR);
						}
				    }
					
		            Shader shader = new ComposeShader(shader1, shader2, using2ndColor);

					// Mode 6 forces shadeFlag on, so it is always rotated with the shape. The
					// other modes rotate only when the flag is read as true.
					if (shadeFlag && rotation != 0)
					{
						Matrix matrix = new Matrix();
						matrix.setRotate(rotation, rect.centerX(), rect.centerY());
						shader.setLocalMatrix(matrix);
					}
					paint.setShader(shader);
					break;
				}
				case 7:
				{
				  ArgbColor foreColor = pptFill.aIl();
          ArgbColor backColor = pptFill.aIm();
          
          if (foreColor == null || backColor == null) {
            fillMode = -1;
            break;
          }
          
					Shader shader = null;
					int angle = pptFill.b((short) 395, 0);
					int proportion = pptFill.b((short) 396, -100);
					boolean flipOrder = false;
					// The angle is in 16.16 fixed point and is cut to whole degrees. A negative
					// angle also reverses the proportion's sign and hence the colour order.
					int angle2 = (int)fixedToFloat(angle);
					if (angle2 < 0)
					{
						proportion = -proportion;
					}
					boolean shadeFlag = pptFill.b((short) 442, false);
					int rotation = pptFill.aIj();
					int shadeAngle = normalizeAngle(angle2);
					RectF rect = pptFill.aIi();
					float x1, x2, y1, y2;
					// Only 45, 135, 90 and their opposites get diagonal or horizontal axes. Every
					// other angle, for example 0, 30 or 180, uses the vertical axis, reversed from
					// 180 upward.
					switch (shadeAngle)
					{
						case 45:
						case 225:
						{
							x1 = rect.left;
							y1 = rect.top;
							// The end point is top-left reflected across the opposite diagonal.
							// This keeps the axis perpendicular to that diagonal, so colour bands
							// run parallel to it even in a non-square rect.
							PointF points = reflectPoint(x1, y1,
									rect.right, rect.top, rect.left, rect.bottom);
							x2 = points.x;
							y2 = points.y;

							if (shadeAngle == 225)
							{
								float tmp = y2;
								y2 = y1;
								y1 = tmp;
								tmp = x2;
								x2 = x1;
								x1 = tmp;
							}
							break;
						}
						case 135:
						case 315:
						{
							x1 = rect.left;
							y1 = rect.bottom;
							PointF points = reflectPoint(x1, y1, rect.left, rect.top,
									rect.right, rect.bottom);
							x2 = points.x;
							y2 = points.y;
							if (shadeAngle == 315)
							{
								float tmp = y2;
								y2 = y1;
								y1 = tmp;
								tmp = x2;
								x2 = x1;
								x1 = tmp;
							}
							break;
						}
						case 90:
						case 270:
						{
							x1 = rect.left;
							y1 = rect.top;
							x2 = rect.right;
							y2 = rect.top;
							if (shadeAngle == 270)
							{
								float tmp = y2;
								y2 = y1;
								y1 = tmp;
								tmp = x2;
								x2 = x1;
								x1 = tmp;
							}
							break;
						}
						default:
						{
							x1 = rect.left;
							y1 = rect.top;
							x2 = rect.left;
							y2 = rect.bottom;
							if (shadeAngle >= 180)
							{
								float tmp = y2;
								y2 = y1;
								y1 = tmp;
								tmp = x2;
								x2 = x1;
								x1 = tmp;
							}
							break;
						}
					}
					// The default -100 means the full axis length with flipOrder set.
					if (proportion < 0)
					{
						flipOrder = true;
						proportion = -proportion;
					}
					// The gradient ends proportion percent along the axis. At 50 it stops halfway,
					// and MIRROR then runs back to the start colour over the second half.
					float x3 = x1 + (x2 - x1) * proportion / 100;
					float y3 = y1 + (y2 - y1) * proportion / 100;
					
					int colorCount = pptFill.aIp();
					if (colorCount > 0)
					{
						int[] colors = new int[colorCount];
						float positions[] = new float[colorCount];
						pptFill.a(colors, positions, flipOrder);							
						shader = new LinearGradient(x1, y1, x3, y3, colors, positions, Shader.TileMode.MIRROR);
					}
					else						
					{
						int color1 = flipOrder ? ColorUtils.toArgb(backColor, 0) : ColorUtils.toArgb(foreColor, 0);
						int color2 = flipOrder ? ColorUtils.toArgb(foreColor, 0) : ColorUtils.toArgb(backColor, 0);
						
						shader = new LinearGradient(x1, y1, x3, y3, color1,
								color2, Shader.TileMode.MIRROR);						
					}
					
					boolean flipH = pptFill.aIq();
					boolean flipV = pptFill.aIr();

					// The local matrix is needed only when shadeFlag is on and there is a rotation
					// or flip. Flips are skipped when aIs() returns true.
					if (!shadeFlag || rotation == 0 && flipH == false && flipV == false)
					{
						paint.setShader(shader);
					}
					else
					{
						Matrix matrix = new Matrix();
						matrix.setRotate(rotation, rect.centerX(), rect.centerY());
						if (pptFill.aIs() == false)
						{
							matrix.postScale(flipH ? -1 : 1, flipV ? -1 : 1, rect.centerX(), rect.centerY());
						}
						shader.setLocalMatrix(matrix);
						paint.setShader(shader);
					}
				}
				break;
				case 3:
					// Only stores the picture; decoding waits until a textured draw knows the
					// on-screen size.
					setPicture(pptFill.aIn());
					break;
				case 2:
				{
					org.apache.poi.hslf.c.a img = pptFill.aIn();
					if (img != null)
					{
						// Only types 5, 6 and 7 are decoded here, immediately through loadBitmap.
						// Any other type leaves the paint unchanged.
						int type = img.PA();
						switch(type)
						{
							case 5:
							case 6:
							case 7:
							try {
								InputStream stream = img.aQi();
								try {
									loadBitmap(stream);
								} finally {
									// Closing in finally releases the stream even when decoding
									// throws.
									stream.close();
								}
							} catch (IOException e) {
								e.printStackTrace();								
							}
							break;
							default:
								break;						
						}
					}
					else
						assert(false);
				}
				break;
				// Any other mode keeps whatever colour and shader the paint already has.
				default:
			}
		}

		public void strokePath(t paths)
		{
			// The shader is cleared so that a gradient or picture from the last fill does not
			// paint the stroke.
			paint.setShader(null);
			paint.setColor(strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			canvas.getMatrix(matrix);
			// The stroke width is measured in device pixels after the canvas transform. Below one
			// pixel, width 0 draws Android's hairline, which stays visible at any scale.
			float width = matrix.mapRadius(strokeWidth);
			// don't let line width dissapear 
			if (width < 1.0f)
				paint.setStrokeWidth(0);
			else
				paint.setStrokeWidth(strokeWidth);
			
			// The path object must match the output: PdfPath2 when exporting, ScreenPath
			// otherwise, as createPdfCanvas produces.
			if (exportCanvas != null)
				exportCanvas.drawPath((PdfPath2)paths.ehR, paint);
			else
			  canvas.drawPath((ScreenPath)paths.ehR, paint);
		}

		public void fillPath(t paths, boolean flipH, boolean flipV, int rotation)
		{
			if (fillMode != -1)
			{
				paint.setStyle(Paint.Style.FILL);
				// The even-odd rule is set on the path itself and stays set after this call.
				paths.ehS.setFillType(Path.FillType.EVEN_ODD);

				if (fillMode == 3)
				{
					fillPathTextured(paths, flipH, flipV, rotation);
				}
				else
				{
				  if (exportCanvas != null)
            exportCanvas.drawPath((PdfPath2)paths.ehS, paint);
				  else
				    canvas.drawPath((ScreenPath)paths.ehS, paint);
				}

			}
		}

		public void fillPathWithColor(t paths, boolean flipH, boolean flipV, int rotation, int color)
		{
		    
			// The caller's paint style, paint colour and path fill type are saved and restored
			// around the draw. The shader is not touched.
			Paint.Style oldStyle = paint.getStyle();
			Path.FillType fillType = paths.ehS.getFillType();
			paint.setStyle(Paint.Style.FILL);
			paths.ehS.setFillType(Path.FillType.EVEN_ODD);

    		int paintColor = paint.getColor();

    	    paint.setColor(color);

            if (exportCanvas != null)
              exportCanvas.drawPath((PdfPath2)paths.ehS, paint);
            else
              canvas.drawPath((ScreenPath)paths.ehS, paint);
    	    
    	    paint.setColor(paintColor);				
			
		    paint.setStyle(oldStyle);
	        paths.ehS.setFillType(fillType);
		}
	  
		public void setPicture(org.apache.poi.hslf.c.a picture)
		{
			if (bitmap != null)
			{
				// The shader is detached before recycling so the paint never keeps a recycled
				// bitmap.
				paint.setShader(null);
				bitmap.recycle();
				bitmap = null;
			}
			this.picture = picture;
		}

		public void setDashPattern(float dashPatternVals[])
		{
			if (dashPatternVals != null)
				paint.setPathEffect(new DashPathEffect(dashPatternVals, 0));
			else
				paint.setPathEffect(null);
		}

		public void drawTexturedRect(RectF rect)
		{
			Matrix matrix = canvas.getMatrix();
			Rect sourceRect;
			// The picture is decoded at the rect's size after the canvas transform, so the bitmap
			// matches its on-screen pixel size.
			if (bitmap == null)
			{
				RectF srcRect = new RectF();
				matrix.mapRect(srcRect, rect);
				loadPicture(srcRect);
			}
			if (bitmap != null)
			{
				Bitmap bmp = bitmap;
				sourceRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				// The whole bitmap is stretched to fill the rect.
				canvas.drawBitmap(bmp, sourceRect, rect, paint);

				if (bmp != bitmap)
					bmp.recycle();
			}
		}

		public void fillPathTextured(t paths, boolean flipH, boolean flipV, int rotation)	{
				RectF rect = new RectF();
				paths.ehS.computeBounds(rect, true);
				Matrix matrix = this.matrix;
				
				// For a rotated shape, a copy of the path is turned back by -rotation about its
				// centre. Its bounds then give the unrotated frame that the image must fill.
				if (rotation !=0f) {
				  matrix.setRotate(-rotation, rect.centerX(), rect.centerY());
				  
				  PdfPath p = createPdfCanvas();
				  
				  paths.ehS.transformInto(matrix, p);
					p.computeBounds(rect, true);
				}

				Matrix matrixCanvas = canvas.getMatrix();
				if (this.bitmap == null)
				{
					RectF r = new RectF();
					matrixCanvas.mapRect(r, rect);
					// Lazy decode at device size, as in drawTexturedRect.
					loadPicture(r);
				}
				if (bitmap != null)
				{
					Bitmap bitmap = this.bitmap;

  				BitmapShader bitmapShader = null;

  				bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

  				float ratioX = rect.width()/bitmap.getWidth();
  				float ratioY = rect.height()/bitmap.getHeight();

  				float cx = rect.centerX();
  				float cy = rect.centerY();
				
   				// A negative scale mirrors the image. Because the shader repeats with a tile
   				// exactly the rect's size, the mirrored tile still lines up with the rect.
   				// Rotating last turns the image with the shape.
   				matrix.setScale(flipH ? -ratioX : ratioX, flipV ? -ratioY : ratioY);
  				matrix.postTranslate(rect.left, rect.top);
  				matrix.postRotate(rotation, cx, cy);
  
  				bitmapShader.setLocalMatrix(matrix);
  				this.paint.setShader(bitmapShader);

  				  if (exportCanvas != null)
  				    exportCanvas.drawPath((PdfPath2)paths.ehS, paint);
  				  else
  				    canvas.drawPath((ScreenPath)paths.ehS, paint);

          // Cleared so that later fills on this paint do not reuse the picture shader.
          paint.setShader(null);

        
				if (bitmap != this.bitmap)
					bitmap.recycle();
				}
		}

		public Bitmap applyColorKey(Bitmap bitmap)
		{
			// Runs only when a key colour has been set; otherwise the same bitmap is returned.
			if (transparentColor != 0)
			{
				int argb[];
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				argb = new int[width * height];
				bitmap.getPixels(argb, 0, width, 0, 0, width, height);

				int red = Color.red(transparentColor);
				int green = Color.green(transparentColor);
				int blue = Color.blue(transparentColor);

				for (int i=0; i < argb.length; i++)
				{
					int a = argb[i];
					// Only fully opaque pixels are tested. A pixel becomes transparent when each
					// channel differs from the key by less than 16. With key (200,100,50), the
					// pixel (210,90,60) is cleared, while (216,100,50) is kept.
					if ((a & 0xff000000) == 0xff000000)
					{
						int r = Color.red(a);
						int g = Color.green(a);
						int b = Color.blue(a);

						if (Math.abs(r-red) < 16 && Math.abs(g-green) < 16 && Math.abs(b-blue) < 16)
							argb[i] = 0x00000000;
					}
				}
				// The input bitmap is recycled and a new one is returned, so callers must use only
				// the result.
				bitmap.recycle();
				bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
			}
			return bitmap;
		}

		protected void loadPicture(RectF bounds)
		{
			
			if (picture != null)
			{
				InputStream is = null;
				try
				{
					is = picture.aQi();					
					Rect rect = new Rect(0,0, (int)bounds.width(), (int)bounds.height());
					
					// bitmap is assigned only on success. On failure it keeps its previous value,
					// which is null in both callers.
					bitmap = BitmapDecoder.decode(is, picture.PA(), rect, host.getConverter());
				}

				catch(Throwable e)
				{
					e.printStackTrace();
					POILogFactory.getLogger(getClass()).log(5,"BitmapFactory failed to create image.");
				}
				finally
				{
					try
					{
						if (is != null)
							is.close();
					}
					catch (IOException e)
					{ }
				}
			}
		}

		public void setFillColor(int color)
		{
			fillColor = color;
			// The fill colour goes to the paint at once. The stroke colour is only stored and
			// applied in strokePath.
			paint.setColor(color);
		}

		public void setStrokeColor(int color)
		{
			strokeColor = color;
		}

		public void setAuxValue(int value)
		{
			auxValue = value;
		}

		public void setTransparentColor(int argb)
		{
			transparentColor = 0xff000000 | argb;
		}
		public float getStrokeWidth()
		{
			return strokeWidth;
		}

		public void loadBitmap(InputStream is)
		{
			// Replacing the bitmap also clears picture, so textured draws will not decode the old
			// picture again.
			if (bitmap != null)
			{
				paint.setShader(null);
				bitmap.recycle();
				bitmap = null;
				picture = null;
			}
			try
			{
				bitmap = BitmapFactory.decodeStream(is);
			} catch(Exception e)
			{
				POILogFactory.getLogger(getClass()).log(5,"BitmapFactory failed to create image.");
				return;
			}
			// A repeating shader is installed at once, so plain fills in mode 2 draw the image
			// tiled.
			if (bitmap != null)
			{
				BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				paint.setShader(bitmapShader);
			}
		}

		public Matrix getCanvasMatrix()
		{
			return canvas.getMatrix();
		}

		public int getStrokeColor()
		{
			return strokeColor;
		}

		public int getAuxValue()
		{
			return auxValue;
		}

		public void resetTransparentColor()
		{
			transparentColor = 0;
		}

		public AnimationContext getHost() {
			return host;
		}

    public RenderOwner getOwner() {
    	return owner;
    }

    public PdfPath createPdfCanvas() {
      // The path kind matches the casts in strokePath and the fill methods for the current output.
      return exportCanvas != null ? new PdfPath2() : new ScreenPath();
    }

    public void setStrokeWidth(float width)
    {
      strokeWidth = width;
    }

    public void setTransform(Matrix matrix)
    {
      canvas.setMatrix(matrix);
    }

    public void translate(int i, int j)
    {
      canvas.translate(i, j);      
    }
}
