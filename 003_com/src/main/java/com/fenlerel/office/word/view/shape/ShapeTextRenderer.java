/*
 * Draws a shape's text stretched to fill the shape's mapped box, either horizontally or as a
 * column of rotated characters. drawText splits off the matrix translation, sizes the box with the
 * rest and picks the font from shape properties. It then calls fitTextSize and
 * measureTextBaseline, in that order, to set the paint's size and horizontal scale before drawing
 * at the translated position.
 */
package com.fenlerel.office.word.view.shape;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.fonts.FontManager.LoadedFont;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.canvas.HostedTextPaint;

public class ShapeTextRenderer
{
	protected Matrix transform = new Matrix();
	protected Rect textBounds = new Rect();
	protected MatrixValues shapeTransform = new MatrixValues();

	/**
	 * Bounds top -30 and bottom 10 in a height of 50 give baseline 10 + (50 - 40) / 2 = 15; the
	 * paint keeps the text scale that stretches the text to width.
	 */
	private int measureTextBaseline(String text, int width, int height, Paint paint)
	{
		paint.setTextScaleX(1.0F);
		paint.getTextBounds(text, 0, text.length(), this.textBounds);
		int textWidth = this.textBounds.right - this.textBounds.left;
		int textHeight = this.textBounds.bottom - this.textBounds.top;
		int baseline = this.textBounds.bottom;
		baseline = (height - textHeight) / 2 + baseline;
		paint.setTextScaleX((float)width / textWidth);
		return baseline;
	}

	private void fitTextSize(String text, int width, int height, Paint paint)
	{
		// Glyph height at size 100 scales linearly: 70 units measured for a height of 50 gives 50
		// * 0.95 / 70 * 100 ≈ 67.9.
		paint.setTextSize(100.0F);
		paint.setTextScaleX(1.0F);
		paint.getTextBounds(text, 0, text.length(), this.textBounds);
		paint.setTextSize((float)height * 0.95F / (float)(this.textBounds.bottom - this.textBounds.top) * 100.0F);
	}

	public void drawText(Shape shape, int width, int height, Matrix matrix, DrawingCanvas drawingCanvas, HostedTextPaint hostedTextPaint)
	{
		this.transform.set(matrix);
		float transX = this.shapeTransform.extractTranslateX(this.transform);
		float transY = this.shapeTransform.extractTranslateY(this.transform);
		this.shapeTransform.clearTranslation(this.transform);
		float[] fArr = new float[]{(float) width, (float) height};
		this.transform.mapPoints(fArr);
		int w = (int) fArr[0];
		int h = (int) fArr[1];
		String fam = null;
		int tf;
		StringProperty str = (StringProperty) shape.getProperty(2501);
		if (str != null) {
			StringProperty fontTypeFace = (StringProperty) shape.getProperty(2503);
			if (fontTypeFace != null) {
				// Style bit 1 comes from property 2504 and bit 2 from property 2505; fam stays
				// null and tf 0 when property 2503 is absent.
				tf = (((BooleanProperty) shape.getProperty(2504)).getValue() ? 1 : 0);
				if (((BooleanProperty) shape.getProperty(2505)).getValue()) {
					tf |= 2;
				}
				fam = fontTypeFace.getValue();
				LoadedFont lf = FontManager.getTypeface2(drawingCanvas.getContext(), fam.toUpperCase(), tf);
				if (lf != null) {
					hostedTextPaint.setTypeface(lf.getTypeface());
				}
			} else {
				tf = 0;
			}
			hostedTextPaint.setTextAlign(Paint.Align.CENTER);
			if (hostedTextPaint.getStrokeWidth() == 0.0f) {
				hostedTextPaint.setStrokeWidth(1.0f);
			}
			String text = str.getValue();
			if (((BooleanProperty) shape.getProperty(2507)).getValue()) {
				text = text.toUpperCase();
			}
			if (!((BooleanProperty) shape.getProperty(2506)).getValue()) {
				fitTextSize(text, w, h, hostedTextPaint);
				int baseline = measureTextBaseline(text, w, h, hostedTextPaint);
				fArr[0] = (float) (w / 2);
				fArr[1] = (float) (h - baseline);
				this.transform.set(null);
				this.transform.setTranslate(transX, transY);
				this.transform.mapPoints(fArr);
				drawingCanvas.drawText(text, fArr[0], fArr[1], hostedTextPaint, fam, tf);
			} else {
				// vertical text: each character is drawn rotated by -90 degrees
				int charHeight = w / text.length();
				// Each character gets a w / length slot along x, and all characters share one size
				// and scale fitted to charWidth by charHeight.
				int charWidth = (int) (((float) h) * 0.8f * ((float) text.length()));
				fitTextSize(text, charWidth, charHeight, hostedTextPaint);
				int baseline2 = measureTextBaseline(text, charWidth, charHeight, hostedTextPaint);
				for (int i = 0; i < text.length(); i++) {
					// The canvas rotates back after each character, so the rotation does not
					// accumulate.
					fArr[0] = (float) (i * charHeight + charHeight - baseline2);
					fArr[1] = (float) (h / 2);
					this.transform.set(null);
					this.transform.setTranslate(transX, transY);
					this.transform.mapPoints(fArr);
					drawingCanvas.rotate(-90.0f, fArr[0], fArr[1]);
					drawingCanvas.drawText((String) text.subSequence(i, i + 1), fArr[0], fArr[1], hostedTextPaint, fam, tf);
					drawingCanvas.rotate(-(-90.0f), fArr[0], fArr[1]);
				}
			}
		}
	}
}
