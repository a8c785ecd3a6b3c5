/*
 * Loads a preset shape geometry from a bundled little-endian resource and turns it into drawing
 * paths, and into a rectangle, for a given frame. yw finds one shape record by index, and readFrom
 * fills the point, command, formula, rectangle and adjust arrays. Each a(...) call then stores its
 * bounds argument, recomputes every formula in order, and evaluates encoded ints into coordinates
 * in the width by height space. An encoded int is a literal, a formula reference, or an adjust
 * value or built-in constant, so evaluate, formulaValue and adjustValue call one another. Flip and
 * transpose flags set through b are applied to both results after evaluation.
 */
package org.apache.poi.hslf.b;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.PdfPath;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class o extends z
{
	
	
	/**
	 * Raw adjust values from the record, indexed by adjust number; adjustValue falls back to 5400
	 * for an index past the end or when the array is null.
	 */
	int[] adjustValues;
	/**
	 * One flag byte per adjust value, kept as a short in 0..255; bit ADJFLAG_ZOOM makes
	 * adjustValue work in 16.16 fixed point.
	 */
	short[] adjustFlags;
	int[] extraPairs;
	

	/**
	 * One formula: the type picks the operation in computeFormulas, and each operand is an encoded
	 * expression that evaluate resolves, so an operand can be a literal, another formula or an
	 * adjust value.
	 */
	static protected class a
	{
		short type;
		int operand1;
		int operand2;
		int operand3;
	}

	private static final short readSwappedShort(DataInputStream stream)
			throws IOException {
		return swapShort(stream.readShort());
	}

	/**
	 * Swaps the two bytes, so 0x0102 becomes 0x0201; the mask after the shift keeps a negative
	 * input's sign bits out of the low byte.
	 */
	private static final short swapShort(short s) {
		return (short) (((s & 0xff) << 8) | ((s >> 8) & 0xff));
	}

	private static final int readSwappedInt(DataInputStream stream)
			throws IOException {
		return swapInt(stream.readInt());
	}

	/**
	 * Set through b and read by both a(...) methods; the transpose is applied before the flips in
	 * each of them.
	 */
	boolean flipX = false;
	boolean flipY = false;
	boolean transposed = false;

	/**
	 * Extent of the shape's coordinate space: evaluate returns these for the built-in width and
	 * height constants, and the flips mirror about them.
	 */
	int width;
	int height;
	/**
	 * Encoded x,y expression pairs, two ints per point; the path commands consume them in order
	 * through a running index.
	 */
	int []pathData;
	/**
	 * Command codes with a matching point count in pathCounts at the same index; both stay null
	 * when the record has no command section.
	 */
	int []pathCommands;
	int []pathCounts;
	a[]formulas;
	Rect[]boundRects;
	/**
	 * Results of formulas, recomputed by computeFormulas on every a(...) call, so they reflect the
	 * bounds given to the latest call.
	 */
	float []formulaValues;
	/**
	 * Set at the start of each a(...) call before any evaluation, because adjustValue and
	 * formulaValue read through it.
	 */
	aa bounds;

	/**
	 * Adds a quarter ellipse from the previous point (corner0) to (x,y), centred at (x, corner0y)
	 * with radii |x-corner0x| and |y-corner0y|. The arc leaves the previous point vertically and
	 * reaches the target horizontally. Example: from (10,20) to (0,0) the oval spans -10..10 by
	 * 0..40, and the arc runs from 0 to -90 degrees.
	 */
	private void addCornerArcA(PdfPath path, float x, float y, float corner0x, float corner0y, RectF oval)
	{
		if (y < corner0y) {
			oval.top = y;
			oval.bottom = corner0y + (corner0y - y);
			if (x < corner0x) {
				oval.left = x - (corner0x - x);
				oval.right = corner0x;
				path.arcTo(oval, 0, -90);
			}
			else {
				oval.left = corner0x;
				oval.right = x + (x - corner0x);
				path.arcTo(oval, 180, 90);
			}
		}
		else {
			oval.top = corner0y - (y - corner0y);
			oval.bottom = y;
			if (x < corner0x) {
				oval.left = x - (corner0x - x);
				oval.right = corner0x;
				path.arcTo(oval, 0, 90);
			}
			else {
					oval.left = corner0x;
					oval.right = x + (x - corner0x);
					path.arcTo(oval, 180, -90);
			}
		}
	}

	/**
	 * The mirror of addCornerArcA: the centre is (corner0x, y), so the arc leaves the previous
	 * point horizontally and reaches the target vertically. Example: from (10,20) to (0,0) the
	 * centre is (10,0) and the radii are 10 and 20, and the arc runs from 90 to 180 degrees,
	 * ending at (0,0).
	 */
	private void addCornerArcB(PdfPath path, float x, float y, float corner0x, float corner0y, RectF oval)
	{
		if (y < corner0y) {
			oval.top = y - (corner0y - y);
			oval.bottom = corner0y;
			if (x < corner0x) {
				oval.left = x;
				oval.right = corner0x + (corner0x - x);
				path.arcTo(oval, 90, 90);
			}
			else {
				oval.left = corner0x - (x - corner0x);
				oval.right = x;
				path.arcTo(oval, 90, -90);
			}
		}
		else {
			oval.top = corner0y;
			oval.bottom = y + (y - corner0y);
			if (x < corner0x) {
				oval.left = x;
				oval.right = corner0x + (corner0x - x);
				path.arcTo(oval, 270, -90);
			}
			else {
				oval.left = corner0x - (x - corner0x);
				oval.right = x;
				path.arcTo(oval, 270, 90);
			}
		}
	}



	/**
	 * Maps any angle into [0,360); for example -340 becomes 20, and -360 first becomes 360 and
	 * then 0.
	 */
	private final float normalizeDegrees(float degs)
	{
		if (degs < 0) {
			degs = 360 - ((-degs) % 360);
		}
		if (degs >= 360) {
			degs = degs % 360;
		}
		
		return degs;
	}

	/**
	 * Same wrap as normalizeDegrees, but for 16.16 fixed-point degrees, so the range is [0,
	 * 360<<16).
	 */
	public static int normalizeIntAngle(int angle)
	{
		if (angle < 0) {
			angle = (360 << 16) - ((-angle) % (360 << 16));
		}
		if (angle >= 360 << 16) {
			angle = angle % (360 << 16);
		}
		
		return angle;
	}

	
	/**
	 * Converts 16.16 fixed point to float; for example 5898240 gives 90.0.
	 */
	public static float fixedToFloat(int f)
	{
		return f / (float) (1 << 16);
	}

	/**
	 * Angle in degrees of the vector from the first point to the second, in the range Math.atan2
	 * gives, converted from radians.
	 */
	private final float calculateAngle(float x1, float y1, float x2, float y2)
	{
		return (float) ((((float) Math.atan2(y2 - y1, x2 - x1)) * 180) / Math.PI);
	}
	
	/**
	 * Evaluates formulas in index order into a fresh array. A reference to a formula at the same
	 * or a later index reads 0 here, since its slot is not filled yet; the one exception is the
	 * width/height special case in formulaValue, which recomputes directly. Trig types take and
	 * return radians, and an unknown type leaves its slot at 0.
	 */
	private void computeFormulas()
	{
		if (formulas != null)
		{
			formulaValues = new float[formulas.length];
			
			for (short i = 0; i < formulas.length; i++)
			{
				float tmpf;
				switch (formulas[i].type)
				{
					case 0:
						formulaValues[i] = evaluate(formulas[i].operand1);
						break;
					case 1:
						formulaValues[i] = evaluate(formulas[i].operand1) +
							evaluate(formulas[i].operand2);
						break;
					case 2:
						formulaValues[i] = evaluate(formulas[i].operand1) -
							evaluate(formulas[i].operand2);
						break;
					case 3:
						formulaValues[i] = evaluate(formulas[i].operand1) *
							evaluate(formulas[i].operand2);
						break;
					case 4:
						tmpf = evaluate(formulas[i].operand2);
						if (tmpf == 0) {
							formulaValues[i] = 0; // div by 0
						}
						else {
							formulaValues[i] = evaluate(formulas[i].operand1) / tmpf;
						}
						break;
					case 5:
						formulaValues[i] = -evaluate(formulas[i].operand1);
						break;
					case 6:
						formulaValues[i] = (float) Math.sin(evaluate(
							formulas[i].operand1));
						break;
					case 7:
						formulaValues[i] = (float) Math.cos(evaluate(
							formulas[i].operand1));
						break;
					case 8:
						formulaValues[i] = (float) Math.tan(evaluate(
							formulas[i].operand1));
						break;
					case 9:
						formulaValues[i] = (float) Math.atan(evaluate(
							formulas[i].operand1));
						break;
					case 10:
						formulaValues[i] = (float) Math.atan2(evaluate(
							formulas[i].operand1), evaluate(formulas[i].operand2));
						break;
					case 11: {
						float v1 = evaluate(formulas[i].operand1);
						float v2 = evaluate(formulas[i].operand2);
						if (v1 < v2) {
							formulaValues[i] = v1;
						}
						else {
							formulaValues[i] = v2;
						}
					}
					break;
					case 12: {
						float v1 = evaluate(formulas[i].operand1);
						float v2 = evaluate(formulas[i].operand2);
						if (v1 > v2) {
							formulaValues[i] = v1;
						}
						else {
							formulaValues[i] = v2;
						}
					}
					break;
					case 13:
						tmpf = evaluate(formulas[i].operand1);
						if (tmpf < 0) {
							formulaValues[i] = -tmpf;
						}
						else {
							formulaValues[i] = tmpf;
						}
						break;
					case 14:
						formulaValues[i] = (float) Math.sqrt(evaluate(
							formulas[i].operand1));
						break;
					case 15:
						if (evaluate(formulas[i].operand1) < 0) {
							formulaValues[i] = evaluate(formulas[i].operand3);
						}
						else {
							formulaValues[i] = evaluate(formulas[i].operand2);
						}
						break;
					case 16:
						formulaValues[i] = (evaluate(formulas[i].operand1) + evaluate(
							formulas[i].operand2)) / 2;
						break;
					case 17:
						// 1 if the first angle lies between the other two, -1 otherwise
						float op1 = evaluate(formulas[i].operand1);
						float op2 = evaluate(formulas[i].operand2);
						float op3 = evaluate(formulas[i].operand3);
						
						// Converts the degree values to 16.16 fixed point, so the comparison is
						// done on ints after wrapping.
						int opi1 = (int) (op1 * toFixed(1));
						int opi2 = (int) (op2 * toFixed(1));
						int opi3 = (int) (op3 * toFixed(1));
						
						opi1 = normalizeIntAngle(opi1);
						opi2 = normalizeIntAngle(opi2);
						opi3 = normalizeIntAngle(opi3);
						
						// Lets the range cross 0 degrees. Example: op2=300 and op3=30 give the
						// range 300..390, so op1=10 fails the first test but passes the second as
						// 370, giving 1.
						if (opi3 < opi2) opi3 += toFixed(360);
						
						 if ((opi2 <= opi1) && (opi1 <= opi3) ||
								 (opi2 <= toFixed(360) + opi1) && (toFixed(360) + opi1 <= opi3)) { 
							 formulaValues[i] = 1; 
						 } else { 
							 formulaValues[i] = -1;
						 }
						
						
						break;
				}
			}
		}
	}


	/**
	 * Returns the shape at index n, or null when n is not below the stored count, when its pointer
	 * is 0, or when reading fails for any reason.
	 */
	public static o yw(int n)
	{
		o res = null;
		
		InputStream is3 = null;
		java.io.DataInputStream is = null;
		try
		{
			is3 = o.class.getResourceAsStream("/Resources/Shapes.dat");
			is = new java.io.DataInputStream(is3);
			
		
			int nShapes = readSwappedShort(is);
			
			if (n < nShapes)	
			{
				// The count takes 2 bytes, so after skipping n pointers and reading one, the
				// stream sits at byte n*4+6. The next skip then lands on the absolute offset held
				// in the pointer. Example: n=3 and an address of 500 skip 12 bytes and then 482
				// bytes, reaching byte 500.
				is.skipBytes(n*4); // skip the pointers
				int address = readSwappedInt(is);
				if (address != 0)
				{
					is.skipBytes(address-6 - n*4); // jump over the other pointers to the current one
					res = new o();
					res.readFrom(is);
				}
			}
		}
		catch (Exception e)
		{
			
			// Any failure, including a missing resource or a corrupted record, is reported only by
			// the stack trace and gives null.
			e.printStackTrace();
			res = null;
		}
		finally
		{
			try {if (is != null) is.close();} catch (Throwable t) {}
			try {if (is3 != null) is3.close();} catch (Throwable t) {}
		}
		
		return res;
		
	}

	/**
	 * Returns only the first of the bound rectangles after evaluation, or null when the record has
	 * none. The edges are not re-sorted, so after a flip left can exceed right.
	 */
	@Override
	public RectF a(aa bounds)
	{
		if (boundRects == null)
		{
			return null;
		}
		// Must come before computeFormulas, because formulas that reach adjust values or frame
		// extents read through bounds.
		this.bounds = bounds;
		
		computeFormulas();
		
		RectF res = new RectF();
		res.left = evaluate(boundRects[0].left);
		res.top = evaluate(boundRects[0].top);
		res.right = evaluate(boundRects[0].right);
		res.bottom = evaluate(boundRects[0].bottom);
		
		// Swap happens before mirroring, as for the outline.
		if (transposed)
		{
			float tmpf = res.left;
			res.left = res.top;
			res.top = tmpf;
			
			tmpf = res.right;
			res.right = res.bottom;
			res.bottom = tmpf;
			
		}
		
		if (flipX)
		{
			res.left = width - res.left;
			res.right = width - res.right;
		}
		
		if (flipY)
		{
			res.top = height - res.top;
			res.bottom = height - res.bottom;
		}
		return res;
	}

	/**
	 * Builds the outline by walking the commands against a single running point index. Each
	 * sub-path is collected in currentPath and, at each end command, copied into firstPath and/or
	 * secondPath. Commands 12 and 11 keep the current sub-path out of the first and second path
	 * respectively.
	 */
	@Override
	public t a(aa bounds, ShapeRenderer renderer)
	{
		this.bounds = bounds;
		
		computeFormulas();
		
		PdfPath currentPath = renderer.createPdfCanvas();
		PdfPath firstPath = renderer.createPdfCanvas();
		PdfPath secondPath = null;
		
		// Both flags reset to true after every end command, so each exclusion applies only to the
		// sub-path it appears in.
		boolean hasFirst = true;
		boolean hasSecond = true;
		
		
		boolean hasSomething = false;
		
		float lastX = 0;
		float lastY = 0;
		int pointIndex;
		
		
		// With no commands, 4 points give the counts {1,3,0}: a move to point 0, lines through
		// points 1 to 3, then an end. The arrays are stored in the fields and reused by later
		// calls.
		if (pathCommands == null)
		{
			// default: move to the first point, lines through the rest, end
			pathCommands = new int[]{0, 1, 5};
			pathCounts = new int[]{1, (pathData.length>>1)-1, 0};
		}
		
		pointIndex = 0;
		
		int nCounts = pathCommands.length;
		
		int command;
		RectF rect = new RectF();
		for (int i = 0; i < nCounts; i++)
		{
			command = pathCommands[i];
			
			switch (command)
			{
				case 0: // move to the last point of the segment
					hasSomething = true;
					
					// Only the last point of the segment is used; with a count of 1 this is simply
					// the next point.
					pointIndex = pointIndex + ((pathCounts[i]-1)<<1);
					
					lastX = evaluate(pathData[pointIndex++]);
					lastY = evaluate(pathData[pointIndex++]);
					
					currentPath.moveTo(lastX, lastY);
					break;
					
				case 1: // line to
					hasSomething = true;
					int nPoints = pathCounts[i];
					
					while (nPoints-- > 0)
					{
						lastX = evaluate(pathData[pointIndex++]);
						lastY = evaluate(pathData[pointIndex++]);
						currentPath.lineTo(lastX, lastY);
					}
					break;
					
				case 2: // alternating quarter arcs
					hasSomething = true;
					
					nPoints = pathCounts[i];
					boolean b = false;
					float nextX;
					float nextY;
					
					while (nPoints-- > 0)
					{
						nextX = evaluate(pathData[pointIndex++]);
						nextY = evaluate(pathData[pointIndex++]);
						
						
						// The flag alternates per point, so the arcs alternate between leaving the
						// previous point horizontally and leaving it vertically.
						if (b)
						{
							addCornerArcA(currentPath, nextX, nextY, lastX, lastY, rect);
						}
						else
						{
							addCornerArcB(currentPath, nextX, nextY, lastX, lastY, rect);
						}
						
						lastX = nextX;
						lastY = nextY;
						
						b = !b;
					}
					
					break;
					
				case 3: // alternating quarter arcs, starting with the other kind
					hasSomething = true;
					
					nPoints = pathCounts[i];
					b = true;
					
					while (nPoints-- > 0)
					{
						nextX = evaluate(pathData[pointIndex++]);
						nextY = evaluate(pathData[pointIndex++]);
						
						
						if (b)
						{
							addCornerArcA(currentPath, nextX, nextY, lastX, lastY, rect);
						}
						else
						{
							addCornerArcB(currentPath, nextX, nextY, lastX, lastY, rect);
						}
						
						lastX = nextX;
						lastY = nextY;
						
						b = !b;
					}
					
					break;
					
				case 4:
					hasSomething = true;
					currentPath.close();
					break;
					
				// secondPath is created the first time a sub-path is flushed into it, so it stays
				// null only when no flushed sub-path was allowed into it.
				case 5: // end of a sub-path
					
					if (hasFirst)
					{
						firstPath.appendPath(currentPath);
					}
					
					if (hasSecond)
					{
						if (secondPath == null) secondPath = renderer.createPdfCanvas();
					}
					
					if (hasSecond)
					{
						secondPath.appendPath(currentPath);
					}
					
					hasFirst = hasSecond = true;
					hasSomething = false;
					currentPath.reset();
					break;
					
				case 12:
					hasFirst = false;
					hasSomething = true;
					break;
					
				case 11:
					hasSecond = false;
					hasSomething = true;
					break;
					
				case 13: // skips the points of this segment
					pointIndex += pathCounts[i] << 1;
					hasSomething = true;
					break;
					
				// Each group uses 4 points: the oval's two corners, then a start point and an end
				// point, whose angles are measured from the oval's centre. Type 8 sweeps forward
				// by (angle2-angle1) wrapped to [0,360), type 6 sweeps backward, and type 7 uses
				// arcTo instead of addArc. Example: angle1=350 and angle2=10 give a sweep of 20,
				// or -340 for type 6.
				case 6:
				case 7:
				case 8:
					hasSomething = true;
					
					nPoints = pathCounts[i];
					
					while (nPoints > 0)
					{
						nPoints -= 4;
						rect.left = evaluate(pathData[pointIndex++]);
						rect.top = evaluate(pathData[pointIndex++]);
						rect.right = evaluate(pathData[pointIndex++]);
						rect.bottom = evaluate(pathData[pointIndex++]);
						
						
						float centerX = (rect.left + rect.right) / 2;  
						float centerY = (rect.top + rect.bottom) / 2;
						
						float angle1 = normalizeDegrees(calculateAngle(centerX, 
								centerY, 
								evaluate(pathData[pointIndex++]),
								evaluate(pathData[pointIndex++])));
						
						float angle2 = normalizeDegrees(calculateAngle(centerX, 
								centerY, 
								evaluate(pathData[pointIndex++]),
								evaluate(pathData[pointIndex++])));
						
						if (command == 8)
						{
							currentPath.addArc(rect, angle1, normalizeDegrees(angle2 - angle1));
						}
						else if (command == 7)
						{
							currentPath.arcTo(rect, angle1, normalizeDegrees(angle2 - angle1));
						}
						else if (command == 6)
						{
							currentPath.addArc(rect, angle1, -normalizeDegrees(angle1 - angle2));
						}
					}
					break;
					
				case 9: // arcs given by center, radii and fixed-point angles
					hasSomething = true;
					
					nPoints = pathCounts[i];
					
					
					while (nPoints > 0)
					{
						nPoints -= 3;
						float originX =  evaluate(pathData[pointIndex++]);
						float originY = evaluate(pathData[pointIndex++]);
						float radiusX = evaluate(pathData[pointIndex++]);
						float radiusY = evaluate(pathData[pointIndex++]);
						
						rect.left = originX - radiusX;
						rect.top = originY - radiusY;
						rect.right = originX + radiusX;
						rect.bottom = originY + radiusY;
						
						float angle1 = fixedToFloat((int) evaluate(pathData[pointIndex++]));
						float angle2 = fixedToFloat((int) evaluate(pathData[pointIndex++]));
						
						// A positive sweep that is a whole multiple of 360, such as 0 to 360,
						// draws a full oval instead of an arc.
						if (angle2 - angle1 > 0 && (angle2 - angle1) % 360 == 0)
						{
							currentPath.addOval(rect, Path.Direction.CW);
						}
						else
						{
							currentPath.addArc(rect, angle1, angle2-angle1);
						}
					}
					
					break;
					
				// Cubic curves: each group of 3 points is two control points and an end point, and
				// the end becomes the last point.
				case 10:
					hasSomething = true;
					nPoints = pathCounts[i];
					
					while (nPoints>0)
					{
						nPoints -= 3;
						float p1x = evaluate(pathData[pointIndex++]);
						float p1y = evaluate(pathData[pointIndex++]);
						float p2x = evaluate(pathData[pointIndex++]);
						float p2y = evaluate(pathData[pointIndex++]);
						lastX = evaluate(pathData[pointIndex++]);
						lastY = evaluate(pathData[pointIndex++]);
						
						currentPath.cubicTo(p1x, p1y, p2x, p2y, lastX, lastY);
						
					}
					
					break;
					
				default:
					hasSomething = true;
					break;
					
			}
		}
		
		// Flushes a trailing sub-path that had no end command, with the same rules as command 5.
		if (hasSomething)
		{
			if (hasFirst)
			{
				firstPath.appendPath(currentPath);
			}
			
			if (hasSecond)
			{
				if (secondPath == null) secondPath = renderer.createPdfCanvas();
			}
			
			if (hasSecond)
			{
				secondPath.appendPath(currentPath);
			}
		}
		
		if (flipX || flipY || transposed)
		{
			Matrix matrix = new Matrix();
			if (transposed)
			{
				// This matrix maps (x,y) to (y,x), which swaps the axes the same way the rectangle
				// swap does.
				float[] matrixValues = new float[]{0, 1, 0, 1, 0, 0, 0, 0, 1};
				
				matrix.setValues(matrixValues);
				firstPath.transform(matrix);
				if (secondPath != null) secondPath.transform(matrix);
				matrix.reset();
			}
			
			if (flipX || flipY)
			{
				float scaleX = 1;
				float scaleY = 1;
				
				if (flipX) scaleX = -1;
				if (flipY) scaleY = -1;
				
				// Mirrors about the centre of the width by height space; the integer halving
				// rounds odd extents down.
				matrix.setScale(scaleX, scaleY, width>>1, height>>1);
				firstPath.transform(matrix);
				if (secondPath != null) secondPath.transform(matrix);
				
			}
		}
		
		if (secondPath != null)
		{
			return new t(firstPath, secondPath);
		}
		
		return new t(firstPath);
	}

	
	public int getAdjustCount()
	{
		return adjustValues == null ? 0 : adjustValues.length;
	}

	@Override
	public void b(boolean x, boolean y, boolean t)
	{
		this.flipX = x;
		this.flipY = y;
		this.transposed = t;
	}

	/**
	 * Reads the record as nested optional sections, each guarded by the remaining byte count. The
	 * sections are points (8 bytes each), commands (6 each), then width and height (8), formulas
	 * (16 each), bound rectangles (16 each), pairs (8 each), adjust values (4 each) and adjust
	 * flags (1 each). A negative remainder, or bytes left after the flags, raises IOException.
	 */
	public void readFrom(DataInputStream stream) throws IOException
	{
		int bytesLeft = readSwappedInt(stream);
		
		if (bytesLeft != 0)
		{
			if (bytesLeft < 0) throw new IOException("Shapes file corrupted.");
			
			int nInts = readSwappedShort(stream);
			bytesLeft -= 2;
			
			if (nInts != 0)
			{ 
				pathData = new int[nInts<<1];
				for (int i = 0; i<nInts; i++)
				{
					pathData[i << 1] = readSwappedInt(stream);
					pathData[(i << 1)+1] = readSwappedInt(stream);
				}
				
				bytesLeft -= nInts<<3;
			}
			
			if (bytesLeft != 0)
			{
				if (bytesLeft < 0) throw new IOException("Shapes file corrupted.");
				
				nInts =  readSwappedShort(stream);
				bytesLeft -= 2;
				
				if (nInts != 0) 
				{
					pathCommands = new int[nInts];
					pathCounts = new int[nInts];
					for (int i = 0; i<nInts; i++)
					{
						pathCommands[i] = readSwappedInt(stream);
						// Each command entry is a 4-byte code and a 2-byte count, which is why 6
						// bytes per entry are subtracted.
						pathCounts[i] = readSwappedShort(stream);
					}
				
					bytesLeft -= 6*nInts;
				}
				
				// Width and height are read whenever the record reaches the command section, even
				// when it has no commands.
				width = readSwappedInt(stream);
				height = readSwappedInt(stream);
				bytesLeft -= 8;
				
				if (bytesLeft != 0)
				{
					if (bytesLeft < 0) throw new IOException("Shapes file corrupted.");
					
					nInts = readSwappedShort(stream);
					bytesLeft -= 2;
					
					if (nInts != 0)
					{
						formulas = new a[nInts];
						for (int i = 0; i<nInts; i++)
						{
							formulas[i] = new a();
							// The type is stored as an int in the file and narrowed to a short
							// here.
							formulas[i].type = (short) readSwappedInt(stream);
							formulas[i].operand1 = readSwappedInt(stream);
							formulas[i].operand2 = readSwappedInt(stream);
							formulas[i].operand3 = readSwappedInt(stream);
						}
						
						bytesLeft -= 16*nInts;
					}
					
					if (bytesLeft != 0)
					{
						if (bytesLeft < 0) throw new IOException("Shapes file corrupted.");
						
						nInts = readSwappedShort(stream);
						bytesLeft -= 2;
						
						if (nInts != 0)
						{
							boundRects = new Rect[nInts];
							
							for (int i = 0; i<nInts; i++)
							{
								boundRects[i] = new Rect();
								boundRects[i].left = readSwappedInt(stream);
								boundRects[i].top = readSwappedInt(stream);
								boundRects[i].right = readSwappedInt(stream);
								boundRects[i].bottom = readSwappedInt(stream);
							}
							
							bytesLeft -= 16*nInts;
						}
						
						
						if (bytesLeft != 0)
						{
							if (bytesLeft < 0) throw new IOException("Shapes file corrupted.");
							
							nInts = readSwappedShort(stream);
							bytesLeft -= 2;
							
							if (nInts != 0)
							{
								extraPairs = new int[nInts<<1];
								for (int i = 0; i<nInts; i++)
								{
									extraPairs[i << 1] = readSwappedInt(stream);
									extraPairs[(i << 1)+1] = readSwappedInt(stream);
								}
								bytesLeft -= nInts<<3;
							}
							
							if (bytesLeft != 0)
							{
								if (bytesLeft < 0) throw new IOException("Shapes file corrupted.");
								
								nInts = readSwappedShort(stream);
								bytesLeft -= 2;
								
								if (nInts != 0)
								{
									adjustValues = new int[nInts];
									for (int i = 0; i<nInts; i++)
									{
										adjustValues[i] = readSwappedInt(stream);
									}
									bytesLeft -= nInts<<2;
								}
								
								if (bytesLeft != 0)
								{
									if (bytesLeft < 0) throw new IOException("Shapes file corrupted.");
									
									nInts = readSwappedShort(stream);
									bytesLeft -= 2;
									
									if (nInts != 0)
									{
										adjustFlags = new short[nInts];
										for (int i = 0; i<nInts; i++)
										{
											adjustFlags[i] = (short) (stream.readByte() & 0xff);
										}
										bytesLeft -= nInts;
									}
									
									if (bytesLeft != 0) throw new IOException("Shapes file corrupted.");
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Flag byte of an adjust value, or 0 when the index has no flag.
	 */
	public int yC(int adjustIndex)
	{
		return adjustFlags == null || adjustIndex >= adjustFlags.length
			? 0
			: adjustFlags[adjustIndex];
	}
	
	/**
	 * True for ints whose top four bits are 1100, that is 0xC0000000 through 0xCFFFFFFF; clearing
	 * the low 28 bits leaves just those top bits to compare.
	 */
	boolean isBuiltinRef(int value)
	{
		return (value & ~(value&0xFFFFFFFL)) == (0xC0000000);
	}
	
	/**
	 * Starts from the stored value or 5400 and passes it through bounds.bd with its index. With
	 * the zoom flag set, the value is shifted into 16.16 fixed point before that call and divided
	 * back after it, so a stored 2 is handed over as 131072.
	 */
	float adjustValue(int adjustIndex)
	{
		int value = 5400;
		
		if (adjustValues != null && adjustIndex < adjustValues.length) value = adjustValues[adjustIndex];
	
		if (adjustFlags != null && adjustIndex < adjustFlags.length && (adjustFlags[adjustIndex] & ADJFLAG_ZOOM) != 0)
		{
			value = toFixed(value);
		}
		
		value = bounds.bd(adjustIndex, value);
		
		if (adjustFlags != null && adjustIndex < adjustFlags.length && (adjustFlags[adjustIndex] & ADJFLAG_ZOOM) != 0)
		{
			return fixedToFloat(value);
		}
		
		return value;
		
	}
	
	/**
	 * For add and subtract formulas whose first operand is one of the four frame-extent built-ins,
	 * the second operand is rescaled by the shorter side over the longer side of bounds.TK().
	 * Horizontal operands shrink only for wide frames, and vertical ones only for tall frames.
	 * Example: a 200x100 rectangle with a width operand turns a relative 1000 into 500.
	 */
	float formulaValue(int formulaIndex)
	{
		// additions and subtractions of the frame extents are scaled to the frame's aspect ratio
		if ((formulas[formulaIndex].type == 1 || formulas[formulaIndex].type == 2) &&
				isBuiltinRef(formulas[formulaIndex].operand1) && formulas[formulaIndex].operand1 >= -1073741808 && 
				formulas[formulaIndex].operand1 <= -1073741805)
		{
			float relative = evaluate(formulas[formulaIndex].operand2);
			float absolute = evaluate(formulas[formulaIndex].operand1);
			
			boolean relativeWidth = formulas[formulaIndex].operand1 == -1073741808 || formulas[formulaIndex].operand1 == -1073741807;
			
			RectF boundsRect = bounds.TK();
			
			if (relativeWidth && boundsRect.width() > boundsRect.height())
			{
				relative = relative * boundsRect.height() / boundsRect.width();
			}
			else if (!relativeWidth && boundsRect.width() < boundsRect.height())
			{
				relative = relative * boundsRect.width() / boundsRect.height();
			}
			
			if (formulas[formulaIndex].type == 1)
			{
				return relative + absolute;
			}
			
			return absolute - relative;
			
		}
		
		return formulaValues[formulaIndex];
	}
	
	/**
	 * Reverses the byte order, so DataInputStream's big-endian read yields the little-endian value
	 * stored in the file.
	 */
	private static final int swapInt(int i) 
	{ 
	  return (i & 0xFF) << 24 | 
	         ((i >> 8) & 0xFF) << 16 | 
	         ((i >> 16) & 0xFF) << 8 | 
	         ((i >> 24) & 0xFF); 
	} 

	/**
	 * Resolves one encoded value: a formula reference, a built-in or adjust reference, or
	 * otherwise the int itself as a literal.
	 */
	private float evaluate(int expr)
	{
		// 0x8xxxxxxx: reference to a formula result
		if ((expr & ~0xFFFFFFFL) == -2147483648L)
		{
			// Before the first computeFormulas, or for an index past the formulas, a reference
			// reads 1.
			if (formulaValues == null || (expr & 0xFFFFFFF) >= formulas.length) return 1;
			return formulaValue(expr & 0xFFFFFFF);
		}
		// 0xCxxxxxxx: adjust values and built-in constants
		else if (isBuiltinRef(expr))
		{
			// Ordered codes 1 to 6 give adjust values 0 to 5 and code 7 gives pi. Codes 0x10 to
			// 0x13 give 0, width, 0 and height, and codes 0x14 and 0x15 give adjust values 6 and
			// 7.
			switch (expr)
			{
				case -1073741823: return adjustValue(0);
				case -1073741822: return adjustValue(1);
				case -1073741821: return adjustValue(2);
				case -1073741820: return adjustValue(3);
				case -1073741819: return adjustValue(4);
				case -1073741818: return adjustValue(5);
				case -1073741817: return (float) Math.PI;
				
				case -1073741808: return 0;
				case -1073741807: return width;
				case -1073741806: return 0;
				case -1073741805: return height;
				case -1073741804: return adjustValue(6);
				case -1073741803: return adjustValue(7);
			}
		}
		else
		{
			return expr;
		}
		// Any other built-in code reads 1.
		return 1;
	}

	private static final int ADJFLAG_ZOOM = 0x01;
	
	/**
	 * Shifts into 16.16 fixed point; values outside -32768..32767 overflow the int.
	 */
	public static int toFixed(int n)
	{
		return n << 16;
	}
	
	
}
