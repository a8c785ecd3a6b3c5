/*
 * Turns a shape's list of path instructions into PdfPath outlines. prepare must run first: it
 * stores the shape, its box, its flip flags and the transform, and clears the endpoint tracking.
 * buildPath then walks the instructions and evaluates each one's values through the
 * ShapeFormulaEvaluator. It mirrors them for flips, maps them to output space and appends moves,
 * lines, cubics and arcs, keeping currentPoint as the pen position. Each instruction 4 hands back
 * a (copy, flags) pair, and the first and last drawn segments are recorded in fields along the
 * way.
 */
package com.fenlerel.office.word.view.shape;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;

public class ShapePathRenderer
{
	/**
	 * True when assertions are off for this class; the checks below throw AssertionError only when
	 * it is false.
	 */
	private static final boolean assertionsDisabled = !ShapePathRenderer.class.desiredAssertionStatus();
	protected Matrix transform;
	protected ShapeFormulaEvaluator pathPointMapper;
	/**
	 * A copy of transform passed through clearTranslation in prepare; relative instructions map
	 * their offsets through it rather than through transform.
	 */
	protected Matrix relativeTransform = new Matrix();
	protected PointF currentPoint;
	protected Shape shape;
	protected PointProperty position;
	protected SizeProperty size;
	protected boolean flippedHorizontally = false;
	protected boolean flippedVertically = false;
	/**
	 * First and last drawn segment, each stored as an end point plus its neighbouring control
	 * point (for lines, the other end). Moves and arcs leave them unchanged, and prepare and
	 * instruction 9 clear them.
	 */
	protected PointF firstPoint;
	protected PointF lastPoint;
	protected PointF firstControlPoint;
	protected PointF lastControlPoint;

	/**
	 * Gives the angle of (x, y) around the oval's center in degrees, 0 to 360, growing toward
	 * positive y as arcTo angles do. Scaling dx and dy by max over width and max over height first
	 * turns the oval into a circle. For oval (0, 0, 200, 100) and point (200, 100): dx = 20000, dy
	 * = 10000, normX = normY = 100, asin gives 45, and right-below returns 45.
	 */
	protected float angleFromCenter(RectF rectF, double x, double y)
	{
		double dx = Math.abs(rectF.centerX() - x) * Math.max(rectF.width(), rectF.height());
		double dy = Math.abs(rectF.centerY() - y) * Math.max(rectF.width(), rectF.height());
		double normX = dx / rectF.width();
		double normY = dy / rectF.height();
		double angle = Math.asin(normY / Math.sqrt(normX * normX + normY * normY)) * 180.0D / 3.141592653589793D;
		// asin only yields 0 to 90, so the quadrant comes from the signs: right-above gives 360 -
		// a, left-below 180 - a, left-above 180 + a.
		if (x > rectF.centerX())
		{
			if (y > rectF.centerY()) return (float)angle;
			return (360.0F - (float)angle);
		}
		if (y > rectF.centerY()) return (float)(90.0D - angle) + 90.0F;
		return (float)angle + 180.0F;
	}

	/**
	 * Appends a quarter ellipse whose size is twice the distance on each axis; the oval is centred
	 * on from.x, so `from` is its top or bottom point and `to` its side point. For from (0, 0) and
	 * to (10, 20): oval (-10, 0, 10, 40), starting at -90 (top) and sweeping 90 clockwise to (10,
	 * 20).
	 */
	protected void addCurvedArc(PdfPath path, PointF from, PointF to)
	{
		if (!assertionsDisabled && (from.x == to.x || from.y == to.y)) throw new AssertionError();
		float width = 2.0F * Math.abs(from.x - to.x);
		float height = 2.0F * Math.abs(from.y - to.y);
		float sweepAngle;
		float left;
		float startAngle;
		float top;
		if (to.x > from.x)
		{
			if (to.y > from.y)
			{
				left = from.x - width / 2.0F;
				top = from.y;
				startAngle = -90.0F;
				sweepAngle = 90.0F;
			}
			else
			{
				left = from.x - width / 2.0F;
				top = from.y - height;
				startAngle = 90.0F;
				sweepAngle = -90.0F;
			}
		}
		else if (to.y > from.y)
		{
			left = from.x - width / 2.0F;
			top = from.y;
			startAngle = -90.0F;
			sweepAngle = -90.0F;
		}
		else
		{
			left = from.x - width / 2.0F;
			top = from.y - height;
			startAngle = 90.0F;
			sweepAngle = 90.0F;
		}
		path.arcTo(new RectF(left, top, left + width, top + height), startAngle, sweepAngle);
	}

	/**
	 * The matrix is kept by reference as transform, while relativeTransform receives a copy; size,
	 * position and flip flags come from shapeState.
	 */
	public void prepare(Shape shape1, Matrix matrix, ShapeFormulaEvaluator shapeFormulaEvaluator, ShapeRenderer.ShapeState shapeState, MatrixValues matrixValues)
	{
		this.firstPoint = null;
		this.firstControlPoint = null;
		this.lastPoint = null;
		this.lastControlPoint = null;
		this.transform = matrix;
		this.pathPointMapper = shapeFormulaEvaluator;
		this.relativeTransform.set(matrix);
		matrixValues.clearTranslation(this.relativeTransform);
		this.shape = shape1;
		this.size = shapeState.size;
		this.position = shapeState.position;
		this.flippedHorizontally = shapeState.flipX;
		this.flippedVertically = shapeState.flipY;
	}

	/**
	 * Only instruction 4 appends to subPaths, so anything drawn after the last 4 is not returned,
	 * and a null pathList adds nothing. zeroX and zeroY force x or y to 0 only for instructions 0
	 * and 1, before mapping.
	 */
	void buildPath(DrawingCanvas canvas, boolean zeroX, boolean zeroY, ArrayList<Pair2<PdfPath, Integer>> subPaths)
	{
		PdfPath path = canvas.createPath();
		// Flags of the current sub-path: instruction 8 sets bit 1, instruction 9 sets bit 2, and
		// instruction 4 resets them to 0.
		Integer flags = new Integer(0);
		this.currentPoint = new PointF(0.0F, 0.0F);
		ArrayProperty commands = (ArrayProperty)this.shape.getProperty(GraphicsProperties.pathList);
		if (commands != null)
		{
			for (int i = 0; i < commands.size(); ++i)
			{
				PathCommand command = (PathCommand)commands.getElement(i);
				switch (command.getInstruction())
				{
					case 0:
					{
						float[] values = this.pathPointMapper.getCommandValues(command);
						if (this.flippedHorizontally)
						{
							values[0] = this.mirrorX(values[0]);
						}

						if (this.flippedVertically)
						{
							values[1] = this.mirrorY(values[1]);
						}

						if (zeroX)
						{
							values[0] = 0.0F;
						}

						if (zeroY)
						{
							values[1] = 0.0F;
						}

						this.transform.mapPoints(values);
						this.currentPoint.set(values[0], values[1]);
						path.moveTo(this.currentPoint.x, this.currentPoint.y);
						break;
					}
					case 1:
					{
						float[] values = this.pathPointMapper.getCommandValues(command);
						if (this.flippedHorizontally)
						{
							values[0] = this.mirrorX(values[0]);
						}

						if (this.flippedVertically)
						{
							values[1] = this.mirrorY(values[1]);
						}

						if (zeroX)
						{
							values[0] = 0.0F;
						}

						if (zeroY)
						{
							values[1] = 0.0F;
						}

						this.transform.mapPoints(values);
						// The first drawn segment fixes firstPoint as the pen position before it
						// and firstControlPoint as its far end; the last segment is overwritten
						// each time, with its end and its start as control.
						if (this.firstPoint == null)
						{
							this.firstPoint = new PointF(this.currentPoint.x, this.currentPoint.y);
							this.firstControlPoint = new PointF(values[0], values[1]);
						}

						if (this.lastPoint == null)
						{
							this.lastPoint = new PointF(values[0], values[1]);
							this.lastControlPoint = new PointF(this.currentPoint.x, this.currentPoint.y);
						}
						else
						{
							this.lastPoint.set(values[0], values[1]);
							this.lastControlPoint.set(this.currentPoint.x, this.currentPoint.y);
						}

						this.currentPoint.set(values[0], values[1]);
						path.lineTo(this.currentPoint.x, this.currentPoint.y);
						break;
					}
					case 2:
					{
						float[] values = this.pathPointMapper.getCommandValues(command);
						if (this.flippedHorizontally)
						{
							values[0] = this.mirrorX(values[0]);
							values[2] = this.mirrorX(values[2]);
							values[4] = this.mirrorX(values[4]);
						}

						if (this.flippedVertically)
						{
							values[1] = this.mirrorY(values[1]);
							values[3] = this.mirrorY(values[3]);
							values[5] = this.mirrorY(values[5]);
						}

						this.transform.mapPoints(values);
						if (this.firstPoint == null)
						{
							this.firstPoint = new PointF(this.currentPoint.x, this.currentPoint.y);
							this.firstControlPoint = new PointF(values[0], values[1]);
						}

						if (this.lastPoint == null)
						{
							this.lastPoint = new PointF(values[4], values[5]);
							this.lastControlPoint = new PointF(values[2], values[3]);
						}
						else
						{
							this.lastPoint.set(values[4], values[5]);
							this.lastControlPoint.set(values[2], values[3]);
						}

						this.currentPoint.set(values[4], values[5]);
						path.cubicTo(values[0], values[1], values[2], values[3], this.currentPoint.x, this.currentPoint.y);
						break;
					}
					case 3:
					{
						path.close();
						break;
					}
					case 4:
					{
						// The copy is stored, so resetting path leaves the saved sub-path intact;
						// flags is replaced, not changed, so each pair keeps its own value.
						Pair2<PdfPath, Integer> subPath = new Pair2<PdfPath, Integer>(path.copy(), flags);
						subPaths.add(subPath);
						path.reset();
						flags = Integer.valueOf(0);
						break;
					}
					case 5:
					{
						float[] values = this.pathPointMapper.getCommandValues(command);
						// Relative offsets are negated rather than mirrored, because reflecting a
						// difference only flips its sign.
						if (this.flippedHorizontally)
						{
							values[0] = -1.0F * values[0];
						}

						if (this.flippedVertically)
						{
							values[1] = -1.0F * values[1];
						}

						// Offsets are added to currentPoint by hand, keeping it in output space
						// like the absolute instructions.
						this.relativeTransform.mapPoints(values);
						this.currentPoint.set(this.currentPoint.x + values[0], this.currentPoint.y + values[1]);
						path.rMoveTo(values[0], values[1]);
						break;
					}
					case 6:
					{
						float[] values = this.pathPointMapper.getCommandValues(command);
						if (this.flippedHorizontally)
						{
							values[0] = -1.0F * values[0];
						}

						if (this.flippedVertically)
						{
							values[1] = -1.0F * values[1];
						}

						this.relativeTransform.mapPoints(values);
						if (this.firstPoint == null)
						{
							this.firstPoint = new PointF(this.currentPoint.x, this.currentPoint.y);
							this.firstControlPoint = new PointF(this.currentPoint.x + values[0], this.currentPoint.y + values[1]);
						}

						if (this.lastPoint == null)
						{
							this.lastPoint = new PointF(this.currentPoint.x + values[0], this.currentPoint.y + values[1]);
							this.lastControlPoint = new PointF(this.currentPoint.x, this.currentPoint.y);
						}
						else
						{
							this.lastPoint.set(this.currentPoint.x + values[0], this.currentPoint.y + values[1]);
							this.lastControlPoint.set(this.currentPoint.x, this.currentPoint.y);
						}

						this.currentPoint.set(this.currentPoint.x + values[0], this.currentPoint.y + values[1]);
						path.rLineTo(values[0], values[1]);
						break;
					}
					case 7:
					{
						float[] values = this.pathPointMapper.getCommandValues(command);
						if (this.flippedHorizontally)
						{
							values[0] = -1.0F * values[0];
							values[2] = -1.0F * values[2];
							values[4] = -1.0F * values[4];
						}

						if (this.flippedVertically)
						{
							values[1] = -1.0F * values[1];
							values[3] = -1.0F * values[3];
							values[5] = -1.0F * values[5];
						}

						this.relativeTransform.mapPoints(values);
						if (this.firstPoint == null)
						{
							this.firstPoint = new PointF(this.currentPoint.x, this.currentPoint.y);
							this.firstControlPoint = new PointF(this.currentPoint.x + values[0], this.currentPoint.y + values[1]);
						}

						if (this.lastPoint == null)
						{
							this.lastPoint = new PointF(this.currentPoint.x + values[4], this.currentPoint.y + values[5]);
							this.lastControlPoint = new PointF(this.currentPoint.x + values[2], this.currentPoint.y + values[3]);
						}
						else
						{
							this.lastPoint.set(this.currentPoint.x + values[4], this.currentPoint.y + values[5]);
							this.lastControlPoint.set(this.currentPoint.x + values[2], this.currentPoint.y + values[3]);
						}

						this.currentPoint.set(this.currentPoint.x + values[4], this.currentPoint.y + values[5]);
						path.rCubicTo(values[0], values[1], values[2], values[3], values[4], values[5]);
						break;
					}
					case 8:
					{
						flags = Integer.valueOf(flags.intValue() | 1);
						break;
					}
					case 9:
					{
						flags = Integer.valueOf(flags.intValue() | 2);
						this.firstPoint = null;
						this.firstControlPoint = null;
						this.lastPoint = null;
						this.lastControlPoint = null;
						break;
					}
					case 10:
					{
						// addArc leaves currentPoint unchanged; instructions 10 and 11 differ only
						// in forceMoveTo.
						this.addArc(this.pathPointMapper.getCommandValues(command), false, path);
						break;
					}
					case 11:
					{
						this.addArc(this.pathPointMapper.getCommandValues(command), true, path);
						break;
					}
					case 12:
					{
						this.addBezierArc(this.pathPointMapper.getCommandValues(command), false, false, path);
						break;
					}
					case 13:
					{
						this.addBezierArc(this.pathPointMapper.getCommandValues(command), false, true, path);
						break;
					}
					case 14:
					{
						this.addBezierArc(this.pathPointMapper.getCommandValues(command), true, false, path);
						break;
					}
					case 15:
					{
						this.addBezierArc(this.pathPointMapper.getCommandValues(command), true, true, path);
						break;
					}
					case 16:
					{
						float[] values = this.pathPointMapper.getCommandValues(command);
						if (this.flippedHorizontally)
						{
							values[0] = this.mirrorX(values[0]);
						}

						if (this.flippedVertically)
						{
							values[1] = this.mirrorY(values[1]);
						}

						// The old pen position and the mapped end point feed addCurvedArc, so the
						// quarter ellipse is built in output space.
						this.transform.mapPoints(values);
						PointF start = new PointF(this.currentPoint.x, this.currentPoint.y);
						this.currentPoint.set(values[0], values[1]);
						this.addCurvedArc(path, start, this.currentPoint);
						break;
					}
					case 17:
					{
						float[] values = this.pathPointMapper.getCommandValues(command);
						if (this.flippedHorizontally)
						{
							values[0] = this.mirrorX(values[0]);
						}

						if (this.flippedVertically)
						{
							values[1] = this.mirrorY(values[1]);
						}

						this.transform.mapPoints(values);
						PointF start = new PointF(this.currentPoint.x, this.currentPoint.y);
						this.currentPoint.set(values[0], values[1]);
						this.addCurvedArcInverted(path, start, this.currentPoint);
						break;
					}
					case 18:
					{
						break;
					}
					default:
					{
						// Unknown instructions throw only with assertions enabled and are skipped
						// otherwise.
						if (assertionsDisabled) break;
						throw new AssertionError();
					}

				}

			}

		}

	}

	/**
	 * values holds the center at [0] and [1], the radii at [2] and [3], and the start and sweep at
	 * [4] and [5]. Unflipped, both angles are negated for arcTo, so a start of 90 with a sweep of
	 * 90 becomes arcStart -90 and arcSweep -90; angle is first wrapped into [0, 360).
	 */
	protected void addArc(float[] values, boolean forceMoveTo, PdfPath path)
	{
		// angles are stored as 16.16 fixed point values
		float startAngle = values[4] / 65536.0F;
		float sweep = values[5] / 65536.0F;
		float angle = startAngle % 360.0F;
		if (angle < 0.0F) angle += 360.0F;
		boolean negateSweep = true;
		// A horizontal flip reflects the start angle across the vertical axis, e.g. 30 becomes 150
		// and 200 becomes 340, while 90 and 270 stay put; the reflection reverses direction, so
		// the sweep keeps its sign.
		if (flippedHorizontally && !flippedVertically)
		{
			values[0] = mirrorX(values[0]);
			if (angle >= 0.0F && angle < 90.0F)
			{
				angle = 90.0F + Math.abs(90.0F - angle);
				negateSweep = false;
			}
			else if (angle > 90.0F && angle <= 180.0F)
			{
				angle = 90.0F - Math.abs(90.0F - angle);
				negateSweep = false;
			}
			else if (angle > 180.0F && angle < 270.0F)
			{
				angle = 270.0F + Math.abs(270.0F - angle);
				negateSweep = false;
			}
			else if (angle > 270.0F && angle <= 360.0F)
			{
				angle = 270.0F - Math.abs(270.0F - angle);
				negateSweep = false;
			}
			else
			{
				negateSweep = false;
			}
		}

		// A vertical flip reflects across the horizontal axis and also reverses direction, undoing
		// the default negation.
		if (flippedVertically && !flippedHorizontally)
		{
			negateSweep = !negateSweep;
			values[1] = mirrorY(values[1]);
			angle = 360.0F - angle;
		}

		// Flipping both ways turns the start by 180 degrees; the two reversals cancel, so the
		// sweep stays negated.
		if (flippedVertically && flippedHorizontally)
		{
			values[0] = mirrorX(values[0]);
			values[1] = mirrorY(values[1]);
			angle = 180.0F + angle;
		}

		float[] bounds = new float[] {values[0] - values[2], values[1] - values[3], values[0] + values[2], values[1] + values[3]};
		transform.mapPoints(bounds);
		float left = bounds[0];
		float top = bounds[1];
		float right = bounds[2];
		float bottom = bounds[3];
		float arcStart = -angle;
		float arcSweep = negateSweep ? -sweep : sweep;
		RectF oval = new RectF(left, top, right, bottom);
		path.arcTo(oval, arcStart, arcSweep, forceMoveTo);
	}

	protected void addBezierArc(float[] values, boolean clockwise, boolean forceMoveTo, PdfPath path)
	{
		// Each flip mirrors the coordinates, swaps the two box edges so left and top stay the
		// smaller values, and reverses direction; both flips toggle clockwise twice.
		if (this.flippedHorizontally)
		{
			clockwise = !clockwise;
			values[0] = this.mirrorX(values[0]);
			values[2] = this.mirrorX(values[2]);
			float swap = values[0];
			values[0] = values[2];
			values[2] = swap;
			values[4] = this.mirrorX(values[4]);
			values[6] = this.mirrorX(values[6]);
		}

		if (this.flippedVertically)
		{
			clockwise = !clockwise;
			values[1] = this.mirrorY(values[1]);
			values[3] = this.mirrorY(values[3]);
			float swap = values[1];
			values[1] = values[3];
			values[3] = swap;
			values[5] = this.mirrorY(values[5]);
			values[7] = this.mirrorY(values[7]);
		}

		this.transform.mapPoints(values);
		float left = values[0];
		float top = values[1];
		float right = values[2];
		float bottom = values[3];
		float startX = values[4];
		float startY = values[5];
		float endX = values[6];
		float endY = values[7];
		RectF oval = new RectF(left, top, right, bottom);
		float startAngle = this.angleFromCenter(oval, startX, startY);
		// values[4..7] are the start and end points; currentPoint becomes the mapped end point
		// even if it lies off the oval.
		path.arcTo(oval, startAngle, this.sweepAngle(startAngle, this.angleFromCenter(oval, endX, endY), clockwise), forceMoveTo);
		this.currentPoint.set(endX, endY);
	}

	/**
	 * Reflects across the box's vertical center line: with left 10 and width 100, x 20 maps to
	 * 100, both 40 from the center at 60.
	 */
	protected float mirrorX(float x)
	{
		float result = x;
		if (flippedHorizontally) result = 2 * position.getX() + size.getWidth() - x;
		return result;
	}

	protected float mirrorY(float y)
	{
		float result = y;
		if (flippedVertically) result = 2 * position.getY() + size.getHeight() - y;
		return result;
	}

	/**
	 * The toggle holds for later buildPath calls until prepare reloads the flags.
	 */
	public void toggleFlipHorizontal()
	{
		this.flippedHorizontally = !this.flippedHorizontally;
	}

	public void toggleFlipVertical()
	{
		this.flippedVertically = !this.flippedVertically;
	}

	/**
	 * Positive for clockwise, negative otherwise, always covering start to end in that direction.
	 * Start 350, end 10: diff -340, so clockwise gives 20 and counterclockwise -340. Equal angles
	 * give 360 clockwise and 0 counterclockwise.
	 */
	protected float sweepAngle(float startAngle, float endAngle, boolean clockwise)
	{
		float diff = endAngle - startAngle;
		if (diff > 0.0F)
		{
			if (clockwise)
			{
				return Math.abs(diff);
			}
			return -(360.0F - Math.abs(diff));
		}
		if (clockwise)
		{
			return 360.0F - Math.abs(diff);
		}
		return -Math.abs(diff);
	}

	/**
	 * Like addCurvedArc with the roles swapped: `from` is the left or right end of the oval and
	 * `to` its top or bottom. For from (0, 0) and to (10, 20): oval (0, -20, 20, 20), starting at
	 * 180 and sweeping -90 to the bottom point (10, 20).
	 */
	protected void addCurvedArcInverted(PdfPath path, PointF from, PointF to)
	{
		if (!assertionsDisabled && (from.x == to.x || from.y == to.y)) throw new AssertionError();
		float width = 2.0F * Math.abs(from.x - to.x);
		float height = 2.0F * Math.abs(from.y - to.y);
		float startAngle;
		float sweepAngle;
		float left;
		float top;
		if (to.x > from.x)
		{
			if (to.y > from.y)
			{
				left = from.x;
				top = from.y - height / 2.0F;
				startAngle = 180.0F;
				sweepAngle = -90.0F;
			}
			else
			{
				left = from.x;
				top = from.y - height / 2.0F;
				startAngle = 180.0F;
				sweepAngle = 90.0F;
			}
		}
		else if (to.y > from.y)
		{
			left = from.x - width;
			top = from.y - height / 2.0F;
			startAngle = 0.0F;
			sweepAngle = 90.0F;
		}
		else
		{
			left = from.x - width;
			top = from.y - height / 2.0F;
			startAngle = 0.0F;
			sweepAngle = -90.0F;
		}

		path.arcTo(new RectF(left, top, left + width, top + height), startAngle, sweepAngle);
	}
}
