/*
 * Fills arrowheads at the ends of a line shape and clips each filled head out of later drawing on
 * the canvas. drawShapeEnds checks the shape's on/off flag and per-end properties, then calls
 * drawLineEnd for the start pair of points and the end pair. drawLineEnd turns the canvas so the
 * direction from the first point toward the second lies along +x. One of five builders then lays
 * out the head with its tip on the first point, and the canvas is turned back. The paths and
 * bounds rectangle are reused, and each drawLineEnd call replaces the canvas, paint and arrowUnit
 * fields.
 */
package com.fenlerel.office.word.view.shape;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.canvas.HostedTextPaint;

public class LineEndPainter {
	protected DrawingCanvas canvas;
	protected HostedTextPaint paint;
	protected float arrowUnit;
	protected PdfPath path;
	protected PdfPath maskPath;
	protected RectF arcBounds;
		
	/**
	 * The canvas given here only creates the reusable paths; the canvas actually drawn on comes
	 * with each drawLineEnd call.
	 */
	public LineEndPainter(DrawingCanvas canvas) { 
		this.path 			= canvas.createPath();
		this.maskPath 		= canvas.createPath();
		this.arcBounds 		= new RectF();
	}
		
	/**
	 * Draws a triangle with its tip at pointOne, opening along +x. size picks the height across
	 * the line and width the depth along it. Each is 16, 23 or 39 eighths of the unit, with 23 for
	 * any value other than 0 or 2. With a unit of 4, size 2 gives a height of 19.5. The mask is
	 * the head's bounding box moved 2 units back.
	 */
	private void drawTriangleArrow(PointF pointOne, PointF pointTwo, int size, int width) {
		float height;
		float length;
		if (size == 0) {
			height = arrowUnit*16/8;
		} else if (size == 2) {
			height = arrowUnit*39/8;
		} else {
			height = arrowUnit*23/8;
		}
		if (width == 0) {
			length = arrowUnit*16/8;
		} else if (width == 2) {
			length = arrowUnit*39/8;
		} else {
			length = arrowUnit*23/8;
		}
		path.reset();
		path.moveTo(pointOne.x, pointOne.y);
		path.lineTo(pointOne.x + length, pointOne.y - height/2);
		path.lineTo(pointOne.x + length, pointOne.y + height/2);
		path.close();
		
		// The DIFFERENCE clip stays on the canvas after the rotation is undone, so later drawing
		// skips this area.
		maskPath.reset();
		maskPath.moveTo(pointOne.x - 2, pointOne.y - height/2);
		maskPath.lineTo(pointOne.x - 2 + length, pointOne.y - height/2);
		maskPath.lineTo(pointOne.x - 2 + length, pointOne.y + height/2);
		maskPath.lineTo(pointOne.x - 2, pointOne.y + height/2);
		maskPath.close();
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
	}
		
	/**
	 * The barb tips are rounded by an arc of diameter arrowUnit at each far corner. The arcs are
	 * joined through an inner point on the axis, at distance radius from the tip. Dimensions are
	 * 90, 120 or 160 twenty-sevenths of the unit.
	 */
	private void drawCurvedArrow(PointF pointOne, PointF pointTwo, int size, int width) {
		float height;
		float length;
		if (size == 0) {
			height = arrowUnit*90/27;
		} else if (size == 2) {
			height = arrowUnit*160/27;
		} else {
			height = arrowUnit*120/27;
		}
		if (width == 0) {
			length = arrowUnit*90/27;
		} else if (width == 2) {
			length = arrowUnit*160/27;
		} else {
			length = arrowUnit*120/27;
		}
		path.reset();
		path.moveTo(pointOne.x, pointOne.y);
		arcBounds.set(pointOne.x + length - arrowUnit, pointOne.y - height/2,
				pointOne.x + length, pointOne.y - height/2 + arrowUnit);
		path.arcTo(arcBounds, -135, 180);
		double a = length;
		double b = height/2;
		double r = arrowUnit/2;
		// k and radius place the inner point from the depth a, half height b and arc radius r.
		// With a unit of 4 and the middle values, a ≈ 17.78, b ≈ 8.89 and r = 2, which gives k ≈
		// 0.27 and radius ≈ 7.95. The mask stops at that depth.
		double k = (-(a - r) + Math.sqrt(a*a - 2*a*r + r*r + b*b - 2*r*b))/(b - 2*r);
		float radius = (float) (2*r / Math.sin(2*(Math.atan(k))));
		path.lineTo(pointOne.x + radius, pointOne.y);
		
		arcBounds.set(pointOne.x + length - arrowUnit, pointOne.y + height/2 - arrowUnit,
				pointOne.x + length, pointOne.y + height/2);
		path.arcTo(arcBounds, -45, 180);
		path.close();
		
		maskPath.reset();
		maskPath.moveTo(pointOne.x - 2, pointOne.y - height/2);
		maskPath.lineTo(pointOne.x - 2 + radius, pointOne.y - height/2);
		maskPath.lineTo(pointOne.x - 2 + radius, pointOne.y + height/2);
		maskPath.lineTo(pointOne.x - 2, pointOne.y + height/2);
		maskPath.close();
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
	}
		
	/**
	 * The back edge is pulled in to a point n from the tip. n is 1, 2 or 3 units for width 0, any
	 * other value, or 2. The mask carries the same notch, 2 units back.
	 */
	private void drawNotchedArrow(PointF pointOne, PointF pointTwo, int size, int width) {
		float height;
		float length;
		float n;
		if (size == 0) {
			height = arrowUnit*16/8;
		} else if (size == 2) {
			height = arrowUnit*39/8;
		} else {
			height = arrowUnit*23/8;
		}
		if (width == 0) {
			length = arrowUnit*16/8;
			n = arrowUnit;
		} else if (width == 2) {
			length = arrowUnit*39/8;
			n = arrowUnit*3;
		} else {
			length = arrowUnit*23/8;
			n = arrowUnit*2;
		}
		path.reset();
		path.moveTo(pointOne.x, pointOne.y);
		path.lineTo(pointOne.x + length, pointOne.y - height/2);
		path.lineTo(pointOne.x + n, pointOne.y);
		path.lineTo(pointOne.x + length, pointOne.y + height/2);
		path.close();
		
		maskPath.reset();
		maskPath.moveTo(pointOne.x - 2, pointOne.y - height/2);
		maskPath.lineTo(pointOne.x - 2 + length, pointOne.y - height/2);
		maskPath.lineTo(pointOne.x - 2 + n, pointOne.y);
		maskPath.lineTo(pointOne.x - 2 + length, pointOne.y + height/2);
		maskPath.lineTo(pointOne.x - 2, pointOne.y + height/2);
		maskPath.close();
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
	}
		
	private void drawDiamondArrow(PointF pointOne, PointF pointTwo, int size, int width) {
		float height;
		float length;
		if (size == 0) {
			height = arrowUnit*53/27;
		} else if (size == 2) {
			height = arrowUnit*131/27;
		} else {
			height = arrowUnit*78/27;
		}
		if (width == 0) {
			length = arrowUnit*53/27;
		} else if (width == 2) {
			length = arrowUnit*131/27;
		} else {
			length = arrowUnit*78/27;
		}
		path.reset();
		path.moveTo(pointOne.x, pointOne.y);
		path.lineTo(pointOne.x + length/2, pointOne.y - height/2);
		path.lineTo(pointOne.x + length, pointOne.y);			
		path.lineTo(pointOne.x + length/2, pointOne.y + height/2);
		path.close();
		
		maskPath.reset();
		maskPath.moveTo(pointOne.x - 2, pointOne.y - height/2);
		maskPath.lineTo(pointOne.x - 2 + length/2, pointOne.y - height/2);
		maskPath.lineTo(pointOne.x - 2 + length, pointOne.y);			
		maskPath.lineTo(pointOne.x - 2 + length/2, pointOne.y + height/2);
		maskPath.lineTo(pointOne.x - 2, pointOne.y + height/2);
		maskPath.close();
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
	}
		
	/**
	 * The ellipse fills the depth-by-height box starting at pointOne and is drawn as two half
	 * arcs. The mask runs from 2 units behind pointOne to the ellipse's near half.
	 */
	private void drawOvalArrow(PointF pointOne, PointF pointTwo, int size, int width) {
		float height;
		float length;
		if (size == 0) {
			height = arrowUnit*53/27;
		} else if (size == 2) {
			height = arrowUnit*131/27;
		} else {
			height = arrowUnit*78/27;
		}
		if (width == 0) {
			length = arrowUnit*53/27;
		} else if (width == 2) {
			length = arrowUnit*131/27;
		} else {
			length = arrowUnit*78/27;
		}
		path.reset();
		path.moveTo(pointOne.x, pointOne.y);
		arcBounds.set(pointOne.x, pointOne.y - height/2, pointOne.x + length, pointOne.y + height/2);
		path.arcTo(arcBounds, -180, 180);
		arcBounds.set(pointOne.x, pointOne.y - height/2, pointOne.x + length, pointOne.y + height/2);
		path.arcTo(arcBounds, 0, 180);
		path.close();
		
		maskPath.reset();
		maskPath.moveTo(pointOne.x - 2, pointOne.y - height/2);
		arcBounds.set(pointOne.x, pointOne.y - height/2, pointOne.x + length, pointOne.y + height/2);
		maskPath.arcTo(arcBounds, -90, -180);
		maskPath.lineTo(pointOne.x - 2, pointOne.y + height/2);
		maskPath.close();
		
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
	}
		
	/**
	 * size sets the head's height across the line and width its depth along it. Any type outside
	 * 1..5 draws nothing, and coincident points return before the canvas is turned.
	 */
	public void drawLineEnd(PointF pointOne, PointF pointTwo, int type, int size, int width, DrawingCanvas canvas, HostedTextPaint paint) {
		this.canvas = canvas;
		this.paint = paint;
		arrowUnit = Math.max(2, this.paint.getStrokeWidth());
		
		double angle;
		float x = pointTwo.x - pointOne.x;
		float y = pointTwo.y - pointOne.y;
		
		// angle is the direction from pointOne to pointTwo in degrees, in (-180, 180], with y
		// growing downward. A pointTwo 1 right and 1 below gives 45; 1 left and 1 below gives 135.
		if (x > 0) {
			if (y > 0) {
				// forth quadrant
				angle = 180*(Math.asin(Math.abs(y)/Math.sqrt(x*x + y*y))) / Math.PI;
			} else if (y < 0) {
				// first quadrant
				angle = 180*-(Math.asin(Math.abs(y)/Math.sqrt(x*x + y*y))) / Math.PI;
			} else {
				angle = 0;
			}
		} else if (x < 0) {
			if (y > 0) {
				// third quadrant
				angle = 180 - 180*(Math.asin(Math.abs(y)/Math.sqrt(x*x + y*y))) / Math.PI;
			} else if (y < 0) {
				// second quadrant
				angle = -(180 - 180*(Math.asin(Math.abs(y)/Math.sqrt(x*x + y*y))) / Math.PI);
			} else {
				angle = 180;
			}
		} else { // x == 0
			if (y > 0) {
				angle = 90;
			} else if (y < 0) {
				angle = -90;
			} else { // pointOne == pointTwo
				return;
			}
		}
		this.canvas.rotate((float) angle, pointOne.x, pointOne.y);
		
		switch (type) {
			case 1: drawTriangleArrow(pointOne, pointTwo, size, width); break;
			case 2: drawNotchedArrow(pointOne, pointTwo, size, width); break;
			case 3: drawDiamondArrow(pointOne, pointTwo, size, width); break;
			case 4: drawOvalArrow(pointOne, pointTwo, size, width); break;
			case 5: drawCurvedArrow(pointOne, pointTwo, size, width); break;
		}
		this.canvas.rotate(-(float) angle, pointOne.x, pointOne.y);		
	}
	
	/**
	 * Does nothing unless boolean property 2100 is true. Property 2020 (start) or 2003 (end) gives
	 * the head type, with 0 meaning none. 2022 or 2005 is passed as size and 2021 or 2004 as
	 * width. The start head's tip sits on point one, pointing away from point two; the end head's
	 * tip sits on point three, pointing away from point four. An end with a null point is skipped.
	 */
	public void drawShapeEnds(Shape shape, DrawingCanvas canvas, HostedTextPaint paint) {
		if (((BooleanProperty) shape.getProperty(2100)).getValue()) {
			IntProperty startType = (IntProperty) shape.getProperty(2020);
			if (startType.getValue() != 0) {
				if (shape.getPointOne() != null && shape.getPointTwo() != null) {
					IntProperty startWidth = (IntProperty) shape.getProperty(2022);
					IntProperty startLength = (IntProperty) shape.getProperty(2021);
					drawLineEnd(shape.getPointOne(), shape.getPointTwo(), 
								startType.getValue(), startWidth.getValue(), startLength.getValue(), canvas, paint);
				}
			}
			IntProperty endType = (IntProperty) shape.getProperty(2003);
			if (endType.getValue() != 0) {
				if (shape.getPointThree() != null && shape.getPointFour() != null) {
					IntProperty endWidth = (IntProperty) shape.getProperty(2005);
					IntProperty endLength = (IntProperty) shape.getProperty(2004);
					drawLineEnd(shape.getPointThree(), shape.getPointFour(), 
							endType.getValue(), endWidth.getValue(), endLength.getValue(), canvas, paint);
				}
			}
		}
	}
	
}
