package com.fenlerel.office.pdfExport;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A path that drawing code builds without knowing the output: ScreenPath for the screen, PdfPath2
 * for PDF export. Paths are combined only with paths of their own kind.
 */
public interface PdfPath {
	PdfPath createEmpty();

	PdfPath copy();

	/**
	 * Transforms into dst, or in place when dst is null or this path.
	 */
	void transformInto(Matrix matrix, PdfPath dst);

	void appendPath(PdfPath src);

	void appendPathOffset(PdfPath src, float dx, float dy);

	void addArc(RectF oval, float startAngle, float sweepAngle);

	void addOval(RectF oval, Path.Direction dir);

	void addRect(float left, float top, float right, float bottom, Path.Direction dir);

	void addRect(RectF rect, Path.Direction dir);

	void addRoundRect(RectF rect, float rx, float ry, Path.Direction dir);

	void arcTo(RectF oval, float startAngle, float sweepAngle);

	void arcTo(RectF oval, float startAngle, float sweepAngle, boolean forceMoveTo);

	void close();

	void computeBounds(RectF bounds, boolean exact);

	void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3);

	Path.FillType getFillType();

	void lineTo(float x, float y);

	void moveTo(float x, float y);

	void offset(float dx, float dy);

	void rCubicTo(float x1, float y1, float x2, float y2, float x3, float y3);

	void rLineTo(float dx, float dy);

	void rMoveTo(float dx, float dy);

	void reset();

	void setFillType(Path.FillType ft);

	void transform(Matrix matrix);
}
