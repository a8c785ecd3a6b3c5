/*
 * Gives the resizable frame a rotation angle. The frame, its child and its handles are drawn on a
 * canvas rotated about the frame centre, while touches are mapped back through the inverse
 * rotation so hit tests and resizing work in unrotated frame coordinates. Dragging the rotate
 * handle, or pressing two fingers inside the frame, passes an angle in radians to rotateBy.
 * rotateBy turns that into whole degrees, snaps near multiples of 90 and shows the result in a
 * round badge overlay. saveTouchState fixes the rotation at touch start, and onTouchEnd rebuilds
 * the inverse from the final angle. setup must load the handle drawable before updateFrame runs.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.scale.GeometryUtils;

public class RotatableResizableViewGroup extends ResizableViewGroup {

	private RotationBadge angleBadge = new RotationBadge();

	/**
	 * rotateMatrix follows the live angle, downRotateMatrix holds the angle at touch start, and
	 * inverseRotateMatrix maps screen touches into unrotated frame coordinates.
	 */
	private Matrix rotateMatrix = new Matrix();
	private Matrix downRotateMatrix = new Matrix();
	private Matrix inverseRotateMatrix = new Matrix();

	private float angle = 0; // shape angle
	private float currentAngle = 0; // angle used for the preview
	private float gestureBaseAngle = 0; // initial angle of rotating gesture
	/**
	 * Scratch buffer that mapTouchPoint returns; each call overwrites it, so callers copy the
	 * values out before mapping another point.
	 */
	float[] touchPoints = new float[4];
	private Rect handleBounds = new Rect();
	private boolean gestureStarted = false;
	/**
	 * snapAngle is the multiple of 90 last reached, snapped says a snap window is armed, and
	 * snapStart/snapEnd bound that 10 degree window.
	 */
	private int snapAngle;
	private boolean snapped;
	private BitmapDrawable rotateHandle;
	private RectF handleRect = new RectF();
	private static int rotateHandleId = 0x100;

	private boolean rotationLocked = false;
	private float snapStart, snapEnd;

	private boolean singleTouch;
	// true while a rotation gesture is in progress
	private boolean rotating;

	public RotatableResizableViewGroup(Context context) {
		super(context);
	}

	public RotatableResizableViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotatableResizableViewGroup(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * innerBounds is grown upward by the handle height, then mapRect takes the axis-aligned box of
	 * the rotated rectangle; the inset getters measure against this box.
	 */
	private void updateHandleRect() {
		handleRect.set(innerBounds);
		handleRect.top -= handleBounds.height();
		rotateMatrix.mapRect(handleRect);
	}

	/**
	 * The inverse and the handle box both depend on the new matrix, so they are refreshed after
	 * it, in this order.
	 */
	private void updateRotationMatrix() {
		rotateMatrix.setRotate(angle, frame.centerX(), frame.centerY());
		rotateMatrix.invert(inverseRotateMatrix);
		updateHandleRect();
	}

	private float[] mapTouchPoint(float x, float y) {
		touchPoints[0] = x;
		touchPoints[1] = y;
		inverseRotateMatrix.mapPoints(touchPoints);
		return touchPoints;
	}

	/**
	 * Each inset is how far handleRect reaches past limitBounds on that side, or 0 inside it;
	 * limitBounds.left 0 and handleRect.left -12.5 give a left inset of 12.
	 */
	@Override
	public int getLeftInset() {
		return limitBounds.left > handleRect.left ? (int) (limitBounds.left - handleRect.left)
				: 0;
	}

	@Override
	public int getTopInset() {
		return limitBounds.top > handleRect.top ? (int) (limitBounds.top - handleRect.top)
				: 0;
	}

	@Override
	public int getRightInset() {
		return limitBounds.right < handleRect.right ? (int) (handleRect.right - limitBounds.right)
				: 0;
	}

	@Override
	public int getBottomInset() {
		return limitBounds.bottom < handleRect.bottom ? (int) (handleRect.bottom - limitBounds.bottom)
				: 0;
	}

	@Override
	public void setup(Context context, View contentView, RectF limitF, RectF m) {
		super.setup(context, contentView, limitF, m);
		// updateFrame reads this drawable's bitmap size, so the resource must be a BitmapDrawable,
		// or the cast fails.
		rotateHandle = (BitmapDrawable) context.getResources().getDrawable(
				AppResources.AppDrawables.rotate_handle);
	}

	@Override
	public void handleMove(MotionEvent first, MotionEvent event) {
		// The handle drag measures the angle from the start frame centre to the touch, with y
		// flipped so counter-clockwise on screen is positive.
		if (hitMode == rotateHandleId) {
			if (rotationLocked) {
				return;
			}
			changed = true;
			double angle = Math.atan2(startFrame.centerY() - first.getY(),
					first.getX() - startFrame.centerX());
			rotateBy(angle);
		} else {
			// After an invalid grow, a frame at or below minSize is left as is; otherwise it keeps
			// its new size, but its centre is mapped through the touch-start rotation.
			boolean validGrow = resizeFrame(first, event);
			if (!validGrow
					&& (tempFrame.width() <= minSize || tempFrame.height() <= minSize)) {
				return;
			}

			if (!validGrow) {
				float[] points = { tempFrame.centerX(), tempFrame.centerY() };
				downRotateMatrix.mapPoints(points);
				tempFrame.set(points[0] - tempFrame.width() / 2, points[1]
						- tempFrame.height() / 2, points[0] + tempFrame.width()
						/ 2, points[1] + tempFrame.height() / 2);
			}
		}

		applyTempFrame();
		// Only the forward matrix changes here; the inverse keeps the touch-start rotation until
		// onTouchEnd, so touch points map consistently during the gesture.
		rotateMatrix.setRotate(angle, frame.centerX(), frame.centerY());
		updateCursor();
	}

	/**
	 * Sets the rotation lock. When this value is true the shape cannot be
	 * rotated
	 */
	protected void setRotationLocked(boolean rotationLock) {
		rotationLocked = rotationLock;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (!active) {
			return true;
		}

		canvas.save();
		canvas.rotate(angle, frame.centerX(), frame.centerY());
		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return result;
	}

	@Override
	protected void updateFrame(RectF frame) {
		super.updateFrame(frame);

		// The handle box takes the bitmap's size, with its bottom-left at the top-right corner of
		// innerBounds; positionHandle then moves it horizontally.
		handleBounds.set((int) innerBounds.right, (int) innerBounds.top
				- rotateHandle.getBitmap().getHeight(),
				(int) innerBounds.right
						+ rotateHandle.getBitmap().getWidth(),
				(int) innerBounds.top);

		positionHandle(frameRect);
		rotateHandle.setBounds(handleBounds);
		updateHandleRect();
	}

	@Override
	public float getRotation() {
		return angle;
	}

	@Override
	public void applyFrame(RectF rect) {
		super.applyFrame(rect);
		updateRotationMatrix();
	}

	@Override
	protected void drawContent(Canvas canvas) {
		if (frame == null) {
			return;
		}
		canvas.save();
		canvas.rotate(angle, frame.centerX(), frame.centerY());
		drawHandles(canvas);
		rotateHandle.draw(canvas);
		canvas.restore();

		if (overlay != null) {
			canvas.save();
			// The rotation badge stays unrotated so its text reads upright; any other overlay is
			// turned by the shape angle about its own centre.
			if (!(overlay instanceof RotationBadge)) {
				canvas.rotate(angle, overlay.getBounds().centerX(), overlay
						.getBounds().centerY());
			}
			drawOverlay(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onTouchEnd(MotionEvent ev) {
		super.onTouchEnd(ev);
		// Rebuilding the inverse from rotateMatrix makes later touches use the final angle, and
		// clearing gestureStarted makes the next rotateBy take a fresh base angle.
		rotateMatrix.invert(inverseRotateMatrix);
		gestureStarted = false;
	}

	@Override
	protected void saveTouchState(MotionEvent ev) {
		super.saveTouchState(ev);
		downRotateMatrix.setRotate(angle, frame.centerX(), frame.centerY());
		downRotateMatrix.invert(inverseRotateMatrix);
	}

	@Override
	public MotionEvent transformEvent(MotionEvent ev) {
		// The copy has one pointer at the primary pointer's mapped position; other pointers are
		// not carried over.
		float[] pts = mapTouchPoint(ev.getX(), ev.getY());
		MotionEvent result = MotionEvent.obtain(ev.getDownTime(),
				ev.getEventTime(), ev.getAction(), pts[0], pts[1],
				ev.getPressure(), ev.getSize(), ev.getMetaState(),
				ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(),
				ev.getEdgeFlags());
		return result;
	}

	/**
	 * Returns true while a rotation gesture owns the touch: two fingers inside innerBounds start
	 * it, one finger may keep turning, and up or cancel ends it.
	 */
	public boolean handleRotateTouch(MotionEvent ev) {
		if (rotationLocked) {
			return false;
		}

		if (rotating
				&& (ev.getAction() == MotionEvent.ACTION_CANCEL || ev
						.getAction() == MotionEvent.ACTION_UP)) {
			rotating = false;
			onTouchEnd(ev);
			return true;
		}

		if (ev.getPointerCount() >= 2) {
			float[] pts = mapTouchPoint(ev.getX(0), ev.getY(0));
			float x0 = pts[0], y0 = pts[1];
			pts = mapTouchPoint(ev.getX(1), ev.getY(1));
			float x1 = pts[0], y1 = pts[1];
			// Only the start requires both fingers inside the unrotated inner frame; once
			// rotating, they may leave it.
			if ((!rotating && !innerBounds.contains(x0, y0))
					|| (!rotating && !innerBounds.contains(x1, y1))) {
				return false;
			}

			if (!rotating) {
				saveTouchState(ev);
				tracking = false;
			}

			rotating = true;
			// Switching between one and two fingers clears gestureStarted, so rotateBy takes a new
			// base instead of jumping by the gap between the two angle measures.
			if (singleTouch) {
				// forget earlier single touch rotation
				gestureStarted = false;
			}
			singleTouch = false;
			// angle of the line between the two fingers
			double angle = -Math.atan2(y0 - y1, x0 - x1);
			rotateBy(angle);
		} else {
			if (rotating) {
				// single touch rotate
				ev = transformEvent(ev);
				double angle = Math.atan2(startFrame.centerY() - ev.getY(),
						ev.getX() - startFrame.centerX());
				if (!singleTouch) {
					singleTouch = true;
					gestureStarted = false;
				}
				rotateBy(angle);
			}
		}

		if (rotating) {
			changed = true;
			applyTempFrame();
			rotateMatrix.setRotate(angle, frame.centerX(), frame.centerY());
		}
		return rotating;
	}

	/**
	 * The first call of a gesture stores gestureBaseAngle as angle plus degrees, and later calls
	 * subtract the rounded degrees: angle 30 with 0.5 rad (28.65) stores 58.65, and then 0.6 rad
	 * (34.38, rounded 34) gives 24.65, stored as 24.
	 */
	public void rotateBy(double angle) {

		tempFrame.set(startFrame);

		if (!gestureStarted) {
			gestureBaseAngle = this.angle + (float) Math.toDegrees(angle);
			gestureStarted = true;
			snapped = false;
		}

		currentAngle = gestureBaseAngle
				- Math.round(Math.toDegrees(angle));

		int iCurrentAngle = GeometryUtils
				.normalizeDegrees((int) currentAngle);
		int shapeAngle = GeometryUtils.normalizeDegrees((int) this.angle);
		// snap to multiples of 90 degrees within a 10 degree range
		if (!snapped && iCurrentAngle % 90 < 10) {
			snapAngle = (iCurrentAngle / 90) * 90;
			snapped = true;
			if (snapAngle == 0) {
				// Going from 355 to 5 gives 350 > 180, a wrap past 360, so the window is 0 to 10;
				// otherwise it runs from 360 down to 350.
				if (shapeAngle - iCurrentAngle > 180) {
					snapStart = snapAngle;
					snapEnd = snapAngle + 10;
				} else {
					snapStart = 360;
					snapEnd = 350;
				}
			} else {
				if (shapeAngle <= iCurrentAngle) {
					snapStart = snapAngle;
					snapEnd = snapAngle + 10;
				} else {
					snapStart = snapAngle;
					snapEnd = snapAngle - 10;
				}
			}
		} else {
			boolean between = false;
			// A window may run up (start < end) or down (start > end); while armed inside it the
			// angle locks to snapAngle, and more than 10 past a multiple of 90 releases it.
			if ((snapStart > snapEnd && iCurrentAngle <= snapStart && iCurrentAngle > snapEnd)
					|| (snapStart < snapEnd && iCurrentAngle >= snapStart && iCurrentAngle < snapEnd)) {
				between = true;
			}
			if (snapped && between) {
				currentAngle = snapAngle;
				iCurrentAngle = snapAngle;
			} else if (iCurrentAngle % 90 > 10) {
				snapped = false;
			}
		}

		angleBadge.setText(String.valueOf(iCurrentAngle) + '\u00b0');

		setOverlay(angleBadge);
		angle = (int) currentAngle;
	}

	@Override
	protected int getHitMode(float x, float y) {
		// The rotate handle is tested before the base class, so it wins where the two overlap.
		if (handleBounds.contains((int) x, (int) y)) {
			return rotateHandleId;
		} else {
			return super.getHitMode(x, y);
		}
	}

	@Override
	protected void clampToParent(Rect bounds) {
		// The box is clamped, its rotated bounding box is clamped again, and the original-size
		// bounds are re-centred on that box, so only their position changes.
		RectF outChild = new RectF();
		Rect orig = new Rect(bounds);
		super.clampToParent(orig);
		outChild.set(orig);
		Matrix m = new Matrix();
		m.setRotate(angle, outChild.centerX(), outChild.centerY());
		m.mapRect(outChild);
		outChild.round(orig);
		super.clampToParent(orig);

		bounds.set(orig.centerX() - bounds.width() / 2, orig.centerY()
				- bounds.height() / 2, orig.centerX() + bounds.width() / 2,
				orig.centerY() + bounds.height() / 2);
	}


	public void positionHandle(Rect bounds) {
		// If bounds.right 480 plus a 40 wide handle does not fit before getRight() 500, and 480 is
		// not past 500, the handle is pinned to start at 460.
		if (bounds.right + handleBounds.width() < getRight()) {
			handleBounds.offsetTo(bounds.right, handleBounds.top);
		} else if (bounds.right > getRight()) {
			handleBounds.offsetTo(bounds.right - handleBounds.width(),
					handleBounds.top);
		} else {
			handleBounds.offsetTo(getRight() - handleBounds.width(),
					handleBounds.top);
		}
	}

	@Override
	public void scrollBy(int dx, int dy) {
		super.scrollBy(dx, dy);
		handleBounds.offset(dx, dy);
		positionHandle(frameRect);
		rotateHandle.setBounds(handleBounds);
		updateRotationMatrix();
	}

	@Override
	public void setRotation(float angle) {
		// Sets the angle directly, without snapping or the badge.
		this.angle = angle;
		updateRotationMatrix();
	}

	/**
	 * Fills a circle of 24 scaled pixels radius at its bounds' centre, with text three quarters of
	 * the radius in size.
	 */
	static class RotationBadge extends Drawable {

		private int radius;
		private TextPaint textPaint;
		private Paint circlePaint;
		private String _text;
		private Rect textBounds = new Rect();
		private int textX, textY;

		public RotationBadge() {
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setColor(0xAA202020);

			float density = UnitConverter.getDisplayMetrics().scaledDensity;

			radius = (int) (24 * density);

			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(radius * 3 / 4);
			textPaint.setColor(0xFFFAFAFA);
		}

		@Override
		public void draw(Canvas canvas) {
			if (_text != null) {
				canvas.drawCircle(getBounds().centerX(), getBounds().centerY(),
						radius, circlePaint);
				canvas.drawText(_text, textX, textY, textPaint);
			}
		}

		@Override
		public int getOpacity() {
			return 0;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		void setText(String t) {
			_text = t;
			// Placement uses the bounds at this moment, so set them first; the baseline uses the
			// height of "360", which keeps the text from moving vertically as its digits change.
			int x = (getBounds().left + getBounds().right + 1) / 2;
			int y = (getBounds().top + getBounds().bottom + 1) / 2;

			String s = "360";
			textPaint.getTextBounds(s, 0, s.length(), textBounds);
			int lineHeight = textBounds.height();

			textPaint.getTextBounds(t, 0, t.length(), textBounds);
			textX = x - textBounds.width() / 2;
			textY = y + lineHeight / 2;
		}
	};

}
