/*
 * Draws vector shapes and groups from the word document model onto a PageCanvas, which may be a
 * screen canvas, a PdfCanvas or a PdfImageCanvas. A public drawVectorGraphic entry sets the
 * canvas, builds a matrix from shape units to pixels and rotates the canvas. It then hands the top
 * element to paintGroup, which recurses with a matrix per child, or to drawShape, which builds
 * pixel-space paths for each shape type, paints them through fillAndStroke and then lays out and
 * paints any text box. Lines take their own route through drawLineSegment or drawFlippedLine. The
 * matrix, paint, shared path, flip flags and scratch arrays are instance state passed along these
 * calls, so nested steps save and restore what they change and an instance draws one graphic at a
 * time.
 */
package com.fenlerel.office.word.view.fill;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.fenlerel.android.text.DashPathEffectCompat;
import com.fenlerel.office.image.BitmapProvider.ImageCallback;
import com.fenlerel.office.pdfExport.PdfCanvas;
import com.fenlerel.office.pdfExport.PdfImageCanvas;
import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentRanges;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxTree;
import com.fenlerel.office.word.view.BoxMaster.TableAwareBoxMaster;
import com.fenlerel.office.word.view.BoxMaster.WebLayoutWrapper;
import com.fenlerel.office.word.view.render.OwnedTextPaint;
import com.fenlerel.office.word.view.render.PageCanvas;
import com.fenlerel.util.ObjectPool;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;

public class VectorRenderer
{
	/**
	 * Per-element drawing state taken from an element's properties: fill id, size and position in
	 * the element's own units, rotation in degrees, its own flip flags and line width. savedMatrix
	 * keeps the parent's matrix so paintGroup can put it back after the child.
	 */
	public static final class RenderState
	{
		int fillId;
		SizeProperty size;
		PointProperty position;
		double rotation;
		boolean flipX;
		boolean flipY;
		int lineWidth;
		Matrix savedMatrix = new Matrix();		
	}
	
	/**
	 * Process-wide pool of RenderState objects shared by all renderers; acquire and release are
	 * synchronized on the pool, and every acquire in this class is paired with a release in a
	 * finally block.
	 */
	static final class StatePool extends ObjectPool<RenderState>
	{
		private static final StatePool statePool = new StatePool(new ObjectPool.Factory<RenderState>()
			{
				@Override
				public RenderState create() { return new RenderState(); }
			});
		
		private StatePool(ObjectPool.Factory<RenderState> delegate) { super(delegate);	}
		public synchronized RenderState acquire() { return super.getObject(); }
		public synchronized void release(RenderState rs) { super.recycle(rs); }
	}
	
    /**
     * Canvas used by every drawing method; the drawVectorGraphic methods set it on entry and put
     * the earlier value back on exit.
     */
    protected PageCanvas canvas;
    protected BitmapShaderPainter fillPainter;
    protected LineEndPainter arrowPainter;
    protected ShapeGroupPainter groupPainter;

    /**
     * Dash patterns in units of the stroke width: applyDashStyle multiplies each entry by the
     * pixel width and rounds up, so with a 2-pixel stroke dashDotPattern becomes dash 6, gap 2,
     * dot 2, gap 2.
     */
    private int[] dotPattern = new int[] { 1, 1 };
    private int[] dashShortPattern = new int[] { 0x3, 0x1 };
    private int[] dashDotPattern = new int[] { 0x3, 0x1, 0x1, 0x1 };
    private int[] dashDotDotPattern = new int[] { 0x3, 0x1, 0x1, 0x1, 0x1, 0x1 };
    private int[] longDotPattern = new int[] { 0x1, 0x3 };
    private int[] dashPattern = new int[] { 0x4, 0x3 };
    private int[] longDashPattern = new int[] { 0x8, 0x3 };
    private int[] dashDotLongPattern = new int[] { 0x4, 0x3, 0x1, 0x3 };
    private int[] longDashDotPattern = new int[] { 0x8, 0x3, 0x1, 0x3 };
    private int[] longDashDotDotPattern = new int[] { 0x8, 0x3, 0x1, 0x3, 0x1, 0x3 };

    static final DashPathEffect dashEffect = new DashPathEffect(new float[] { 1, 1 }, 0);

    /**
     * Origin area of the graphic being drawn; 0 selects the main document's text boxes, any other
     * value the header/footer ones.
     */
    protected int pageIndex;
	/**
	 * -1 means setPageNumbers has not given a page; any other value turns on page fields in
	 * text-box layout and page info when painting.
	 */
	protected int pageNumber = -1;
	protected int _numberOfPages = -1;

    protected DocumentModel _wordDocument;
    
    protected boolean textAutoFit = false;
    
    /**
     * When set, shapes and text boxes are painted solid black and dash effects are dropped;
     * drawVectorGraphic overwrites it on every call.
     */
    protected boolean monochrome = false;

    protected boolean shapeCacheEnabled = true;

    /**
     * Record that the current child's slot width or height came out zero, in which case its scale
     * was forced to 1; drawPath hands them to the outline builder.
     */
    protected boolean zeroScaleX; 
    protected boolean zeroScaleY;
    
    /**
     * Flip inherited from enclosing groups; paintGroup toggles it for the children of a flipped
     * group and restores it after them.
     */
    protected boolean flippedX;
    protected boolean flippedY;
    
    // helpers
    protected float linePoints[] = new float[4]; 
    /**
     * Scratch pivot point mapped to pixels in place; like linePoints, it is overwritten by each
     * draw.
     */
    protected float centerPoint[] = new float[2];
    
    /**
     * Text-box area, computed in shape units and then mapped to pixels by drawTextBox.
     */
    protected RectF clipBounds = new RectF();
    protected RectF unionBounds = new RectF();
    protected WebLayoutWrapper layoutParams = new WebLayoutWrapper();
    /**
     * Reads scale and translation out of a Matrix; paintGroup loads the current matrix into it and
     * scaleStrokeWidth asks it for the scale of the canvas matrix.
     */
    protected MatrixValues transformHelper = new MatrixValues(); 
    protected OwnedTextPaint paint = new OwnedTextPaint(null);    
    protected GraphicHelper boundsHelper = new GraphicHelper();
    protected ShapeOutlineHelper outlineHelper = new ShapeOutlineHelper();
    /**
     * Passed to canvas.mapMatrix and then set as the fill shader's local matrix; scaleStrokeWidth
     * also passes it to mapMatrix.
     */
    protected Matrix shaderMatrix;
    /**
     * Maps the current element's own coordinates to canvas pixels; paths are built already mapped
     * through it, while rotation is applied to the canvas instead.
     */
    protected Matrix matrix = new Matrix();
    /**
     * Shared path holding all of the current shape's segments, rebuilt by fillAndStroke and
     * fillRect; drawTextBox reuses whatever it last held.
     */
    protected PdfPath2 path;

	/**
	 * The canvas argument only serves to build the line-end painter and the shared path; the
	 * canvas field itself stays unset until a drawVectorGraphic call.
	 */
	public VectorRenderer(PageCanvas canvas, DocumentModel wordDocument, ImageCallback imageSource)
	{
        arrowPainter = new LineEndPainter(canvas);
        fillPainter = new BitmapShaderPainter(wordDocument, imageSource);
        groupPainter = new ShapeGroupPainter();
        _wordDocument = wordDocument;
        shaderMatrix = new Matrix();
        path = canvas.createPath();
    }

	/**
	 * Draws the shape at its own width and height with the current matrix, canvas and paint, so
	 * callers set the paint style and colour first.
	 */
	protected void paintShape(Shape shape, RenderState rs)
	{
		groupPainter.draw(shape, rs.size.getWidth(), rs.size.getHeight(), matrix, canvas, paint);			
	}

	/**
	 * Draws each renderable child of a group with its own matrix and canvas rotation, recursing
	 * into nested groups. totalSizeFactor carries the product of aspect corrections: ratio is the
	 * aspect the group is drawn at and its size gives its own aspect, so a group 2000 by 1000
	 * units drawn at ratio 4 doubles the factor.
	 */
	protected void paintGroup(Group group, RenderState rs, float totalSizeFactor, float ratio)
	{
		SizeProperty groupSize = (SizeProperty) group.getProperty(GraphicsProperties.size);		
		float groupRatio = (float) groupSize.getWidth() / groupSize.getHeight();
		totalSizeFactor *= ratio / groupRatio;

		// Flip state is toggled for the children only and restored after the loop, so a flipped
		// group inside a flipped group draws its children unflipped.
		boolean oldFlippedX = flippedX;
		boolean oldFlippedY = flippedY;
		if (rs.flipX)
			flippedX = !flippedX;
		if (rs.flipY)
			flippedY = !flippedY;

		for(Element element : group)
		{
			if (!element.isRenderable())
				continue;

			RenderState crs = null;
			try {	
				// Each child runs between canvas.save and a restore in finally and gets the
				// parent's matrix back, so one child's rotation and scaling do not carry over to
				// its siblings.
				canvas.save();

				crs = StatePool.statePool.acquire();
				crs.savedMatrix.set(matrix);
				
				// Children inherit the parent's fill id; everything else comes from the child's
				// own properties, with missing flip properties read as false.
				crs.fillId = rs.fillId;
				crs.position = (PointProperty) element.getProperty(GraphicsProperties.position);
				crs.size = (SizeProperty) element.getProperty(GraphicsProperties.size);
				crs.lineWidth = (int) ((IntProperty) element.getProperty(GraphicsProperties.lineWidth)).getValue();
				crs.rotation = ((DoubleProperty) element.getProperty(ShapeStyleProperties.rotation)).getValue();
				BooleanProperty flipXProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipH);
				BooleanProperty flipYProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipV);
				crs.flipX = flipXProp != null && flipXProp.getValue();
				crs.flipY = flipYProp != null && flipYProp.getValue();

				// type 4 is a line
				if (element instanceof Shape && ((Shape) element).getType() == 4) {
					// Lines skip the matrix set-up below: they are drawn with the parent's matrix
					// and mirrored by hand inside the parent's position and size.
					drawFlippedLine((Shape) element, crs, rs.position, rs.size); 
				} else {

					// Reset before each child so a zero scale from an earlier sibling does not
					// carry over.
					zeroScaleY = false; 
					zeroScaleX = false;
					int width = ((IntProperty) element.getProperty(ShapeStyleProperties.width)).getValue();
					int height = ((IntProperty) element.getProperty(ShapeStyleProperties.height)).getValue();
					int left = ((IntProperty) element.getProperty(ShapeStyleProperties.left)).getValue();
					int top = ((IntProperty) element.getProperty(ShapeStyleProperties.top)).getValue();

					// For rotations near 90 or 270 degrees the slot is swapped about its centre
					// with the aspect correction applied. With width 200, height 100 and factor 2:
					// left moves by (200 - 100) / 2 = 50, top by (100 - 200) / 2 = -50, and the
					// slot becomes 100 wide and 200 tall.
					if (crs.rotation > 45.0 && crs.rotation < 135.0 || crs.rotation > 225.0 && crs.rotation < 315.0) {
						left = (int) (left + (width - width * 1 / totalSizeFactor) / 2f);
						top = (int) (top + (height - height * totalSizeFactor) / 2f);
						height = (int) (height * totalSizeFactor);
						width = (int) (width * (1f / totalSizeFactor));
					}

					int width1 = width;
					// Under an inherited flip the slot is mirrored inside the parent's box: with
					// the parent at x 0 and 1000 wide, a slot at left 100 and 200 wide moves to 0
					// + 0 + 1000 - 100 - 200 = 700.
					if (flippedX)
						left = rs.position.getX() + rs.position.getX() + rs.size.getWidth() - left - width1;

					int height1 = height;
					if (flippedY)
						top = rs.position.getY() + rs.position.getY() + rs.size.getHeight() - top - height1;

					// Scale from the child's own units to the slot, e.g. a slot 500 wide for a
					// child 1000 wide gives 0.5. A zero-sized slot is recorded and drawn at scale
					// 1 so the matrix does not collapse; drawPath passes the flags on.
					float sx = (float) width / crs.size.getWidth();
					float sy = (float) height / crs.size.getHeight();

					zeroScaleX = sx == 0;
					zeroScaleY = sy == 0;

					if (zeroScaleX) sx = 1f;
					if (zeroScaleY) sy = 1f;

					// With tx, ty, mx and my read from the current matrix, the pivot (-tx / mx,
					// -ty / my) is the parent point a scale-and-translate matrix sends to canvas
					// 0. The translate is chosen so the child's position lands at left and top in
					// parent units: mapping it gives px + sx * ((left - px) / sx) = left, up to
					// the int truncations.
					transformHelper.loadValues(matrix);
					
					float tx = transformHelper.getTranslateX();
					float ty = transformHelper.getTranslateY();
					float mx = transformHelper.getScaleX();
					float my = transformHelper.getScaleY();
					
					matrix.preScale(sx, sy, (int) (-tx * 1f / mx), (int) (-ty * 1f / my));
					matrix.preTranslate(((int) ((left - (int) (-tx * 1f / mx)) * 1 / sx + -tx * 1f / mx))
						- crs.position.getX(), ((int) ((top - (int) (-ty * 1f / my)) * 1 / sy + -ty * 1f / my))
						- crs.position.getY());

					// The rotation pivot is the child's centre in its own units, mapped to canvas
					// pixels.
					centerPoint[0] = crs.position.getX() + crs.size.getWidth() / 2f;
					centerPoint[1] = crs.position.getY() + crs.size.getHeight() / 2f;
					matrix.mapPoints(centerPoint);
					boolean flipX = flippedX;
					if (crs.flipX)
						flipX = !flipX;
					boolean flipY = flippedY;
					if (crs.flipY)
						flipY = !flipY;
 
					// An odd number of flips, inherited plus own, reverses the turn direction,
					// since a mirror reverses the sense of rotation.
					int k = flipY ^ flipX ? -1 : 1;

					canvas.rotate(k * (float) crs.rotation, centerPoint[0], centerPoint[1]);

					// The slot's aspect, width / height, becomes the ratio a nested group compares
					// against its own size.
					if (element instanceof Group)
						paintGroup((Group) element, crs, totalSizeFactor, (float) width / height);
					else if (element instanceof Shape)
						drawShape((Shape) element, crs);
					else 
						assert false;
				}
			} finally	{
				// Restore order: canvas first, then the parent's matrix from the saved copy, then
				// the state goes back to the pool.
				canvas.restore();
				matrix.set(crs.savedMatrix);
				StatePool.statePool.release(crs);
			}
		}

		flippedX = oldFlippedX;
		flippedY = oldFlippedY;
	}

	/**
	 * Dispatches on shape type to build and paint the outline; types 6 and 9 both use the
	 * rectangle path, and other types draw no outline, tripping the assertion when assertions are
	 * on. The text box is handled afterwards for every type, so it paints over the shape.
	 */
	protected void drawShape(Shape shape, RenderState rs)
	{
    	switch (shape.getType())
    	{
    		case 0:
    			drawPath(shape, rs);
    			break;
    		case 3:
    			drawOval(shape, rs);
    			break;
    		case 4: 
    			drawLine(shape);
    			break;
    		case 6:
      			drawRectangle(shape, rs);
      			break;
    		case 7:
    			drawRoundRect(shape, rs);
    			break;
    		case 9:
    			drawRectangle(shape, rs);
    			break;
			default:
				assert false;
				break;
    	}

		drawTextBox(shape, rs);
	}

	/**
	 * Lays out and paints the text of a shape that carries a relativeHeight property, whose value
	 * selects the text-box document. In monochrome nothing is laid out: the shared path left by
	 * the shape step is filled black unless both stroked and property 2105 are true, and the
	 * method returns.
	 */
	private void drawTextBox(Shape shape, RenderState rs) 
	{
    	IntProperty textId = (IntProperty) shape.getProperty(GraphicsProperties.relativeHeight);
		if (textId != null)
		{
			if (monochrome)
			{
				boolean filled = false;
				if (((BooleanProperty) shape.getProperty(GraphicsProperties.stroked)).getValue() && ((BooleanProperty) shape.getProperty(2105)).getValue())
					filled = true;

				if (!filled)
				{
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setColor(0xff000000);
		        	canvas.drawPath(path, paint);
				}

		     	return;
			}

			ArrayProperty textRects = (ArrayProperty) shape.getProperty(2110);

			// Start from the shape's box in its own units and narrow it to the union of any text
			// rectangles. RectF.union replaces the empty starting rectangle with the first
			// non-empty one, and RectF.intersect leaves clipBounds unchanged when the union misses
			// it.
			clipBounds.set(rs.position.getX(), rs.position.getY(), rs.position.getX() + rs.size.getWidth(), rs.position.getY() + rs.size.getHeight());
	     	
	     	if (textRects != null)
			{
	     		// prepare runs before resolve so resolve can turn each rectangle's element values
	     		// into shape units.
	     		boundsHelper.prepare(shape, rs, this); 

				int n = textRects.size();
				unionBounds.set(0, 0, 0, 0);
				for (int i = 0; i < n; i++)
				{
					RectElement element = (RectElement) textRects.getElement(i);
					float l = boundsHelper.resolve(element.getLeft()); 
					float t = boundsHelper.resolve(element.getTop()); 
					float r = boundsHelper.resolve(element.getRight()); 
					float b = boundsHelper.resolve(element.getBottom()); 
					unionBounds.union(l, t, r, b);
				}
				clipBounds.intersect(unionBounds);
			}

	     	// From here on clipBounds is in canvas pixels, like the insets converted below, which
	     	// are truncated to whole pixels.
	     	matrix.mapRect(clipBounds);
	     	
			IntProperty insetLeft = (IntProperty) shape.getProperty(GraphicsProperties.insetLeft);
			IntProperty insetTop = (IntProperty) shape.getProperty(GraphicsProperties.insetTop);
			IntProperty insetRight = (IntProperty) shape.getProperty(GraphicsProperties.insetRight);
			IntProperty insetBottom = (IntProperty) shape.getProperty(GraphicsProperties.insetBottom);
			int left = (int) canvas.unitsToPixels(insetLeft.getValue());
			int top = (int) canvas.unitsToPixels(insetTop.getValue());
			int right = (int) canvas.unitsToPixels(insetRight.getValue());
			int bottom = (int) canvas.unitsToPixels(insetBottom.getValue());
			// The layout is cached on the shape and rebuilt when there is none, when the canvas
			// scale differs from the one it was made at, or when the value from getPathIndex no
			// longer equals the document's modification count; a rebuild stores the new scale and
			// count.
			int z = shape.getPathIndex();
			float scale = shape.getCachedScale();
	     	DocumentBoxTree boxes = shape.getTextBoxes();
			BoxDrawer boxMaster = shape.getBoxMaster();
	     	if (boxMaster == null)
			{
				// A BoxDrawer is made once per shape, flagged for shape text, and kept on the
				// shape for later draws.
				boxMaster = new TableAwareBoxMaster();
				boxMaster.setShapeText(true);
		     	shape.setBoxMaster(boxMaster);
			}

	     	if (boxes == null || scale != canvas.getScale() || z != _wordDocument.getModificationCount())
			{
	         	// Layout width is the pixel clip width minus the side insets, e.g. 300 - 10 - 10 =
	         	// 280.
	         	DocumentRanges wordDocument = (pageIndex == 0 ? _wordDocument.getMainRanges()
	         			: _wordDocument.getHeaderFooterRanges()).getTextBoxDocument(textId.getValue());
				layoutParams.setCanvas(canvas);
				layoutParams.setWidth((int) (clipBounds.width() - left - right));
				layoutParams.setFlags(true, false);
				if (pageNumber != -1)
					layoutParams.setPageField(true, 88);
				boxes = new DocumentBoxTree(_wordDocument, wordDocument, layoutParams);
				boxes.detachWrapper();
				shape.setTextBoxes(boxes);
				shape.setCachedScale(canvas.getScale());
				shape.setZOrder(_wordDocument.getModificationCount()); 
			}

	     	// Re-attached to the current canvas and box tree on every draw, including draws that
	     	// reuse a cached layout.
	     	boxMaster.attach(null, canvas, boxes, boxes.getTextDocument(), boxes.getWordDocument());
	     	boxMaster.setShowFormattingMarks(textAutoFit);
			if (pageNumber != -1)
				boxMaster.setPageInfo(true, pageNumber, _numberOfPages);
			boxMaster.setImageProvider(fillPainter.getImageProvider());
			// The first bounds run from the inset top-left corner down to the clip top, less the
			// bottom inset, plus the laid-out text height; the second stop at the clip bottom less
			// the bottom inset.
			boxMaster.setBounds(
					new BoxRect((int) (clipBounds.left + left), (int) (clipBounds.top + top), (int) (clipBounds.right - right), 
							(int) (clipBounds.top - bottom + boxes.getHeight())),
					new BoxRect((int) (clipBounds.left + left), (int) (clipBounds.top + top), (int) (clipBounds.right - right), 
							(int) (clipBounds.bottom - bottom)));
			// Paints from the inset corner through the whole text document, with no vertical
			// limit.
			boxMaster.paint((int) (clipBounds.left + left), (int) (clipBounds.top + top), 0, Integer.MAX_VALUE, boxes.getDocumentLength());
		}
	}    	

	/**
	 * Builds a one-segment rectangle path already mapped to canvas pixels, or reuses the shape's
	 * cached segments; the cache is bypassed when disabled and always for PdfCanvas and
	 * PdfImageCanvas targets. Segment flag 0 means the outline is drawn as well as the fill.
	 */
	protected void drawRectangle(Shape shape, RenderState rs) 
	{
		ArrayList<Pair2<PdfPath2, Integer>> paths = shape.getPathSegments();
		if (!shapeCacheEnabled || paths == null || canvas instanceof PdfCanvas || canvas instanceof PdfImageCanvas)
		{
			paths = new ArrayList<Pair2<PdfPath2, Integer>>();
			if (!shapeCacheEnabled)
				shape.setPathList(paths);
			RectF rect = new RectF(rs.position.getX(), rs.position.getY(), rs.position.getX() + rs.size.getWidth(),
					rs.position.getY() + rs.size.getHeight());
			matrix.mapRect(rect);
			PdfPath2 path = canvas.createPath();
			path.addRect(rect, Path.Direction.CW);
			paths.add(new Pair2<PdfPath2, Integer>(path, 0));
		}

		fillAndStroke(shape, rs, paths, null);

		if (canvas instanceof PdfCanvas)
			shape.setPathList(null);
	}

	/**
	 * Same caching rules as drawRectangle, with an oval inscribed in the mapped box; a newly built
	 * list is stored on the shape while the cache is enabled.
	 */
	protected void drawOval(Shape shape, RenderState rs) 
	{
		ArrayList<Pair2<PdfPath2, Integer>> paths = shape.getPathSegments();
		if (!shapeCacheEnabled || paths == null || canvas instanceof PdfCanvas || canvas instanceof PdfImageCanvas)
		{
			paths = new ArrayList<Pair2<PdfPath2, Integer>>();
			if (shapeCacheEnabled)
				shape.setPathList(paths);
			RectF rect = new RectF(rs.position.getX(), rs.position.getY(), rs.position.getX() + rs.size.getWidth(),
					rs.position.getY() + rs.size.getHeight());
			matrix.mapRect(rect);
			PdfPath2 path = canvas.createPath();
			path.addOval(rect, Path.Direction.CW);
			paths.add(new Pair2<PdfPath2, Integer>(path, 0));
		}

		fillAndStroke(shape, rs, paths, null);

		if (canvas instanceof PdfCanvas)
			shape.setPathList(null);
	}

	/**
	 * Same caching rules as drawOval, with rounded corners sized from the mapped box.
	 */
	protected void drawRoundRect(Shape shape, RenderState rs) 
	{
		ArrayList<Pair2<PdfPath2, Integer>> paths = shape.getPathSegments();
		if (!shapeCacheEnabled || paths == null || canvas instanceof PdfCanvas || canvas instanceof PdfImageCanvas)
		{
			paths = new ArrayList<Pair2<PdfPath2, Integer>>();
			if (shapeCacheEnabled)
				shape.setPathList(paths);

			RectF rect = new RectF(rs.position.getX(), rs.position.getY(), rs.position.getX() + rs.size.getWidth(),
					rs.position.getY() + rs.size.getHeight());
			matrix.mapRect(rect);

			// Corner radius is the miterLimit property times the shorter mapped side: a 200 by 100
			// pixel box with value 0.1 gives a radius of 10, each corner arc drawn in a 20 by 20
			// square.
			DoubleProperty adj1Prop = (DoubleProperty) shape.getProperty(GraphicsProperties.miterLimit);
			double min = rect.width() > rect.height() ? rect.height() : rect.width();
			float adj = (float) (adj1Prop.getValue() * min);

			PdfPath2 path = canvas.createPath();
			// Arcs go clockwise from the top-left corner, 180 to 270 degrees, round to the
			// bottom-left; only the first starts a new contour, the others join it with straight
			// edges, and close adds the last edge.
			path.arcTo(new RectF(rect.left, rect.top, rect.left + adj * 2, rect.top + adj * 2), 180, 90, true);
			path.arcTo(new RectF(rect.right - adj * 2, rect.top, rect.right, rect.top + adj * 2), 270, 90, false);
			path.arcTo(new RectF(rect.right - adj * 2, rect.bottom - adj * 2, rect.right, rect.bottom), 0, 90, false);
			path.arcTo(new RectF(rect.left, rect.bottom - adj * 2, rect.left + adj * 2, rect.bottom), 90, 90, false);
			path.close();

			paths.add(new Pair2<PdfPath2, Integer>(path, 0));
		}

		fillAndStroke(shape, rs, paths, null);

		if (canvas instanceof PdfCanvas)
			shape.setPathList(null);
	}

	/**
	 * Builds the segments of a free-form path through boundsHelper and outlineHelper, applying
	 * inherited flips and zero-scale flags; unlike the other shapes it passes outlineHelper on so
	 * fillAndStroke draws its line ends.
	 */
	protected void drawPath(Shape shape, RenderState rs)
	{
		ArrayList<Pair2<PdfPath2, Integer>> paths = shape.getPathSegments();
		if (!shapeCacheEnabled || paths == null || canvas instanceof PdfCanvas || canvas instanceof PdfImageCanvas)
		{
			paths = new ArrayList<Pair2<PdfPath2, Integer>>();
			if (shapeCacheEnabled)
				shape.setPathList(paths);

			boundsHelper.prepare(shape, rs, this);
			outlineHelper.prepare(shape, matrix, boundsHelper, rs, transformHelper);
			if (flippedX)
				outlineHelper.flipHorizontally();
			if (flippedY)
				outlineHelper.flipVertically();
			outlineHelper.buildPaths(canvas, zeroScaleX, zeroScaleY, paths);

			// When property 2100 is true, the outline's end points are stored on the shape for the
			// ends that properties 2020 and 2003 mark, the same properties drawLineSegment checks
			// before drawing line ends.
			if (((BooleanProperty) shape.getProperty(2100)).getValue())
			{
				if (((IntProperty) shape.getProperty(2020)).getValue() != 0)
				{

					shape.setPathPoint1(outlineHelper.pathPoint1);
					shape.setPathPoint2(outlineHelper.pathPoint2);
				}
				if (((IntProperty) shape.getProperty(2003)).getValue() != 0)
				{
					shape.setPathPoint3(outlineHelper.pathPoint3);
					shape.setPathPoint4(outlineHelper.pathPoint4);
				}
			}
		}
		
		fillAndStroke(shape, rs, paths, outlineHelper);

		if (canvas instanceof PdfCanvas)
			shape.setPathList(null);
	}
	
	/**
	 * Paints one shape's segments in layers: an optional extra pass under the ShapeMatrixFactory
	 * matrix, then the fill, line ends, an image from wrapDistance, and the outline last. As the
	 * code stands, the flag named stroked (stroked, 2105 and not a special shape) gates the fill
	 * layer and the flag named filled (filled and 2109) gates the outline layer.
	 */
	protected void fillAndStroke(Shape shape, RenderState rs, ArrayList<Pair2<PdfPath2, Integer>> paths, ShapeOutlineHelper outlineHelper)
	{
		// All segments are appended to the shared path so shader and image fills treat the shape
		// as one path; solid fills and outlines still draw each segment separately.
		path.reset();
		for (int i = 0; i < paths.size(); i++)
			path.appendPath(paths.get(i).first);

		// Width goes on the paint before dash and join, since dash lengths and the miter limit are
		// scaled from it.
		float w = scaleStrokeWidth(rs.lineWidth); 
		paint.setStrokeWidth(w);

		applyDashStyle((DashStyleProperty) shape.getProperty(2002), w);
		applyStrokeCap((IntProperty) shape.getProperty(2006));
		applyStrokeJoin((IntProperty) shape.getProperty(2014));

        boolean stroked = ((BooleanProperty) shape.getProperty(GraphicsProperties.stroked)).getValue() && ((BooleanProperty) shape.getProperty(2105)).getValue();

        stroked &= !VectorGraphic.isSpecialShape(shape);
        boolean filled = ((BooleanProperty) shape.getProperty(GraphicsProperties.filled)).getValue() && ((BooleanProperty) shape.getProperty(2109)).getValue();

    	// A non-null extra matrix gives an additional pass drawn first, in the colour of
    	// properties 2401 and 2413, under that matrix concatenated onto the canvas.
    	Matrix sm = ShapeMatrixFactory.createMatrix(shape, matrix, rs);
    	if (sm != null) {
			paint.setColor(colorWithOpacity(shape, 2401, 2413));
			canvas.save();
			canvas.concat(sm);

			// Line ends are drawn at least as wide as 19050 units, then the width is put back.
			if (outlineHelper != null) {
				if (rs.lineWidth < 19050)
					paint.setStrokeWidth(scaleStrokeWidth(19050));
				arrowPainter.drawShapeLineEnds(shape, canvas, paint);
				paint.setStrokeWidth(w);
			}

			if (stroked)
			{
				if (monochrome) paint.setColor(0xff000000);
				paint.setStyle(Paint.Style.FILL);

				if (shape.getType() == 9)
				{
					paintShape(shape, rs);
				}
				else
				{
		            for (int i = 0; i < paths.size(); i++)
		            	canvas.drawPath(paths.get(i).first, paint);
				}
			}
			else if (filled)
			{
				if (monochrome) paint.setColor(0xff000000);
				paint.setStyle(Paint.Style.STROKE);

				if (shape.getType() == 9)
				{
					paintShape(shape, rs);
				}
				else
				{
			        for (int i = 0; i < paths.size(); i++)
			        {
			        	Pair2<PdfPath2, Integer> pair = paths.get(i);
			        	if ((pair.second & 2) == 0) // skip segments flagged with 2
			            	canvas.drawPath(pair.first, paint);
			        }
				}
			}

			 canvas.restore();
    	}

        // Fill layer. In monochrome the whole shared path is filled black and the method returns,
        // so line ends, the wrapDistance image and the outline are not drawn.
        if (stroked)
		{
			if (monochrome) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(0xff000000);
	        	canvas.drawPath(path, paint);
	         	return;
			}

			int fillType = ((IntProperty) shape.getProperty(2217)).getValue();
			Shader fillShader = null;
			// Fill type 1 draws image 2219 into the shared path with opaque white paint; missing
			// scale and skew properties count as 0.
			if (fillType == 1)
			{
				IntProperty fillImage = (IntProperty) shape.getProperty(2219);
				if (fillImage != null) {
					boolean bTiled = ((BooleanProperty) shape.getProperty(2215)).getValue();
					DoubleProperty propScaleX = (DoubleProperty) shape.getProperty(GraphicsProperties.scaleX);
					DoubleProperty propScaleY = (DoubleProperty) shape.getProperty(GraphicsProperties.scaleY);
					DoubleProperty propSkewX = (DoubleProperty) shape.getProperty(GraphicsProperties.skewX);
					DoubleProperty propSkewY = (DoubleProperty) shape.getProperty(GraphicsProperties.skewY);
					double scaleX = propScaleX != null ? propScaleX.getValue() : 0.0d; 
					double scaleY = propScaleY != null ? propScaleY.getValue() : 0.0d;
					double skewX = propSkewX != null ? propSkewX.getValue() : 0.0d; 
					double skewY = propSkewY != null ? propSkewY.getValue() : 0.0d;
					paint.setColor(0xffffffff);
					fillPainter.drawImage(fillImage.getValue(), rs.fillId, bTiled, path, scaleX, scaleY, skewX, skewY, canvas, paint);
				}
			}
			else if (fillType == 2 || fillType == 3 || fillType == 4 || fillType == 5 || fillType == 8 || fillType == 6)
			{
				// Tiling is forced for fill type 4 and for type-9 shapes. Untiled, the bounds come
				// through the matrix canvas.mapMatrix returns, matching the drawRectF below that
				// runs after setMatrix(null); tiled, both stay in the current canvas space.
				boolean bTiled = fillType == 4 ? true : ((BooleanProperty) shape.getProperty(2215)).getValue();
				if (shape.getType() == 9) bTiled = true;

				RectF rect = computePathBounds(bTiled ? null : canvas.mapMatrix(shaderMatrix), path);

				if (fillType == 8)
				{
					fillShader = fillPainter.createBitmapShader(canvas, ((IntProperty) shape.getProperty(2219)).getValue(), rs.fillId);
				}
				else if (fillType == 6)
				{
					IntProperty fillImage = (IntProperty) shape.getProperty(2219);
					assert fillImage != null;
					if (fillImage != null) {
						fillShader = fillPainter.createScaledBitmapShader(canvas, fillImage.getValue(), rs.fillId, 
								shapeFillColor(shape), colorWithOpacity(shape, 2204, 2214));
					}
				}
				else 
				{
					// Fill types 2, 3, 4 and 5 become a gradient built for the computed bounds.
					fillShader = GradientFill.createShapeShader(shape, rect, fillType);
				}

				// The shader is drawn with opaque black paint; canvas.fillPath runs before the
				// bounds rectangle is drawn, and the canvas state is saved around both.
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xff000000);
				paint.setShader(fillShader);
				canvas.mapMatrix(shaderMatrix);
				fillShader.setLocalMatrix(shaderMatrix);
				canvas.save();
				if (shape.getType() == 9)
				{
					paintShape(shape, rs);
				}
				else
				{
					canvas.fillPath(path);
	
					if (!bTiled)
						canvas.setMatrix(null);
		            canvas.drawRectF(rect, paint);
				}
	            paint.setShader(null);
				canvas.restore();
				
	        	// Bitmaps made for the shader are released after each shader fill.
	        	fillPainter.recycleBitmaps();
			}
			else
			{
				// Any other fill type is a solid colour from shapeFillColor, painted segment by
				// segment.
				paint.setColor(shapeFillColor(shape));
				paint.setStyle(Paint.Style.FILL);

				if (shape.getType() == 9)
				{
					paintShape(shape, rs);
				}
				else
				{
		          	for (int i = 0; i < paths.size(); i++)
		           		canvas.drawPath(paths.get(i).first, paint);
				}
			}
		}

        // Only drawPath passes outlineHelper, so only free-form paths get their line ends here, in
        // the stroke colour.
        if (outlineHelper != null)
        {
			if (monochrome) paint.setColor(0xff000000);
			else paint.setColor(strokeColor(shape));

			if (rs.lineWidth < 19050) {
				paint.setStrokeWidth(scaleStrokeWidth(19050));
			}

			arrowPainter.drawShapeLineEnds(shape, canvas, paint);
			paint.setStrokeWidth(w); // restore
        }

        // A wrapDistance property names an image drawn tiled in the shape's own box mapped to
        // pixels, not in its outline.
        IntProperty fillImage = (IntProperty) shape.getProperty(GraphicsProperties.wrapDistance);

        if (fillImage != null)
        {
			if (monochrome) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(0xff000000);
	        	canvas.drawPath(path, paint);
	         	return;
			}

			DoubleProperty propScaleX = (DoubleProperty) shape.getProperty(GraphicsProperties.scaleX);
			DoubleProperty propScaleY = (DoubleProperty) shape.getProperty(GraphicsProperties.scaleY);
			DoubleProperty propSkewX = (DoubleProperty) shape.getProperty(GraphicsProperties.skewX);
			DoubleProperty propSkewY = (DoubleProperty) shape.getProperty(GraphicsProperties.skewY);
			double scaleX = propScaleX != null ? propScaleX.getValue() : 0.0d; 
			double scaleY = propScaleY != null ? propScaleY.getValue() : 0.0d;
			double skewX = propSkewX != null ? propSkewX.getValue() : 0.0d; 
			double skewY = propSkewY != null ? propSkewY.getValue() : 0.0d;

			fillPainter.drawImage(fillImage.getValue(), rs.fillId, true, createRectPath(rs.position, rs.size), 
					scaleX, scaleY, skewX, skewY, canvas, paint);
        }

		// Outline layer: segments with flag bit 2 set are fill-only and are skipped.
		if (filled)
		{
			if (monochrome)
				paint.setColor(0xff000000);
			else
				paint.setColor(strokeColor(shape));
			paint.setStyle(Paint.Style.STROKE);

			if (shape.getType() == 9)
			{
				paintShape(shape, rs);
			}
			else
			{
		        for (int i = 0; i < paths.size(); i++)
		        {
		        	Pair2<PdfPath2, Integer> pair = paths.get(i);
		        	if ((pair.second & 2) == 0)
		            	canvas.drawPath(pair.first, paint);
		        }
			}
		}
	}

	protected void drawLine(Shape shape)
	{
		drawLineSegment(shape, false);
	}
	
	/**
	 * Draws a straight line between points stored in offsetX/offsetY and
	 * shadowOffsetX/shadowOffsetY, rotated about its midpoint, with optional line ends. A missing
	 * coordinate draws nothing, and the early return still restores the canvas so save and restore
	 * stay balanced.
	 */
	protected void drawLineSegment(Shape shape, boolean shifted)
	{
		canvas.save();

		float w = scaleStrokeWidth(((IntProperty) shape.getProperty(GraphicsProperties.lineWidth)).getValue());
		paint.setStrokeWidth(w);

		applyDashStyle((DashStyleProperty) shape.getProperty(2002), w);

		IntProperty l1Prop = (IntProperty) shape.getProperty(GraphicsProperties.offsetX);
		IntProperty t1Prop = (IntProperty) shape.getProperty(GraphicsProperties.offsetY);
		IntProperty l2Prop = (IntProperty) shape.getProperty(GraphicsProperties.shadowOffsetX);
		IntProperty t2Prop = (IntProperty) shape.getProperty(GraphicsProperties.shadowOffsetY);
		if (l1Prop == null || t1Prop == null || l2Prop == null || t2Prop == null) { canvas.restore(); return; }

		int l1 = l1Prop.getValue();
		int t1 = t1Prop.getValue();
		int l2 = l2Prop.getValue();
		int t2 = t2Prop.getValue();

		// With shifted set and a nonzero wrapType, both points move so the smaller coordinates
		// become 0: x values 500 and 300 become 200 and 0.
		if (shifted)
		{
    		int wrapType = ((IntProperty) shape.getProperty(GraphicsProperties.wrapType)).getValue();
        	if (wrapType != 0)
            {
                int l = l1 > l2 ? l2 : l1;
                int t = t1 > t2 ? t2 : t1;
                l1 -= l; l2 -= l;
                t1 -= t; t2 -= t;
            }
		}


		// Unflipped, the swaps here and the point order below cancel, drawing from (l1, t1) to
		// (l2, t2); a horizontal flip keeps x unswapped, so (0, 0)-(100, 50) is drawn from (100,
		// 0) to (0, 50).
		BooleanProperty flipXProp = (BooleanProperty) shape.getProperty(ShapeStyleProperties.flipH);
		boolean fx = flipXProp != null && flipXProp.getValue();
		if (!fx) { int temp = l1; l1 = l2; l2 = temp; }
		BooleanProperty flipYProp = (BooleanProperty) shape.getProperty(ShapeStyleProperties.flipV);
		boolean fy = flipYProp != null && flipYProp.getValue();
		if (!fy) { int temp = t1; t1 = t2; t2 = temp; }

		// Midpoint in whole units, truncated: x values 5 and 0 give 2.
		centerPoint[0] = (l1 - l2) / 2 + l2; 
		centerPoint[1] = (t1 - t2) / 2 + t2;
		matrix.mapPoints(centerPoint);
		int k = fy ^ fx ? -1 : 1;  // reverse
		canvas.rotate((float) ((DoubleProperty) shape.getProperty(ShapeStyleProperties.rotation)).getValue() * k, centerPoint[0], centerPoint[1]);

		linePoints[0] = l2; 
		linePoints[1] = t2;
		linePoints[2] = l1;
		linePoints[3] = t1;
		matrix.mapPoints(linePoints);

		// The colour comes from strokeColor, which is always fully opaque.
		paint.setColor(strokeColor(shape));

        // Property 2020 puts an end at the start point, styled by 2022 and 2021; property 2003
        // puts one at the far end, styled by 2005 and 2004. Ends are drawn at least 19050 units
        // wide, before the line itself.
        if (((BooleanProperty) shape.getProperty(2100)).getValue())
        {
            IntProperty prop = (IntProperty) shape.getProperty(2020);
            if (prop.getValue() != 0)
            {
        		IntProperty endPrps = (IntProperty) shape.getProperty(2022);
        		IntProperty widthPrps = (IntProperty) shape.getProperty(2021);
    			if (w < scaleStrokeWidth(19050)) {
    				paint.setStrokeWidth(scaleStrokeWidth(19050));
    			}
                arrowPainter.drawLineEnds(new PointF(linePoints[0], linePoints[1]), new PointF(linePoints[2], linePoints[3]), prop.getValue(),
                		endPrps.getValue(), widthPrps.getValue(), canvas, paint);
    			paint.setStrokeWidth(w); // restore
            }
            prop = (IntProperty) shape.getProperty(2003);
            if (prop.getValue() != 0)
            {
        		IntProperty endPrps = (IntProperty) shape.getProperty(2005);
        		IntProperty widthPrps = (IntProperty) shape.getProperty(2004);
    			if (w < scaleStrokeWidth(19050)) {
    				paint.setStrokeWidth(scaleStrokeWidth(19050));
    			}
                arrowPainter.drawLineEnds(new PointF(linePoints[2], linePoints[3]), new PointF(linePoints[0], linePoints[1]), prop.getValue(),
                		endPrps.getValue(), widthPrps.getValue(), canvas, paint);
    			paint.setStrokeWidth(w); // restore
            }
        }

        paint.setStyle(Paint.Style.STROKE);

		canvas.drawLine(linePoints[0], linePoints[1], linePoints[2], linePoints[3], paint);
		canvas.restore();
	}	
	
	/**
	 * Draws a line that is a group child, taking width and rotation from the child's RenderState
	 * rather than its properties. Flips inherited from the groups above are applied by hand,
	 * swapping the coordinates and mirroring them inside the parent's box, since the matrix here
	 * is still the parent's.
	 */
	protected void drawFlippedLine(Shape shape, RenderState rs, PointProperty position, SizeProperty size) 
	{
		canvas.save();

		float w = scaleStrokeWidth(rs.lineWidth);
		
		paint.setStrokeWidth(w);

		applyDashStyle((DashStyleProperty) shape.getProperty(2002), w);

		IntProperty l1Prop = (IntProperty) shape.getProperty(GraphicsProperties.offsetX);
		IntProperty t1Prop = (IntProperty) shape.getProperty(GraphicsProperties.offsetY);
		IntProperty l2Prop = (IntProperty) shape.getProperty(GraphicsProperties.shadowOffsetX);
		IntProperty t2Prop = (IntProperty) shape.getProperty(GraphicsProperties.shadowOffsetY);
		
		if (l1Prop == null || t1Prop == null || l2Prop == null || t2Prop == null) { canvas.restore(); return; }

		float l1 = l1Prop.getValue();
		float t1 = t1Prop.getValue();
		float l2 = l2Prop.getValue();
		float t2 = t2Prop.getValue();

		boolean fx = flippedX;
		boolean fy = flippedY;
		// With the parent at x 0 and 1000 wide, x values 100 and 300 swap to 300 and 100 and
		// mirror to 700 and 900.
		if (flippedX) {
			float temp = l1; l1 = l2;  l2 = temp;
			l1 = position.getX() + (size.getWidth() - (l1 - position.getX()));
			l2 = position.getX() + (size.getWidth() - (l2 - position.getX()));
		}
		if (flippedY) {
			float temp = t1; t1 = t2; t2 = temp;
			t1 = position.getY() + (size.getHeight() - (t1 - position.getY()));
			t2 = position.getY() + (size.getHeight() - (t2 - position.getY()));
		}

		// The child's own flip then toggles the flags, and the unflipped swap and rotation sign
		// work as in drawLineSegment.
		if (rs.flipX) fx = !fx;
		if (rs.flipY) fy = !fy;

		if (!fx) { float temp = l1; l1 = l2; l2 = temp; }
		if (!fy) { float temp = t1; t1 = t2; t2 = temp; }

		centerPoint[0] = (l1 - l2) / 2 + l2; 
		centerPoint[1] = (t1 - t2) / 2 + t2;
		matrix.mapPoints(centerPoint);

		int k = fy ^ fx ? -1 : 1; // reverse
		canvas.rotate((float) (rs.rotation * k), centerPoint[0], centerPoint[1]);

		linePoints[0] = l2; 
		linePoints[1] = t2;
		linePoints[2] = l1;
		linePoints[3] = t1;
		matrix.mapPoints(linePoints);

		assert !(linePoints[0] == linePoints[2] && linePoints[1] == linePoints[3]);

		paint.setColor(strokeColor(shape));

        if (((BooleanProperty) shape.getProperty(2100)).getValue())
        {
            IntProperty prop = (IntProperty) shape.getProperty(2020);
            if (prop.getValue() != 0)
            {
        		IntProperty endPrps = (IntProperty) shape.getProperty(2022);
        		IntProperty widthPrps = (IntProperty) shape.getProperty(2021);
    			if (w < scaleStrokeWidth(19050)) {
    				paint.setStrokeWidth(scaleStrokeWidth(19050));
    			}
                arrowPainter.drawLineEnds(new PointF(linePoints[0], linePoints[1]), new PointF(linePoints[2], linePoints[3]), prop.getValue(),
                		endPrps.getValue(), widthPrps.getValue(), canvas, paint);
    			paint.setStrokeWidth(w); // restore
            }
            prop = (IntProperty) shape.getProperty(2003);
            if (prop.getValue() != 0)
            {
        		IntProperty endPrps = (IntProperty) shape.getProperty(2005);
        		IntProperty widthPrps = (IntProperty) shape.getProperty(2004);
    			if (w < scaleStrokeWidth(19050)) {
    				paint.setStrokeWidth(scaleStrokeWidth(19050));
    			}
                arrowPainter.drawLineEnds(new PointF(linePoints[2], linePoints[3]), new PointF(linePoints[0], linePoints[1]), prop.getValue(),
                		endPrps.getValue(), widthPrps.getValue(), canvas, paint);
    			paint.setStrokeWidth(w); // restore
            }
        }

        paint.setStyle(Paint.Style.STROKE);

		canvas.drawLine(linePoints[0], linePoints[1], linePoints[2], linePoints[3], paint);
		canvas.restore();
	}

	/**
	 * Maps join values 0, 1 and 2 to bevel, miter and round; the miter limit is five times the
	 * stroke width already on the paint. Null or any other value leaves the join the shared paint
	 * already had.
	 */
	protected void applyStrokeJoin(IntProperty prop)
	{
		if (prop != null)
        switch (prop.getValue())
        {
        	case 0:	
        		paint.setStrokeJoin(Paint.Join.BEVEL);
        		break;
        	case 1:	
        		paint.setStrokeJoin(Paint.Join.MITER);
        		paint.setStrokeMiter(paint.getStrokeWidth() * 5);
        		break;
        	case 2:	
        		paint.setStrokeJoin(Paint.Join.ROUND);
        		break;
        }		
	}

	/**
	 * Maps cap values 0, 1 and 2 to round, square and butt; null or any other value keeps the
	 * paint's current cap.
	 */
	protected void applyStrokeCap(IntProperty prop)
	{
		if (prop != null)
        switch (prop.getValue())
        {
        	case 0:	
        		paint.setStrokeCap(Paint.Cap.ROUND);
				break;				
			case 1:	
        		paint.setStrokeCap(Paint.Cap.SQUARE);
				break;						
        	case 2:	
        		paint.setStrokeCap(Paint.Cap.BUTT);
				break;
        }		
	}
	
	/**
	 * Turns a dash style into a path effect scaled to the pixel stroke width. A null style,
	 * monochrome output and predefined style 0 clear the effect; styles 1 to 10 pick a fixed
	 * pattern, and a style with no predefined value uses its custom intervals.
	 */
	protected void applyDashStyle(DashStyleProperty prop, double width)
	{
		DashPathEffectCompat effect = null;
		
		int[] pattern = null;
		if (prop == null || monochrome)
			paint.setPathEffect(null);
		else
		{
			Integer predefinedStyle = prop.getPredefinedStyle();
			if (predefinedStyle != null)
				switch (predefinedStyle)
				{
					case 0:
						paint.setPathEffect(null);						
						return;
					case 1:
						pattern = dashShortPattern;
						break;
					case 2:
						pattern = dotPattern;
						break;
					case 3:
						pattern = dashDotPattern;
						break;
					case 4:
						pattern = dashDotDotPattern;
						break;
					case 5:
						pattern = longDotPattern;
						break;
					case 6:
						pattern = dashPattern;
						break;
					case 7:
						pattern = longDashPattern;
						break;
					case 8:
						pattern = dashDotLongPattern;
						break;
					case 9:
						pattern = longDashDotPattern;
						break;
					case 10:
						pattern = longDashDotDotPattern;
						break;
				}
			else
				pattern = prop.getCustomIntervals();

			if (pattern != null)
			{
				// Each interval is scaled by the width and rounded up: with width 1.5, dashPattern
				// {4, 3} becomes {6, 5}.
				float[] f = new float[pattern.length];
				for (int i = 0; i < f.length; i++)
					f[i] = (float) Math.ceil(pattern[i] * width);
				effect = new DashPathEffectCompat(f, 0);
			}
			if (effect != null)
				paint.setPathEffect(effect);
		}
	}	
	
	/**
	 * Solid fill colour: the colour of the strokeColor property with an alpha from opacity
	 * property 2213 scaled to 0..255 and truncated, so 0.5 gives 127 and 1.0 gives 255. The alpha
	 * is ORed onto the colour value as it comes.
	 */
	protected static int shapeFillColor(Shape shape) 
	{
         VMLColorProperty colorProp = (VMLColorProperty) shape.getProperty(GraphicsProperties.strokeColor);
         double op = ((DoubleProperty) shape.getProperty(2213)).getValue();

         int color = (char) (int) (op * 255) << 24 | colorProp.getColor();
         return color;
	}   
    
	/**
	 * Colour for a FillProperties set: property 2225 if set, otherwise 2203, otherwise the
	 * default's 2225; opacity 2213 falls back to the default the same way and becomes an alpha
	 * byte as in shapeFillColor.
	 */
	protected static int fillColorOf(FillProperties fillProperties)
	{
		VMLColorProperty color = (VMLColorProperty) fillProperties.getPropertyIfSet(2225);
		if (color == null)
			color = (VMLColorProperty) fillProperties.getPropertyIfSet(2203);
		if (color == null)
			color = (VMLColorProperty) FillProperties.DEFAULT.getPropertyIfSet(2225);
		DoubleProperty op = (DoubleProperty) fillProperties.getPropertyIfSet(2213);
		if (op == null)
			op = (DoubleProperty) FillProperties.DEFAULT.getPropertyIfSet(2213);

		int c = color.getColor();
		int a = (char) (int) (op.getValue() * 255) << 24;
		return a | c;
	}    
    
	/**
	 * Colour of property colorProp with alpha from opacityProp, or full alpha 255 when opacityProp
	 * is null; fillAndStroke uses 2401 and 2413 for the extra pass and 2204 and 2214 as the second
	 * colour of a scaled bitmap fill.
	 */
	private static int colorWithOpacity(Shape shape, Integer colorProp, Integer opacityProp) {
		VMLColorProperty color = (VMLColorProperty) shape.getProperty(colorProp);
        double opacity = 1.0d;
        if (opacityProp != null)
        {
        	DoubleProperty opacityProperty = (DoubleProperty) shape.getProperty(opacityProp);
        	opacity = opacityProperty.getValue();
        }

        int a = (char) (int) (opacity * 255) << 24;
        int c = color.getColor();
        return a | c;
	}
	
	/**
	 * FillProperties variant: an opacity that is not set falls back to FillProperties.DEFAULT.
	 */
	private static int colorWithOpacity(FillProperties fillProperties, Integer colorProp, Integer opacityProp)
	{
		VMLColorProperty color = (VMLColorProperty) fillProperties.getPropertyIfSet(colorProp);
		double opacity = 1.0d;
		if (opacityProp != null)
		{
			DoubleProperty opacityProperty = (DoubleProperty) fillProperties.getPropertyIfSet(opacityProp);
			if (opacityProperty == null)
				opacityProperty = (DoubleProperty) FillProperties.DEFAULT.getPropertyIfSet(opacityProp);				

			opacity = opacityProperty.getValue();
		}

		int a = (char) (int) (opacity * 255) << 24;
		int c = color.getColor();
		return a | c;
	}
	
    /**
     * Outline and line colour: the fillColor property's colour forced fully opaque, whatever its
     * top byte held.
     */
    private static int strokeColor(Shape shape) 
    {
      VMLColorProperty colorProp = (VMLColorProperty) shape.getProperty(GraphicsProperties.fillColor);

      int color = colorProp.getColor();
      color |= 0xff000000;
      return color;
    }
    
    /**
     * Returns a new path for the element's box mapped through the current matrix; unlike the other
     * builders it leaves the shared path alone.
     */
    protected PdfPath2 createRectPath(PointProperty point, SizeProperty size)
    {
		RectF rect = new RectF(point.getX(), point.getY(), 
				point.getX() + size.getWidth(), point.getY() + size.getHeight());
		matrix.mapRect(rect);
		PdfPath2 path = canvas.createPath();
		path.addRect(rect, Path.Direction.CW);
		return path;

    }

    // strokes thinner than one device pixel are drawn as hairlines
    protected float scaleStrokeWidth(int width)
    {
    	// Units are converted to pixels, then compared under the scale read from the canvas
    	// matrix: 0.5 pixels at a scale of 1.5 gives 0.75, below 1, so the width becomes 0.
    	double w = canvas.unitsToPixels(width);
    	double scale = transformHelper.getScaleX2(canvas.mapMatrix(shaderMatrix));
    	if (w * scale < 1f) w = 0;
    	return (float) w;
    }

    /**
     * With a matrix, bounds are taken from a transformed copy so the shared path keeps its
     * coordinates; with null, from the path as it is.
     */
    protected static RectF computePathBounds(Matrix matrix, PdfPath2 path)
    {
		RectF rect = new RectF();
        if (matrix != null)
        {
        	PdfPath2 temp = path.newPath();
        	path.transformTo(matrix, temp);
        	temp.computeBounds(rect, false);
        }
        else
        	path.computeBounds(rect, false);
        return rect;
    }
    
    /**
     * Entry point for one graphic at pixel offset left, top: sets canvas, monochrome and origin
     * area, builds the shape-to-pixel matrix and hands the element to the group or shape painter.
     * The monochrome setting stays after the call, while the canvas field returns to its earlier
     * value and the canvas is restored.
     */
    public void drawVectorGraphic(int left, int top, VectorGraphic vg, int fillId, PageCanvas canvas, boolean monochrome)
    {
        RenderState crs = null;
        PageCanvas oldCanvas = this.canvas;
        try {
            canvas.save();

            crs = StatePool.statePool.acquire();

            pageIndex = vg.getOriginArea();
            this.monochrome = monochrome;

            this.canvas = canvas;
            paint.setOwner(canvas);
            paint.setAntiAlias(true);
            this.canvas.translate(left, top);

			// A line uses a plain uniform units-to-pixels scale and ignores the RenderState.
			if (vg.getShape().getType() == 4)
			{
				matrix.reset();
				matrix.setScale(canvas.unitsToPixels(1), canvas.unitsToPixels(1));
				drawLine(vg.getShape());
			}
			else
			{
	           	Element element = vg.getShape();
	
				assert element.isRenderable();
	            // Target pixel width and height come from getTopOffset and getWidth. The matrix
	            // moves the element's position to the origin and scales its size to them: size
	            // 1000 by 500 and targets 200 by 100 give scale 0.2, so the centre at position
	            // plus (500, 250) maps to (100, 50).
	            int trueWidth = (int) canvas.unitsToPixels(vg.getTopOffset());
	            int trueHeight = (int) canvas.unitsToPixels(vg.getWidth());

				matrix.reset();

				crs.fillId = fillId;
	           	crs.size = (SizeProperty) element.getProperty(GraphicsProperties.size);
				crs.position = (PointProperty) element.getProperty(GraphicsProperties.position);
				crs.lineWidth = (int) ((IntProperty) element.getProperty(GraphicsProperties.lineWidth)).getValue();
				crs.rotation = ((DoubleProperty) element.getProperty(ShapeStyleProperties.rotation)).getValue();
				BooleanProperty flipXProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipH);
				BooleanProperty flipYProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipV);
				crs.flipX = flipXProp != null && flipXProp.getValue();
				crs.flipY = flipYProp != null && flipYProp.getValue();

	           	matrix.setScale((float) trueWidth / crs.size.getWidth(), (float) trueHeight / crs.size.getHeight());
	            matrix.preTranslate(-crs.position.getX(), -crs.position.getY());
	
	           	int k = crs.flipX ^ crs.flipY ? -1 : 1; // reverse

				centerPoint[0] = crs.position.getX() + crs.size.getWidth() / 2f;
				centerPoint[1] = crs.position.getY() + crs.size.getHeight() / 2f;
				matrix.mapPoints(centerPoint);
				this.canvas.rotate(k * (float) crs.rotation, centerPoint[0], centerPoint[1]);

	           	zeroScaleX = false;
				zeroScaleY = false;
	
	           	// Top-level draws start with no inherited flip or zero scale, since these fields
	           	// persist between calls.
	           	flippedX = false;
				flippedY = false;

				// A top-level group starts with factor 1 and the target aspect getTopOffset /
				// getWidth, in units.
				if (element instanceof Group)
					paintGroup((Group) element, crs, 1f, (float) vg.getTopOffset() / vg.getWidth());
				else if (element instanceof Shape)
	            	drawShape((Shape) element, crs);
				else
					assert false;
			}
        }
        finally {
            this.canvas = oldCanvas;
               canvas.restore();
               if (crs != null) StatePool.statePool.release(crs);
        }
    }
        
    /**
     * Like drawVectorGraphic, but scales the canvas by modScale and offsets the graphic by its
     * bounds; lines go through drawLineSegment with shifted set. The current monochrome setting is
     * kept, and any exception is swallowed, printed only under DebugFlags.DEBUG, before finally
     * restores canvas and pool.
     */
    public void drawVectorGraphicScaled(int left, int top, VectorGraphic vg, int fillId, PageCanvas canvas, float modScale, boolean isRotationDisabled)
    {
       	PageCanvas oldCanvas = this.canvas;

        RenderState crs = null;

   		try {
            canvas.save();

            crs = StatePool.statePool.acquire();

            pageIndex = vg.getOriginArea();

            this.canvas = canvas;
         
            paint.setOwner(canvas); 
            
            paint.setAntiAlias(true);
            
            // The offset is divided by modScale because the translate runs after the scale: with
            // modScale 2 and left 100, a translate of 50 lands at 100 canvas pixels. Subtracting
            // the bounds origin puts the graphic's bounds corner there; with rotation disabled
            // getRelativeY and getHorizontalAlign give the offsets.
            this.canvas.scale(modScale, modScale);
            if (!isRotationDisabled)
            this.canvas.translate(left/modScale - canvas.unitsToPixels(vg.getBoundsLeft()) , top/modScale - canvas.unitsToPixels(vg.getBoundsTop()));
            else
            this.canvas.translate(left/modScale - canvas.unitsToPixels(vg.getRelativeY()) , top/modScale - canvas.unitsToPixels(vg.getHorizontalAlign()));
            
            
			if (vg.getShape().getType() == 4)
			{
				matrix.reset();
				matrix.setScale(canvas.unitsToPixels(1), canvas.unitsToPixels(1));
				drawLineSegment(vg.getShape(), true);
			}
			else
			{
	           	Element element = vg.getShape();
	
				assert element.isRenderable();
	            int trueWidth = (int) canvas.unitsToPixels(vg.getTopOffset());
	            int trueHeight = (int) canvas.unitsToPixels(vg.getWidth());

				matrix.reset();

				crs.fillId = fillId;
	           	crs.size = (SizeProperty) element.getProperty(GraphicsProperties.size);
				crs.position = (PointProperty) element.getProperty(GraphicsProperties.position);
				crs.lineWidth = (int) ((IntProperty) element.getProperty(GraphicsProperties.lineWidth)).getValue();
            // With rotation disabled the angle is 0; the flip flags are still read.
            if (!isRotationDisabled)
            	crs.rotation = ((DoubleProperty) element.getProperty(ShapeStyleProperties.rotation)).getValue();
            else
            	crs.rotation = 0;
				BooleanProperty flipXProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipH);
				BooleanProperty flipYProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipV);
				crs.flipX = flipXProp != null && flipXProp.getValue();
				crs.flipY = flipYProp != null && flipYProp.getValue();

	           	matrix.setScale((float) trueWidth / crs.size.getWidth(), (float) trueHeight / crs.size.getHeight());
	            matrix.preTranslate(-crs.position.getX(), -crs.position.getY());
            if (!isRotationDisabled)
            {
	           	int k = crs.flipX ^ crs.flipY ? -1 : 1;
				// The pivot is the centre of the bounds, computed in pixels from getBoundsLeft,
				// getBoundsTop, getBottomMargin and getRelativeX rather than mapped through the
				// matrix.
				centerPoint[0] = canvas.unitsToPixels(vg.getBoundsLeft()) + (canvas.unitsToPixels(vg.getBottomMargin())/ 2.0f);
				centerPoint[1] = canvas.unitsToPixels(vg.getBoundsTop())+ (canvas.unitsToPixels(vg.getRelativeX())/ 2.0f);
				this.canvas.rotate(k * (float) crs.rotation, centerPoint[0], centerPoint[1]);
			}
	           	zeroScaleX = false;
				zeroScaleY = false;
	
	           	flippedX = false;
				flippedY = false;
							
				if (element instanceof Group)
					paintGroup((Group) element, crs, 1f, (float) vg.getTopOffset() / vg.getWidth());
				else if (element instanceof Shape)
					drawShape((Shape) element, crs);
				else
					assert false;
			}
		}catch (Exception e)
		{
			if(DebugFlags.DEBUG)
				e.printStackTrace();
		}
		finally {
			this.canvas = oldCanvas;
        	canvas.restore();
            if (crs != null) StatePool.statePool.release(crs);
		}
    }

	protected PageCanvas getCanvas() { return canvas; }
	/**
	 * Any pageNum other than -1 enables page fields in later text-box layout and page info in
	 * painting.
	 */
	public void setPageNumbers(int pageNum, int _numberOfPages) {
		pageNumber = pageNum;
		this._numberOfPages = _numberOfPages;
	}
	/**
	 * Passed to each text box's drawer as its show-formatting-marks flag.
	 */
	public void setTextAutoFit(boolean autoFit) {
		textAutoFit = autoFit;
	}
	public void setImageSource(ImageCallback imageSource) {
		fillPainter.setImageProvider(imageSource);
	}
	
	/**
	 * Fills a pixel rectangle from FillProperties alone, with no shape, using the shared path and
	 * paint. Property 2217 is read without a null check, so it has to be set.
	 */
	public void fillRect(FillProperties fillProperties, PageCanvas canvas, RectF rect)
	{
		path.reset();
		path.addRect(rect, Path.Direction.CW);
		Shader fillShader = null;
		IntProperty fillImage = (IntProperty) fillProperties.getPropertyIfSet(2219);
		BooleanProperty tiledProp = (BooleanProperty) fillProperties.getPropertyIfSet(2215);
		boolean tiled = tiledProp != null ? tiledProp.getValue() : false;
		int fillType = ((IntProperty) fillProperties.getPropertyIfSet(2217)).getValue();
		// Fill type 1 uses a plain bitmap shader here rather than drawImage.
		if (fillType == 1)
		{
			if (fillImage != null)
				fillShader = fillPainter.createBitmapShader(canvas, fillImage.getValue(), 0);
		}
		else if (fillType == 2 || fillType == 3 
				|| fillType == 4 || fillType == 5
				|| fillType == 8 || fillType == 6)
		{
			if (fillType == 4)
				tiled = true;

			if (fillType == 8)
			{
				assert fillImage != null;
				if (fillImage != null) {
					fillShader = fillPainter.createBitmapShader(canvas, fillImage.getValue(), 0);
				}
			}
			else if (fillType == 6)
	    	{
	    		assert fillImage != null;
	    		if (fillImage != null) {
				fillShader = fillPainter.createScaledBitmapShader(canvas, fillImage.getValue(), 0, 
						    fillColorOf(fillProperties), colorWithOpacity(fillProperties, 2204, 2214));
	    		}
	    	}
			else
	    	{
	    		// Gradients are built for a rectangle a tenth of the target's size and then scaled
	    		// by the local matrix below.
	    		fillShader = GradientFill.createFillShader(fillProperties, new RectF(0, 0, rect.width() * 0.1f, rect.height() * 0.1f), fillType);
	    	}
		}
		else
		{
			paint.setColor(fillColorOf(fillProperties));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, paint);
		}

		if (fillShader != null)
		{
			Matrix matrix = new Matrix();
			// The shader's local matrix scales by 160 * density / 96 and then moves to the
			// rectangle's corner; a density of 1.5 gives a scale of 2.5.
			float scale = 160f * canvas.getDensity() / 96f;
			matrix.setScale(scale, scale);
			matrix.postTranslate(rect.left, rect.top);
			fillShader.setLocalMatrix(matrix);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xff000000);
			paint.setShader(fillShader);
			canvas.save();
			canvas.fillPath(path);
			if (tiled)
				canvas.setMatrix(null);
            canvas.drawRectF(rect, paint);
            paint.setShader(null);
			canvas.restore();
        	
        	fillPainter.recycleBitmaps();
		}
 		
	}
	
	/**
	 * A later drawVectorGraphic call overwrites this with its own monochrome argument.
	 */
	public void enableMonochrome()
	{
		monochrome = true;
	}
	/**
	 * From now on every shape rebuilds its paths on each draw.
	 */
	public void disableShapeCache()
	{
		shapeCacheEnabled = false;
	}
	/**
	 * Returns the live matrix rather than a copy, so changes by the caller affect the drawing that
	 * follows.
	 */
	public Matrix getMatrix() {
		return matrix;
	}

}
