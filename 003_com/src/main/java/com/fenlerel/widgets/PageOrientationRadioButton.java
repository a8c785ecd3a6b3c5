/*
 * A radio button that draws a page-shaped rectangle in a square view, sized from the view's width
 * and an orientation attribute. onMeasure makes the view square, onSizeChanged works out the
 * rectangle from the width, and onDraw fills it white and adds a blurred outline only while the
 * button is checked.
 */
package com.fenlerel.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.fenlerel.office.AppResources;

public class PageOrientationRadioButton
    extends RadioButton {

  /**
   * Ratio of the short side to the long side: the long side fills the padded width, and the short
   * side is the long side times this value.
   */
  final private float aspectRatio = 0.7070707f;
  private int rectLeft, rectTop, rectRight, rectBottom;
  private int centerX, centerY;
  final private int landscape = 2;
  final private int portrait = 1;
  /**
   * Read from the first styleable attribute; 0, the default, and 1 both take the portrait branch,
   * and only 2 gives landscape.
   */
  private int orientation = 0;
  private Paint fillPaint, strokePaint;
  private Context context;

  public PageOrientationRadioButton(Context context,
                                    AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initPaints(attrs);
  }

  public PageOrientationRadioButton(Context context) {
    super(context);
    this.context = context;
    initPaints(null);
  }

  /**
   * Orientation is read here, so this must run in the constructors before the first size change.
   */
  private void initPaints(AttributeSet attrs) {
    if (attrs != null) {
      TypedArray typedArray = context.obtainStyledAttributes(
      attrs, AppResources.StyleableIds.PageOrientationRadioButton);
      orientation = typedArray.getInt(0, 0);
      typedArray.recycle();
    }
    fillPaint = new Paint();
    fillPaint.setAntiAlias(true);
    // The copy takes only the anti-alias flag set so far; style, color and width are set
    // separately on each paint below.
    strokePaint = new Paint(fillPaint);

    fillPaint.setStyle(Style.FILL);
    fillPaint.setColor(Color.WHITE);

    strokePaint.setStyle(Style.STROKE);
    float density = getResources().getDisplayMetrics().density;
    // Three dp in pixels; the blur radius reuses it, so the outline glows about as wide as it is
    // thick.
    float strokeWidth = 3.f * density;
    strokePaint.setStrokeWidth(strokeWidth);
    strokePaint.setMaskFilter(new BlurMaskFilter(strokeWidth, Blur.NORMAL));
    strokePaint.setColor(context.getResources().getColor(AppResources.ColorIds.abs__holo_blue_light));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, w, oldw, oldh);
    // width has priority over height
    int resultWidth, resultHeight;
    // For a 200 px wide view with 10 px padding on each side, landscape gives 180 by round(127.27)
    // = 127, so the rectangle runs from 10,36 to 190,164; portrait swaps this to 36,10 to 164,190.
    if (orientation == landscape) {
      resultWidth = w - (getPaddingRight() + getPaddingLeft());
      resultHeight = Math.round(resultWidth * aspectRatio);
    } else {
      resultHeight = w - (getPaddingBottom() + getPaddingTop());
      resultWidth = Math.round(resultHeight * aspectRatio);
    }
    // Edges are mirrored around the middle of a w by w square, which matches the square size set
    // in onMeasure.
    rectTop = (w - resultHeight) / 2;
    rectBottom = w - rectTop;

    centerX = w / 2;
    rectLeft = (w - resultWidth) / 2;
    rectRight = w - rectLeft;

    centerY = w / 2;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Rect clipBounds = new Rect();
    Rect drawRect = new Rect(rectLeft, rectTop, rectRight, rectBottom);
    // When a clip is set and overlaps the page, only the overlap is filled; otherwise the whole
    // page rectangle is filled.
    if (canvas.getClipBounds(clipBounds) && clipBounds.intersect(drawRect)) {
      canvas.drawRect(clipBounds, fillPaint);
    } else {
      canvas.drawRect(drawRect, fillPaint);
    }
    if (isChecked()) {
      canvas.drawRect(drawRect, strokePaint);
    }
    String text = getText().toString();
    canvas.save();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width, height;
    // Height copies the measured width, so the view is always square whatever the height spec
    // asked for.
    height = width = this.getMeasuredWidth();
    setMeasuredDimension(width, height);
  }
}
