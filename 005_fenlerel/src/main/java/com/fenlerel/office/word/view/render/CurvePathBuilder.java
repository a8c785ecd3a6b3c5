package com.fenlerel.office.word.view.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens one quadratic Bezier wave into alternating x, y floats for drawPoints. The recursion
 * state lives in fields, so one instance must not build two curves at once.
 */
public class CurvePathBuilder {
	static class Point2 {
		float x, y;
		Point2() { x = y = -1; }
		Point2(float x_, float y_) { x = x_; y = y_; }
	}

	private float[] toFloatArray(List<Point2> points) {
		float[] result = new float[points.size() * 2];
		int index = 0;
		for (int i=0; i < points.size(); i++) {
			result[index++] = points.get(i).x;
			result[index++] = points.get(i).y;
		}
		return result;
	}

	private Point2 p1, p2, p0;

	/** Builds one wave of a quadratic Bezier curve and flattens it to x, y pairs */
	public float[] buildCurve(float x1, float y1, float x2, float y2,
							float strokeWidth) {
		// The amplitude A is twice the stroke width and the half-span x is 0.75 A. For example,
		// width 1 gives A 2, a control point 1.5 to the right and an end point 3 to the right.
		float A = strokeWidth * 2;
		float x = 0.75f * A;
		if (Math.round((x2 - x1) / (2 * x)) < 2) {
		}

    // Start, control and end points of the curve
    p0 = new Point2(x1, y1);
    p1 = new Point2(p0.x+x, A+p0.y);
    p2 = new Point2(x*2+p0.x, y2);

    // Create a list for the points
	List<Point2> pointlist = new ArrayList<Point2>();

	lastpoint = p0;
	thispoint = p2;

	// Add the start point
	pointlist.add(p0);
	subdivide(0, 1, pointlist);
	// Add the end point
	pointlist.add(p2);

	return toFloatArray(pointlist);
	}

	/** Tolerance for collapsing */
    private final float TOLERANCE_SQ = 1.1f;

	// Temporary variables
    private float T_mid, dx, dy, Szm1, Sz, Szp1;
	private Point2 newpoint, lastpoint, thispoint;

	/** Recursively subdivide the Bezier path */
	private void subdivide(float T0, float T1, List<Point2> pointlist) {
		dx = thispoint.x - lastpoint.x;
		dy = thispoint.y - lastpoint.y;
      // Stops splitting once neighbouring points are closer than about 1.05 px, since the squared
      // distance is compared with 1.1.
      if (dx*dx+dy*dy < TOLERANCE_SQ) {
		    return;
		}
		T_mid = (T0 + T1) * 0.5f;
    {
      newpoint = new Point2();
		Szm1 = 1.0f - T_mid;
			Sz   = 2.0f * Szm1 * T_mid;
			Szp1 = T_mid * T_mid;

      newpoint.x = (Szm1*Szm1) * p0.x + Sz * p1.x + Szp1 * p2.x;
      newpoint.y = (Szm1*Szm1) * p0.y + Sz * p1.y + Szp1 * p2.y;

      Point2 last = thispoint;
      Point2 mid = newpoint;
      float tMid = T_mid;
      thispoint = newpoint;
      subdivide(T0, tMid, pointlist);
      // Adding the midpoint between the two recursive calls keeps the list ordered by t.
      pointlist.add(mid);
      lastpoint = mid;
      thispoint = last;
      subdivide(tMid, T1, pointlist);
    }
  }
}
