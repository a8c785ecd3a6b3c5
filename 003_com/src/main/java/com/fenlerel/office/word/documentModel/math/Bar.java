/*
 * Lays out and draws a math element that places one horizontal container of content with a bar or
 * shaped mark on one side of it. measureContent must run before drawContent. It creates the
 * reusable matrix, bounds and path objects, measures the child container, applies span properties
 * to the canvas, takes the spacing unit from the resulting text size and builds the mark's path.
 * The extents it sets reserve room for the mark. drawContent then translates the prebuilt path
 * into that room or, for type 0 or when no path exists, strokes a straight line there.
 */
package com.fenlerel.office.word.documentModel.math;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds one child, container, which is also the only entry of _elements. Type 0 selects the plain
 * line; any other value selects a shaped mark chosen by the position property.
 */
public class Bar extends MathElement {

	private static final long serialVersionUID = 8718844048092541652L;
    
	/**
	 * Transient fields are skipped by Java serialization, so after deserialization they are null
	 * or zero until setElements and measureContent restore them.
	 */
	protected transient HorizontalMathContainer	container;
	/**
	 * Mark outline in local coordinates with its origin at the top-left, rebuilt on each measure.
	 * transformedPath is the reused target of the translation done in drawContent.
	 */
	protected transient	PdfPath	sourcePath = null;
	protected transient	PdfPath	transformedPath;
	protected transient	RectF			bounds;
	protected transient	android.graphics.Matrix	matrix;
	/**
	 * Horizontal shift of the mark within the element's width, set by each shape case so the mark
	 * is centred.
	 */
	protected transient	float			offsetX;
	/**
	 * Spacing unit from TextRun.getSpacing. It sets the gap between content and mark, the plain
	 * line's thickness and the size of every shape.
	 */
	protected transient	int				_spaceBetween;
	protected transient	boolean			isBelow;
	
	/**
	 * Not transient, unlike the fields above. 0 means plain line, and 1 also forces isBelow in
	 * measureContent.
	 */
	protected	int		_type;
	
	/**
	 * A null container is replaced by a new empty one, so container is never null after
	 * construction.
	 */
	public Bar(int type, HorizontalMathContainer mathCon) {
		super();

		if(mathCon != null) {
			container = mathCon;
		}
		else {
			container = new HorizontalMathContainer();
		}
		_elements = new ArrayList<MathElement>(1);
		_elements.add(container);
		
		_type = type;
	}

	/**
	 * Builds sourcePath for non-zero types from the position property, using 770 when the property
	 * is absent, and sets offsetX in each case. It needs bounds, _width and _spaceBetween already
	 * set by measureContent.
	 */
	private	void	buildBarPath(DrawingCanvas g) {
		if(_type != 0) {
			// horizontal offset of the first text run
			int		left = 0;
			// left is taken only when the container holds text alone and its first element is a
			// TextRun. Only cases 768, 769, 775 and 776 add it to offsetX.
			if(container.isTextOnly()) {
				Iterator<MathElement>	itr = container.iterator();
				if(itr.hasNext()) {
					MathElement	el = itr.next(); 
					if(el instanceof TextRun) {
						TextRun	r = (TextRun)el;
						left += r.getLeft();
					}
				}
			}
			IntProperty	intProp = (IntProperty)getProperty(MathProperties.MATH_PROP_ID_9);
			int			pos = (intProp != null) ? intProp.getValue() : 770;
			switch(pos) {
			case 768:
				{
					// Height is twice the spacing and width keeps a 102:74 ratio. For example,
					// spacing 3 gives height 6 and width about 8.27, and each point is a fraction
					// of that box.
					float	height = 2*_spaceBetween;
					float	width = 102f/74*height;
					
					sourcePath = g.createPath();
					sourcePath.moveTo(45f*width/102, height*0f/74);
					sourcePath.lineTo(1*width, height*61/74);
					sourcePath.lineTo(89f*width/102, height*1f);
					sourcePath.lineTo(0, height*13/74);
					sourcePath.lineTo(0, height*0f/74);
					sourcePath.close();
					
					offsetX = _width/2 - width/2 + left;
				}
				break;

			case 769:
				{
					float	height = 2*_spaceBetween;
					float	width = 102f/74*height;
					
					sourcePath = g.createPath();
					sourcePath.moveTo(57f*width/102, height*0f/74);
					sourcePath.lineTo(0, height*61/74);
					sourcePath.lineTo(13f*width/102, height*1f);
					sourcePath.lineTo(1*width, height*13/74);
					sourcePath.lineTo(1*width, height*0f/74);
					sourcePath.close();
					
					offsetX = _width/2 - width/2 + left;
				}
				break;

				
			case 770:
				{
					// The mark spans 80 percent of the width, but its aspect is capped at 668:72.
					// With _width 100 and spacing 4, width 80 and height 8 give ratio 10, above
					// about 9.28. Width therefore drops to about 74.2 and offsetX becomes 50 -
					// 37.1 = 12.9.
					float	width = 0.8f*_width;
					float	height = 2*_spaceBetween;
					float	brace_length = 668*height/72;

					if(width/height > 668f/72)	width = brace_length;

					sourcePath = g.createPath();
					sourcePath.moveTo(116f*width/256, height*0f/72);
					sourcePath.lineTo(0, height*59f/72);
					sourcePath.lineTo(8f*width/256, height*1f);
					sourcePath.lineTo(width/2f, height*30f/72);
					sourcePath.lineTo(248f*width/256, height*1f);
					sourcePath.lineTo(1f*width, height*59f/72);
					sourcePath.lineTo(140f*width/256, height*0f/72);
					sourcePath.close();

					offsetX = _width/2 - width/2;
				}
				break;

			case 771:
				{
					float	width = 0.8f*_width;
					float	height = 2*_spaceBetween;
					float	brace_length = 668*height/72;

					if(width/height > 668f/72)	width = brace_length;

					// Same width rule as 770; the outline is cubic curves whose coordinates are
					// fractions of 271 by 60.
					sourcePath = g.createPath();
					sourcePath.moveTo(0f*width/271, height*48f/60);
					sourcePath.cubicTo(	18f*width/271, height*27/60, 
										33f*width/271, height*5/60,
										66f*width/271, height*0/60);
					sourcePath.lineTo(93f*width/271, height*0/60);
					sourcePath.cubicTo(	128f*width/271, height*8/60, 
										156f*width/271, height*26/60,
										189f*width/271, height*31/60);
					sourcePath.lineTo(211f*width/271, height*31/60);
					sourcePath.cubicTo(	236f*width/271, height*27/60, 
										248f*width/271, height*14/60,
										259f*width/271, height*2/60);
					sourcePath.lineTo(1f*width, height*12/60);
					sourcePath.cubicTo(	253f*width/271, height*40/60, 
										233f*width/271, height*55/60,
										205f*width/271, height*60/60);
					sourcePath.lineTo(186f*width/271, height*60/60);
					sourcePath.cubicTo(	147f*width/271, height*55/60, 
										126f*width/271, height*37/60,
										86f*width/271, height*30/60);
					sourcePath.lineTo(58f*width/271, height*30/60);
					sourcePath.cubicTo(	38f*width/271, height*34/60, 
										24f*width/271, height*46/60,
										13f*width/271, height*58/60);
					sourcePath.close();

					offsetX = _width/2 - width/2;
				}
				break;

			case 774:
				{
					float	width = 0.8f*_width;
					float	height = 2*_spaceBetween;
					float	brace_length = 668*height/72;

					if(width/height > 668f/72)	width = brace_length;

					// Same width rule; coordinates are fractions of 265 by 71.
					sourcePath = g.createPath();
					sourcePath.moveTo(14f*width/265, height*0/71);
					sourcePath.cubicTo(	35f*width/265, height*21/71, 
										48f*width/265, height*36/71,
										102f*width/265, height*42/71);
					sourcePath.lineTo(159f*width/265, height*42/71);
					sourcePath.cubicTo(	198f*width/265, height*40/71, 
										229f*width/265, height*27/71,
										253f*width/265, height*0/71);
					sourcePath.lineTo(1f*width, height*10/71);
					sourcePath.cubicTo(	238f*width/265, height*52/71, 
										197f*width/265, height*65/71,
										153f*width/265, height*1f);
					sourcePath.lineTo(106f*width/265, height*1f);
					sourcePath.cubicTo(	43f*width/265, height*63/71, 
										15f*width/265, height*40/71,
										0f*width/265, height*11/71);
					sourcePath.close();

					offsetX = _width/2 - width/2;
				}
				break;

			case 780:
				{
					float	width = 0.8f*_width;
					float	height = 2*_spaceBetween;
					float	brace_length = 668*height/72;

					if(width/height > 668f/72)	width = brace_length;

					// Same points as 770 with every y mirrored within the height, e.g. 59/72
					// becomes 13/72.
					sourcePath = g.createPath();
					sourcePath.moveTo(116f*width/256, height*1);
					sourcePath.lineTo(0, height*13/72);
					sourcePath.lineTo(8f*width/256, height*0);
					sourcePath.lineTo(width/2f, height*42/72);
					sourcePath.lineTo(248f*width/256, height*0);
					sourcePath.lineTo(1f*width, height*13/72);
					sourcePath.lineTo(140f*width/256, height*1);
					sourcePath.close();

					offsetX = _width/2 - width/2;
				}
				break;

			case 775:
				{
					// Single dot whose diameter equals the spacing; bounds is reused as the oval's
					// box.
					float	height = _spaceBetween;
					
					sourcePath = g.createPath();
					sourcePath.moveTo(0f, 0);
					bounds.set(0f, height, height, 0f);
					sourcePath.addOval(bounds, Path.Direction.CCW);
					offsetX = _width/2 - height/2 + left;
				}
				break;

			case 776:
				{
					float	height = _spaceBetween;
					// Two dots with one diameter of space between them need three diameters, so a
					// narrower element shrinks the dot. For example, _width 9 and spacing 4 give
					// diameter 3 and offsetX = 4.5 - 4.5 + left.
					if(_width < 3*height)	height = _width/3f;
					
					sourcePath = g.createPath();
					sourcePath.moveTo(0f, 0f);
					bounds.set(0f, height, height, 0f);
					sourcePath.addOval(bounds, Path.Direction.CCW);
					bounds.set(2f*height, height, 3f*height, 0f);
					sourcePath.addOval(bounds, Path.Direction.CCW);
					offsetX = _width/2 - 3f*height/2f + left;
				}
				break;

			case 8411:
				{
					float	height = _spaceBetween;
					// Three dots need five diameters, so the diameter is capped at a fifth of the
					// width.
					if(_width < 5*height)	height = _width/5f;
					
					sourcePath = g.createPath();
					sourcePath.moveTo(0f, 0f);
					bounds.set(0f, height, height, 0f);
					sourcePath.addOval(bounds, Path.Direction.CCW);
					bounds.set(2f*height, height, 3f*height, 0f);
					sourcePath.addOval(bounds, Path.Direction.CCW);
					bounds.set(4f*height, height, 5f*height, 0f);
					sourcePath.addOval(bounds, Path.Direction.CCW);
					offsetX = _width/2 - 5f*height/2f;
				}
				break;

			case 773:
				{
					// Filled bar across the full width and one spacing thick; offsetX is 0 because
					// it already fills _width.
					float	height = _spaceBetween;
					float	width = _width;

					sourcePath = g.createPath();
					bounds.set(0f, 0, width, height);
					sourcePath.addRect(bounds, Path.Direction.CCW);
					sourcePath.close();
					offsetX = 0;
				}
				break;

			case 831:
				{
					// Two bars one spacing thick, separated by one spacing. The total height of
					// three spacings is what measureContent later reads as the bar thickness.
					float	height = _spaceBetween;
					float	width = _width;

					sourcePath = g.createPath();
					bounds.set(0f, 0, width, height);
					sourcePath.addRect(bounds, Path.Direction.CCW);
					bounds.set(0f, height*2, width, height*3);
					sourcePath.addRect(bounds, Path.Direction.CCW);
					sourcePath.close();
					offsetX = 0;
				}
				break;

			case 8400:
				{
					// The head's box is three spacings high with a 72:115 ratio. For example,
					// spacing 4 gives height 12 and width about 7.51.
					float	height = 3*_spaceBetween;
					float	width = 72f*height/115f;

					PdfPath	arrowHead = g.createPath();
					arrowHead.moveTo(35f*width/72, 47f*height/115);
					arrowHead.lineTo(1f*width, 14f*height/115);
					arrowHead.lineTo(59f*width/72, 0f*height/115);
					arrowHead.lineTo(0f*width/72, 52f*height/115);
					arrowHead.lineTo(0f*width/72, 69f*height/115);
					arrowHead.lineTo(35f*width/72, 69f*height/115);
					arrowHead.close();

					sourcePath = g.createPath();
					// The shaft is added only when the element is wider than the head. It runs
					// from the head's inner corner to _width, between 47/115 and 69/115 of the
					// height.
					if(_width > width) {
						bounds.set(35f*width/72, 47f*height/115, _width, 69f*height/115);
						sourcePath.addRect(bounds, Path.Direction.CW);
					}
					sourcePath.appendPath(arrowHead);
					// Centres by the combined path's real width. That equals _width when a shaft
					// exists, so offsetX becomes 0; without a shaft the head alone is centred.
					sourcePath.computeBounds(bounds, false);
					offsetX = _width/2 - bounds.width()/2f;
				}
				break;

			case 8401:
				{
					float	height = 3*_spaceBetween;
					float	width = 72f*height/115f;
					// offsetS moves the head to the right end. The shaft runs from 0 to one unit
					// past the head's inner corner, so the two overlap.
					float	offsetS = _width - width;

					PdfPath	arrowHead = g.createPath();
					arrowHead.moveTo(1f*offsetS + 37f*width/72, 47f*height/115);
					arrowHead.lineTo(1f*offsetS + 0f*width/72, 14f*height/115);
					arrowHead.lineTo(1f*offsetS + 13f*width/72, 0f*height/115);
					arrowHead.lineTo(1f*offsetS + 1f*width, 52f*height/115);
					arrowHead.lineTo(1f*offsetS + 1f*width, 69f*height/115);
					arrowHead.lineTo(1f*offsetS + 37f*width/72, 69f*height/115);
					arrowHead.close();

					sourcePath = g.createPath();
					if(_width > width) {
						bounds.set(0f, 47f*height/115, _width - 37f*width/72 + 1f, 69f*height/115);
						sourcePath.addRect(bounds, Path.Direction.CW);
					}
					sourcePath.appendPath(arrowHead);
					sourcePath.computeBounds(bounds, false);
					offsetX = _width/2 - bounds.width()/2f;
				}
				break;

			case 8407:
				{
					float	height = 3*_spaceBetween;
					float	width = 72f*height/115f;
					
					// The helper replaces sourcePath and may leave its shaft rectangle in bounds,
					// so bounds is recomputed from the full path.
					buildBackSlash(g, 72f, 115f, height, width);
					sourcePath.computeBounds(bounds, false);
					offsetX = _width/2 - bounds.width()/2f;
				}
				break;

			case 8406:
				{
					float	height = 3*_spaceBetween;
					float	width = 72f*height/115f;
					
					buildForwardSlash(g, 72f, 115f, height, width);
					sourcePath.computeBounds(bounds, false);
					offsetX = _width/2 - bounds.width()/2f;
				}
				break;
				
			case 8417:
				{
					float	height = 3*_spaceBetween;
					float	width = 72f*height/115f;
					
					buildDoubleSlash(g, 72f, 115f, height, width);
					sourcePath.computeBounds(bounds, false);
					offsetX = _width/2 - bounds.width()/2f;
				}
				break;

			case 9182:
				{
					float	height = 3*_spaceBetween;
					// Width follows a 710:152 ratio but never exceeds the element width.
					float	width = Math.min(710f/152*height, _width);

					PdfPath	leftPath = g.createPath();
					leftPath.moveTo(281f*width/710, 46f*height/152);
					leftPath.cubicTo(	137f*width/710, 50f*height/152,
										57f*width/710, 61f*height/152,
										0f, 145f*height/152);
					leftPath.lineTo(15f*width/710, height);
					leftPath.cubicTo(	63f*width/710, 93f*height/152,
										153f*width/710, 82f*height/152,
										281f*width/710, 82f*height/152);
					leftPath.close();

					// The middle and right pieces are built with their left edge at x 0 by
					// subtracting middleX and rightX, so they can be appended at any offset.
					float	middleX = 281f*width/710;
					PdfPath	middlePath = g.createPath();
					middlePath.moveTo(281f*width/710 - middleX, 46f*height/152);
					middlePath.cubicTo(	316f*width/710 - middleX, 46f*height/152,
										345f*width/710 - middleX, 49f*height/152,
										347f*width/710 - middleX, 0f);
					middlePath.lineTo(366f*width/710 - middleX, 0f);
					middlePath.cubicTo(	370f*width/710 - middleX, 43f*height/152,
										381f*width/710 - middleX, 46f*height/152,
										428f*width/710 - middleX, 46f*height/152);
					middlePath.lineTo(428f*width/710 - middleX, 82f*height/152);
					middlePath.cubicTo(	381f*width/710 - middleX, 82f*height/152,
										377f*width/710 - middleX, 71f*height/152,
										359f*width/710 - middleX, 46f*height/152);
					middlePath.lineTo(355f*width/710 - middleX, 46f*height/152);
					middlePath.cubicTo(	331f*width/710 - middleX, 80f*height/152,
										321f*width/710 - middleX, 82f*height/152,
										281f*width/710 - middleX, 82f*height/152);
					middlePath.close();

					float	rightX = 428f*width/710;
					PdfPath	rightPath = g.createPath();
					rightPath.moveTo(428f*width/710 - rightX, 46f*height/152);
					rightPath.cubicTo(	521f*width/710 - rightX, 48f*height/152,
										654f*width/710 - rightX, 48f*height/152,
										width - rightX, 145f*height/152);
					rightPath.lineTo(695f*width/710 - rightX, height);
					rightPath.cubicTo(	643f*width/710 - rightX, 81f*height/152,
										504f*width/710 - rightX, 82f*height/152,
										428f*width/710 - rightX, 82f*height/152);
					rightPath.close();

					leftPath.computeBounds(bounds, false);
					float	leftWidth = bounds.width();
					middlePath.computeBounds(bounds, false);
					float	middleWidth = bounds.width();
					rightPath.computeBounds(bounds, false);
					float	rightWidth = bounds.width();
					// free space on each side of the middle part
					float	gap = (_width - leftWidth - middleWidth - rightWidth)/2f;

					// gap is half the width left over after the three pieces. Spacing 4 and _width
					// 100 give height 12, width about 56.05 and piece widths about 22.18, 11.6 and
					// 22.26, so gap is about 22. A non-negative gap shifts the middle right by gap
					// and the right piece by twice gap, and two rectangles fill the openings.
					// Otherwise the pieces are appended at their unshifted offsets.
					sourcePath = g.createPath();
					if(gap >= 0) {
						sourcePath.appendPath(leftPath);
						sourcePath.appendPathOffset(middlePath, middleX + gap, 0f);
						sourcePath.appendPathOffset(rightPath, 2f*gap + rightX, 0f);
						bounds.set(middleX, 46f*height/152, middleX + gap, 82f*height/152);
						sourcePath.addRect(bounds, Path.Direction.CW);
						bounds.set(leftWidth + gap + middleWidth, 46f*height/152, leftWidth + gap + middleWidth + gap, 82f*height/152);
						sourcePath.addRect(bounds, Path.Direction.CW);
					}
					else {
						sourcePath.appendPath(leftPath);
						sourcePath.appendPathOffset(middlePath, middleX, 0f);
						sourcePath.appendPathOffset(rightPath, rightX, 0f);
					}
					sourcePath.computeBounds(bounds, false);
					offsetX = _width/2 - bounds.width()/2f;
				}
				break;
				
			// Other positions leave sourcePath as it was. While it is still null, measureContent
			// and drawContent use the plain line.
			default:
				;
			}
		}
	}
	
	/**
	 * Builds a head pinned to the right end by offsetS, with a prong reaching the full height,
	 * plus a shaft from x 0 when the element is wider than the head. geometry0 and geometry1 are
	 * the divisors that turn point coordinates into fractions of width and height.
	 */
	private	void	buildBackSlash(DrawingCanvas g, float geometry0, float geometry1, float height, float width) {
		float	offsetS = _width - width; 
		PdfPath	path1 = g.createPath();
		path1.moveTo(1f*offsetS + 37f*width/geometry0, 47f*height/geometry1);
		path1.lineTo(1f*offsetS + 0f*width/geometry0, 14f*height/geometry1);
		path1.lineTo(1f*offsetS + 13f*width/geometry0, 0f*height/geometry1);
		path1.lineTo(1f*offsetS + 1f*width, 52f*height/geometry1);
		path1.lineTo(1f*offsetS + 1f*width, 64f*height/geometry1);
		path1.lineTo(1f*offsetS + 12f*width/geometry0, 1f*height);
		path1.lineTo(1f*offsetS + 0f*width/geometry0, 102f*height/geometry1);
		path1.lineTo(1f*offsetS + 37f*width/geometry0, 69f*height/geometry1);
		path1.close();
											
		sourcePath = g.createPath();
		if(_width > width) {
			bounds.set(0f, 47f*height/geometry1, _width - 37f*width/geometry0 + 1f, 69f*height/geometry1);
			sourcePath.addRect(bounds, Path.Direction.CW);
		}
		sourcePath.appendPath(path1);
	}
	/**
	 * Applies the span properties stored under property id 4 to the canvas when present and
	 * non-empty, so the text-size and spacing reads that follow in measureContent see them.
	 */
	private	void	applyProperties(DocumentModel model, DrawingCanvas g) {
		ContainerProperty	contProp = (ContainerProperty)getProperty(MathProperties.MATH_PROP_ID_4);
		if(contProp != null) {
			SpanProperties	props = (SpanProperties)contProp.getProperties();
			if(props !=  null && !props.isEmpty()) {
				NumberingRenderer.applySpanProperties(model, g, props);
			}
		}
	}
	
	/**
	 * Mirror of buildBackSlash, with the head at the left end and the shaft running to _width.
	 */
	private	void buildForwardSlash(DrawingCanvas g, float geometry0, float geometry1, float height, float width) { 
		PdfPath	path1 = g.createPath();
		path1.moveTo(35f*width/geometry0, 47f*height/geometry1);
		path1.lineTo(1f*width, 14f*height/geometry1);
		path1.lineTo(59f*width/geometry0, 0f*height/geometry1);
		path1.lineTo(0f*width/geometry0, 52f*height/geometry1);
		path1.lineTo(0f*width/geometry0, 64f*height/geometry1);
		path1.lineTo(60f*width/geometry0, 1f*height);
		path1.lineTo(1f*width, 102f*height/geometry1);
		path1.lineTo(35f*width/geometry0, 69f*height/geometry1);
		path1.close();

		sourcePath = g.createPath();
		if(_width > width) {
			bounds.set(35f*width/geometry0, 47f*height/geometry1, _width, 69f*height/geometry1);
			sourcePath.addRect(bounds, Path.Direction.CW);
		}
		sourcePath.appendPath(path1);
	}

	
	@Override
	protected void measureContent(DocumentModel model, DrawingCanvas g) {
		// Resets every extent and the width before recomputing, so nothing carries over from a
		// previous measure.
		bottomExtent = 0;
		topExtent = 0;
		ascent = 0;
		descent = 0;
		_width = 0;
		
		// The reusable objects are transient, so they are created here on demand. buildBarPath
		// writes into bounds, so this must come before it.
		if(matrix == null) {
			matrix = new android.graphics.Matrix();
		}
		if(bounds == null) {
			bounds = new RectF();
		}
		if(transformedPath == null) {
			transformedPath = g.createPath();
		}
		// A non-empty container is measured before the span properties are applied to g and an
		// empty one after, so only the empty container's measurement sees them.
		if(!container.isEmpty()) {
			container.measure(model, g);
		}
		
		applyProperties(model, g);
		if(container.isEmpty()) {
			container.measure(model, g);
		}
		
		// Text size is scaled by the element's _size before the spacing is taken, so the mark
		// follows the element's size level.
		float	zf = g.getTextPaintStore().getTextSize();
		g.getTextPaintStore().setTextSize((TextRun.scaleFontSize(_size, zf)));

		_spaceBetween = TextRun.getSpacing(g);
		
		// The element is exactly as wide as its content, and every shape is sized against this
		// width.
		_width = container.getWidth();
		buildBarPath(g);
		
		// Type 1 always sets isBelow. Otherwise property 17 decides, and isBelow stays false when
		// that property is absent.
		isBelow = false;
		if(_type == 1) {
			isBelow = true;
		}
		else {
			BooleanProperty	boolProp = (BooleanProperty)getProperty(MathProperties.MATH_PROP_ID_17);
			if(boolProp != null) {
				isBelow = boolProp.getValue();
			}
		}

		// The plain line is one spacing thick. A shaped mark uses its path height truncated to
		// int, e.g. three spacings for the double bar.
		int		barThick =  _spaceBetween;
		if(_type != 0 && sourcePath != null) { // non default types
			sourcePath.computeBounds(bounds, false);
			barThick =(int)bounds.height();
		}
		
		// The reserved room is one spacing of gap plus the thickness on one side, and the ascent
		// or descent on that side adds one more spacing. With spacing 4, thickness 4 and container
		// bottom extent 10, bottomExtent becomes 18 and descent 22.
		if(isBelow) {
			topExtent = container.getTopExtent() + _spaceBetween + barThick;
			ascent  = topExtent + _spaceBetween;
			descent = container.getDescent();
			bottomExtent = container.getBottomExtent();
		}
		else {
			ascent = container.getAscent();
			topExtent = container.getTopExtent();
			bottomExtent = container.getBottomExtent() + _spaceBetween + barThick;
			descent = bottomExtent + _spaceBetween;
		}
	}

	@Override
	protected void drawContent(DocumentModel model, DrawingCanvas g, float x, float y) {
		// Content is drawn first, so the mark paints over it where they meet.
		container.draw(model, g, x, y);

		if(_type != 0 && sourcePath != null) { // non default types 
			// Bounds is recomputed because it may still hold a helper's rectangle; its height is
			// needed to place the mark on the top-extent side.
			sourcePath.computeBounds(bounds, false);
			matrix.reset();
			if(isBelow) {
				// Puts the mark's lower edge one spacing from the container's top extent, inside
				// the room measureContent reserved.
				matrix.setTranslate(x + offsetX, y - container.getTopExtent() - _spaceBetween - bounds.height());
			}
			else {
				// Puts the mark's upper edge one spacing past the container's bottom extent.
				matrix.setTranslate(x + offsetX, y + container.getBottomExtent() + _spaceBetween);
			}
			
			// Shapes are filled, anti-aliased, in the current text colour; the stroke width has no
			// effect on a fill.
			g.paint.setStrokeWidth(_spaceBetween);
			g.paint.setColor(g.getTextPaintStore().getTextColor());
			g.paint.setAntiAlias(true);
			g.paint.setStyle(Paint.Style.FILL);
			sourcePath.transformInto(matrix, transformedPath);
			g.drawPath(transformedPath, g.paint);
		}
		else {
			g.paint.setStrokeWidth(_spaceBetween);
			g.paint.setColor(g.getTextPaintStore().getTextColor());
			g.paint.setStyle(Paint.Style.STROKE);

			// The line's centre sits 1.5 spacings from the content, so the stroke fills the band
			// after the gap. _spaceBetween/2 is integer division: spacing 5 puts the centre at 7
			// instead of 7.5.
			if(isBelow) {
				g.drawLine(x, y - container.getTopExtent() - _spaceBetween - _spaceBetween/2, 
						x + _width, y - container.getTopExtent() - _spaceBetween - _spaceBetween/2, g.paint);
			}
			else {
				g.drawLine(x, y + container.getBottomExtent() + _spaceBetween + _spaceBetween/2, 
						x + _width, y + container.getBottomExtent() + _spaceBetween + _spaceBetween/2, g.paint);
			}
		}
	}

    @Override
    public void increaseSize() {
    	// Size changes are forwarded so the content scales together with the mark.
    	super.increaseSize();
    	container.increaseSize();
    }
    
    @Override
    public void decreaseSize() {
    	super.decreaseSize();
    	container.decreaseSize();
    }

    /**
     * Combines buildForwardSlash's left head and buildBackSlash's right head. When the element is
     * wider than one head, a single shaft joins their inner corners.
     */
    public void buildDoubleSlash(DrawingCanvas g, float geometry0, float geometry1, float height, float width) {
    	float	offsetS = _width - width; 
		PdfPath	path1 = g.createPath();
		path1.moveTo(35f*width/geometry0, 47f*height/geometry1);
		path1.lineTo(1f*width, 14f*height/geometry1);
		path1.lineTo(59f*width/geometry0, 0f*height/geometry1);
		path1.lineTo(0f*width/geometry0, 52f*height/geometry1);
		path1.lineTo(0f*width/geometry0, 64f*height/geometry1);
		path1.lineTo(60f*width/geometry0, 1f*height);
		path1.lineTo(1f*width, 102f*height/geometry1);
		path1.lineTo(35f*width/geometry0, 69f*height/geometry1);
		path1.close();
											
		PdfPath	path2 = g.createPath();
		path2.moveTo(1f*offsetS + 37f*width/geometry0, 47f*height/geometry1);
		path2.lineTo(1f*offsetS + 0f*width/geometry0, 14f*height/geometry1);
		path2.lineTo(1f*offsetS + 13f*width/geometry0, 0f*height/geometry1);
		path2.lineTo(1f*offsetS + 1f*width, 52f*height/geometry1);
		path2.lineTo(1f*offsetS + 1f*width, 64f*height/geometry1);
		path2.lineTo(1f*offsetS + 12f*width/geometry0, 1f*height);
		path2.lineTo(1f*offsetS + 0f*width/geometry0, 102f*height/geometry1);
		path2.lineTo(1f*offsetS + 37f*width/geometry0, 69f*height/geometry1);
		path2.close();

		sourcePath = g.createPath();
		if(_width > width) {
			bounds.set(35f*width/geometry0, 47f*height/geometry1, _width - 37f*width/geometry0 + 1f, 69f*height/geometry1);
			sourcePath.addRect(bounds, Path.Direction.CW);
		}
		sourcePath.appendPath(path1);
		sourcePath.appendPath(path2);
    }

    @Override
    public void		setElements(ArrayList<MathElement>	elements) {
    	// Replaces the child list and rebinds container to its only entry. The asserts check this
    	// only when assertions are enabled; otherwise a wrong first entry fails at the cast.
    	_elements = elements;
    	
    	assert _elements.size() == 1; 
    	assert _elements.get(0) instanceof HorizontalMathContainer;
    	container = (HorizontalMathContainer)_elements.get(0);
    }

}
