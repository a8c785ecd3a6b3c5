/*
 * Draws one border segment of a spreadsheet cell onto either an Android Canvas or a PdfCanvas,
 * choosing stroke width, color and dash pattern from a small integer style code. One shared
 * instance holds dash effects built once from a base width: the screen patterns are scaled by that
 * width, while the PdfCanvas patterns use fixed lengths. Each draw call changes the caller's Paint
 * for the duration of the line and then puts back the width and path effect it changed, but the
 * new color stays set. Call initInstance before getInstance to use a base width other than 1.
 */
package com.fenlerel.office.excel.border;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.fenlerel.android.text.DashPathEffectCompat;
import com.fenlerel.office.excel.pdf.PdfCanvas;

public class BorderPainter {

	/**
	 * Screen stroke width for thin styles and the lower bound applied to the Paint width before
	 * thick styles multiply it; also drives the gap between the two strokes of a double line.
	 */
	private float baseWidth;
	/**
	 * Replaced by every initInstance call, so a reference fetched earlier keeps its old base width
	 * and dash effects.
	 */
	private static BorderPainter instance = null;
	// Dash effects scaled by the base width, used for screen drawing
	private DashPathEffect dashThick = null;
	private DashPathEffect dashThickAlt = null;
	private DashPathEffect dashDouble = null;
	private DashPathEffect dashDotThick = null;
	private DashPathEffect dashDotDouble = null;

	// Unscaled dash effects, used for PdfCanvas drawing
	private DashPathEffect dashLong = null;
	private DashPathEffect dashShortFine = null;
	private DashPathEffect dashLongShort = null;
	private DashPathEffect dashDotLong = null;
	private DashPathEffect dashDotDot = null;



	public static void initInstance(float baseWidth){
		instance = new BorderPainter(baseWidth);
	}

	/**
	 * Creates an instance with base width 1 on first use if initInstance has not run yet.
	 */
	public static BorderPainter getInstance(){
		if(instance == null)
			instance = new BorderPainter(1);
		return instance;
	}

	private BorderPainter(float baseWidth){
		this.baseWidth = baseWidth;
		buildDashEffects(baseWidth);
	}

	/**
	 * Each array lists alternating on and off lengths, and every effect is given base/3 as its
	 * second argument. With base 2 the screen pattern dash becomes {18, 6} and the second argument
	 * is about 0.67, while dashBig stays {9, 3} whatever the base.
	 */
	private void buildDashEffects(float base){
		float[] dash, dash45, dash225, dash300, dash450, dashBig, dashNew45, dashNew225, dashNew300, dashNew450;
		dash = new float[]{9 * base, 3 * base};
		this.dashThick = new DashPathEffectCompat(dash, base / 3);

		dash45 = new float[]{3 * base, 3 * base};
		this.dashThickAlt = new DashPathEffectCompat(dash45, base / 3);

		dash225 =  new float[]{2 * base, 3 * base};
		dashDouble =  new DashPathEffectCompat(dash225, base / 3);
		
		// Four entries form a long dash, a gap, a short dash and a gap, giving a dash-dot pattern;
		// the six entries below add a second short dash for dash-dot-dot.
		dash300 = new float[]{9 * base, 3 * base, 3 * base, 3 * base};
		this.dashDotThick = new DashPathEffectCompat(dash300, base/3);

		dash450 = new float[]{9 * base, 3 * base, 3 * base, 3 * base, 3 * base, 3 * base};
		this.dashDotDouble = new DashPathEffectCompat(dash450, base/3);

		// Same proportions as the screen patterns above, but the lengths are not multiplied by
		// base, so only the second argument depends on it.
		dashBig = new float[]{9, 3};
		dashLong = new DashPathEffectCompat(dashBig, base/3);
		

		dashNew45 = new float[]{3, 3};
		this.dashShortFine = new DashPathEffectCompat(dashNew45, base/3);
		
		dashNew225 =  new float[]{2, 3};
		this.dashLongShort =  new DashPathEffectCompat(dashNew225, base/3);
		
		dashNew300 = new float[]{9, 3, 3, 3};
		this.dashDotLong = new DashPathEffectCompat(dashNew300, base/3);
		
		dashNew450 = new float[]{9, 3, 3, 3, 3, 3};
		this.dashDotDot = new DashPathEffectCompat(dashNew450, base/3);
	}

	/**
	 * newColor is the style code that selects the case, and fixedNewColor is the color written
	 * into the Paint. An unlisted code draws nothing and leaves the Paint untouched.
	 */
	public void drawStyledLine(Canvas canvas, Paint paint, int startX, int startY, int stopX, int stopY, int fixedNewColor, short newColor){
		float oldPaintWidth, val;
		switch(newColor){
		case 1:
			oldPaintWidth = paint.getStrokeWidth();
			// Thin styles ignore the Paint's current width and stroke at exactly baseWidth; the
			// old width is saved first so it can be restored after drawing.
			paint.setStrokeWidth(this.baseWidth);
			paint.setColor(fixedNewColor);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 5:
			oldPaintWidth = paint.getStrokeWidth();
			// Thick styles take the larger of the current width and baseWidth before multiplying,
			// so a very thin Paint still gives a visible line. Example: current width 0.5 and
			// baseWidth 1.5 give 1.5, and style 5 strokes at 4.5.
			val = oldPaintWidth < this.baseWidth ? this.baseWidth : oldPaintWidth;
			paint.setColor(fixedNewColor);
			paint.setStrokeWidth(val * 3);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 3:
			oldPaintWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(this.baseWidth);
			paint.setColor(fixedNewColor);
			paint.setPathEffect(this.dashThick);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			// Cleared after drawing so that later drawing with the same Paint is not dashed.
			paint.setPathEffect(null);
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 7:
			oldPaintWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(this.baseWidth);
			paint.setColor(fixedNewColor);
			paint.setPathEffect(this.dashThickAlt);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			paint.setPathEffect(null);
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 4:
			oldPaintWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(this.baseWidth);
			paint.setColor(fixedNewColor);
			paint.setPathEffect(this.dashDouble);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			paint.setPathEffect(null);
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 6:
			// Double line: second line offset horizontally for vertical lines, vertically otherwise
			oldPaintWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(this.baseWidth);
			paint.setColor(fixedNewColor);
			// A segment whose x ends differ by at most 1 is treated as vertical, so its second
			// stroke is shifted sideways; any other segment gets its second stroke shifted down.
			// With baseWidth 1.5 the shift is 3.
			int deltaX = startX - stopX;
			float offset = this.baseWidth + this.baseWidth;
			if (deltaX <= 1 && deltaX >= -1) {
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				canvas.drawLine(startX + offset, startY, stopX + offset, stopY, paint);
			} else {
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				canvas.drawLine(startX, startY + offset, stopX, stopY + offset, paint);
			}
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 8:
			oldPaintWidth = paint.getStrokeWidth();
			val = oldPaintWidth < this.baseWidth ? this.baseWidth : oldPaintWidth;
			paint.setColor(fixedNewColor);
			// Medium dashed style: the 9:3 pattern of style 3, drawn at double width.
			paint.setStrokeWidth(val * 2);
			paint.setPathEffect(this.dashThick);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			paint.setStrokeWidth(oldPaintWidth);
			paint.setPathEffect(null);
			break;
		case 9:
			oldPaintWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(this.baseWidth);
			paint.setColor(fixedNewColor);
			paint.setPathEffect(this.dashDotThick);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			paint.setPathEffect(null);
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 10:
		// Codes 10 and 13 draw the same thick dash-dot line.
		case 13:
			oldPaintWidth = paint.getStrokeWidth();
			val = oldPaintWidth < this.baseWidth ? this.baseWidth : oldPaintWidth;
			paint.setColor(fixedNewColor);
			paint.setStrokeWidth(val * 2);
			paint.setPathEffect(this.dashDotThick);
			canvas.drawLine(startX, startY, stopX, stopY,  paint);
			paint.setStrokeWidth(oldPaintWidth);
			paint.setPathEffect(null);
			break;
		case 2:
			oldPaintWidth = paint.getStrokeWidth();
			val = oldPaintWidth < this.baseWidth ? this.baseWidth : oldPaintWidth;
			paint.setColor(fixedNewColor);
			paint.setStrokeWidth(val * 2);
			canvas.drawLine(startX, startY, stopX, stopY,  paint);
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 11:
			oldPaintWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(this.baseWidth);
			paint.setColor(fixedNewColor);
			paint.setPathEffect(this.dashDotDouble);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			paint.setPathEffect(null);
			paint.setStrokeWidth(oldPaintWidth);
			break;
		case 12:
			oldPaintWidth = paint.getStrokeWidth();
			val = oldPaintWidth < this.baseWidth ? this.baseWidth : oldPaintWidth;
			paint.setColor(fixedNewColor);
			// Thick dash-dot-dot: the style 11 pattern at double width.
			paint.setStrokeWidth(val *2);
			paint.setPathEffect(this.dashDotDouble);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			paint.setStrokeWidth(oldPaintWidth);
			paint.setPathEffect(null);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Same style codes as the Canvas version, with different rules: a null canvas is skipped, thin
	 * styles keep the Paint's current width, thick styles use 1 instead of baseWidth as the lower
	 * bound, dashes come from the unscaled effects, and the double line gap is a fixed 2 units.
	 */
	public void drawStyledLine(PdfCanvas canvas, Paint paint, int startX, int startY, int stopX, int stopY, int fixedNewColor, short newColor){
		float oldPaintWidth, val;
		if(canvas != null){
			switch(newColor){
			case 1:
				// No width change here, so the line is drawn at whatever width the Paint already
				// carries.
				paint.setColor(fixedNewColor);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				break;
			case 2:
				oldPaintWidth = paint.getStrokeWidth();
				// Example: a Paint width of 0.5 is raised to 1, giving 2 for this style; a width
				// of 3 gives 6.
				val = oldPaintWidth < 1 ? 1 : oldPaintWidth;
				paint.setColor(fixedNewColor);
				paint.setStrokeWidth(val * 2);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setStrokeWidth(oldPaintWidth);
				break;
			case 3:
				paint.setColor(fixedNewColor);
				paint.setPathEffect(dashLong);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setPathEffect(null);
				break;
			case 4:
				paint.setColor(fixedNewColor);
				paint.setPathEffect(dashLongShort);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setPathEffect(null);
				break;
			case 7:
				paint.setColor(fixedNewColor);
				paint.setPathEffect(dashShortFine);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setPathEffect(null);				
				break;
			case 6:
				// Double line: second line offset horizontally for vertical lines, vertically otherwise
				int deltaX = startX - stopX;
				paint.setColor(fixedNewColor);
				// Same vertical test as the screen version, but the second stroke is always 2
				// units away regardless of baseWidth.
				if (deltaX <= 1 && deltaX >= -1) {
					canvas.drawLine(startX, startY, stopX, stopY, paint);
					canvas.drawLine(startX + 2, startY, stopX + 2, stopY, paint);
				} else {
					canvas.drawLine(startX, startY, stopX, stopY, paint);
					canvas.drawLine(startX, startY + 2, stopX, stopY + 2, paint);
				}
				break;
			case 8:
				oldPaintWidth = paint.getStrokeWidth();
				val = oldPaintWidth < 1 ? 1 : oldPaintWidth;
				paint.setColor(fixedNewColor);
				// Doubled width with the long 9:3 dash, the PdfCanvas counterpart of screen style
				// 8.
				paint.setStrokeWidth(val * 2);
				paint.setPathEffect(dashLong);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setStrokeWidth(oldPaintWidth);
				paint.setPathEffect(null);
				break;
			case 9:
				paint.setColor(fixedNewColor);
				paint.setPathEffect(dashDotLong);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setPathEffect(null);
				break;
			case 10:
			case 13:
				oldPaintWidth = paint.getStrokeWidth();
				val = oldPaintWidth < 1 ? 1 : oldPaintWidth;
				paint.setColor(fixedNewColor);
				paint.setStrokeWidth(val * 2);
				paint.setPathEffect(dashDotLong);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setStrokeWidth(oldPaintWidth);
				paint.setPathEffect(null);
				break;
			case 5:
				oldPaintWidth = paint.getStrokeWidth();
				val = oldPaintWidth < 1 ? 1 : oldPaintWidth;
				paint.setColor(fixedNewColor);
				// Thickest solid style: three times the larger of 1 and the current width.
				paint.setStrokeWidth(val * 3);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setStrokeWidth(oldPaintWidth);
				break;
			case 11:
				paint.setColor(fixedNewColor);
				paint.setPathEffect(dashDotDot);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setPathEffect(null);
				break;
			case 12:
				oldPaintWidth = paint.getStrokeWidth();
				val = oldPaintWidth < 1 ? 1 : oldPaintWidth;
				paint.setColor(fixedNewColor);
				paint.setStrokeWidth(val * 2);
				// Double-width dash-dot-dot; the width is restored before the path effect is
				// cleared, and the color stays changed.
				paint.setPathEffect(dashDotDot);
				canvas.drawLine(startX, startY, stopX, stopY, paint);
				paint.setStrokeWidth(oldPaintWidth);
				paint.setPathEffect(null);
				break;
			default:
				break;
			}
		}
	}
	
}
