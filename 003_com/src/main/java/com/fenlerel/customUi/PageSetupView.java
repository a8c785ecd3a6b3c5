/*
 * Draws a page scaled to fit the view, with the printable area inset by four margins and handles
 * on each inner edge, and turns touches into margin or orientation changes. A PageSetupController
 * must be set before setMargins or setPageSize, because both read the page size and margin limits
 * from it. Size changes and those setters rerun one layout chain: content bounds, then the page
 * rectangle, then the inner rectangle, then the label positions. One finger drags the nearest
 * inner edge, and a two-finger twist past 45 degrees asks the PageSetupListener to rotate.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

public class PageSetupView extends View {
	private PageSetupController controller;
	private int height, width;
	private Paint paint;
	private String widthLabel = "";
	private String heightLabel = "";
	private float widthLabelX, widthLabelY;
	private float heightLabelX, heightLabelY;
	private int pageWidth;
	private int pageHeight;
	private PopupWindow marginPopup;
	/**
	 * Page rectangle in view pixels; the inner rectangle is this inset by the margins scaled from
	 * page units.
	 */
	private float rectLeft;
	private float rectTop;
	private float rectRight;
	private float rectBottom;
	private float innerLeft;
	private float innerTop;
	private float innerRight;
	private float innerBottom;
	/**
	 * Margins are held in the controller's page units, the same units as pageWidth and pageHeight.
	 */
	private int leftMargin;
	private int rightMargin;
	private int topMargin;
	private int bottomMargin;
	private float touchX;
	private float touchY;

	private int minMargin;
	private int maxRightMargin = 0;
	private int maxBottomMargin = 0;

	/**
	 * Touch radius for grabbing an edge and side of the rotate icon; init scales it to 40dp.
	 */
	private int handleSize = 40;

	private float contentLeft;
	private float contentTop;
	private float contentRight;
	private float contentBottom;
	private float contentWidth;
	private float contentHeight;
	private float downX;
	private float downY;
	private MARGIN_TYPES dragMargin;
	/**
	 * Margin value at touch down; each move recomputes from it plus the total finger travel, and a
	 * second finger restores it.
	 */
	private int dragStartValue;
	private PageSetupListener listener;
	/**
	 * Four pi serves as a "no baseline" sentinel: atan2 returns only values in [-pi, pi], so
	 * initialAngle equals this only after a reset.
	 */
	private final double fullCircle = 12.566370614359172;
	private double initialAngle = fullCircle;
	private boolean dragging = false;
	private Drawable rotateHandle = null;
	private Drawable verticalHandle = null;
	private Drawable horizontalHandle = null;

	public PageSetupView(Context context) {
		super(context);
		init();
	}

	public PageSetupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		final float scale = getResources().getDisplayMetrics().density;
		paint.setTextSize(16 * scale);
		paint.setColor(0xFF71AAFF);
		// On a 2x screen this gives 40 * 2.0 = 80 px. The drawables are loaded here because
		// setPageSetupController already positions rotateHandle.
		handleSize = (int) (40 * scale);
		setFocusable(true);
		rotateHandle = getResources().getDrawable(AppResources.DrawableIds.rotate);
		verticalHandle = getResources().getDrawable(AppResources.DrawableIds.page_setup_vertical);
		horizontalHandle = getResources().getDrawable(AppResources.DrawableIds.page_setup_horisontal);
	}

	public void setPageSetupController(PageSetupController controller) {
		this.controller = controller;
		// minMargin is not read here and stays 0 until setMargins runs.
		pageWidth = this.controller.getPageWidth2();
		pageHeight = this.controller.getPageHeight2();
		updateRotateHandleBounds();
		maxRightMargin = this.controller.getMaxRightMargin();
		maxBottomMargin = this.controller.getMaxBottomMargin();
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public int getBottomMargin() {
		return bottomMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	private void computeContentBounds() {
		contentTop = getPaddingTop();
		contentBottom = height - getPaddingBottom();
		contentLeft = getPaddingLeft();
		contentRight = width - getPaddingRight();

		contentWidth = contentRight - contentLeft;
		contentHeight = contentBottom - contentTop;
	}

	/**
	 * Fits the page ratio into the content box with labelSpace (10dp plus the text size) kept free
	 * on each side. Example: a 400x600 box, density 1, 16 px text gives labelSpace 26, and a
	 * 210x297 page gives h = 348 * 297 / 210 = 492.2, under the 548 cap, and w = 348. Horizontal
	 * slack is split evenly; a quarter of the vertical slack goes above and three quarters below,
	 * where the width label sits.
	 */
	private void layoutPageRect() {
		float labelSpace = 10.0f * getResources().getDisplayMetrics().density + paint.getTextSize();
		float maxHeight = contentHeight - 2.0f * labelSpace;
		float h = (contentWidth - labelSpace * 2.0f) * (pageHeight / (float) pageWidth);
		if (!(h < maxHeight)) {
			h = maxHeight;
		}

		float w = h * pageWidth / pageHeight;

		float delta_w = (contentWidth - w) / 2.0f;
		float delta_h = (contentHeight - h) / 2.0f;

		rectTop = contentTop + (int) (0.5 * delta_h);
		rectBottom = contentBottom - (int) (1.5 * delta_h);
		rectLeft = contentLeft + delta_w;
		rectRight = contentRight - delta_w;

		updateRotateHandleBounds();
	}

	private void computeInnerRect() {
		// Pixels per page unit: a 348 px rectangle for a 210 wide page gives 1.657, so a left
		// margin of 20 puts innerLeft 33 px inside rectLeft.
		float xScale = (rectRight - rectLeft) / pageWidth;
		float yScale = (rectBottom - rectTop) / pageHeight;

		innerTop = rectTop + topMargin * yScale;
		innerBottom = rectBottom - yScale * bottomMargin;
		innerLeft = rectLeft + leftMargin * xScale;
		innerRight = rectRight - xScale * rightMargin;
	}

	private void computeLabelPositions() {
		float scale = getResources().getDisplayMetrics().density;
		heightLabelX = rectRight + 5 * scale;
		// The height label is drawn rotated 90 degrees, so subtracting half its text width from Y
		// centres it along the right side.
		heightLabelY = rectTop + (rectBottom - rectTop) / 2 - paint.measureText(heightLabel) / 2;
		widthLabelX = rectLeft + (rectRight - rectLeft) / 2 - paint.measureText(widthLabel) / 2;
		widthLabelY = rectBottom + 5 * scale + paint.getTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.width = w;
		this.height = h;

		computeContentBounds();
		layoutPageRect();
		computeInnerRect();
		computeLabelPositions();
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// draw page border
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF888888);
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);
		paint.setColor(Color.rgb(0xF8, 0xFF, 0xFF));
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF444444);
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, paint);

		// draw print area
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.CYAN);
		// setAlpha must follow setColor, which replaces the alpha; the area gets a faint fill and
		// then an opaque outline.
		paint.setAlpha(10);
		canvas.drawRect((int) innerLeft, (int) innerTop, (int) innerRight, (int) innerBottom, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.CYAN);
		paint.setAlpha(255);
		canvas.drawRect((int) innerLeft, (int) innerTop, (int) innerRight, (int) innerBottom, paint);

		paint.setColor(Color.WHITE);

		if (dragging)
			rotateHandle.draw(canvas);

		// height
		canvas.save();
		canvas.rotate(90, heightLabelX, heightLabelY);
		canvas.drawText(heightLabel, heightLabelX, heightLabelY, paint);
		canvas.restore();

		// width
		canvas.drawText(widthLabel, widthLabelX, widthLabelY, paint);

		// Clipping comes after the labels, which lie outside the page, so only the handles are
		// trimmed to the page rectangle.
		canvas.clipRect(rectLeft, rectTop, rectRight, rectBottom);
		// Side handles are skipped when the inner area is shorter than their image; top and bottom
		// handles are always drawn.
		if (horizontalHandle.getIntrinsicHeight() < innerBottom - innerTop) {
			this.horizontalHandle.setBounds((int) (innerLeft - horizontalHandle.getIntrinsicWidth() / 2f),
					(int) ((innerBottom + innerTop) / 2f - horizontalHandle.getIntrinsicHeight() / 2f),
					(int) (innerLeft + horizontalHandle.getIntrinsicWidth() / 2f),
					(int) ((innerBottom + innerTop) / 2f + horizontalHandle.getIntrinsicHeight() / 2f));
			horizontalHandle.draw(canvas);

			this.horizontalHandle.setBounds((int) (innerRight - horizontalHandle.getIntrinsicWidth() / 2f),
					(int) ((innerBottom + innerTop) / 2.0f - horizontalHandle.getIntrinsicHeight() / 2f),
					(int) (innerRight + horizontalHandle.getIntrinsicWidth() / 2f),
					(int) ((innerBottom + innerTop) / 2f + horizontalHandle.getIntrinsicHeight() / 2f));
			horizontalHandle.draw(canvas);
		}

		this.verticalHandle.setBounds((int) ((innerRight + innerLeft) / 2f - verticalHandle.getIntrinsicWidth() / 2f),
				(int) (innerTop - verticalHandle.getIntrinsicHeight() / 2f),
				(int) ((innerRight + innerLeft) / 2f + verticalHandle.getIntrinsicWidth() / 2f),
				(int) (innerTop + verticalHandle.getIntrinsicHeight() / 2f));
		verticalHandle.draw(canvas);

		this.verticalHandle.setBounds((int) ((innerRight + innerLeft) / 2f - verticalHandle.getIntrinsicWidth() / 2f),
				(int) (innerBottom - verticalHandle.getIntrinsicHeight() / 2f),
				(int) ((innerRight + innerLeft) / 2f + verticalHandle.getIntrinsicWidth() / 2f),
				(int) (innerBottom + verticalHandle.getIntrinsicHeight() / 2f));
		verticalHandle.draw(canvas);
	}

	/**
	 * Arguments come in bottom, top, right, left order. This also refreshes the page size and all
	 * three limits from the controller, and it does not notify the listener.
	 */
	public void setMargins(int bottom, int top, int right, int left) {
		this.leftMargin = left;
		this.rightMargin = right;
		this.topMargin = top;
		this.bottomMargin = bottom;

		pageWidth = controller.getPageWidth2();
		pageHeight = controller.getPageHeight2();

		maxRightMargin = controller.getMaxRightMargin();
		maxBottomMargin = controller.getMaxBottomMargin();
		minMargin = controller.getMinMargin();

		layoutPageRect();
		computeInnerRect();
		computeLabelPositions();
		invalidate();
	}

	/**
	 * Takes the size directly but the margin limits from the controller, and rebuilds both labels.
	 */
	public void setPageSize(int pageWidth, int pageHeight) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

		maxRightMargin = controller.getMaxRightMargin();
		maxBottomMargin = controller.getMaxBottomMargin();

		widthLabel = formatValue(this.pageWidth);
		heightLabel = formatValue(this.pageHeight);

		layoutPageRect();
		computeInnerRect();
		computeLabelPositions();
		invalidate();
	}

	private void updateRotateHandleBounds() {
		rotateHandle.setBounds(
				(int) (rectRight + rectLeft - handleSize) / 2,
				(int) (rectBottom + rectTop - handleSize) / 2,
				(int) (rectRight + rectLeft + handleSize) / 2,
				(int) (rectBottom + rectTop + handleSize) / 2);
	}

	/**
	 * Creates and measures the popup once, unconstrained, because getWidth is 0 before layout and
	 * the measured width is the fallback. The anchor is clamped into the inner rectangle and
	 * shifted left by half the popup width less the paddings. update with -1 sizes moves the popup
	 * and keeps its size.
	 */
	private void showMarginPopup(int x, int y, String text) {
		if (marginPopup == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(
					AppResources.LayoutIds.page_setup_popup,
					null, false);

			marginPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			popupView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			marginPopup.setOutsideTouchable(false);
		}
		final View content = marginPopup.getContentView();
		int popupWidth = content.getWidth();
		if (popupWidth == 0)
			popupWidth = content.getMeasuredWidth();

		if (x > innerRight) {
			x = (int) innerRight;
		}

		if (x < innerLeft) {
			x = (int) innerLeft;
		}

		if (y > innerBottom) {
			y = (int) innerBottom;
		}

		if (y < innerTop) {
			y = (int) innerTop;
		}

		x -= (popupWidth - (content.getPaddingLeft() + content.getPaddingRight() + getPaddingLeft() + getPaddingRight())) / 2;

		TextView mtv = (TextView) marginPopup.getContentView().findViewById(AppResources.IdRes.margin_text);
		mtv.setText(text);

		marginPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
		marginPopup.update(x, y, -1, -1, true);
	}

	/**
	 * With one pointer, DOWN picks the nearest edge and stores its value, then shows the popup
	 * without changing anything; MOVE recomputes that margin; UP hides the popup. Two pointers
	 * restore the start value and set NONE, so after a twist one finger changes nothing until the
	 * next DOWN.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int pointerCount = event.getPointerCount();
		touchX = event.getX();
		touchY = event.getY();

		if (pointerCount == 1) {
			if (dragging) {
				dragging = false;
				invalidate();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (marginPopup != null)
					marginPopup.dismiss();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				commitMarginDrag(true);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = touchX;
				downY = touchY;
				dragMargin = getMarginTypeAt(downX, downY);

				switch (dragMargin) {
				case LEFT:
					dragStartValue = leftMargin;
					break;
				case RIGHT:
					dragStartValue = rightMargin;
					break;
				case TOP:
					dragStartValue = topMargin;
					break;
				case BOTTOM:
					dragStartValue = bottomMargin;
					break;
				}

				if (dragMargin != MARGIN_TYPES.NONE)
					commitMarginDrag(false);
				return true;
			}
		} else if (pointerCount == 2) {

			if (!dragging) {
				dragging = true;
				invalidate();
			}
			switch (dragMargin) {
			case LEFT:
				leftMargin = dragStartValue;
				break;
			case RIGHT:
				rightMargin = dragStartValue;
				break;
			case TOP:
				topMargin = dragStartValue;
				break;
			case BOTTOM:
				bottomMargin = dragStartValue;
				break;
			}
			dragMargin = MARGIN_TYPES.NONE;
			if (this.marginPopup != null)
				marginPopup.dismiss();
			if ((event.getActionMasked() == MotionEvent.ACTION_MOVE)) {
				// The first two-finger move after a reset records the angle of the line between
				// the fingers.
				if (this.initialAngle == fullCircle) {
					initialAngle = Math.atan2(
							event.getY(1) - event.getY(0),
							event.getX(1) - event.getX(0));
				} else {
					double angle = Math.atan2(
							event.getY(1) - event.getY(0),
							event.getX(1) - event.getX(0));

					// Wraps the change into [-pi, pi]: a baseline of 3.0 and a current angle of
					// -3.0 give -6.0, plus 2 pi is 0.28, a small turn.
					angle = (angle - initialAngle) % (2 * Math.PI);

					if (angle > Math.PI) {
						angle -= 2 * Math.PI;
					}

					if (angle < -Math.PI) {
						angle += 2 * Math.PI;
					}

					// With y pointing down, a growing angle is a clockwise turn on screen. Past 45
					// degrees one rotation is reported and the baseline is cleared, so the next
					// move sets a new baseline.
					if (angle > Math.PI / 4) {
						if (listener != null)
							listener.onRotateClockwise();
						initialAngle = fullCircle;
					} else if (angle < -Math.PI / 4) {
						if (listener != null)
							listener.onRotateCounterClockwise();
						initialAngle = fullCircle;
					}
				}
				return true;
			} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				// Lifting one finger clears the baseline so a later twist starts afresh.
				initialAngle = fullCircle;
				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * With commit false only the popup is shown. Left and right popups take the inner edge as x;
	 * top and bottom ones use the touch point, clamped later.
	 */
	private void commitMarginDrag(boolean commit) {
		float popupX = touchX;
		float popupY = touchY;
		String popupText = null;

		switch (dragMargin) {
		case LEFT:
			popupX = innerLeft;
			if (commit) {
				leftMargin = clampMargin(dragMargin, dragStartValue);
				if (listener != null)
					listener.onLeftMarginChanged();
			}
			popupText = formatValue(leftMargin);
			break;
		case RIGHT:
			popupX = innerRight;
			if (commit) {
				rightMargin = clampMargin(dragMargin, dragStartValue);
				if (listener != null)
					listener.onRightMarginChanged();
			}
			popupText = formatValue(rightMargin);
			break;
		case TOP:
			if (commit) {
				topMargin = clampMargin(dragMargin, dragStartValue);
				if (listener != null)
					listener.onTopMarginChanged();
			}
			popupText = formatValue(topMargin);
			break;
		case BOTTOM:
			if (commit) {
				bottomMargin = clampMargin(dragMargin, dragStartValue);
				if (listener != null)
					listener.onBottomMarginChanged();
			}
			popupText = formatValue(bottomMargin);
			break;
		case NONE:
			break;
		}
		if (popupText != null) {
			showMarginPopup((int) (popupX), (int) (popupY), popupText);
		}
	}

	/**
	 * Returns the inner edge nearest the touch within handleSize pixels, or NONE. Side edges
	 * qualify only when y is within the inner height, top and bottom only when x is within its
	 * width. A later edge must be strictly closer, so ties go to the edge checked first.
	 */
	private MARGIN_TYPES getMarginTypeAt(float x, float y) {
		float minDist = handleSize;
		MARGIN_TYPES marginType = MARGIN_TYPES.NONE;

		if (isBetween(y, innerTop, innerBottom)) {
			float dist = distance(x, innerLeft);
			if (dist < minDist) {
				minDist = dist;
				marginType = MARGIN_TYPES.LEFT;
			}

			dist = distance(x, innerRight);
			if (dist < minDist) {
				minDist = dist;
				marginType = MARGIN_TYPES.RIGHT;
			}
		}

		if (isBetween(x, innerLeft, innerRight)) {
			float dist = distance(y, innerTop);

			if (dist < minDist) {
				minDist = dist;
				marginType = MARGIN_TYPES.TOP;
			}

			dist = distance(y, innerBottom);
			if (dist < minDist) {
				minDist = dist;
				marginType = MARGIN_TYPES.BOTTOM;
			}
		}

		return marginType;
	}

	private float distance(float x, float x2) {
		return Math.abs(x - x2);
	}

	private boolean isBetween(float x, float a, float b) {
		return a <= x && x <= b;
	}

	/**
	 * Example: LEFT starting at 20, downX 100, touchX 133, 348 px for 210 units gives
	 * horizontalToPage(-33) = -19 after truncation, so 39. Right and bottom add the travel, so
	 * dragging those edges inward grows them. The minimum is checked first; left and right share
	 * maxRightMargin, top and bottom share maxBottomMargin.
	 */
	private int clampMargin(MARGIN_TYPES dragMargin, int newMargin) {
		switch (dragMargin) {
		case LEFT:
			newMargin -= horizontalToPage(downX - touchX);
			break;
		case RIGHT:
			newMargin += horizontalToPage(downX - touchX);
			break;
		case TOP:
			newMargin -= verticalToPage(downY - touchY);
			break;
		case BOTTOM:
			newMargin += verticalToPage(downY - touchY);
			break;
		case NONE:
			break;
		}

		if (newMargin < minMargin) {
			newMargin = minMargin;
		} else {

			switch (dragMargin) {
			case LEFT:
			case RIGHT:
				if (newMargin > maxRightMargin)
					newMargin = maxRightMargin;
				break;
			case TOP:
			case BOTTOM:
				if (newMargin > maxBottomMargin)
					newMargin = maxBottomMargin;
				break;
			case NONE:
				break;
			}
		}

		return newMargin;
	}

	public void setOnCustomStateListener(PageSetupListener l) {
		listener = l;
	}

	/**
	 * Converts pixels to page units by the page rectangle's scale, truncating toward zero.
	 */
	private int horizontalToPage(float deltaX) {
		return (int) (pageWidth * deltaX / (rectRight - rectLeft));
	}

	private int verticalToPage(float deltaY) {
		return (int) (pageHeight * deltaY / (rectBottom - rectTop));
	}

	private String formatValue(int value) {
		return controller == null ? "" : controller.formatValue(value);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int measuredWidth = getMeasuredWidth();
		final int measuredHeight = getMeasuredHeight();

		// Shrinks the height to the page ratio when more is offered: width 400 for a 210x297 page
		// gives 565, so a measured 800 becomes 565, while a smaller height is kept.
		int paintHeight = (int) ((measuredWidth / (float) pageWidth) * pageHeight);

		if (measuredHeight > paintHeight) {
			setMeasuredDimension(measuredWidth, paintHeight);
		}
	}

	private enum MARGIN_TYPES {
		TOP,
		BOTTOM,
		LEFT,
		RIGHT,
		NONE,
	}

	/**
	 * Margin callbacks carry no value; listeners read the new margin through the getters.
	 */
	public interface PageSetupListener {
		void onLeftMarginChanged();

		void onRightMarginChanged();

		void onBottomMarginChanged();

		void onTopMarginChanged();

		void onRotateCounterClockwise();

		void onRotateClockwise();
	}

	/**
	 * Supplies the page size, margin limits and display text, all in the page units the margins
	 * use.
	 */
	public interface PageSetupController {
		int getMaxBottomMargin();

		int getMaxRightMargin();

		int getMinMargin();

		int getPageWidth2();

		int getPageHeight2();

		String formatValue(int value);
	}
}
