/*
 * Draws the vector graphics of a document model onto a DrawingCanvas: single shapes, nested groups
 * and straight lines, with fills, gradient and image shaders, shadows, dash patterns, arrowheads
 * and the text laid out inside text boxes. drawGraphic and drawGraphicTranslated are the entry
 * points. Each installs the target canvas, builds the transform that maps the element's coordinate
 * space to pixels and applies rotation. It then calls drawGroup, which recurses into nested
 * groups, or drawByType. drawByType builds or reuses the shape's cached paths, hands them to
 * drawFilledPath, and then draws any text box content. The transform, the accumulated group flips,
 * the shared paint and several scratch arrays are instance state used by all these methods, so one
 * renderer draws one graphic at a time and group recursion saves and restores them around each
 * child.
 */
package com.fenlerel.office.word.view.shape;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.fenlerel.android.drawing.DashPattern;
import com.fenlerel.office.image.BitmapLoader.LoadCallback;
import com.fenlerel.office.pdfExport.PdfExportCanvas;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.Group;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PointProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.RectElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.BoxMasterLayout;
import com.fenlerel.office.word.view.BoxMaster.DocumentBoxMaster;
import com.fenlerel.office.word.view.BoxMaster.WebLayoutWrapper;
import com.fenlerel.util.ObjectPool;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;

public class ShapeRenderer {
    /**
     * Target canvas of the draw call in progress. Both entry points assign it on entry and put the
     * previous value back in their finally blocks. Every helper reads it, so helpers are only
     * meaningful while one of those calls is running.
     */
    protected com.fenlerel.office.word.view.canvas.DrawingCanvas canvas;
    
    
    /**
     * Dash patterns in units of the line width; entries alternate on and off lengths.
     * applyDashStyle multiplies each entry by the stroke width in pixels and rounds up, so {1, 1}
     * at a 2 px line becomes 2 px on, 2 px off.
     */
    private int[] dotPattern = {1, 1};
    private int[] dashPattern = {3, 1};
    
    private int[] dashDotPattern = {3, 1, 1, 1};
    private int[] dashDotDotPattern = {3, 1, 1, 1, 1, 1};
    
    private int[] reverseDashPattern = {1, 3};
    private int[] longDashPattern = {4, 3};
    
    /**
     * applyDashStyle maps predefined styles 1 to 10 onto these arrays through its switch; the
     * field order here plays no part in that mapping.
     */
    private int[] longDashDotPattern = {8, 3};
    private int[] dashDotLongPattern = {4, 3, 1, 3};
    
    private int[] longDashDotDotPattern = {8, 3, 1, 3};
    private int[] dashDotDotDotPattern = {8, 3, 1, 3, 1, 3};
    
    
    
    /**
     * Copied from VectorGraphic.getOriginArea by both entry points. drawTextBox reads content from
     * the document's text boxes when this is 0 and from the header text boxes for any other value.
     */
    protected int graphicType;
    /**
     * Page number and page count given to text box layout. -1 means not set; drawTextBox then
     * passes false to the layout option and does not turn on page numbering in the container.
     */
    protected int pageNumber = -1;
    protected int _numberOfPages = -1;

    public void setPageNumber(int pageNumber, int numOfPages) {
        this.pageNumber = pageNumber;
        _numberOfPages = numOfPages;
    }

    /**
     * dimmed is forwarded to the text box container's setShowFormatting. monochrome is assigned
     * only by drawGraphicTranslated; when true, fills and strokes are drawn black and text boxes
     * are skipped. drawGraphic keeps whatever value the last call left.
     */
    protected boolean dimmed = false;
    protected boolean monochrome = false;

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    /**
     * Set by drawGroup when the current child's scale along that axis comes out as zero. The
     * transform then uses 1 for that axis instead, and drawTextFrame passes these flags on to the
     * path builder.
     */
    protected boolean zeroWidth, zeroHeight;
    /**
     * Flips accumulated from enclosing groups. Both entry points reset them to false, and
     * drawGroup toggles them for each flipped group and restores them after its children.
     */
    protected boolean flipX, flipY;
    
    /**
     * Scratch storage reused by every draw. lineCoords holds x1, y1, x2, y2 of a line before and
     * after mapping, and centerPoint holds a rotation pivot. shapeBounds and clipBounds are
     * rectangles for drawTextBox.
     */
    protected float[] lineCoords = new float[4];
    protected float[] centerPoint = new float[2];
    protected RectF shapeBounds = new RectF();
    protected RectF clipBounds = new RectF();

    /**
     * One parameter object reused for every text box layout; drawTextBox sets canvas, width and
     * flags on it before each new layout.
     */
    protected WebLayoutWrapper textParams = new WebLayoutWrapper();
    protected DocumentModel _wordDocument;

    /**
     * Helpers built once in the constructor. arrowRenderer draws line ends, fillRenderer draws
     * image fills, creates image shaders and holds the image cache, and imageRenderer is what
     * drawPicture calls.
     */
    protected LineEndPainter arrowRenderer;
    protected ImageRenderer fillRenderer;
    protected ShapeTextRenderer imageRenderer;

    /**
     * matrixHelper reads translate and scale values out of matrices for drawGroup and toPixels.
     * paint is one shared paint whose style, color, width, dash, cap, join and shader carry over
     * from one shape to the next unless a later call overwrites them.
     */
    protected MatrixValues matrixHelper = new MatrixValues();
    protected com.fenlerel.office.word.view.canvas.HostedTextPaint paint =
        new com.fenlerel.office.word.view.canvas.HostedTextPaint(null);

    /**
     * groupHelper resolves the references in clip rectangles and path data once initialize has
     * been called with the shape. pathBuilder turns a shape's path data into canvas paths and
     * keeps the end points used for arrows.
     */
    protected ShapeFormulaEvaluator groupHelper = new ShapeFormulaEvaluator();
    protected ShapePathRenderer pathBuilder = new ShapePathRenderer();
    /**
     * Maps coordinates of the element being drawn to canvas pixels. The entry points set it from
     * the graphic's size. drawGroup pre-multiplies each child's placement onto it and restores it
     * from ShapeState.savedMatrix afterwards. Every path, line and bounds mapping reads it.
     */
    protected Matrix transform = new Matrix();

    /**
     * The canvas given here is used only to build the line end helper and the reusable path; the
     * canvas field stays unset until a draw call assigns it. The document is kept for text box
     * content and its version, and the load callback goes to the image renderer.
     */
    public ShapeRenderer(final com.fenlerel.office.word.view.canvas.DrawingCanvas canvas, DocumentModel wordDocument, LoadCallback cache) {
        arrowRenderer = new LineEndPainter(canvas);
        fillRenderer = new ImageRenderer(wordDocument, cache);

        imageRenderer = new ShapeTextRenderer();
        _wordDocument = wordDocument;
        invertMatrix = new Matrix();
        path = canvas.createPath();
    }

    /**
     * Combines the color of colorPropId with an alpha byte from opacityPropId, which is a fraction
     * from 0 to 1. Opacity 0.5 gives (char) 127.5 = 127, so 0x7F000000 is OR-ed onto the color. A
     * null opacity id means opacity 1, giving alpha 0xFF.
     */
    private static int getColorWithAlpha(final Shape shape, Integer colorPropId,
            Integer opacityPropId) {
        final VMLColorProperty colorProp = (VMLColorProperty) shape.getProperty(colorPropId);
        final double opacity = opacityPropId != null ?
                ((DoubleProperty) shape.getProperty(opacityPropId)).getValue() : 1;
        return colorProp.getColor() | (char) (opacity * 255) << 24;
    }

    /**
     * Returns the bounds of path, measured after xform when one is given. In that case the bounds
     * come from npath, a path made by path.createEmpty() and filled by transformInto, rather than
     * from path itself.
     */
    protected static RectF computeBounds(final Matrix xform, final com.fenlerel.office.pdfExport.PdfPath path) {
        final RectF bounds = new RectF();
        if (xform != null) {
            final com.fenlerel.office.pdfExport.PdfPath npath = path.createEmpty();
            path.transformInto(xform, npath);
            npath.computeBounds(bounds, false);
        }
        else
            path.computeBounds(bounds, false);
        return bounds;
    }


    /**
     * Lays out and draws the text of a text box inside the shape. Only shapes with a shape id take
     * part, and the laid-out result is cached on the shape together with a scale and document
     * version. The text area is the shape rectangle, optionally narrowed by clip rectangles,
     * mapped to pixels and shrunk by the four insets.
     */
    private void drawTextBox(final Shape shape, final ShapeState shapeState) {
        final IntProperty shapeIdProp = (IntProperty) shape.getProperty(GraphicsProperties.shapeId);

        // The shape id is the key of the sub-document fetched below; shapes without it have no
        // text to draw.
        if (shapeIdProp != null) {
            // get clip path for text box
            final ArrayProperty clipElements = (ArrayProperty) shape.getProperty(2110);

            // Starts from the shape's own rectangle in its own coordinates, because clip
            // rectangles are resolved in those coordinates and the result is mapped only
            // afterwards.
            shapeBounds.set(shapeState.position.getX(), shapeState.position.getY(),
                shapeState.position.getX() + shapeState.size.getWidth(),
                shapeState.position.getY() + shapeState.size.getHeight());

            if (clipElements != null) {
                groupHelper.initialize(shape, shapeState, this);

                final int rectsCount = clipElements.size();

                // RectF.union replaces an empty rectangle with the first non-empty input and
                // ignores empty inputs, so starting from all zeros leaves clipBounds as the
                // bounding box of every clip rectangle.
                clipBounds.set(0f, 0f, 0f, 0f);

                for (int i = 0; i != rectsCount; ++i) {
                    final RectElement clipRect = (RectElement) clipElements.getElement(i);
                    final float left = groupHelper.resolveReference(clipRect.getLeft());
                    final float top = groupHelper.resolveReference(clipRect.getTop());
                    final float right = groupHelper.resolveReference(clipRect.getRight());
                    final float bottom = groupHelper.resolveReference(clipRect.getBottom());
                    clipBounds.union(left, top, right, bottom);
                }


                // RectF.intersect leaves shapeBounds unchanged when the rectangles do not overlap,
                // so a clip entirely outside the shape has no effect.
                shapeBounds.intersect(clipBounds);
            }

            // mapRect stores the axis-aligned bounds of the mapped rectangle, so from here
            // shapeBounds is in canvas pixels.
            transform.mapRect(shapeBounds);

            final int leftInset = ((IntProperty) shape.getProperty(GraphicsProperties.leftInset)).getValue();
            final int topInset = ((IntProperty) shape.getProperty(GraphicsProperties.topInset)).getValue();
            final int rightInset = ((IntProperty) shape.getProperty(GraphicsProperties.rightInset)).getValue();
            final int bottomInset = ((IntProperty) shape.getProperty(GraphicsProperties.bottomInset)).getValue();

            // Insets are read in EMU and cast to int after conversion, so fractional pixels are
            // dropped; a converted inset of 9.6 becomes 9.
            final int leftInsetInPx = (int) canvas.emuToPixels(leftInset);
            final int topInsetInPx = (int) canvas.emuToPixels(topInset);
            final int rightInsetInPx = (int) canvas.emuToPixels(rightInset);
            final int bottomInsetInPx = (int) canvas.emuToPixels(bottomInset);

            // These two values on the shape form the cache key for the laid-out text. pathIndex
            // holds the document version at the last layout, and the cached scale holds the canvas
            // scale at that time.
            final int pathIndex = shape.getPathIndex();
            final float scale = shape.getCachedScale();

            DocumentBoxMaster box = shape.getBoxElement();
            com.fenlerel.office.word.view.BoxMaster.Drawer boxContainer = shape.getBoxContainer();

            // The container is created once per shape and stored on it; page view mode is set only
            // at creation.
            if (boxContainer == null) {
                boxContainer = new BoxMasterLayout();
                boxContainer.setPageViewMode(true);
                shape.setBoxContainer(boxContainer);
            }
            
            // lay the text out again when missing or when scale or document changed
            if (box == null || (scale != canvas.getScale()) || (pathIndex != _wordDocument.getDocumentVersion())) {

                // Text boxes come from the main collection when graphicType is 0 and from the
                // header collection otherwise, looked up by the shape id.
                final ElementRangeSink textBoxContent =
                (graphicType == 0 ?
                _wordDocument.getTextBoxes() :
                _wordDocument.getHeaderTextBoxes()).
                                     getSubDocument(shapeIdProp.getValue());

                textParams.setLayoutContext(canvas);
                // Layout width is the mapped shape width less both side insets. A 300 px wide
                // shape with 10 px insets on each side is laid out 280 px wide.
                final int colWidth = (int) (shapeBounds.width() - leftInsetInPx - rightInsetInPx);

                textParams.setLayoutWidth(colWidth);
                textParams.setLayoutFlag(true);
                textParams.applyOption(pageNumber != -1, 88);

                // A new layout is built and finished, then stored with the current scale and
                // document version. Later draws therefore skip layout until one of these changes.
                box = new DocumentBoxMaster(_wordDocument, textBoxContent, textParams);
                box.finishLayout();

                shape.setBoxElement(box);
                shape.setCachedScale(canvas.getScale());
                shape.setPathIndex(_wordDocument.getDocumentVersion());
            }

            // The container is attached to the current canvas on every draw, since the canvas can
            // differ between calls while the cached layout is reused.
            boxContainer.attach(null, canvas, box, box.getDocument(), box.getWordDocument());
            boxContainer.setShowFormatting(dimmed);
            if (pageNumber != -1) {
                boxContainer.setPageNumbering(true, _numberOfPages, pageNumber);
            }
            boxContainer.setImageCallback(fillRenderer.getImageCache());
            // Both rectangles share the inset left, top and right edges. The first ends at the
            // shape top plus the laid-out document height minus the bottom inset, and the second
            // at the shape bottom minus the bottom inset. With top 100, height 400, bottom inset
            // 10 and shape bottom 300, the two bottoms are 490 and 290.
            boxContainer.setBounds(new BoxRect((int) (shapeBounds.left + leftInsetInPx),
                               (int) (shapeBounds.top + topInsetInPx),
                               (int) (shapeBounds.right - rightInsetInPx),
                               (int) (shapeBounds.top - bottomInsetInPx + box.getDocumentHeight())),
                         new BoxRect((int) (shapeBounds.left + leftInsetInPx),
                               (int) (shapeBounds.top + topInsetInPx),
                               (int) (shapeBounds.right - rightInsetInPx),
                               (int) (shapeBounds.bottom - bottomInsetInPx)));
            boxContainer.layoutRange((int) (shapeBounds.left + leftInsetInPx), (int) (shapeBounds.top + topInsetInPx), 0, Integer.MAX_VALUE, box.getDocumentLength());
        }
    }

    /**
     * Solid fill color: the color of the strokeColor property with an alpha byte built from
     * property 2213, computed as in getColorWithAlpha. drawFilledPath uses it for the default fill
     * type and as one of the shader colors for fill type 6.
     */
    protected static int getFillColor(final Shape shape) {
        final VMLColorProperty fillColor = (VMLColorProperty) shape.getProperty(GraphicsProperties.strokeColor);
        final double opacity = ((DoubleProperty) shape.getProperty(2213)).getValue();
        return fillColor.getColor() | (char) (opacity * 255) << 24;
    }

    /**
     * Color for outlines and lines: the color of the fillColor property, made fully opaque by
     * OR-ing 0xFF000000, so opacity never applies to strokes.
     */
    private static int getLineColor(final Shape shape) {
        return (((VMLColorProperty) shape.getProperty(GraphicsProperties.fillColor)).getColor()) | 0xFF000000;
    }

    /**
     * Scratch matrix handed to canvas.mapMatrix by toPixels and by drawFilledPath; it is created
     * in the constructor and reused.
     */
    protected Matrix invertMatrix;
    static final DashPathEffect dotDashEffect = new DashPathEffect(new float[]{1, 1}, 0);

    /**
     * Returns a new path holding the axis-aligned bounds of the rectangle at pos with size, mapped
     * through the current transform; drawFilledPath uses it as the area for the image drawn from
     * the zOrder property.
     */
    protected com.fenlerel.office.pdfExport.PdfPath buildRectPath(final PointProperty pos, final SizeProperty size) {
        final RectF bounds = new RectF(pos.getX(), pos.getY(),
        pos.getX() + size.getWidth(),
        pos.getY() + size.getHeight());

        transform.mapRect(bounds);

        final com.fenlerel.office.pdfExport.PdfPath path = canvas.createPath();
        path.addRect(bounds, Path.Direction.CW);
        
        return path;
    }

    /**
     * Draws one graphic scaled by scale, with its bounds' top-left corner placed at (x, y).
     * forCaption switches the offset to getOffsetX/Y and drops the rotation. It leaves monochrome
     * as it is, and line graphics go through drawLineSegment with the shift flag set.
     */
    public void drawGraphic(int x, int y, final VectorGraphic vectorGraphic, final int theme,
                            final com.fenlerel.office.word.view.canvas.DrawingCanvas canvas,
                            final float scale, final boolean forCaption) {

        // The caller's canvas is remembered so the finally block puts it back even if drawing
        // throws.
        final com.fenlerel.office.word.view.canvas.DrawingCanvas parentCanvas = this.canvas;
        ShapeState shapeState = null;
        try {
            canvas.save();
            // A pooled state describes the top-level element; it is returned to the pool in the
            // finally block.
            shapeState = ShapeStatePool.statePool.obtainState();
            graphicType = vectorGraphic.getOriginArea();
            this.canvas = canvas;
            paint.setHost(this.canvas);

            paint.setStrokeMiter(0);
            paint.setAntiAlias(true);

            // The translation is applied after scaling, so it is divided by scale. With x = 100,
            // scale 2 and a bounds left of 30 px, the translation is 20, and the bounds' left edge
            // lands at 2 × (30 + 20) = 100.
            this.canvas.scale(scale, scale);
            
            if (!forCaption)
                this.canvas.translate(x / scale - canvas.emuToPixels(vectorGraphic.getBoundsLeft()),
                                 y / scale - canvas.emuToPixels(vectorGraphic.getBoundsTop()));
            else
                this.canvas.translate(x / scale - canvas.emuToPixels(vectorGraphic.getOffsetX()),
                                 y / scale - canvas.emuToPixels(vectorGraphic.getOffsetY()));

            // Type 4 graphics are drawn as a single line from their own point properties,
            // bypassing the group and shape setup below.
            if (vectorGraphic.getShape().getType() == 4) {
                transform.reset();
                // A scale of emuToPixels(1) with no translation turns point coordinates, read in
                // EMU, straight into pixels.
                transform.setScale(canvas.emuToPixels(1), canvas.emuToPixels(1));
                drawLineSegment(vectorGraphic.getShape(), true);
            }
            else {
                final Element element = vectorGraphic.getShape();
                assert (element.isRenderable());

                final int scaledGroupWidth = (int) canvas.emuToPixels(vectorGraphic.getWidth());
                final int scaledGroupHeight = (int) canvas.emuToPixels(vectorGraphic.getHeight());

                transform.reset();

                shapeState.styleIndex = theme;
                shapeState.size = (SizeProperty) element.getProperty(GraphicsProperties.extent);
                shapeState.position = (PointProperty) element.getProperty(GraphicsProperties.origin);
                shapeState.lineWidth = ((IntProperty) element.getProperty(GraphicsProperties.strokeWeight)).getValue();
                if (!forCaption)
                    shapeState.rotation = ((DoubleProperty) element.getProperty(ShapeStyleProperties.rotation)).getValue();
                else
                    shapeState.rotation = 0;

                final BooleanProperty flipHProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipH);
                final BooleanProperty flipVProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipV);

                shapeState.flipX = flipHProp != null && flipHProp.getValue();
                shapeState.flipY = flipVProp != null && flipVProp.getValue();

                // Maps the element's own coordinate extent onto its pixel size. With an extent
                // width of 21600 and 216 px, scaleX is 0.01, and after the pre-translation below
                // the element's position maps to 0 and position + 21600 maps to 216.
                final float scaleX = ((float) scaledGroupWidth) / shapeState.size.getWidth();
                final float scaleY = ((float) scaledGroupHeight) / shapeState.size.getHeight();

                transform.setScale(scaleX, scaleY);
                transform.preTranslate(-shapeState.position.getX(), -shapeState.position.getY());

                if (!forCaption) {
                    // A single flip mirrors the drawing, so the rotation direction is reversed. A
                    // 30 degree rotation with only flipX set is applied as -30.
                    final int signToUse = (shapeState.flipX ^ shapeState.flipY) ? -1 : 1;

                    // The pivot is the center of the graphic's bounds, in the same pixel units as
                    // the bounds offset used for the translation above.
                    centerPoint[0] = canvas.emuToPixels(vectorGraphic.getBoundsLeft()) +
                                     canvas.emuToPixels(vectorGraphic.getBoundsWidth()) / 2;
                    centerPoint[1] = canvas.emuToPixels(vectorGraphic.getBoundsTop()) +
                                     canvas.emuToPixels(vectorGraphic.getBoundsHeight()) / 2;

                    this.canvas.rotate(signToUse * (float) shapeState.rotation, centerPoint[0], centerPoint[1]);
                }


                // Group flip and zero-size state from any earlier graphic must not leak into this
                // one.
                zeroWidth = zeroHeight = false;
                flipX = flipY = false;
                if (element instanceof Group) {
                    // The graphic's width-to-height ratio is passed so drawGroup can compare it
                    // with the group's own extent ratio.
                    drawGroup((Group) element, shapeState, 1f, ((float) vectorGraphic.getWidth()) / vectorGraphic.getHeight());
                }
                else if (element instanceof Shape) {
                    drawByType((Shape) element, shapeState);
                }
                else {
                    assert (false);
                }

            }
        } finally {
            // Order matters: the field gets the caller's canvas back, and the save made on entry
            // is undone, before the state goes back to the pool.
            this.canvas = parentCanvas;
            canvas.restore();
            if (shapeState != null)
                ShapeStatePool.statePool.recycle(shapeState);
        }
    }

    /**
     * Like drawGraphic but without scaling: it translates by (x, y), always applies rotation and
     * sets monochrome from its argument. Its rotation pivot is the element's own center mapped
     * through the transform, and its line graphics go through drawLineStyled, which does not shift
     * points.
     */
    public void drawGraphicTranslated(int x, int y, final VectorGraphic vectorGraphic, final int theme,
                                      final com.fenlerel.office.word.view.canvas.DrawingCanvas canvas,
                                      final boolean monochrome) {

        ShapeState shapeState = null;
        final com.fenlerel.office.word.view.canvas.DrawingCanvas parentCanvas = this.canvas;
        try {
            canvas.save();
            shapeState = ShapeStatePool.statePool.obtainState();
            graphicType = vectorGraphic.getOriginArea();
            this.monochrome = monochrome;
            this.canvas = canvas;
            paint.setHost(this.canvas);

            paint.setStrokeMiter(0);
            paint.setAntiAlias(true);

            // Only a translation here; transform alone converts element coordinates to pixels.
            this.canvas.translate(x, y);

            if (vectorGraphic.getShape().getType() == 4) {
                transform.reset();
                transform.setScale(canvas.emuToPixels(1), canvas.emuToPixels(1));
                drawLineStyled(vectorGraphic.getShape());
            }
            else {
                final Element element = vectorGraphic.getShape();
                assert (element.isRenderable());

                final int scaledGroupWidth = (int) canvas.emuToPixels(vectorGraphic.getWidth());
                final int scaledGroupHeight = (int) canvas.emuToPixels(vectorGraphic.getHeight());

                transform.reset();

                shapeState.styleIndex = theme;
                shapeState.size = (SizeProperty) element.getProperty(GraphicsProperties.extent);
                shapeState.position = (PointProperty) element.getProperty(GraphicsProperties.origin);
                shapeState.lineWidth = ((IntProperty) element.getProperty(GraphicsProperties.strokeWeight)).getValue();
                shapeState.rotation = ((DoubleProperty) element.getProperty(ShapeStyleProperties.rotation)).getValue();

                final BooleanProperty flipHProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipH);
                final BooleanProperty flipVProp = (BooleanProperty) element.getProperty(ShapeStyleProperties.flipV);

                shapeState.flipX = flipHProp != null && flipHProp.getValue();
                shapeState.flipY = flipVProp != null && flipVProp.getValue();

                final float scaleX = ((float) scaledGroupWidth) / shapeState.size.getWidth();
                final float scaleY = ((float) scaledGroupHeight) / shapeState.size.getHeight();

                transform.setScale(scaleX, scaleY);
                transform.preTranslate(-shapeState.position.getX(), -shapeState.position.getY());


                final int signToUse = (shapeState.flipX ^ shapeState.flipY) ? -1 : 1;

                // Center of the element's rectangle in its own coordinates. It is mapped through
                // transform below so the pivot is in the same pixel space as the drawn shape.
                centerPoint[0] = shapeState.position.getX() + shapeState.size.getWidth() / 2f;
                centerPoint[1] = shapeState.position.getY() + shapeState.size.getHeight() / 2f;

                transform.mapPoints(centerPoint);
                this.canvas.rotate(signToUse * (float) shapeState.rotation, centerPoint[0], centerPoint[1]);

                zeroWidth = zeroHeight = false;
                flipX = flipY = false;
                if (element instanceof Group) {
                    drawGroup((Group) element, shapeState, 1f, ((float) vectorGraphic.getWidth()) / vectorGraphic.getHeight());
                }
                else if (element instanceof Shape) {
                    drawByType((Shape) element, shapeState);
                }
                else {
                    assert (false);
                }

            }
        } finally {
            this.canvas = parentCanvas;
            canvas.restore();
            if (shapeState != null)
                ShapeStatePool.statePool.recycle(shapeState);
        }
    }

    /**
     * Thread-safe pool of ShapeState objects shared by every renderer through the static
     * statePool. The typed methods call the superclass versions directly, so the overrides that
     * route the untyped calls back to them do not recurse. Recycled states keep the values of
     * their last use; each caller here assigns every field it reads.
     */
    static final class ShapeStatePool extends ObjectPool {
        private ShapeStatePool(ObjectPool.Factory<ShapeState> creator) { super(creator); }

        @Override
        public void releaseObject(Object obj) {
            recycle((ShapeState)obj);
        }

        public synchronized void recycle(ShapeState obj) {
            super.releaseObject(obj);
        }

        public synchronized ShapeState obtainState() {
            return (ShapeState)super.getObject();
        }

        @Override
        public Object getObject() {
            return obtainState();
        }

        /**
         * The factory supplies a new ShapeState whenever the pool asks for one; both factory
         * methods return the same kind of object.
         */
        private static final ShapeStatePool statePool = new ShapeStatePool(new ObjectPool.Factory<ShapeState>() {
            public ShapeState createState() {
                return new ShapeState();
            }
            @Override
            public Object createObject() { return createState(); }
        });
    }

    /**
     * Per-element snapshot read by the drawing methods: extent, origin, rotation in degrees, own
     * flips, stroke weight in EMU and the theme index used for images. savedMatrix holds the
     * transform a group had before placing this child, so drawGroup can restore it.
     */
    public static final class ShapeState {
        int styleIndex;
        SizeProperty size;
        PointProperty position;
        double rotation;
        boolean flipX;
        boolean flipY;
        int lineWidth;
        Matrix savedMatrix = new Matrix();
    }

    /**
     * Replaces the image cache used for image fills and shaders; it also becomes the image
     * callback given to text box containers.
     */
    public void setImageSource(final LoadCallback cache) {
        fillRenderer.setImageCache(cache);
    }

    /**
     * Draws each renderable child of a group, placing it inside the group's coordinate space by
     * pre-multiplying onto transform and rotating the canvas around the child's center.
     * effectiveScale tracks how far the drawn aspect ratio departs from the extent's ratio, so
     * rotated children can be resized to compensate. Canvas state and transform are restored after
     * each child, and the accumulated flips are restored when the loop ends.
     */
    protected void drawGroup(final Group element, final ShapeState shapeState, final float parentGroupsScale, final float parentAspectRatio) {
        final SizeProperty sizeProp = (SizeProperty) element.getProperty(GraphicsProperties.extent);
        // Ratio of the drawn aspect to the extent's aspect, multiplied through nesting levels.
        // With a parent ratio of 2 and an extent of 1000 × 1000, effectiveScale is 2; if the
        // ratios match, it stays at the parent's value.
        final float effectiveScale = parentGroupsScale * (parentAspectRatio / ((float) sizeProp.getWidth() / sizeProp.getHeight()));

        final boolean oldFlipX = flipX;
        final boolean oldFlipY = flipY;
        // A flipped group toggles the accumulated flips rather than setting them, so two nested
        // flips cancel.
        if (shapeState.flipX)
            flipX = !flipX;
        if (shapeState.flipY)
            flipY = !flipY;

        ShapeState childState;
        for (Element elem : element) {
            if (elem.isRenderable()) {
                childState = null;
                try {
                    canvas.save();
                    childState = ShapeStatePool.statePool.obtainState();

                    // Each child starts from the group's transform; the finally block restores
                    // this copy, so siblings never see one another's placement.
                    childState.savedMatrix.set(transform);
                    childState.styleIndex = shapeState.styleIndex;
                    childState.position = ((PointProperty)elem.getProperty(GraphicsProperties.origin));
                    childState.size = (SizeProperty) elem.getProperty(GraphicsProperties.extent);
                    childState.lineWidth = ((IntProperty)elem.getProperty(GraphicsProperties.strokeWeight)).getValue();
                    childState.rotation = ((DoubleProperty)elem.getProperty(ShapeStyleProperties.rotation)).getValue();

                    final BooleanProperty flipHProp = (BooleanProperty)elem.getProperty(ShapeStyleProperties.flipH);
                    final BooleanProperty flipVProp = (BooleanProperty)elem.getProperty(ShapeStyleProperties.flipV);

                    childState.flipX = flipHProp != null && flipHProp.getValue();
                    childState.flipY = flipVProp != null && flipVProp.getValue();

                    // Line shapes are placed from their own points inside the group; the continue
                    // still runs the finally block, so canvas, transform and pool stay balanced.
                    if (elem instanceof Shape) {
                        if (((Shape)elem).getType() == 4) {
                            drawLineShape(((Shape)elem), childState, shapeState.position, shapeState.size);
                            continue;
                        }
                    }
                    zeroHeight = zeroWidth = false;

                    final IntProperty widthProp = (IntProperty)elem.getProperty(ShapeStyleProperties.width);
                    final IntProperty heightProp = (IntProperty)elem.getProperty(ShapeStyleProperties.height);
                    final IntProperty leftProp = (IntProperty)elem.getProperty(ShapeStyleProperties.left);
                    final IntProperty topProp = (IntProperty)elem.getProperty(ShapeStyleProperties.top);

                    int childWidth = widthProp.getValue();
                    int childHeight = heightProp.getValue();
                    int left = leftProp.getValue();
                    int top = topProp.getValue();

                    // For rotations strictly inside 45–135 or 225–315 degrees, width and height
                    // trade the aspect distortion while the center stays put. Width 400, height
                    // 200 and effectiveScale 2 give deltaWidth 100 and deltaHeight -100, so left
                    // grows by 100, top shrinks by 100, width becomes 200 and height 400, and the
                    // center is unchanged.
                    if  (((childState.rotation > 45) && (childState.rotation < 135)) ||
                        ((childState.rotation > 225) && (childState.rotation < 315))) {
                        // rescale sizes to compensate for rotation
                        final float deltaWidth = ((childWidth - childWidth *
                                                   1 / effectiveScale) / 2);
                        final float deltaHeight = ((childHeight - childHeight *
                                                   effectiveScale) / 2);

                        left = (int) (left + deltaWidth);
                        top = (int) (top + deltaHeight);

                        childHeight = (int) (childHeight * effectiveScale);
                        childWidth = (int) (childWidth * (1 / effectiveScale));
                    }
                    
                    // Mirrors the child's span inside the group's rectangle. With the group at x 0
                    // and width 1000, a child at left 100 and width 200 moves to left 700, so it
                    // spans 700–900 instead of 100–300.
                    if (flipX)
                        left = shapeState.position.getX() + shapeState.position.getX() + shapeState.size.getWidth() - left - childWidth;

                    if (flipY)
                        top = shapeState.position.getY() + shapeState.position.getY() + shapeState.size.getHeight() - top - childHeight;

                    // Maps the child's own extent onto its placement size in group coordinates.
                    final float scaleX = ((float) childWidth) / childState.size.getWidth();
                    final float scaleY = ((float) childHeight) / childState.size.getHeight();

                    // A zero placement size would make the transform degenerate, so 1 is used for
                    // that axis and the flag tells the path builder about the collapse.
                    zeroWidth = scaleX == 0;
                    zeroHeight = scaleY == 0;

                    final float scaleXToUse = zeroWidth ? 1f: scaleX;
                    final float scaleYToUse = zeroHeight ? 1f: scaleY;

                    // (-gtx/gsx, -gty/gsy), truncated to int, is the point the current transform
                    // sends to the origin when it only scales and translates.
                    matrixHelper.loadMatrixValues(transform);

                    final float gtx = matrixHelper.getTranslateX();
                    final float gty = matrixHelper.getTranslateY();
                    final float gsx = matrixHelper.getScaleX();
                    final float gsy = matrixHelper.getScaleY();
                    // Scaling about that pivot and then translating by ((left − p) / s + p) −
                    // position sends the child's position to left, since s × ((left − p) / s) + p
                    // = left. The child's extent is scaled by s to childWidth, and the same holds
                    // vertically.
                    transform.preScale(scaleXToUse, scaleYToUse, (int) (-gtx * 1 / gsx), (int) (-gty * 1 / gsy));

                    transform.preTranslate((int) (((left - (int) (-gtx * 1 / gsx)) * 1 / scaleXToUse) + (-gtx * 1 / gsx)) -
                                        childState.position.getX(),
                                        (int) (((top - (int) (-gty * 1 /gsy)) * 1 / scaleYToUse) + (-gty * 1 / gsy)) -
                                        childState.position.getY());


                    // The pivot is the child's center in its own coordinates, mapped to pixels by
                    // the transform just built.
                    centerPoint[0] = childState.position.getX() + childState.size.getWidth() / 2f;
                    centerPoint[1] = childState.position.getY() + childState.size.getHeight() / 2f;

                    transform.mapPoints(centerPoint);

                    // The child's own flips toggle the accumulated ones to decide the rotation
                    // direction for this child only; the fields are not changed.
                    boolean localFlipX = flipX;
                    if (childState.flipX)
                        localFlipX = !localFlipX;

                    boolean localFlipY = flipY;
                    if (childState.flipY)
                        localFlipY = !flipY;
                    
                    final int signToUse = (localFlipX ^ localFlipY) ? -1 : 1;

                    canvas.rotate(signToUse * (float) childState.rotation, centerPoint[0], centerPoint[1]);

                    // Nested groups receive the combined scale and the child's placement ratio as
                    // their parent ratio.
                    if (elem instanceof Group) {
                        drawGroup(((Group) elem), childState, effectiveScale, ((float) childWidth) / childHeight);
                    }
                    else if (elem instanceof Shape) {
                        drawByType((Shape) elem, childState);
                    }
                    else { // other elements not supported
                        assert (false);
                    }
                } finally {
                    // Runs for every rendered child, including lines that left the loop body
                    // early.
                    canvas.restore();
                    transform.set(childState.savedMatrix);
                    ShapeStatePool.statePool.recycle(childState);
                }
            }
        }

        // Puts back the flips from before this group so siblings of the group are unaffected.
        flipX = oldFlipX;
        flipY = oldFlipY;
    }

    /**
     * Shapes of type 9 are drawn by handing the shape, its size, the transform, canvas and shared
     * paint to imageRenderer.
     */
    protected void drawPicture(final Shape shape, final ShapeState shapeState) {
        imageRenderer.drawText(shape, shapeState.size.getWidth(), shapeState.size.getHeight(),
        transform, canvas, paint);
    }

    /**
     * Draws a line that sits inside a group. The line's two points are mirrored within the group
     * rectangle given by pos and size, oriented by the combined flips, rotated about their
     * midpoint and mapped to pixels. The line is drawn with optional arrowheads. The canvas save
     * and restore keep the rotation local to this line.
     */
    protected void drawLineShape(final Shape shape, final ShapeState shapeState,
                                 final PointProperty pos, final SizeProperty size) {
         canvas.save();
         final float lineWidth = toPixels(shapeState.lineWidth);
         paint.setStrokeWidth(lineWidth);
         // Dash lengths scale with the stroke width in pixels.
         applyDashStyle(((DashStyleProperty) shape.getProperty(2002)), lineWidth);

         IntProperty firstPointX = (IntProperty) shape.getProperty(GraphicsProperties.offsetX);
         IntProperty firstPointY = (IntProperty) shape.getProperty(GraphicsProperties.offsetY);
         IntProperty secondPointX = (IntProperty) shape.getProperty(GraphicsProperties.widthEmu);
         IntProperty secondPointY = (IntProperty) shape.getProperty(GraphicsProperties.heightEmu);

         // All four point properties are required; if any is missing nothing is drawn, and the
         // canvas save is still undone below.
         if (firstPointX != null && firstPointY != null &&
             secondPointX != null && secondPointY != null) {

             float firstPointXValue = firstPointX.getValue();
             float firstPointYValue = firstPointY.getValue();
             float secondPointXValue = secondPointX.getValue();
             float secondPointYValue = secondPointY.getValue();

             boolean localFlipX = flipX;
             boolean localFlipY = flipY;

             // mirror the points inside the parent group, which also swaps them
             if (flipX) {
                 // Each endpoint ends up at its mirror image once the swap below runs. With the
                 // group at x 0 and width 1000, points 100 and 300 become 700 and 900 here;
                 // localFlipX is true, so they are swapped to 900 and 700, placing the first point
                 // at its mirror 900.
                 final float mirroredFirstX = pos.getX() + (size.getWidth() - (firstPointXValue - pos.getX()));
                 firstPointXValue = pos.getX() + (size.getWidth() - (secondPointXValue - pos.getX()));
                 secondPointXValue = mirroredFirstX;
             }

             if (flipY) {
                 final float mirroredFirstY = pos.getY() + (size.getHeight() - (firstPointYValue - pos.getY()));
                 firstPointYValue = pos.getY() + (size.getHeight() - (secondPointYValue - pos.getY()));
                 secondPointYValue = mirroredFirstY;
             }

             // The line's own flip toggles the inherited one; both flips together leave the
             // mirrored points unswapped.
             if (shapeState.flipX) {
                 localFlipX = localFlipX ? false: true;
             }
             if (shapeState.flipY) {
                 localFlipY = localFlipY ? false: true;
             }

             if (localFlipX) {
                 final float swap = firstPointXValue;
                 firstPointXValue = secondPointXValue;
                 secondPointXValue = swap;
             }

             if (localFlipY) {
                 final float swap = firstPointYValue;
                 firstPointYValue = secondPointYValue;
                 secondPointYValue = swap;
             }

             // Midpoint of the line in group coordinates, mapped below to serve as the rotation
             // pivot.
             centerPoint[0] = firstPointXValue + (secondPointXValue - firstPointXValue) / 2;
             centerPoint[1] = firstPointYValue + (secondPointYValue - firstPointYValue) / 2;

             transform.mapPoints(centerPoint);

             final int signToUse = (localFlipX ^ localFlipY)? -1: 1;
             canvas.rotate(signToUse * (float)shapeState.rotation,
                           centerPoint[0],
                           centerPoint[1]);

             lineCoords[0] = firstPointXValue;
             lineCoords[1] = firstPointYValue;
             lineCoords[2] = secondPointXValue;
             lineCoords[3] = secondPointYValue;


             transform.mapPoints(lineCoords);

             // Zero-length lines are expected not to reach this point; the assert only fires when
             // assertions are enabled.
             assert (lineCoords[0] != lineCoords[2] || lineCoords[1] != lineCoords[3]);

             paint.setColor(getLineColor(shape));

             // Arrowheads are drawn only when property 2100 is true, and each end only when its
             // type is non-zero.
             if (((BooleanProperty) shape.getProperty(2100)).getValue()) {
                 final IntProperty startArrowType = (IntProperty) shape.getProperty(2020);
                 if (startArrowType.getValue() != 0) {
                     final IntProperty startLengthProp = (IntProperty) shape.getProperty(2022);
                     final IntProperty startWidthProp = (IntProperty) shape.getProperty(2021);

                     // Arrowheads are drawn with at least the width toPixels(19050), and the line
                     // width is restored before the line itself is stroked.
                     if (lineWidth < toPixels(19050))
                         paint.setStrokeWidth(toPixels(19050));

                     // The first point is the end that carries the arrow and the second gives its
                     // direction, which is why the end arrow passes the points in reverse.
                     arrowRenderer.drawLineEnd(new PointF(lineCoords[0], lineCoords[1]), new PointF(lineCoords[2], lineCoords[3]),
                              startArrowType.getValue(), startLengthProp.getValue(), startWidthProp.getValue(), canvas, paint);
                     paint.setStrokeWidth(lineWidth);
                 }

                 final IntProperty endArrowType = (IntProperty) shape.getProperty(2003);
                 if (endArrowType.getValue() != 0) {
                     final IntProperty endLengthProp = (IntProperty) shape.getProperty(2005);
                     final IntProperty endWidthProp = (IntProperty) shape.getProperty(2004);

                     if (lineWidth < toPixels(19050))
                         paint.setStrokeWidth(toPixels(19050));

                     arrowRenderer.drawLineEnd(new PointF(lineCoords[2], lineCoords[3]), new PointF(lineCoords[0], lineCoords[1]),
                          endArrowType.getValue(), endLengthProp.getValue(), endWidthProp.getValue(), canvas, paint);
                     paint.setStrokeWidth(lineWidth);
                 }
             }

             // The style is set after the arrows because line end drawing may leave the paint in
             // another style.
             paint.setStyle(Paint.Style.STROKE);
             canvas.drawLine(lineCoords[0], lineCoords[1], lineCoords[2], lineCoords[3], paint);
         }

         canvas.restore();
    }


    /**
     * Reusable path created in the constructor; drawFilledPath resets it and appends every
     * sub-path of the shape to it, for image and shader fills.
     */
    protected com.fenlerel.office.pdfExport.PdfPath path;

    /**
     * Paints one shape from its list of sub-paths in pixels, in this order: optional shadow, fill,
     * line ends, overlay image, outline. Solid fills and outlines draw each sub-path, while image
     * and shader fills use the combined path. Sub-paths whose flag has bit 2 set are never
     * stroked. renderLine is non-null only for shapes built by the path builder, and only those
     * get line ends.
     */
    protected void drawFilledPath(final Shape shape, final ShapeState shapeState, final ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>> pathList, final ShapePathRenderer renderLine) {

        path.reset();

        for (int i = 0; i != pathList.size(); ++i)
            path.appendPath(pathList.get(i).first);

        final float lineWidth = toPixels(shapeState.lineWidth);

        paint.setStrokeWidth(lineWidth);
        applyDashStyle(((DashStyleProperty) shape.getProperty(2002)), lineWidth);
        applyLineCap(((IntProperty) shape.getProperty(2006)));
        applyLineJoin(((IntProperty) shape.getProperty(2014)));

        // Each of stroking and filling needs two flags to be true at the same time: the stroke or
        // fill enabled property and a second property (2109 for the line, 2105 for the fill).
        final boolean lineEnabled = ((((BooleanProperty) shape.getProperty(GraphicsProperties.strokeEnabled)).getValue()) &&
                              (((BooleanProperty) shape.getProperty(2109)).getValue()));
        final boolean fillEnabled = ((((BooleanProperty) shape.getProperty(GraphicsProperties.fillEnabled)).getValue()) &&
        (((BooleanProperty) shape.getProperty(2105)).getValue()));

        // A non-null matrix means the shape has a shadow. The shadow is drawn first under that
        // extra matrix in the color from properties 2401 and 2413, so the shape paints over it.
        final Matrix shadowMatrix = ShadowMatrixBuilder.createShadowMatrix(
            shape, transform, shapeState);

        if (shadowMatrix != null) {

            paint.setColor(getColorWithAlpha(shape, 2401, 2413));

            canvas.save();
            canvas.concat(shadowMatrix);

            if (renderLine != null) {
                if (shapeState.lineWidth < 19050)
                    paint.setStrokeWidth(toPixels(19050));

                arrowRenderer.drawShapeEnds(shape, canvas, paint);
                paint.setStrokeWidth(lineWidth);
            }

            // In the shadow only one of fill and outline is drawn, and the fill wins when both are
            // enabled.
            if (fillEnabled) {
                if (monochrome)
                    paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);

                if (shape.getType() == 9)
                    drawPicture(shape, shapeState);
                else
                    for (int i = 0; i != pathList.size(); ++i)
                        canvas.drawPath(pathList.get(i).first, paint);

            }
            else if (lineEnabled) {
                if (monochrome)
                    paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);

                if (shape.getType() == 9)
                    drawPicture(shape, shapeState);
                else
                    for (int i = 0; i != pathList.size(); ++i) {
                        final Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer> pp =
                             pathList.get(i);

                        // Bit 2 of a sub-path's flag keeps it out of the outline; it is still part
                        // of the fill.
                        if ((pp.second & 2) == 0)
                            canvas.drawPath(pp.first, paint);
                    }
            }

             canvas.restore();
        }

        if (fillEnabled) {
            // Monochrome fills paint the combined path black and return at once, so line ends, the
            // overlay image and the outline are not drawn for filled shapes.
            if (monochrome) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                canvas.drawPath(path, paint);
                return;
            }
            else {
                // Fill type 1 draws an image, types 2–6 and 8 use a shader, and any other value
                // uses the solid fill color.
                final int fillType = ((IntProperty) shape.getProperty(2217)).getValue();
                switch (fillType) {

                    case 1: {
                        // Image fill happens only when property 2219 is present; otherwise the
                        // fill draws nothing.
                        final IntProperty fillImageProp = ((IntProperty) shape.getProperty(2219));

                        if (fillImageProp != null) {
                            final boolean tile = ((BooleanProperty) shape.getProperty(2215)).getValue();
                            final DoubleProperty fillScaleProp = (DoubleProperty) shape.getProperty(GraphicsProperties.scaleX);
                            final DoubleProperty fillVScaleProp = (DoubleProperty) shape.getProperty(GraphicsProperties.scaleY);
                            final DoubleProperty fillOffsetProp = (DoubleProperty) shape.getProperty(GraphicsProperties.percentWidth);
                            final DoubleProperty fillVOffsetProp = (DoubleProperty) shape.getProperty(GraphicsProperties.percentHeight);

                            // Absent scale and offset properties are passed as 0.
                            final double fillScale = fillScaleProp != null ? fillScaleProp.getValue() : 0;
                            final double fillVScale = fillVScaleProp != null ? fillVScaleProp.getValue() : 0;
                            final double fillOffset = fillOffsetProp != null ? fillOffsetProp.getValue() : 0;
                            final double fillVOffset = fillVOffsetProp != null ? fillVOffsetProp.getValue() : 0;

                            // The paint color is set to white before the image is drawn.
                            paint.setColor(Color.WHITE);

                            fillRenderer.drawImage(fillImageProp.getValue(), shapeState.styleIndex, tile,
                                path, fillScale, fillVScale, fillOffset, fillVOffset, canvas, paint);
                        }
                    }
                    break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 6: {

                        // angle is forced true for fill type 4 and for type 9 shapes; otherwise
                        // property 2215 decides.
                        boolean angle = fillType == 4 ? true
                        : ((BooleanProperty) shape.getProperty(2215)).getValue();
                        if (shape.getType() == 9)
                            angle = true;

                        // When angle is false, the bounds are measured after the matrix returned
                        // by canvas.mapMatrix(invertMatrix), and the canvas matrix is cleared
                        // before the rectangle is drawn. Bounds and rectangle therefore share one
                        // coordinate space. When angle is true, both stay in the current canvas
                        // space.
                        final RectF shapeBounds = computeBounds(angle ? null : canvas.mapMatrix(invertMatrix), path);
                        Shader fillShader;

                        if (fillType == 8) {
                            final int blipText = ((IntProperty)shape.getProperty(2219)).getValue();

                            fillShader = fillRenderer.createShader(canvas, blipText, shapeState.styleIndex);
                        }
                        else if (fillType == 6) {
                            final IntProperty imageProp = (IntProperty)shape.getProperty(2219);
                            assert (imageProp != null);

                            // Fill type 6 builds a shader from the image in property 2219 using
                            // the solid fill color and the color from properties 2204 and 2214.
                            // When that property is absent the shader is null.
                            fillShader = imageProp != null ? fillRenderer.createScaledShader(canvas, imageProp.getValue(), shapeState.styleIndex, getFillColor(shape), getColorWithAlpha(shape, 2204, 2214)) : null;
                        }
                        else
                            fillShader = GradientShaderFactory.createGradientShader(shape, shapeBounds, fillType);

                        // A shader paints the pixels, so the color only matters where the shader
                        // is null.
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.BLACK);
                        paint.setShader(fillShader);

                        // The save keeps the matrix reset and anything fillPath sets on the canvas
                        // from reaching later drawing.
                        canvas.save();
                        if (shape.getType() == 9)
                            drawPicture(shape, shapeState);
                        else {
                            // The whole shape area is covered by drawing its bounding rectangle
                            // with the shader after fillPath is given the combined path.
                            canvas.fillPath(path);
                            if (!angle) {
                                canvas.setMatrix(null);
                            }
                            canvas.drawRectF(shapeBounds, paint);
                        }
                        // The paint is shared, so the shader is removed at once; otherwise later
                        // strokes and fills would be shaded.
                        paint.setShader(null);

                        canvas.restore();
                        fillRenderer.recycleBitmaps();
                    }
                    break;
                    default: {
                        // Default solid fill: each sub-path in the fill color, or a picture for
                        // type 9 shapes.
                        paint.setColor(getFillColor(shape));
                        paint.setStyle(Paint.Style.FILL);
                        if (shape.getType() == 9)
                            drawPicture(shape, shapeState);
                        else
                            for (int i = 0; i != pathList.size(); ++i)
                                canvas.drawPath(pathList.get(i).first, paint);
                    }
                    break;
                }
            }
        }

        if (renderLine != null) {
            if (monochrome)
                paint.setColor(Color.BLACK);
            else
                paint.setColor(getLineColor(shape));

            // The minimum arrow width check compares the stroke weight in EMU before conversion,
            // unlike the line methods, which compare pixels.
            if (shapeState.lineWidth < 19050)
                paint.setStrokeWidth(toPixels(19050));

            arrowRenderer.drawShapeEnds(shape, canvas, paint);
            paint.setStrokeWidth(lineWidth);
        }

        // When the shape has a zOrder property, its value is passed to drawImage as the image,
        // tiled over the shape's mapped rectangle, using the same scale and offset properties as
        // image fills. This is skipped in monochrome.
        if (!monochrome) {
            final IntProperty zOrderProp = ((IntProperty)shape.getProperty(GraphicsProperties.zOrder));
            if (zOrderProp != null) {
                final DoubleProperty fillScaleProp = (DoubleProperty) shape.getProperty(GraphicsProperties.scaleX);
                final DoubleProperty fillVScaleProp = (DoubleProperty) shape.getProperty(GraphicsProperties.scaleY);
                final DoubleProperty fillOffsetProp = (DoubleProperty) shape.getProperty(GraphicsProperties.percentWidth);
                final DoubleProperty fillVOffsetProp = (DoubleProperty) shape.getProperty(GraphicsProperties.percentHeight);

                final double fillScale = fillScaleProp != null ? fillScaleProp.getValue() : 0;
                final double fillVScale = fillVScaleProp != null ? fillVScaleProp.getValue() : 0;
                final double fillOffset = fillOffsetProp != null ? fillOffsetProp.getValue() : 0;
                final double fillVOffset = fillVOffsetProp != null ? fillVOffsetProp.getValue() : 0;

                fillRenderer.drawImage(zOrderProp.getValue(), shapeState.styleIndex, true,
                    buildRectPath(shapeState.position, shapeState.size), fillScale, fillVScale,
                    fillOffset, fillVOffset, canvas, paint);
            }
        }

        // The outline is drawn last so it sits on top of fills and images.
        if (lineEnabled) {
            if (monochrome)
                paint.setColor(Color.BLACK);
            else
                paint.setColor(getLineColor(shape));
            paint.setStyle(Paint.Style.STROKE);

            if (shape.getType() == 9)
                drawPicture(shape, shapeState);
            else {
                for (int i = 0; i != pathList.size(); ++i) {
                    final Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer> pp =
                            pathList.get(i);

                    if ((pp.second & 2) == 0)
                        canvas.drawPath(pp.first, paint);
                }
            }
        }
    }

    /**
     * Sets the paint's dash effect from a predefined style number or from custom intervals,
     * scaling every interval by dashScale, the stroke width in pixels. A null property, an unknown
     * style number or null custom intervals leave the paint's previous effect in place; only style
     * 0 clears it.
     */
    protected void applyDashStyle(
        final DashStyleProperty dashProp, final double dashScale
    ) {
        int[] intervals = null;

        if (dashProp != null) {
            final Integer predefDash = dashProp.getPredefinedStyle();

            if (predefDash != null) {
                switch (predefDash) {
                    case 0: {
                        paint.setPathEffect(null);

                        return;
                    }

                    case 1: {
                        intervals = dashPattern;

                        break;
                    }

                    case 2: {
                        intervals = dotPattern;

                        break;
                    }

                    case 3: {
                        intervals = dashDotPattern;

                        break;
                    }

                    case 4: {
                        intervals = dashDotDotPattern;

                        break;
                    }

                    case 5: {
                        intervals = reverseDashPattern;

                        break;
                    }

                    case 6: {
                        intervals = longDashPattern;

                        break;
                    }

                    case 7: {
                        intervals = longDashDotPattern;

                        break;
                    }

                    case 8: {
                        intervals = dashDotLongPattern;

                        break;
                    }

                    case 9: {
                        intervals = longDashDotDotPattern;

                        break;
                    }

                    case 10: {
                        intervals = dashDotDotDotPattern;

                        break;
                    }

                    default: {
                        intervals = null;

                        break;
                    }
                }
            }
            else
                intervals = dashProp.getCustomIntervals();

            // Custom intervals are used only when no predefined style is given.
            if (intervals != null) {
                final float[] pattern = new float[intervals.length];

                // Each interval is multiplied by the width and rounded up: dashDotPattern {3, 1,
                // 1, 1} at width 1.5 becomes {5, 2, 2, 2}.
                for (int i = 0; i != pattern.length; ++i)
                    pattern[i] = (float) Math.ceil(intervals[i] * dashScale);
                
                paint.setPathEffect(new DashPattern(pattern, 0));
            }
        }
    }

    protected com.fenlerel.office.word.view.canvas.DrawingCanvas getCanvas() {
        return canvas;
    }

    /**
     * Dispatches by shape type: 0 goes to the path builder, 3 to an oval, 4 to a line, 7 to a
     * rounded rectangle, and 6 and 9 to a rectangle. Text box content is then drawn on top unless
     * monochrome is set; other types reach an assert and then only the text box step.
     */
    protected void drawByType(final Shape shape, final ShapeState shapeState) {
        switch (shape.getType()) {
            case 0: {
                drawTextFrame(shape, shapeState);

                break;
            }

            case 3: {
                drawOval(shape, shapeState);

                break;
            }

            case 4: {
                drawLineStyled(shape);

                break;
            }

            case 7: {
                drawRoundRect(shape, shapeState);

                break;
            }

            case 9:
            case 6: {
                drawRect(shape, shapeState);

                break;
            }

            default: {
                // other shapes not supported
                assert (false);
            }
        }

        if (!monochrome)
            drawTextBox(shape, shapeState);
    }

    /**
     * Converts EMU to pixels, returning 0 when the result times the canvas scale is below one
     * pixel. A value of 0.4 px at scale 2 gives 0.8 and returns 0, while 0.6 px gives 1.2 and
     * returns 0.6 unscaled; the scale only decides the cut-off.
     */
    protected float toPixels(final int value) {
        final double res = canvas.emuToPixels(value);

        // lines thinner than a device pixel are not drawn
        if (matrixHelper.extractScaleX(canvas.mapMatrix(invertMatrix)) * res < 1)
            return 0;
        return (float) res;
    }

    /**
     * 0 gives a round cap, 1 a square cap and 2 a butt cap. A null property or any other value
     * leaves the cap from the previous shape on the shared paint.
     */
    protected void applyLineCap(final IntProperty lineCapProp) {
        if (lineCapProp != null) {
            switch (lineCapProp.getValue()) {
                case 0: {
                    paint.setStrokeCap(Paint.Cap.ROUND);

                    break;
                }

                case 1: {
                    paint.setStrokeCap(Paint.Cap.SQUARE);

                    break;
                }

                case 2: {
                    paint.setStrokeCap(Paint.Cap.BUTT);

                    break;
                }
            }
        }
    }

    /**
     * 0 gives a bevel join, 1 a miter join with limit 5 and 2 a round join. A null property or any
     * other value leaves the paint's join unchanged; this is how drawRect's miter setting
     * survives.
     */
    protected void applyLineJoin(final IntProperty joinProperty) {
        if (joinProperty != null) {
            switch (joinProperty.getValue()) {
                case 0: {
                    paint.setStrokeJoin(Paint.Join.BEVEL);

                    break;
                }

                case 1: {
                    paint.setStrokeJoin(Paint.Join.MITER);
                    paint.setStrokeMiter(5);

                    break;
                }

                case 2: {
                    paint.setStrokeJoin(Paint.Join.ROUND);

                    break;
                }
            }
        }
    }

    /**
     * Draws a stand-alone line from its two point properties using the current transform, with
     * flips swapping endpoints and with optional arrowheads as in drawLineShape. When
     * zOrderIsFuckedUp is true and the lineJoin property is non-zero, the points are first shifted
     * toward the origin.
     */
    protected void drawLineSegment(final Shape shape, final boolean zOrderIsFuckedUp) {
        final float lineWidth = toPixels(
            ((IntProperty)shape.getProperty(GraphicsProperties.strokeWeight)).getValue());

        paint.setStrokeWidth(lineWidth);
        applyDashStyle(((DashStyleProperty) shape.getProperty(2002)), lineWidth);

        final IntProperty firstPointX = (IntProperty) shape.getProperty(GraphicsProperties.offsetX);
        final IntProperty firstPointY = (IntProperty) shape.getProperty(GraphicsProperties.offsetY);
        final IntProperty secondPointX = (IntProperty) shape.getProperty(GraphicsProperties.widthEmu);
        final IntProperty secondPointY = (IntProperty) shape.getProperty(GraphicsProperties.heightEmu);

        if (firstPointX != null && firstPointY != null &&
            secondPointX != null && secondPointY != null) {

            int firstPointXValue = firstPointX.getValue();
            int firstPointYValue = firstPointY.getValue();
            int secondPointXValue = secondPointX.getValue();
            int secondPointYValue = secondPointY.getValue();

            // Shifting by the smaller coordinate on each axis: points (500, 800) and (200, 300)
            // become (300, 500) and (0, 0). The lineJoin property must exist on this path.
            if (zOrderIsFuckedUp) {
                IntProperty lineJoin = (IntProperty) shape.getProperty(GraphicsProperties.lineJoin);
                if (lineJoin.getValue() != 0) {
                    // move the line so that its top-left corner is at the origin
                    final int minX = Math.min(firstPointXValue, secondPointXValue);
                    final int minY = Math.min(firstPointYValue, secondPointYValue);

                    secondPointXValue -= minX;
                    firstPointYValue -= minY;
                    secondPointYValue -= minY;
                    firstPointXValue -= minX;
                }
            }

            // Here flips only swap endpoints on their axis, so a horizontal flip turns (0,
            // 0)–(300, 500) into (300, 0)–(0, 500).
            final BooleanProperty flipH = (BooleanProperty) shape.getProperty(ShapeStyleProperties.flipH);
            if (flipH != null && flipH.getValue()) {
                final int swap = firstPointXValue;
                firstPointXValue = secondPointXValue;
                secondPointXValue = swap;
            }

            final BooleanProperty flipV = (BooleanProperty) shape.getProperty(ShapeStyleProperties.flipV);
            if (flipV != null && flipV.getValue()) {
                final int swap = firstPointYValue;
                firstPointYValue = secondPointYValue;
                secondPointYValue = swap;
            }

            lineCoords[0] = firstPointXValue;
            lineCoords[1] = firstPointYValue;
            lineCoords[2] = secondPointXValue;
            lineCoords[3] = secondPointYValue;

            transform.mapPoints(lineCoords);

            // Arrowheads below follow the same rules as in drawLineShape: a minimum width, and the
            // end that carries the arrow passed first.
            paint.setColor(getLineColor(shape));

            if (((BooleanProperty) shape.getProperty(2100)).getValue()) {
                final IntProperty startArrowType = (IntProperty) shape.getProperty(2020);
                if (startArrowType.getValue() != 0) {
                    final IntProperty startLengthProp = (IntProperty) shape.getProperty(2022);
                    final IntProperty startWidthProp = (IntProperty) shape.getProperty(2021);

                    if (lineWidth < toPixels(19050))
                        paint.setStrokeWidth(toPixels(19050));

                    arrowRenderer.drawLineEnd(new PointF(lineCoords[0], lineCoords[1]), new PointF(lineCoords[2], lineCoords[3]),
                        startArrowType.getValue(), startLengthProp.getValue(), startWidthProp.getValue(), canvas, paint);

                    paint.setStrokeWidth(lineWidth);
                }

                final IntProperty endArrowType = (IntProperty) shape.getProperty(2003);
                if (endArrowType.getValue() != 0) {
                    final IntProperty endLengthProp = (IntProperty) shape.getProperty(2005);
                    final IntProperty endWidthProp = (IntProperty) shape.getProperty(2004);

                    if (lineWidth < toPixels(19050))
                        paint.setStrokeWidth(toPixels(19050));

                    arrowRenderer.drawLineEnd(new PointF(lineCoords[2], lineCoords[3]), new PointF(lineCoords[0], lineCoords[1]),
                        endArrowType.getValue(), endLengthProp.getValue(), endWidthProp.getValue(), canvas, paint);

                    paint.setStrokeWidth(lineWidth);
                }
            }

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(lineCoords[0], lineCoords[1], lineCoords[2], lineCoords[3], paint);
        }
    }

    /**
     * Line drawing without the point shift; used by drawByType and drawGraphicTranslated.
     */
    protected void drawLineStyled(final Shape lineSegment) {
        drawLineSegment(lineSegment, false);
    }

    /**
     * Ovals, like the other cached shapes, keep their pixel path list on the shape. The list is
     * built only when absent, so it reflects the transform in force when it was first built.
     * Drawing to a PdfExportCanvas always rebuilds the list and clears it afterwards, so export
     * paths are never reused for screen drawing.
     */
    protected void drawOval(final Shape shape, final ShapeState shapeState) {
        ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>> pathList = shape.getPathList();

        if (pathList == null || canvas instanceof PdfExportCanvas) {
            pathList = new ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>>();
            shape.setPathList(pathList);

            final RectF bounds = new RectF(shapeState.position.getX(), shapeState.position.getY(),
            shapeState.position.getX() + shapeState.size.getWidth(),
            shapeState.position.getY() + shapeState.size.getHeight());

            transform.mapRect(bounds);

            final com.fenlerel.office.pdfExport.PdfPath path = canvas.createPath();
            path.addOval(bounds, Path.Direction.CW);
            pathList.add(new Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>(path, 0));
        }

        drawFilledPath(shape, shapeState, pathList, null);

        if (canvas instanceof PdfExportCanvas)
            shape.setPathList(null);
    }

    /**
     * Rectangles are drawn with a miter join and a high miter limit so corners stay sharp.
     * drawFilledPath may still replace the join if the shape has property 2014.
     */
    protected void drawRect(final Shape shape, final ShapeState shapeState) {
        paint.setStrokeMiter(1000);
        paint.setStrokeJoin(Paint.Join.MITER);

        ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>> pathList = shape.getPathList();

        if (pathList == null || canvas instanceof PdfExportCanvas) {
            pathList = new ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>>();
            shape.setPathList(pathList);

            final RectF bounds = new RectF(shapeState.position.getX(), shapeState.position.getY(),
            shapeState.position.getX() + shapeState.size.getWidth(),
            shapeState.position.getY() + shapeState.size.getHeight());

            transform.mapRect(bounds);

            final com.fenlerel.office.pdfExport.PdfPath path = canvas.createPath();
            path.addRect(bounds, Path.Direction.CW);
            pathList.add(new Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>(path, 0));
        }

        drawFilledPath(shape, shapeState, pathList, null);

        if (canvas instanceof PdfExportCanvas)
            shape.setPathList(null);
    }

    protected void drawRoundRect(final Shape shape, final ShapeState shapeState) {
        ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>> pathList = shape.getPathList();

        if (pathList == null || canvas instanceof PdfExportCanvas) {
            pathList = new ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>>();
            shape.setPathList(pathList);

            final RectF bounds = new RectF(shapeState.position.getX(), shapeState.position.getY(),
            shapeState.position.getX() + shapeState.size.getWidth(),
            shapeState.position.getY() + shapeState.size.getHeight());

            transform.mapRect(bounds);

            // corner radius is a fraction of the shorter side
            final DoubleProperty arcSizeProp = (DoubleProperty) shape.getProperty(GraphicsProperties.opacity);
            // The corner radius is the property value times the shorter mapped side. Bounds of 200
            // × 100 px and a value of 0.1 give radius 10, so each corner arc is drawn in a 20 × 20
            // square.
            final double shorterSide = bounds.width() > bounds.height() ? (double) bounds.height() : bounds.width();
            final float radius = (float) (arcSizeProp.getValue() * shorterSide);

            final com.fenlerel.office.pdfExport.PdfPath path = canvas.createPath();
            // The arcs run from top-left to bottom-left in clockwise order. The first one starts a
            // new contour, each later arcTo joins to the previous arc with a straight edge, and
            // close adds the left edge.
            path.arcTo(new RectF(bounds.left, bounds.top, bounds.left + 2f * radius, bounds.top + 2f * radius), 180f, 90f, true);
            path.arcTo(new RectF(bounds.right - 2f * radius, bounds.top, bounds.right, bounds.top + 2f * radius), 270f, 90f, false);
            path.arcTo(new RectF(bounds.right - 2f * radius, bounds.bottom - 2f * radius, bounds.right, bounds.bottom), 0f, 90f, false);
            path.arcTo(new RectF(bounds.left, bounds.bottom - 2f * radius, radius * 2f + bounds.left, bounds.bottom), 90f, 90f, false);
            path.close();
            pathList.add(new Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>(path, 0));
        }

        drawFilledPath(shape, shapeState, pathList, null);

        if (canvas instanceof PdfExportCanvas)
            shape.setPathList(null);
    }

    /**
     * Shapes with path data go through the path builder, which needs groupHelper initialised with
     * the shape and the accumulated group flips applied before buildPath. The builder also records
     * the end points that arrowheads need. The builder is then passed to drawFilledPath, so line
     * ends are drawn only for these shapes.
     */
    protected void drawTextFrame(final Shape shape, final ShapeState shapeState) {
        ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>> pathList = shape.getPathList();

        if (pathList == null || canvas instanceof PdfExportCanvas) {
            pathList = new ArrayList<Pair2<com.fenlerel.office.pdfExport.PdfPath, Integer>>();
            shape.setPathList(pathList);

            groupHelper.initialize(shape, shapeState, this);
            pathBuilder.prepare(shape, transform, groupHelper, shapeState, matrixHelper);

            // Flips of enclosing groups are applied by toggling the builder's flip state after
            // prepare.
            if (flipX)
                pathBuilder.toggleFlipHorizontal();
            if (flipY)
                pathBuilder.toggleFlipVertical();

            pathBuilder.buildPath(canvas, zeroWidth, zeroHeight, pathList);

            // The end points are stored on the shape, which drawFilledPath then passes to
            // arrowRenderer.drawShapeEnds. The start points are kept only when the start type,
            // property 2020, is non-zero, and the end points only when property 2003 is non-zero.
            if (((BooleanProperty) shape.getProperty(2100)).getValue()) {
                // store the points needed to draw the start arrow
                if (((IntProperty) shape.getProperty(2020)).getValue() != 0) {
                    shape.setPointOne(pathBuilder.firstPoint);
                    shape.setPointTwo(pathBuilder.firstControlPoint);
                }
                // store the points needed to draw the end arrow
                if (((IntProperty) shape.getProperty(2003)).getValue() != 0) {
                    shape.setPointThree(pathBuilder.lastPoint);
                    shape.setPointFour(pathBuilder.lastControlPoint);
                }
            }
        }

        drawFilledPath(shape, shapeState, pathList, pathBuilder);

        if (canvas instanceof PdfExportCanvas)
            shape.setPathList(null);
    }

}
