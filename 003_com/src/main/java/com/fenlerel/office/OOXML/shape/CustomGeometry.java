package com.fenlerel.office.OOXML.shape;

/**
 * The custom geometry of a shape (a:custGeom): its path in its own coordinate space, kept as
 * vertices and segment commands the way the binary format stores them.
 */
public class CustomGeometry {
    /** The size of the path's coordinate space. */
    public int width;
    public int height;
    public int[] points = new int[16];
    public int pointCount;
    public short[] segments = new short[8];
    public int segmentCount;

    private void addPoint(int x, int y) {
        if ((pointCount + 1) * 2 > points.length) {
            int[] grown = new int[points.length * 2];
            System.arraycopy(points, 0, grown, 0, points.length);
            points = grown;
        }
        points[pointCount * 2] = x;
        points[pointCount * 2 + 1] = y;
        pointCount++;
    }

    /**
     * Adds a segment command (type in the top 3 bits, count in the low 13), merging it with the
     * previous one of the same line or curve type.
     */
    private void addSegment(int type, int count) {
        if (segmentCount > 0 && (type == 0 || type == 1) && (segments[segmentCount - 1] >> 13) == type) {
            segments[segmentCount - 1] += count;
            return;
        }
        if (segmentCount == segments.length) {
            short[] grown = new short[segments.length * 2];
            System.arraycopy(segments, 0, grown, 0, segments.length);
            segments = grown;
        }
        segments[segmentCount++] = (short) (type << 13 | count);
    }

    public void moveTo(int x, int y) {
        addSegment(2, 0);
        addPoint(x, y);
    }

    public void lineTo(int x, int y) {
        addSegment(0, 1);
        addPoint(x, y);
    }

    public void cubicTo(int x1, int y1, int x2, int y2, int x3, int y3) {
        addSegment(1, 1);
        addPoint(x1, y1);
        addPoint(x2, y2);
        addPoint(x3, y3);
    }

    public void close() {
        addSegment(3, 0);
    }

    /**
     * Ends the path; every path ends with this command.
     */
    public void end() {
        addSegment(4, 0);
    }
}
