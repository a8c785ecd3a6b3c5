/*
 * Picture shape that is drawn in one of two ways. If the cached bitmap exists, it is drawn rotated
 * into the bounds. If not, the picture data found through aIn is drawn directly with an optional
 * transparent color and a brightness filter. c(AnimationContext) fills the cache by running the
 * direct branch into an offscreen bitmap, and aJd clears it. New records write the picture index
 * as option 16644, while aJb reads option 260 to look the picture up.
 */
package org.apache.poi.hslf.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.image.ImageUtils;
import com.fenlerel.office.powerpoint.AnimationContext;

import org.apache.poi.hslf.c.a;

/**
 * Picture shape. ehT is a pre-rendered bitmap and ehU is its source rectangle. Both are null until
 * c(AnimationContext) fills them.
 */
public class u extends ah {
	private Bitmap ehT;
	private Rect ehU;

	public u(int pictureIndex) {
		this(pictureIndex, null);
	}

	public u(int pictureIndex, w ctx) {
		super(null, ctx);
		// The record is marked as inherited only when the context is a y whose aJq is true.
		if (ctx != null && ctx instanceof y && ctx.aJq()) {
			ehW = N(pictureIndex, true);
		}
		else {
			ehW = N(pictureIndex, false);
		}	
	}

	public u(int pictureIndex, w ctx, boolean inherited) {
		super(null, ctx);
		ehW = N(pictureIndex, inherited);
	}

	protected u(final org.apache.poi.a.k shapeContainer,
			w ctx) {
		super(shapeContainer, ctx);
	}

	/**
	 * Also assigns ehW itself, so callers and subclasses that override this method get the
	 * container back both as a field and as the return value.
	 */
	protected org.apache.poi.a.k N(int pictureId, boolean inherited) {
		ehW = super.eP(inherited);
		ehW.W((short) 0x000F);

		ehW.Q((short) -4086).W((short) 0x04B2);
		org.apache.poi.a.q opt = (org.apache.poi.a.q) a(ehW, -4085);
		a(opt, (short) 127, 0x800080);
		a(opt, (short) 16644, pictureId);
		return ehW;
	}

	@Override
	public void a(ShapeRenderer renderer) {
		// The rotation turns around the centre of the bounds on a saved canvas, and restore undoes
		// it so later shapes are not rotated.
		if (ehT != null) {
			RectF rect = TK();
			renderer.canvas.save();
			renderer.canvas.rotate(getRotation(), rect.centerX(), rect.centerY());
			renderer.canvas
					.drawBitmap(ehT, ehU, rect, renderer.paint);
			renderer.canvas.restore();
		} 
		else {
			// The matrix is taken before ab.a and put back at the end, so any transform set while
			// drawing does not carry over to the next shape.
			Matrix prevMatrix = renderer.getCanvasMatrix();
			ab.a(this, renderer);
			a picture = aIn();
			if (picture != null) {
				// When option 263 is present it gives a transparent color, and that color is reset
				// after drawing only in this case.
				org.apache.poi.a.s prop = ae((short) 263);
				if (prop != null) {
					int color = ((org.apache.poi.a.aa) prop).aHr();
					renderer.setTransparentColor(color);
				}

				// negative brightness darkens through the multiplier, positive
				// brightness lightens through the added color
				float brightness = aJe();
				int filterMask = -1;
				int filterAdd = 0;
				// Example: brightness -0.5 gives b = -127 + 255 = 128, so the multiplier is
				// 0xFF808080 and each channel is about halved; brightness 0.5 gives b = 127 and
				// adds 0xFF7F7F7F.
				if (brightness < 0) {
					int b = (int) (brightness * 0xFF) + 0xFF;
					filterMask = 0xFF000000 | b << 16 | b << 8 | b;
				}
				else if (brightness > 0) {
					int b = (int) (brightness * 0xFF);
					filterAdd = 0xFF000000 | b << 16 | b << 8 | b;
				}
				if (brightness != 0) {
					LightingColorFilter lc = new LightingColorFilter(filterMask,
							filterAdd);
					renderer.setColorFilter(lc);
				}
				picture.a(renderer, this);
				// The filter is cleared after every draw, even when none was set.
				renderer.setColorFilter((ColorFilter) null);
				if (prop != null) {
					renderer.resetTransparentColor();
				}
			}
			renderer.setTransform(prevMatrix);
		}
	}

	public a aIn() {
		return Vy().SE()
				.Bc(aJb());
	}

	public int aJb() {
		org.apache.poi.a.q opt = (org.apache.poi.a.q) a(ehW, -4085);
		org.apache.poi.a.aa prop = (org.apache.poi.a.aa) a(opt, 260);
		// Returns 0 when option 260 is absent.
		return prop == null ? 0 : prop.aHr();
	}

	public void aJc() {
		a pictureData = aIn();
		if (pictureData == null) {
			y(new RectF(0f, 0f, 200f, 200f));
		} 
		else {
			// Types 5 to 7 get their pixel size converted to points, so 960x480 pixels becomes
			// 720x360. Unreadable data falls back to 200x200 at the origin, other types get a
			// rectangle from (50,50) to (200,200), and missing data gets 200x200.
			switch (pictureData.PA()) {
			case 5:
			case 6:
			case 7:
				try {
					byte[] contents = pictureData.getData();
					Point sz = ImageUtils.getImageSize(contents, 0, contents.length);
					// pixels at 96 dpi to points
					float width = sz.x * 72 / 96F;
					float height = sz.y * 72 / 96F;
					y(new RectF(0f, 0f, width, height));
				} 
				catch (Exception e) {
					y(new RectF(0f, 0f, 200f, 200f));
				}
				break;
			default:
				y(new RectF(50f, 50f, 200f, 200f));
				break;
			}
		}
	}

	/**
	 * Clears the cached bitmap so that the next c(AnimationContext) renders it again.
	 */
	@Override
	public void aJd() {
		super.aJd();
		ehT = null;
		ehU = null;
	}

	public float aJe() {
		// Brightness is stored as value times 32768, so 16384 reads back as 0.5; bb writes the
		// inverse, and the cast truncates toward zero.
		return e((short) 265, 0) / 32768f;
	}
	
	public float aJf() {
		// Options 256 to 259 are read as 16.16 fixed point, so 32768 gives 0.5; yD to yG write
		// their raw int values without scaling.
		final float result = e(
				(short) 256, 0) / 65536f;
		return result;
	}
	
	public float aJg() {
		final float result = e(
				(short) 258, 0) / 65536f;
		return result;
	}
	
	public float aJh() {
		final float result = e(
				(short) 257, 0) / 65536f;
		return result;
	}
	
	public float aJi() {
		final float result = e(
				(short) 259, 0) / 65536f;
		return result;
	}
	
	public void bb(float value) {
		final short opid = 265;
		int iValue = (int) (value * 32768);
		d(opid, iValue);
	}

	@Override
	public void c(AnimationContext context) {
		super.c(context);
		// The bitmap is sized to the truncated bounds. A zero width or height, or an
		// OutOfMemoryError, leaves the cache empty, so later draws take the direct branch.
		if (ehT == null) {
			RectF r = TK();
			int width = (int) r.width();
			int height = (int) r.height();
			if (width > 0 && height > 0) {
				Bitmap bitmap = null;
				try {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					return;
				}
				Canvas canvas = new Canvas(bitmap);
				ShapeRenderer renderer = new ShapeRenderer(context);
				renderer.canvas = canvas;
				renderer.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				renderer.scale = 1.0f;
				// Moving the canvas by the negative top-left corner puts the shape at the bitmap's
				// origin.
				renderer.canvas.translate(-r.left, -r.top);
				aJo();
				// ehT is still null here, so a(renderer) takes the direct branch and does not try
				// to draw the cache into itself.
				a(renderer);
				aJp();
				ehT = bitmap;
				ehU = new Rect(0, 0, ehT.getWidth(),
						ehT.getHeight());
			}
		}
	}

	@Override
	protected void f(af parent) {
		super.f(parent);
		// A shape with empty bounds once it is attached to a parent gets default bounds from aJc.
		if (aJm().isEmpty()) {
			aJc();
		}
	}
	
	public void yD(int value) {
		d((short) 256, value);
	}
	
	public void yE(int value) {
		d((short) 258, value);
	}
	
	public void yF(int value) {
		d((short) 257, value);
	}
	
	public void yG(int value) {
		d((short) 259, value);
	}
}
