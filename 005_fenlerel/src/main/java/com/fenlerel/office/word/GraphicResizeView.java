/*
 * Shows the selected floating graphic over the document with two corner resize handles and, for
 * shapes with a single guide, an adjustment handle, and turns touch drags into property changes.
 * initialize loads the handle bitmaps and renderers and then calls updateBounds, which maps the
 * graphic's layout position into view coordinates, rotates the corners and builds the hit
 * rectangles; drawing and touch handling depend on it having run. onTouchEvent picks a drag mode
 * on down, rebuilds newBounds and pendingProps on each move, and on up calls applyChanges with
 * null so the changes reach the document through the layout controller. onDraw paints the stored
 * graphic, then a preview copy carrying pendingProps while a drag is active, then the handles.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.util.OffsetPoint;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.AdjustmentProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.HandleElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;
import com.fenlerel.office.word.view.BoxMaster.GraphicRenderer;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.office.word.view.WebLayoutView;
import com.fenlerel.office.word.view.fill.GraphicHelper;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.office.word.view.render.CanvasRenderer;

import java.util.HashMap;

/**
 * View for displaying and manipulating the selected floating picture in the
 * document.
 * 
 */
public class GraphicResizeView extends View
{
    /**
     * Bitmaps for the corner resize handles and the adjustment point; the resize bitmap's pixel
     * size sets handleWidth and handleHeight.
     */
    protected BitmapDrawable resizeHandle, anchorHandle;

    protected WordEditorView editor;

    protected BaseLayoutView controller;

    protected VectorGraphic graphic;

    /**
     * Id used to look up the graphic in the document and to report updates; getSelectedGraphicId
     * returns it unchanged.
     */
    protected int graphicId;

    /**
     * Text position the graphic is anchored at; applyChanges moves it after an update that changes
     * the anchor.
     */
    protected int anchorPos;

    protected Paint strokePaint;

    protected int handleWidth;

    protected int handleHeight;

    /**
     * Set once a move goes beyond touchSlop from the down point and cleared on each down; changes
     * are applied on up only when it is set.
     */
    protected boolean dragged = false;
    /**
     * True when the graphic's wrap type is 0 or the layout is a WebLayoutView; a body drag then
     * moves the text selection instead of the picture.
     */
    protected boolean textMode;

    /**
     * 0 idle, 1 top-left handle, 2 bottom-right handle, 3 body drag, 4 adjustment handle; chosen
     * on down and reset to 0 on up.
     */
    protected int dragMode = 0;

    /**
     * Unrotated view rectangle of the graphic; edges are swapped when the shape is flipped, so
     * left may be greater than right.
     */
    protected RectF bounds = new RectF();

    /**
     * Unrotated rectangle of the drag preview, derived from dragBounds on each move by undoing the
     * rotation.
     */
    protected RectF newBounds = new RectF();

    /**
     * Rotated corners of bounds from the last updateBounds; they stay fixed during a drag and
     * serve as the reference for handles and flip tests.
     */
    protected RectF origBounds = new RectF();

    /**
     * Rotated corners that follow the pointer during a drag; they start equal to origBounds.
     */
    protected RectF dragBounds = new RectF();

    /**
     * Pointer position at ACTION_DOWN, used for the slop test and as the origin of a body drag's
     * offset.
     */
    protected int downX;

    protected int downY;

    /**
     * Scaled platform touch slop; moves shorter than this from the down point are not treated as
     * drags.
     */
    protected int touchSlop;

    /**
     * Unrotated view position of the adjustment handle, computed lazily in onDraw; null means it
     * is recomputed on the next draw.
     */
    protected PointF adjustPoint;

    /**
     * Document version captured in updateBounds; onDraw skips the stored graphic while the
     * document reports a different version.
     */
    protected int _documentVersion;

    /**
     * Renderer created in initialize; onDraw reads its vector renderer's matrix to map the
     * adjustment point from shape units to view offsets.
     */
    protected GraphicRenderer boxPainter;
    
    protected CanvasRenderer canvasTransform;
    
    /**
     * Clone of graphic used only for the drag preview; updateBounds gives it its own copy of the
     * shadow property container.
     */
    protected VectorGraphic graphicCopy;

    /**
     * Preview-only properties applied to graphicCopy before each preview draw; rebuildPendingProps
     * refills them.
     */
    protected HashMap<Integer, Property> pendingProps;

    /**
     * Horizontal flip of the stored graphic, from flipH or, for type-4 shapes, from the offset
     * rule in updateBounds.
     */
    protected boolean flippedX;

    protected boolean flippedY;

    /**
     * Whether the current drag crossed the opposite edge horizontally; XORed with flippedX to give
     * the new flipH.
     */
    protected boolean dragFlipX;

    protected boolean dragFlipY;

    /**
     * Set when a move dragged a corner handle; applyChanges then writes a zero scaleRatio.
     */
    protected boolean dragResized;

    /**
     * Adjustment point with the rotation removed; on up it is compared with adjustPoint to detect
     * a change.
     */
    protected PointF pointerAdjust = new PointF();

    /**
     * Rotated, on-screen position of the adjustment handle where its bitmap is drawn.
     */
    protected PointF anchorPoint = new PointF();

    /**
     * Rotated pointer position while the adjustment handle is dragged; starts at anchorPoint.
     */
    protected PointF adjustTarget = new PointF();

    /**
     * Hit rectangles 1.8 times the bitmap size centered on the rotated corners, so a touch can
     * land a little outside the drawn handle.
     */
    protected RectF handleRectTopLeft = new RectF();

    protected RectF handleRectBottomRight = new RectF();

    protected RectF adjustHandleRect = new RectF();

    /**
     * Rotation about the center of bounds by the graphic's rotation; maps unrotated view points to
     * where they appear on screen.
     */
    protected Matrix toGraphicMatrix = new Matrix();

    /**
     * Reused matrix: onDraw loads the vector renderer's shape-to-view matrix into it, and each
     * move sets it to the inverse rotation about the dragged rectangle's center.
     */
    protected Matrix fromViewMatrix = new Matrix();

    /**
     * Inverse of the shape-to-view matrix captured in onDraw; applyChanges maps dragged adjustment
     * offsets back to shape units with it.
     */
    protected Matrix inverseMatrix = new Matrix();

    /**
     * Scratch array for Matrix.mapPoints holding up to three x,y pairs: two corners and the
     * adjustment point.
     */
    protected float[] pointBuffer = new float[6];

    /**
     * The shape's only guide when it defines both X and Y; while set, onDraw draws and positions
     * the adjustment handle.
     */
    protected HandleElement adjustHandle;

    /**
     * Evaluates the shape's guide formulas to get the adjustment point in shape units.
     */
    protected GraphicHelper shapeHelper = new GraphicHelper();

    /**
     * Basic constructor.
     * 
     * @param context
     */
    public GraphicResizeView(Context context)
    {
        // Fields stay unset until initialize runs; drawing or touching before that dereferences
        // null fields.
        super(context);
    }

    /**
     * Initialiazes the view.
     * 
     * @param context
     * @param ed - document view context (WordEditorView)
     * @param controllerArg - the layout model (BaseLayoutView)
     * @param gId - the graphic id
     * @param anchorPos
     */
    public void initialize(Context context, WordEditorView ed,
        BaseLayoutView controllerArg, int gId, int anchorPos)
    {
        editor = ed;
        controller = controllerArg;
        // The resize bitmap's pixel size is the drawn handle size and, scaled by 1.8, the basis of
        // the hit rectangles.
        resizeHandle = (BitmapDrawable)context.getResources().getDrawable(
            AppResources.DrawableIds.ramkaexcel_resize);
        anchorHandle = (BitmapDrawable)context.getResources().getDrawable(
            AppResources.DrawableIds.green_point);
        handleWidth = resizeHandle.getBitmap().getWidth();
        handleHeight = resizeHandle.getBitmap().getHeight();

        this.graphicId = gId;
        // The graphic found under gId must be a VectorGraphic for this cast to succeed.
        graphic = (VectorGraphic)controller.getDocument().getGraphic(gId);
        this.anchorPos = anchorPos;
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(0);
        // Read from the view's own context, which matches the density the touch coordinates use.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        dragged = false;
        textMode = controller.getDocument().getGraphic(graphicId).getWrapType() == 0 || controller instanceof WebLayoutView;
        this.canvasTransform = controller.getDrawingContext().getCanvasRenderer();
        // This renderer belongs to the view alone; its vector renderer is reset before onDraw
        // first reads its matrix.
        boxPainter = new GraphicRenderer(controller.getDrawingContext(), controller.getDocument(), null);
        boxPainter.getVectorRenderer().reset();
        pendingProps = new HashMap<Integer, Property>();
        // Bounds, handles and the preview copy are computed right away so the view can draw
        // immediately.
        updateBounds();
    }

    /**
     * Update the view bounds from the layout
     */
    public void updateBounds()
    {
        BaseLayoutView lm = controller;
        OffsetPoint pagePoint = new OffsetPoint();
        // When the layout cannot place the graphic nothing is updated, and the previous bounds,
        // handles and copy stay in use.
        if (lm.findGraphicPosition(graphic, graphicId, anchorPos, pagePoint, controller.getLayoutRoot()))
        {
            int extraX = 0;
            int extraY = 0;
            // For shape type 4 the origin moves to the smaller of the shape offset and the shadow
            // offset, and an axis counts as flipped when the offset exceeds the shadow offset;
            // offsetX 100 with shadowOffsetX 40 shifts x by the pixel value of 40 and sets extraX
            // to 1.
            if (graphic.getShape().getType() == 4)
            {
                int offsetX = ((IntProperty)graphic.getShape().getProperty(GraphicsProperties.offsetX)).getValue();
                int offsetY = ((IntProperty)graphic.getShape().getProperty(GraphicsProperties.offsetY)).getValue();
                int shadowOffsetX = ((IntProperty)graphic.getShape().getProperty(GraphicsProperties.shadowOffsetX)).getValue();
                int shadowOffsetY = ((IntProperty)graphic.getShape().getProperty(GraphicsProperties.shadowOffsetY)).getValue();
                int minX = (int)lm.getDrawingContext().toPixels(Math.min(offsetX, shadowOffsetX));
                int minY = (int)lm.getDrawingContext().toPixels(Math.min(offsetY, shadowOffsetY));
                pagePoint._x += minX;
                pagePoint._y += minY;
                extraX = offsetX > shadowOffsetX ? 1 : 0;
                extraY = offsetY > shadowOffsetY ? 1 : 0;
            }
            // Left and top come straight from the page point; right and bottom first add the
            // zoom-scaled pixel extents in page coordinates, then convert to view coordinates the
            // same way.
            int iLeft = lm.docToViewX(pagePoint._x, 0, null);
            int iTop = lm.docToViewY(pagePoint._y);
            // getTopOffset supplies the horizontal extent and getWidth the vertical extent, both
            // converted to pixels before scaling.
            int offsetColor = (int)lm.getDrawingContext().toPixels(graphic.getTopOffset());
            int lineSize = (int)lm.getDrawingContext().toPixels(graphic.getWidth());
            
            int iRight = lm.scaleWidth(offsetColor) + pagePoint._x;
            int iBottom = pagePoint._y + lm.scaleHeight(lineSize);
            // create rect
            bounds.left = iLeft;
            bounds.top = iTop;
            bounds.right = lm.docToViewX(iRight, anchorPos, null);
            bounds.bottom = lm.docToViewY(iBottom);
            BooleanProperty hFlip = (BooleanProperty)graphic.getShape().getProperty(ShapeStyleProperties.flipH);
            BooleanProperty vFlip = (BooleanProperty)graphic.getShape().getProperty(ShapeStyleProperties.flipV);
            flippedX = (hFlip != null && hFlip.getValue()) || extraX != 0;
            flippedY = (vFlip != null && vFlip.getValue()) || extraY != 0;
            // A flip is stored by swapping edges, so bounds itself carries it: left 10 and right
            // 60 become left 60 and right 10; code that needs a normal rectangle takes min and
            // max.
            if (flippedX) 
            {
                float temp = bounds.left;
                bounds.left = bounds.right;
                bounds.right = temp;
            }
            if (flippedY)
            {
                float temp = bounds.top;
                bounds.top = bounds.bottom;
                bounds.bottom = temp;
            }
            // Center of the normalized rectangle: with left 60 and right 10 it is 10 + 50 / 2 =
            // 35.
            int centerX = (int)Math.min(bounds.left, bounds.right) + (int)Math.abs(bounds.left - bounds.right) / 2;
            int centerY = (int)Math.min(bounds.top, bounds.bottom) + (int)Math.abs(bounds.top - bounds.bottom) / 2;
            toGraphicMatrix.setRotate(graphic.getRotation(), centerX, centerY);
            pointBuffer[0] = bounds.left;
            pointBuffer[1] = bounds.top;
            pointBuffer[2] = bounds.right;
            pointBuffer[3] = bounds.bottom;
            // Only the two corners that carry handles are rotated; the results seed both
            // origBounds and dragBounds.
            toGraphicMatrix.mapPoints(pointBuffer);
            origBounds.left = dragBounds.left = pointBuffer[0];
            origBounds.top = dragBounds.top = pointBuffer[1];
            origBounds.right = dragBounds.right = pointBuffer[2];
            origBounds.bottom = dragBounds.bottom = pointBuffer[3];
            // Hit areas are 1.8 times the bitmap size: a 20 px handle gives a 36 px square
            // reaching 18 px each way from the corner.
            int handleWidthScaled = (int)(1.8f * handleWidth);
            int handleHeightScaled = (int)(1.8f * handleHeight);
            handleRectTopLeft.set(origBounds.left - handleWidthScaled / 2, origBounds.top - handleHeightScaled / 2, 
                origBounds.left + handleWidthScaled / 2, origBounds.top + handleHeightScaled / 2);
            handleRectBottomRight.set(origBounds.right - handleWidthScaled / 2, origBounds.bottom - handleHeightScaled / 2, 
                origBounds.right + handleWidthScaled / 2, origBounds.bottom + handleHeightScaled / 2);
            // copy the graphic and give the copy its own shadow properties
            graphicCopy = (VectorGraphic)graphic.clone();
            // Shadow properties of the source are copied into a new container on the clone, so the
            // clone does not hold the source's container object.
            ShapeStyleProperties srcShadowProps = (ShapeStyleProperties)
                ((ContainerProperty)graphic.getShape().getProperty(GraphicsProperties.shadowProps)).getProperties();
            GraphicsProperties copyProps = (GraphicsProperties)graphicCopy.getShape().getProperties();
            copyProps.putProperty(GraphicsProperties.shadowProps, 
                new ContainerProperty(srcShadowProps.copy()));
            // Remembered so onDraw can tell whether the layout data it uses is stale.
            _documentVersion = controller.getDocument().getVersion();
            // look for an adjustment handle
            ArrayProperty guides = (ArrayProperty)graphic.getShape().getProperty(GraphicsProperties.guides);
            // An adjustment handle exists only for a shape with exactly one guide that defines
            // both coordinates.
            if (guides != null && guides.size() == 1)
            {
                adjustHandle = (HandleElement)guides.getElement(0);
                if (adjustHandle.getX() == null || adjustHandle.getY() == null)
                    adjustHandle = null;
            }
            // Clearing adjustPoint makes the next onDraw recompute the handle position for the new
            // bounds.
            adjustPoint = null;
            invalidate();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The stored graphic is drawn only while the document version matches the one captured in
        // updateBounds.
        super.onDraw(canvas);
        // draw the current image
        if (_documentVersion == controller.getDocument().getVersion())
            drawGraphic(graphic, canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);
        // draw the adjustment handle
        if (adjustHandle != null)
        {
            // Computed once after each updateBounds: the guide formulas give the point in shape
            // units, a flip mirrors it inside the shape size, the renderer matrix turns it into a
            // view offset, and the normalized top-left of bounds makes it a view position.
            if (adjustPoint == null)
            {
                adjustPoint = new PointF();
                shapeHelper.prepare(graphic.getShape(), null, null);
                pointBuffer[0] = shapeHelper.evaluate(adjustHandle.getX());
                pointBuffer[1] = shapeHelper.evaluate(adjustHandle.getY());
                SizeProperty size = (SizeProperty)graphic.getShape().getProperty(GraphicsProperties.size);
                if (flippedX) 
                    pointBuffer[0] = size.getWidth() - pointBuffer[0]; 
                if (flippedY) 
                    pointBuffer[1] = size.getHeight() - pointBuffer[1]; 
                // The inverse kept here is what applyChanges later uses to turn a dragged offset
                // back into shape units.
                fromViewMatrix.set(boxPainter.getVectorRenderer().getMatrix());
                fromViewMatrix.mapPoints(pointBuffer);
                inverseMatrix.set(fromViewMatrix);
                inverseMatrix.invert(inverseMatrix);
                // pointerAdjust starts equal to adjustPoint, so an up without moving the
                // adjustment handle sees no change.
                adjustPoint.x = pointerAdjust.x = pointBuffer[0] + Math.min(bounds.left, bounds.right);
                adjustPoint.y = pointerAdjust. y = pointBuffer[1] + Math.min(bounds.top, bounds.bottom);
                pointBuffer[0] = adjustPoint.x;
                pointBuffer[1] = adjustPoint.y;
                // Rotating gives the handle's on-screen spot; anchorPoint and adjustTarget both
                // start there.
                toGraphicMatrix.mapPoints(pointBuffer);
                adjustTarget.x = anchorPoint.x = pointBuffer[0];
                adjustTarget.y = anchorPoint.y = pointBuffer[1];
                // Hit rectangle for the adjustment handle, 1.8 times the bitmap size, as for the
                // corner handles.
                adjustHandleRect.set(anchorPoint.x - 1.8f * handleWidth / 2, anchorPoint.y - 
                        1.8f * handleHeight / 2, anchorPoint.x + 1.8f * handleWidth / 2, 
                        anchorPoint.y + 1.8f * handleHeight / 2);
            }
            // The green bitmap is drawn at its own size around anchorPoint, which does not follow
            // the pointer during a drag.
            anchorHandle.setBounds(
                (int)(anchorPoint.x - handleWidth / 2), 
                (int)(anchorPoint.y - handleHeight / 2), 
                (int)(anchorPoint.x + handleWidth / 2), 
                (int)(anchorPoint.y + handleWidth / 2));
            anchorHandle.draw(canvas);
        }
        // if dragging a handle, draw the new image at the new location
        if (dragMode != 0)
        {
            // During any drag the copy, with pendingProps applied, is drawn at newBounds as a
            // preview on top of the original.
            graphicCopy.applyProperties(pendingProps);
            drawGraphic(graphicCopy, canvas, newBounds.left, newBounds.top, newBounds.right, newBounds.bottom);
        }
        // draw the resize handles
        resizeHandle.setBounds(
            (int)(origBounds.left - handleWidth / 2), 
            (int)(origBounds.top - handleHeight / 2), 
            (int)(origBounds.left + handleWidth / 2), 
            (int)(origBounds.top + handleHeight / 2));
        resizeHandle.draw(canvas);
        // The second resize handle sits on the bottom-right rotated corner; both stay at
        // origBounds while the preview moves.
        resizeHandle.setBounds(
            (int)(origBounds.right - handleWidth / 2), 
            (int)(origBounds.bottom - handleHeight / 2), 
            (int)(origBounds.right + handleWidth / 2), 
            (int)(origBounds.bottom + handleWidth / 2));
        resizeHandle.draw(canvas);
    }

    /* (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean r = false;
        int x = (int)event.getX();
        int y = (int)event.getY();
        // Down chooses a drag mode, move tracks the pointer and rebuilds the preview, up applies
        // the result; other actions return false.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                // Handle hits are tested in the order top-left, bottom-right, adjustment, then the
                // body, so where hit areas overlap the earlier mode wins.
                downX = x;
                downY = y;
                // check if the user hit a handle
                if (handleRectTopLeft.contains(x, y))
                    dragMode = 1;
                else if (handleRectBottomRight.contains(x, y))
                    dragMode = 2;
                else if (adjustHandleRect.contains(x, y))
                    dragMode = 4;
                // check if the user hit the image
                else if (textMode)
                {
                    // In text mode a touch anywhere inside the normalized dragged rectangle, edges
                    // included, starts a body drag.
                    float left = Math.min(dragBounds.left, dragBounds.right);
                    float top = Math.min(dragBounds.top, dragBounds.bottom);
                    float right = Math.max(dragBounds.left, dragBounds.right);
                    float bottom = Math.max(dragBounds.top, dragBounds.bottom);                                        
                    if (left <= x && x <= right && top <= y && y <= bottom)
                        dragMode = 3;
                } else {
                    // Outside text mode only a PageView can start a body drag, and only when its
                    // selection controller reports a hit on this graphic.
                    if (controller instanceof PageView)
                    {
                        PageView pageView = (PageView)controller;
                        boolean isMultiSelMode = pageView.getSelectionController().hitTest(pageView, x, y, graphic, graphicId, anchorPos);
                        if (isMultiSelMode) 
                            dragMode = 3;
                    }
                }
                // A hit fills pendingProps for the preview and consumes the gesture; a miss
                // returns false, so this view gets no further events of the gesture.
                if (dragMode != 0)
                {
                    rebuildPendingProps();
                    r = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode != 0)
                {
                    // Once past the slop, dragged stays set, so later small moves still update the
                    // preview.
                    if (dragged || Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop)
                    {
                        dragged = true;
                        // Flip and resize flags are recomputed from scratch on every move.
                        dragFlipX = dragFlipY = dragResized = false;
                        // update the drag coordinates and check if the
                        // image should be flipped
                        if (dragMode == 1)
                        {
                            // The top-left corner follows the pointer; a flip is found when the
                            // moved edge passes the fixed opposite edge: with original top 100 and
                            // bottom 200, dragging top to 250 puts 200 strictly between 100 and
                            // 250, so dragFlipY is set. A zero-size axis compares against the
                            // opposite edge directly.
                            dragResized = true;
                            dragBounds.left = x;
                            dragBounds.top = y;
                            if (origBounds.top == origBounds.bottom)
                                dragFlipY = dragBounds.top > origBounds.bottom;
                            else 
                                dragFlipY = isBetween(origBounds.top, origBounds.bottom, dragBounds.bottom) ||
                                    isBetween(origBounds.bottom, origBounds.top, dragBounds.top);
                            if (origBounds.left == origBounds.right)
                                dragFlipX = dragBounds.left > origBounds.right;
                            else
                                dragFlipX = isBetween(origBounds.left, origBounds.right, dragBounds.right) ||
                                    isBetween(origBounds.right, origBounds.left, dragBounds.left);
                        } else if (dragMode == 2)
                        {
                            // The bottom-right corner follows the pointer: with original top 100
                            // and bottom 200, dragging bottom to 50 puts 100 strictly between 200
                            // and 50, so dragFlipY is set; a zero-size axis uses a direct
                            // comparison.
                            dragResized = true;
                            dragBounds.right = x;
                            dragBounds.bottom = y;
                            if (origBounds.top == origBounds.bottom)
                                dragFlipY = dragBounds.bottom < origBounds.top;
                            else 
                                dragFlipY = isBetween(origBounds.top, origBounds.bottom, dragBounds.bottom) ||
                                    isBetween(origBounds.bottom, origBounds.top, dragBounds.top);
                            if (origBounds.left == origBounds.right)
                                dragFlipX = dragBounds.right < origBounds.left;
                            else 
                                dragFlipX = isBetween(origBounds.left, origBounds.right, dragBounds.right) ||
                                    isBetween(origBounds.right, origBounds.left, dragBounds.left);
                        } else if (dragMode == 4)
                        {
                            // Only the target point follows the pointer; the corners stay where
                            // they are.
                            adjustTarget.x = x;
                            adjustTarget.y = y;
                        } else if (dragMode == 3)
                        {
                            // In text mode the body drag moves the text selection to the pointer
                            // shifted up by toScaledPixels(600), shows the cursor pointer and
                            // returns before any preview update.
                            if (textMode)
                            {
                                editor.selectRangeNoHint((int)event.getX(), 
                                    (int)(y - controller.getDrawingContext().toScaledPixels(600)));
                                editor.setCursorPointerVisible(true);
                                return true;
                            } else {
                                // The whole rotated rectangle moves by the pointer's offset from
                                // the down point, measured from origBounds so offsets do not add
                                // up across moves.
                                float deltaX = x - downX;
                                float deltaY = y - downY;
                                dragBounds.left = origBounds.left + deltaX;
                                dragBounds.top = origBounds.top + deltaY;
                                dragBounds.right = origBounds.right + deltaX;
                                dragBounds.bottom = origBounds.bottom + deltaY;
                            }
                        }
                        // Undoing the rotation about the dragged rectangle's center yields
                        // newBounds and pointerAdjust in unrotated view space, which drawGraphic
                        // and applyChanges expect; the center moves with the drag, so a resized
                        // shape turns about its new center.
                        float left = Math.min(dragBounds.left, dragBounds.right);
                        float top = Math.min(dragBounds.top, dragBounds.bottom);
                        float width = Math.abs(dragBounds.left - dragBounds.right);
                        float height = Math.abs(dragBounds.top - dragBounds.bottom);
                        pointBuffer[0] = dragBounds.left;
                        pointBuffer[1] = dragBounds.top;
                        pointBuffer[2] = dragBounds.right;
                        pointBuffer[3] = dragBounds.bottom;
                        pointBuffer[4] = adjustTarget.x;
                        pointBuffer[5] = adjustTarget.y;
                        fromViewMatrix.setRotate(-graphic.getRotation(), left + width / 2, top + height / 2);
                        fromViewMatrix.mapPoints(pointBuffer);
                        newBounds.left = pointBuffer[0];
                        newBounds.top = pointBuffer[1];
                        newBounds.right = pointBuffer[2];
                        newBounds.bottom = pointBuffer[3];
                        pointerAdjust.x = pointBuffer[4];
                        pointerAdjust.y = pointBuffer[5];
                        // Refilled from the new bounds so the preview drawn in onDraw matches the
                        // current drag.
                        rebuildPendingProps();
                        invalidate();
                    }
                    // Moves still inside the slop are consumed as well.
                    r = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragMode != 0)
                {
                    // Changes are applied only after a real drag and only when either the
                    // unrotated rectangle or the adjustment point differs.
                    boolean changeBounds = bounds.left != newBounds.left || 
                    bounds.top != newBounds.top || 
                    bounds.right != newBounds.right || 
                    bounds.bottom != newBounds.bottom;
                    boolean changeAdjust = adjustPoint != null && !pointerAdjust.equals(adjustPoint.x, adjustPoint.y);
                    if ((changeBounds || changeAdjust) && dragged)
                        applyChanges(null);
                    // The mode returns to 0 whether or not changes were applied, which also ends
                    // the preview.
                    dragMode = 0;
                }
                break;
        }
        return r;
    }

    /**
     * Reload the view from the view controller
     */
    public void refresh()
    {
        // Same as updateBounds: everything is recomputed from the current layout.
        updateBounds();
    }

    /**
     * Applies the changes shown in the view to the graphic.
     * @param outProps - if not <code>null</code>, the changed properties are
     * only stored into it instead of being applied to the document.
     */
    private void applyChanges(HashMap<Integer, Property> outProps)
    {
        // A text-mode body drag re-anchors the graphic at the cursor position instead of changing
        // geometry, and adds nothing to a preview map; with anchorPos 40 a cursor at 40 or 41
        // leaves the graphic in place.
        if (dragMode == 3 && textMode)
        {
            if (outProps != null)
                return;
            int textPos = controller.getCursorTextPos();
            if (textPos < anchorPos || textPos > anchorPos + 1)
            {
                GraphicElement ge = controller.getDocument().getGraphic(graphicId);
                controller.updateGraphic(ge, graphicId, anchorPos, textPos, null, false);
            }
            editor.finishGraphicMove();
            editor.hideCursorPointer();
            return;
        }
        // get the offsets of the new point position
        Integer offsetX = null, offsetY = null, width = null, height = null;
        // offsetX, offsetY, width and height stay null when unchanged; the type-4 path passes them
        // on as null, the other path writes a pair only when both members are set.
        int newAnchorPos = anchorPos;
        // Both rectangles are normalized, since flipped bounds hold swapped edges.
        float newLeft = Math.min(newBounds.left, newBounds.right);
        float newTop = Math.min(newBounds.top, newBounds.bottom);
        float newRight = Math.max(newBounds.left, newBounds.right);
        float newBottom = Math.max(newBounds.top, newBounds.bottom);
        float origLeft = Math.min(bounds.left, bounds.right);
        float origTop = Math.min(bounds.top, bounds.bottom);
        float origRight = Math.max(bounds.left, bounds.right);
        float origBottom = Math.max(bounds.top, bounds.bottom);
        // Converted to document coordinates so the line under the new top-left point can be looked
        // up.
        int iLeft = controller.viewToDocX((int)newLeft);
        int iTop = controller.viewToDocY((int)newTop);
        int iRight = controller.viewToDocX((int)newRight);
        int iBottom = controller.viewToDocY((int)newBottom);
        if (controller instanceof PageView)
        {
            // find the correct offset according to the top left point (in screen coordinates)
            PageView view = (PageView)controller;
            OffsetPoint offset = new OffsetPoint();
            // The line under the new top-left decides the anchor: if it starts after anchorPos the
            // anchor becomes its start plus one, and if the next line starts at or before
            // anchorPos it also becomes this line's start plus one; with a line starting at 120,
            // anchorPos 80 and text length 500 the new anchor is 121.
            int lineNo = view.getLineAt(iLeft, iTop, offset);
            // find if the anchor position is different
            int origAnchorPos = view.getPageLayout().getRow(lineNo).getTextPos(0);
            // Clamped to the last text index so the new anchor never reaches the text length.
            if (origAnchorPos > anchorPos)
                newAnchorPos = Math.min(origAnchorPos + 1,
                    controller.getTextDocument().getTextLength() - 1);
            else if (lineNo < view.getPageLayout().getRowCount() - 1)
                if (view.getPageLayout().getRow(lineNo + 1).getTextPos(0) <= anchorPos)
                    newAnchorPos = Math.min(origAnchorPos + 1,
                        controller.getTextDocument().getTextLength() - 1);
            // update the offsets if the top left point moved (not in text mode),
            // and always for shapes of type 4
            if ((newLeft != origLeft || newTop != origTop) && 
                !textMode ||
                graphic.getShape().getType() == 4)
            {
                // Each offset is the new document point minus a stored graphic value in pixels
                // (getRelativeY for x, getHorizontalAlign for y) and minus the line offset, then
                // converted back to document units; offsets are computed when the top-left moved
                // outside text mode, or for any type-4 shape.
                offsetX = (int)(iLeft - controller.getDrawingContext().toPixels(graphic.getRelativeY()) - offset._x);
                offsetY = (int)(iTop - controller.getDrawingContext().toPixels((graphic.getHorizontalAlign())) - offset._y);
                offsetX = controller.getDrawingContext().fromPixels(offsetX.intValue());
                offsetY = controller.getDrawingContext().fromPixels(offsetY.intValue());
            }
            // if we have a change in width and height, update size
            // (always for shapes of type 4)
            if (origRight - origLeft != newRight - newLeft ||
                    origBottom - origTop != newBottom - newTop ||
                    graphic.getShape().getType() == 4)
            {
                // scale the stored size, or take it from the view when it is zero
                if (graphic.getTopOffset() != 0.0)
                    width = (int)(graphic.getTopOffset() * ((newRight - newLeft) / 
                            (origRight - origLeft)));
                else    
                    width = controller.getDrawingContext().fromPixels(iRight - iLeft);
                // A non-zero stored extent is scaled by the ratio of new to old view size, e.g.
                // 2000 with a 100 px to 150 px drag gives 3000; a zero extent falls back to the
                // converted pixel distance; width is derived the same way from getTopOffset.
                if (graphic.getWidth() != 0.0)
                    height = (int)(graphic.getWidth() * ((newBottom - newTop) / 
                            (origBottom - origTop)));
                else
                    height = controller.getDrawingContext().fromPixels(iBottom - iTop);
            }
        } else {
            // Any other controller is expected to be a WebLayoutView; here only the size can
            // change, from converted pixel distances, while anchor and offsets stay as they are.
            assert (controller instanceof WebLayoutView);
            if (origRight - origLeft != newRight - newLeft ||
                    origBottom - origTop != newBottom - newTop)
            {
                // update coordinates
                width = controller.getDrawingContext().fromPixels(iRight - iLeft);
                height = controller.getDrawingContext().fromPixels(iBottom - iTop);
            }
        }
        // check for changes of adjustment points
        AdjustmentProperty adjs = null;
        // With an adjustment handle and stored adjustments, edited values go into a copied array
        // and a new AdjustmentProperty keeping the old empty mask, so the stored property object
        // is not modified.
        if (adjustHandle != null)
        {
            adjs = (AdjustmentProperty)graphic.getShape().getProperty(GraphicsProperties.adjustments);
            if (adjs != null)
            {
                int[] curAdjs = adjs.getAdjustments();
                int[] adjsArray = new int[curAdjs.length];
                for (int i = 0; i < adjsArray.length; i++)
                    adjsArray[i] = curAdjs[i];
                FormulaParam adjustX = adjustHandle.getX();
                FormulaParam adjustY = adjustHandle.getY();
                SizeProperty size = (SizeProperty)graphic.getShape().getProperty(GraphicsProperties.size);
                if (dragMode == 4)
                {
                    // Only a coordinate whose parameter type is 1 is written, at the index given
                    // by its value; the pointer's offset from the left edge goes through
                    // inverseMatrix to shape units and is mirrored inside the width when flipped.
                    if (pointerAdjust.x != adjustPoint.x && adjustX.getType().byteValue() == 1)
                    {
                        float offset = pointerAdjust.x - Math.min(bounds.left, bounds.right);
                        pointBuffer[0] = offset;
                        inverseMatrix.mapPoints(pointBuffer);
                        if (flippedX) 
                            pointBuffer[0] = size.getWidth() - pointBuffer[0]; 
                        adjsArray[adjustX.getValue().intValue()] = (int)pointBuffer[0];
                    }
                    if (pointerAdjust.y != adjustPoint.y && adjustY.getType().byteValue() == 1)
                    {
                        float offset = pointerAdjust.y - Math.min(bounds.top, bounds.bottom);
                        pointBuffer[1] = offset;
                        inverseMatrix.mapPoints(pointBuffer);
                        if (flippedY) 
                            pointBuffer[1] = size.getHeight() - pointBuffer[1]; 
                        adjsArray[adjustY.getValue().intValue()] = (int)pointBuffer[1];
                    }
                } else {
                    // Any drag other than the adjustment handle resets each type-1 adjustment
                    // coordinate to half the shape size, e.g. width 1000 gives 500.
                    if (adjustX.getType().byteValue() == 1)
                        adjsArray[adjustX.getValue().intValue()] = size.getWidth() / 2;
                    if (adjustY.getType().byteValue() == 1)
                        adjsArray[adjustY.getValue().intValue()] = size.getHeight() / 2;
                }
                adjs = new AdjustmentProperty(adjsArray, adjs.getEmptyMask());
            }
        }
        
        // apply changes to graphic(s)
        if (outProps == null)
        {
            // Without an output map the collected properties go to the document through
            // updateGraphic and the view's own state is updated.
            outProps = new HashMap<Integer, Property>();
            // update offsets or width and height
            if (graphic.getShape().getType() == 4)
                graphic.putBoundsProperties(offsetX, offsetY, width, height, outProps);
            else 
            {
                // Offsets are never written in text mode, and each pair only when both members
                // were computed.
                if (!textMode && offsetX != null && offsetY != null)
                    graphic.putOffsetProperties(offsetX, offsetY, outProps);
                if (width != null && height != null)
                    graphic.putSizeProperties(width, height, outProps);
            }
            // signal flips and resize
            outProps.put(ShapeStyleProperties.flipH, 
                BooleanProperty.valueOf(flippedX ^ dragFlipX));
            // Each new flip is the stored flip XOR the drag's crossing, so dragging a flipped
            // shape past its opposite edge unflips it.
            outProps.put(ShapeStyleProperties.flipV, 
                BooleanProperty.valueOf(flippedY ^ dragFlipY));
            if (dragResized)
                outProps.put(ShapeStyleProperties.scaleRatio, DoubleProperty.zero);
            // set adjustments properties
            if (adjs != null)
                outProps.put(GraphicsProperties.adjustments, adjs);
            if (outProps.size() != 0)
            {
                controller.updateGraphic(graphic, graphicId, anchorPos, newAnchorPos, outProps, false);
                // After the update a forward move stores newAnchorPos - 1, e.g. 121 becomes 120,
                // while a backward or unchanged anchor is stored as is.
                if (newAnchorPos > anchorPos)
                    anchorPos = newAnchorPos - 1;
                else
                    anchorPos = newAnchorPos;
            }
            // update bounds immediately so that it looks good,
            // the final effect will take longer to compute
            bounds.left = newBounds.left;
            bounds.top = newBounds.top;
            bounds.right = newBounds.right;
            bounds.bottom = newBounds.bottom;
        } else {
            // update offsets or width and height
            if (graphic.getShape().getType() == 4)
                graphic.putBoundsProperties(offsetX, offsetY, width, height, outProps);
            else
            {
                // Preview path: the same property rules as above fill the caller's map, without
                // touching the document, bounds or anchor.
                if (!textMode && offsetX != null && offsetY != null)
                    graphic.putOffsetProperties(offsetX, offsetY, outProps);
                if (width != null && height != null)
                    graphic.putSizeProperties(width, height, outProps);
            }
            // signal flips and resize
            outProps.put(ShapeStyleProperties.flipH, 
                BooleanProperty.valueOf(flippedX ^ dragFlipX));
            outProps.put(ShapeStyleProperties.flipV, 
                BooleanProperty.valueOf(flippedY ^ dragFlipY));
            if (dragResized)
                outProps.put(ShapeStyleProperties.scaleRatio, DoubleProperty.zero);
            // set adjustments properties
            if (adjs != null)
                outProps.put(GraphicsProperties.adjustments, adjs);
        }
    }

    /**
     * It returns the identifier of the graphic which is selected. 
     * @return the graphic id
     */
    public int getSelectedGraphicId()
    {
        return graphicId;
    }

    /**
     * Tests whether a value lies strictly between two bounds.
     * 
     * @param value
     * @param a
     * @param b
     * @return <code>true</code> if the value is inside the interval (<code>false</code> - otherwise)
     */
    boolean isBetween(float value, float a, float b)
    {
        // Strict on both sides, so a value equal to either bound is not between; the first
        // argument is the point being tested.
        return value > Math.min(a, b) && value < Math.max(a, b);
    }

    /**
     * Returns the graphic looked up in initialize, not the preview copy.
     */
    public VectorGraphic getGraphic()
    {
        return graphic;
    }

    /**
     * Only the top-left corner goes to the renderer; the rectangle's size is used just to find the
     * rotation center.
     */
    private void drawGraphic(VectorGraphic g, Canvas canvas, float left, float top, float right, float bottom)
    {
        int startX = (int)Math.min(left, right);
        int startY = (int)Math.min(top, bottom);
        int width = (int)Math.abs(left - right);
        int height = (int)Math.abs(top - bottom);
        // The canvas is saved before scaling to the zoom and rotating about the rectangle's center
        // by g's rotation, and restored afterwards so the handles drawn later in onDraw are not
        // transformed.
        canvas.save();
        canvasTransform.setCanvas(canvas);
        canvasTransform.setScale(controller.getZoomScale());
        canvasTransform.rotate(g.getRotation(), startX + width / 2, startY + height / 2);
        boxPainter.drawGraphicScaled(startX, startY, g, 0, canvasTransform, 1.0f, true);
        canvas.restore();
    }

    private void rebuildPendingProps()
    {
        // use dummy props for the drag picture
        pendingProps.clear();
        // Two numeric property ids are set to zero and none only when the shape has fill
        // properties; line width and fill color are cleared in every case.
        if ((ContainerProperty)graphic.getShape().findProperty(GraphicsProperties.fillProps, true, false) != null)
        {
            pendingProps.put(2024, IntProperty.zero);
            pendingProps.put(2000, VMLColorProperty.none);
        }
        pendingProps.put(GraphicsProperties.lineWidth, IntProperty.zero);
        pendingProps.put(GraphicsProperties.fillColor, VMLColorProperty.none);
        // With a non-null map applyChanges only collects the drag's geometry, flips and
        // adjustments into pendingProps and leaves the document unchanged.
        applyChanges(pendingProps);
    }
}
