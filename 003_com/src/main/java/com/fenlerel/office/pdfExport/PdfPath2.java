/*
 * Records an Android-style path as a list of PDF path segments so it can later be written out as
 * PDF path operators. The builders (moveTo, lineTo, cubicTo, arcs, rects) append segments and
 * track the subpath start and the current point, which relative calls and close read. Arcs and
 * ovals become cubic Bézier pieces of at most 90 degrees each. A shared close marker ends
 * subpaths, and lineTo or cubicTo on an empty or closed path first moves to the origin. writeTo
 * emits the segments in order.
 */
package com.fenlerel.office.pdfExport;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.FloatMath;

import java.util.ArrayList;

public class PdfPath2 implements PdfPath {
	static class CubicSegment extends PathSegment {
        CubicSegment(float x1, float y1, float x2, float y2, float x3, float y3) {
            this.coords = new float[]{x1, y1, x2, y2, x3, y3};
        }

        @Override
        public void writeTo(PdfWriter out) {
			out.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
		}
	}

	static class LineSegment extends PathSegment {
        LineSegment(float x, float y) {
            this.coords = new float[]{x, y};
        }

        @Override
        public void writeTo(PdfWriter out) {
			out.lineTo(coords[0], coords[1]);
		}
	}
	
	static class MoveSegment extends PathSegment {
        MoveSegment(float x, float y) {
            this.coords = new float[]{x, y};
        }

        @Override
        public void writeTo(PdfWriter out) {
			out.moveTo(coords[0], coords[1]);
		}
	}
	
	/**
	 * coords holds x,y pairs: the end point, or for a cubic its two control points followed by its
	 * end point.
	 */
	abstract static class PathSegment implements Cloneable {
        float[] coords;

        public PathSegment copy() {
			try {
                PathSegment copy = (PathSegment)super.clone();
                // The array is cloned so the copy can be offset or transformed without moving the
                // original.
                copy.coords = coords.clone();
				return copy;
            } catch (CloneNotSupportedException e) {
				return null;
			}
		}

		@Override public Object clone() {
			return copy();
		}
		
		/**
		 * When start is true the first point resets dst to a zero-size rect; every later point
		 * only grows it.
		 */
		public void computeBounds(RectF dst, boolean start) {
			for (int i = 0; i < coords.length; i += 2) {
				float x = coords[i];
				float y = coords[i + 1];
				
				if (start) {
					dst.left = x;
					dst.right = x;
					dst.top = y;
					dst.bottom = y;
					start = false;
				} else {
					dst.union(x, y);
				}
			}
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			
			if (obj == null || !getClass().equals(obj.getClass()))
				return false;
			
			PathSegment casted = (PathSegment)obj;
			
			if (coords == null)
				return casted.coords == null;
			
			if (casted.coords == null)
				return false;
			
			for (int i = 0; i < coords.length; ++i)
				if (coords[i] != casted.coords[i])
					return false;
			
			return true;
		}
		
		@Override
		public int hashCode() {
			int result = getClass().hashCode();
			
			if (coords != null) {
				for (int i = 0; i < coords.length; ++i)
					result ^= Float.floatToIntBits(coords[i]);
			}
			
			return result;
		}

		abstract void writeTo(PdfWriter out);

        public void offset(float x, float y) {
            for (int i = 0; i < coords.length; i += 2) {
				coords[i] += x;
				coords[i + 1] += y;
			}
		}
		
		public void transform(Matrix matrix) {
			matrix.mapPoints(coords);
		}
	}

    /**
     * One shared instance with no coords; copy returns itself so copied paths still end with this
     * exact object, which endsWithClose compares by identity.
     */
    private static final PathSegment CLOSE_MARKER = new PathSegment() {
        @Override
		public PathSegment copy() {
			return this;
		}
		
		@Override
		public Object clone() {
			return copy();
		}

        @Override
        public void computeBounds(RectF dst, boolean start) {
            // do nothing
        }

		@Override
		public void writeTo(PdfWriter out) {
			out.closePath();
		}
        
        @Override
        public void offset(float dx, float dy) {
            // do nothing
        }
		
		@Override
		public void transform(Matrix matrix) {
            // do nothing
        }
	};

	private ArrayList<PathSegment> segments = new ArrayList<PathSegment>();
	private float startX, startY;
    private float currentX, currentY;
    private Path.FillType fillType;

    public PdfPath2() {
		
	}

    /**
     * An empty path counts as closed, so in both states drawing needs a fresh move first.
     */
    private boolean endsWithClose() {
        return segments.size() == 0 || segments.get(segments.size() - 1) == CLOSE_MARKER;
    }

	private void ensureStarted() {
		if (endsWithClose())
			moveTo(0, 0);
	}

    /**
     * Splits the sweep into equal pieces of at most 90 degrees and fits one cubic to each. Angles
     * are in degrees with y growing downward: at 90 degrees sin is 1, so the point lies on the
     * bottom edge. A 180-degree sweep gives numParts 2, each piece spanning 90 degrees; a sweep of
     * 0 gives no pieces, only the move or line to the start point.
     */
    private void addArcSegments(RectF dst, float startAngle, float sweepAngle, boolean forceMove) {
		float w = (dst.right - dst.left) / 2;
		float h = (dst.bottom - dst.top) / 2;
		float x = dst.left + w;
		float y = dst.top + h;
		
		float start = toRadians(startAngle);
		float startSin = FloatMath.sin(start);
		float startCos = FloatMath.cos(start);
		float firstX = x + w * startCos;
		float firstY = y + h * startSin;
		
		// Joins the arc to the open subpath with a line unless a move is forced or no subpath is
		// open.
		if (endsWithClose() || forceMove)
			moveTo(firstX, firstY);
		else
			lineTo(firstX, firstY);
		
		int numParts = (int)Math.ceil(Math.abs(sweepAngle / 90));
		float angleFrag = toRadians(sweepAngle) / numParts;
		float currStart = start;
		float currentStartSin = startSin;
		float currentStartCos = startCos;
		
		for (int i = 0; i < numParts; ++i) {
			// fact equals 4/3 times the tangent of a quarter of the piece angle; for 90 degrees
			// that is about 0.5523, the usual control distance for a quarter-circle cubic.
			float fact = 4f / 3 * FloatMath.sin(angleFrag / 2) / (1 + FloatMath.cos(angleFrag / 2));
			float nextStart = currStart + angleFrag;
			float nextStartCos = FloatMath.cos(nextStart);
			float nextStartSin = FloatMath.sin(nextStart);
			
			// Control points lie on the tangents at each end: the first steps forward from the
			// start, the second steps back from the end, both scaled by the radii w and h.
			float startXF = x + w * (currentStartCos - fact * currentStartSin); 
			float startYF = y + h * (currentStartSin + fact * currentStartCos);
			float endXF = x + w * (nextStartCos + fact * nextStartSin); 
			float endYF = y + h * (nextStartSin - fact * nextStartCos);
			float midX = x + w * nextStartCos;
			float midY = y + h * nextStartSin;
			
			cubicTo(startXF, startYF, endXF, endYF, midX, midY);
		
			currentStartCos = nextStartCos;
			currentStartSin = nextStartSin;
			currStart = nextStart;
		}
	}
	
	private float toRadians(float angle) {
		return 0.017453292f * angle;
	}
	
	@Override
	public PdfPath createEmpty() {
		return new PdfPath2();
	}
	
	@Override
	public PdfPath copy() {
		PdfPath2 result = new PdfPath2();
		
		// appendPath also takes over the source's start and current point, so the copy continues
		// where this path ended.
		result.appendPath(this);
		result.setFillType(getFillType());
		
		return result;
	}
	
	@Override
	public void transformInto(Matrix matrix, PdfPath dst) {
		// Without another target the segments and tracked points are mapped in place; otherwise
		// dst is cleared, filled with a copy and then transformed in place.
		if (dst == null || dst == this) {
			int count = segments.size();
			
			for (int i = 0; i < count; ++i)
                segments.get(i).transform(matrix);
			
			float[] points = {startX, startY, currentX, currentY};
			matrix.mapPoints(points);
			startX = points[0];
			startY = points[1];
			currentX = points[2];
			currentY = points[3];
		} else {
			dst.reset();
			dst.appendPath(this);
			dst.transformInto(matrix, null);
		}
	}
	
	@Override
	public void appendPath(PdfPath src) {
		// The source must be a PdfPath2, as the cast requires; an empty source leaves this path,
		// including its tracked points, unchanged.
		PdfPath2 casted = (PdfPath2)src;
		
		if (casted.segments.isEmpty())
			return;
		
		int count = casted.segments.size();
		
		for (int i = 0; i < count; ++i) {
            PathSegment copy = casted.segments.get(i).copy();
			segments.add(copy);
		}
		
		startX = casted.startX;
		startY = casted.startY;
		currentX = casted.currentX;
		currentY = casted.currentY;
	}
	
	@Override
	public void appendPathOffset(PdfPath src, float dx, float dy) {
		PdfPath2 casted = (PdfPath2)src;
		
		if (casted.segments.isEmpty())
			return;
		
		int count = casted.segments.size();
		
		for (int i = 0; i < count; ++i) {
            PathSegment copy = casted.segments.get(i).copy();
			copy.offset(dx, dy);
			segments.add(copy);
		}
		
		startX = casted.startX + dx;
		startY = casted.startY + dy;
		currentX = casted.currentX + dx;
		currentY = casted.currentY + dy;
	}
	
	@Override
    public void addArc(RectF dst, float startAngle, float sweepAngle) {
		// Angles are reduced modulo 360, keeping their sign, and the arc always begins a new
		// subpath.
		addArcSegments(dst, startAngle % 360, sweepAngle % 360, true);
    }

    @Override
    public void addOval(RectF dst, Path.Direction dir) {
		// The full ±360 is passed unreduced, giving four quarter curves; the sign sets the drawing
		// direction.
		addArcSegments(dst, 0, (dir == Path.Direction.CCW) ? -360 : 360, true);
	}

	@Override
    public void addRect(float left, float top, float right, float bottom, Path.Direction dir) {
        moveTo(left, top);
        if (dir == Path.Direction.CCW) {
            lineTo(left, bottom);
            lineTo(right, bottom);
            lineTo(right, top);
        } else {
            lineTo(right, top);
            lineTo(right, bottom);
            lineTo(left, bottom);
        }

        close();
    }

    @Override
    public void addRect(RectF rect, Path.Direction dir) {
		addRect(rect.left, rect.top, rect.right, rect.bottom, dir);
	}

    @Override
    public void addRoundRect(RectF dst, float rx, float ry, Path.Direction dir) {
		// TODO: dir
		
		moveTo(dst.left + rx, dst.top);

        // Each corner arc joins the previous line without a move, and the outline is left
        // unclosed; the first arc starts at 270 degrees, the top of the top-right corner's oval.
        lineTo(dst.right - rx, dst.top);
        arcTo(new RectF(dst.right - 2 * rx, dst.top, dst.right, dst.top + 2 * ry), 270, 90);
        lineTo(dst.right, dst.bottom - ry);
        arcTo(new RectF(dst.right - 2 * rx, dst.bottom - 2 * ry, dst.right, dst.bottom), 0, 90);
        lineTo(dst.left + rx, dst.bottom);
        arcTo(new RectF(dst.left, dst.bottom - 2 * ry, dst.left + 2 * rx, dst.bottom), 90, 90);
        lineTo(dst.left, dst.top + ry);
        arcTo(new RectF(dst.left, dst.top, dst.left + 2 * rx, dst.top + 2 * ry), 180, 90);
    }
	
	@Override
    public void arcTo(RectF oval, float startAngle, float sweepAngle) {
        arcTo(oval, startAngle, sweepAngle, false);
    }

	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle, boolean forceMoveTo) {
		addArcSegments(oval, startAngle % 360, sweepAngle % 360, forceMoveTo);
	}

	@Override
	public void close() {
		// Closing an empty path does nothing; otherwise the current point returns to the subpath
		// start, which a following rMoveTo reads.
		if (!segments.isEmpty()) {
            segments.add(CLOSE_MARKER);
			currentX = startX;
			currentY = startY;
		}
	}
	
	@Override
    public void computeBounds(RectF dst, boolean exact) {
		int count = segments.size();
		
		// Zero or one segment, such as a lone moveTo, yields an empty rect at the origin; the
		// exact flag is not read.
		if (count <= 1) {
			dst.left = dst.right = dst.top = dst.bottom = 0;
		} else {
            // Every builder starts a path with a move, so the first segment always has a point to
            // seed the rect.
            segments.get(0).computeBounds(dst, true);
			for (int i = 1; i < count; ++i)
                segments.get(i).computeBounds(dst, false);
		}
	}

	@Override
	public void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
		ensureStarted();
		segments.add(new CubicSegment(c1x, c1y, c2x, c2y, x, y));
		currentX = x;
		currentY = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		// Only the segment lists are compared; fill type and tracked points are ignored, as in
		// hashCode.
		if (!(obj instanceof PdfPath2))
			return false;
		
		PdfPath2 casted = (PdfPath2)obj;
		return segments.equals(casted.segments);
	}

	@Override
    public Path.FillType getFillType() {
		return fillType;
	}
	
	@Override
	public int hashCode() {
		return segments.hashCode();
	}

	public void writeTo(PdfWriter out) {
		int count = segments.size();
		
		for (int i = 0; i < count; ++i)
			segments.get(i).writeTo(out);
	}
	
	@Override
	public void lineTo(float x, float y) {
		ensureStarted();
		segments.add(new LineSegment(x, y));
		currentX = x;
		currentY = y;
	}

	@Override
	public void moveTo(float x, float y) {
		segments.add(new MoveSegment(x, y));
		startX = currentX = x;
		startY = currentY = y;
	}

	@Override
	public void offset(float dx, float dy) {
		int count = segments.size();
		
		for (int i = 0; i < count; ++i)
            segments.get(i).offset(dx, dy);
		
		startX += dx;
		startY += dy;
		currentX += dx;
		currentY += dy;
	}
	
	@Override
	public void rCubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
		// ensureStarted runs before the current point is read, so on an empty or closed path the
		// offsets count from the origin.
		ensureStarted();
		cubicTo(currentX + c1x, currentY + c1y, currentX + c2x, currentY + c2y, currentX + x, currentY + y);
	}

	@Override
	public void rLineTo(float x, float y) {
		ensureStarted();
		lineTo(currentX + x, currentY + y);
	}

	@Override
	public void rMoveTo(float x, float y) {
		// With no ensureStarted here, a move after close is relative to the subpath start that
		// close copied into the current point.
		moveTo(currentX + x, currentY + y);
	}

	@Override
	public void reset() {
		segments.clear();
		startX = startY = currentX = currentY = 0;
	}

	@Override
	public void setFillType(Path.FillType ft) {
		// Only winding and even-odd are accepted, and the check runs only when assertions are
		// enabled.
		assert ft == Path.FillType.WINDING || ft == Path.FillType.EVEN_ODD;
		fillType = ft;
	}
	
	@Override
	public void transform(Matrix matrix) {
		transformInto(matrix, this);
	}
	
}
