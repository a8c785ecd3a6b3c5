/*
 * Provides the resizable and rotatable selection frame for one graphic in a document view, with a
 * GraphicEditView hosted inside it. initView stores the controller and ids, reads the text-box
 * index and decides whether the graphic floats, then calls refreshLayout to place the frame at the
 * controller's location for the graphic. Frame edits come back through onBoundsChanged, which
 * converts pixel bounds to document units, gathers property markup, applies it with
 * controller.updateGraphic and moves textPosition to follow the anchor. For floating graphics,
 * dragging the body or certain handles moves the text cursor, and releasing reanchors the graphic
 * at the cursor.
 */
package com.fenlerel.office.word;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.fenlerel.office.ui.ResizableFrameView;
import com.fenlerel.office.util.IntPoint;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.view.BaseLayoutView;
import com.fenlerel.office.word.view.WebLayoutView;
import com.fenlerel.office.word.view.pageView.PageView;

import java.util.HashMap;

public class GraphicSelectionView extends ResizableFrameView
{
    protected float savedRotation;
    protected RectF viewBounds = new RectF();
    protected RectF graphicBounds = new RectF();
    /**
     * pointX and pointY are the anchor in layout coordinates and startX and startY its last
     * on-screen position; vectorGraphicId is the text-box element index, or -1 when there is none.
     */
    protected int graphicId, textPosition, startX, startY, pointX, pointY, vectorGraphicId;
    protected boolean isFloating;
    protected WordEditorView editorView;
    protected GraphicEditView graphicEditView;
    protected WordEditorActions editorCallback;
    protected BaseLayoutView controller;

    public GraphicSelectionView(Context context){
        super(context);
    }

    public void initView(Context context, WordEditorView editorView, WordEditorActions callBack, BaseLayoutView controller,
                         int graphicId, int textPosition)
    {
        super.init(context, graphicEditView, null, null);

        this.editorView = editorView;
        editorCallback = callBack;
        this.controller = controller;
        this.graphicId = graphicId;
        this.textPosition = textPosition;

        vectorGraphicId = -1;

        GraphicElement graphic = this.controller.getDocument().getGraphic(this.graphicId);

        if (graphic instanceof VectorGraphic){
            IntProperty zIndexProp = (IntProperty) ((VectorGraphic)graphic).
                    getProperties().getProperty(GraphicsProperties.relativeHeight);
            // A missing relativeHeight property leaves -1, which onEditRequested treats as having
            // no text box.
            vectorGraphicId = zIndexProp != null ? zIndexProp.getValue() : -1;
        }

        // Wrap type 0, or any web layout, marks the graphic as floating; only floating graphics
        // are dragged through the cursor, and only non-floating ones get a position written in
        // onBoundsChanged.
        isFloating = this.controller.getDocument().getGraphic(graphicId).getWrapType() == 0 || this.controller instanceof WebLayoutView;

        refreshLayout();
    }

    @Override
    public void refreshLayout(){

        GraphicElement graphic = controller.getDocument().getGraphic(graphicId);
        BaseLayoutView controller1 = controller;
        IntPoint point = new IntPoint();

        // When the controller cannot locate the graphic within its view bounds, the frame keeps
        // its previous layout.
        if (!controller1.getGraphicLocation(graphic, graphicId, textPosition, point, controller1.getViewBounds()))
            return;

        pointX = point._x;
        pointY = point._y;

        // mapX and mapY turn layout coordinates into screen pixels; the far corner is the anchor
        // plus the scaled pixel size converted back to layout units, so a 100-pixel-wide graphic
        // at scale 1.5 gives a 150-pixel frame.
        startX = controller1.mapX(pointX, 0, null);
        startY = controller1.mapY(pointY);

        int width = (int)(controller1.getUnitConverter().unitsToPixels(graphic.getBoundsWidth()) * graphic.getScale());
        int height = (int)(controller1.getUnitConverter().unitsToPixels(graphic.getBoundsHeight()) * graphic.getScale());

        int endX = pointX + controller1.toLayoutX(width);
        int endY = pointY + controller1.toLayoutY(height);

        graphicBounds.left = startX;
        graphicBounds.top = startY;

        graphicBounds.right = controller1.mapX(endX, textPosition, null);
        graphicBounds.bottom = controller1.mapY(endY);

        setRotation(graphic.getRotation());

        setCurrentSize(graphicBounds);

        // The frame may move anywhere within this view's whole area.
        viewBounds.set(0, 0, getWidth(), getHeight());

        setMaxLimits(viewBounds);

        super.refreshLayout();

    }

    /**
     * Re-maps the stored anchor after scrolling and scrolls by the difference; an anchor that was
     * at x 120 and now maps to 80 scrolls by -40, and 80 becomes the new startX.
     */
    public void syncScrollPosition()
    {
        int x1 = controller.mapX(pointX, 0, null);
        int y1 = controller.mapY(pointY);
        scrollBy(x1 - startX, y1 - startY);

        startY = y1;
        startX = x1;
        super.refreshLayout();
    }

    @Override
    protected void onDeleteRequested()
    {
        super.onDeleteRequested();

        GraphicElement graphic = controller.getDocument().getGraphic(graphicId);
        // Uses the same updateGraphic call with null position and null markup as the Delete menu
        // action.
        controller.updateGraphic(graphic, graphicId, textPosition, null, null, false);
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected void onBoundsChanged(RectF bounds)
    {
        super.onBoundsChanged(bounds);

        GraphicElement graphic = controller.getDocument().getGraphic(graphicId);

        // newPos starts at the current anchor and changes only in page layout, when the frame
        // lands on a page that does not hold that anchor.
        int newPos = textPosition;

        int x1, y1, x2, y2;
        x1 = (int)controller.toTextX((int)bounds.left);
        y1 = (int)controller.toTextY((int)bounds.top);
        x2 = (int)controller.toTextX((int)bounds.right);
        y2 = (int)controller.toTextY((int)bounds.bottom);
        float scaleX, scaleY;

        Integer graphicLoc = null;
        Integer size = null;
        Integer height = null;
        Integer position = null;


        if (controller instanceof PageView)
        {
            PageView pageView = (PageView) controller;
            IntPoint offset = new IntPoint();
            // findPageAt returns the page under the new top-left corner and fills offset, which is
            // subtracted from that corner below.
            int pageIndex = pageView.findPageAt(x1, y1, offset);

            int firstPos = pageView.getPageLayout().getRow(pageIndex).getFirstTextPos(0);

            // When the anchor lies before the target page's first text position, or at or after
            // the next page's first position, newPos becomes that first position plus one, clamped
            // to the last text index; first 500 with anchor 120 gives 501.
            if (firstPos > textPosition)
            {
                newPos = Math.min(firstPos + 1,controller.getDocumentText().getTextLength() - 1);
            }else if (pageIndex < pageView.getPageLayout().getRowCount() -1
                    && pageView.getPageLayout().getRow(pageIndex + 1).getFirstTextPos(0) <= textPosition)
            {
                newPos = Math.min(firstPos + 1,controller.getDocumentText().getTextLength() - 1);
            }

            if (bounds.left != graphicBounds.left ||
                    bounds.top != graphicBounds.top)
            {
                if (!isFloating)
                {
                    // For inline graphics the move is stored as the new corner minus the graphic's
                    // own left and top in pixels, minus the page offset, and is then converted to
                    // units.
                    position = (int)(x1 - controller.getUnitConverter().unitsToPixels(graphic.getBoundsLeft()) - offset._x);
                    graphicLoc = (int)(y1 - controller.getUnitConverter().unitsToPixels(graphic.getBoundsTop()) - offset._y);

                    position = controller.getUnitConverter().pixelsToUnits(position);
                    graphicLoc = controller.getUnitConverter().pixelsToUnits(graphicLoc);
                }
            }

            if (bounds.width() != graphicBounds.width() ||
                    bounds.height() != graphicBounds.height())
            {
                // The new size scales the document size by the pixel ratio; a 200-pixel width
                // dragged to 300 gives scaleX 1.5, so size width 4000 becomes 6000. This branch
                // includes getScale() in the divisor, like the web-layout branch.
                scaleX = (x2 - x1) / (controller.getUnitConverter().unitsToPixels(graphic.getBoundsWidth()) * graphic.getScale());
                scaleY = (y2 - y1) / (controller.getUnitConverter().unitsToPixels(graphic.getBoundsHeight()) * graphic.getScale());
                size = (int)(graphic.getSizeWidth() * scaleX);
                height = (int)(graphic.getSizeHeight() * scaleY);
            }
        }
        else
        {
            assert controller instanceof WebLayoutView;

            if (bounds.width() != graphicBounds.width() ||
                    bounds.height() != graphicBounds.height())
            {
                scaleX = (x2 - x1)/ (controller.getUnitConverter().unitsToPixels(graphic.getBoundsWidth()) * graphic.getScale());
                scaleY = (y2 - y1)/ (controller.getUnitConverter().unitsToPixels(graphic.getBoundsHeight()) * graphic.getScale());

                size = (int)(graphic.getSizeWidth() * scaleX);
                height = (int)(graphic.getSizeHeight() * scaleY);
            }
        }

        HashMap<Integer, Property> markUpHash = new HashMap<Integer, Property>();
        // Markup is collected from the position, size and rotation changes, and setPosition runs
        // only for non-floating graphics.
        if (!isFloating && position != null && graphicLoc != null)
            graphic.setPosition(position, graphicLoc, markUpHash);
        if (size != null && height != null)
            graphic.setSize(size, height, markUpHash);

        if (getRotation() != graphic.getRotation()){
            savedRotation = getRotation();
            graphic.setRotation(getRotation(), markUpHash);
        }

        // Nothing is written when no property changed; otherwise a forward move sets textPosition
        // to newPos - 1, so 120 moved to 501 becomes 500, and any other move sets it to newPos.
        if (markUpHash.size() != 0) {
            controller.updateGraphic(graphic, graphicId, textPosition, newPos, markUpHash, false);

            if (newPos > textPosition)
                textPosition = newPos - 1;
            else
                textPosition = newPos;
        }
    }

    @Override
    protected int hitTest(float x, float y)
    {
        int dir = super.hitTest(x, y);

        // A touch inside the frame that hits no handle is reported as 512, the body code that
        // onTouchEvent accepts for dragging.
        if (dir == 0 && frameRect.contains(x, y))
            return 512;
        else return dir;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // handleGesture sees the event before any drag handling.
        if (handleGesture(event))
            return true;

        if (isTracking
                && isFloating
                &&
                (activeHandle == 1 || activeHandle == 4 || activeHandle == 2 ||
                        activeHandle == 8 || activeHandle == 512))
        {

            switch (event.getAction())
            {
                case MotionEvent.ACTION_UP :
                {
                    // On release the graphic is reanchored at the cursor unless the cursor is at
                    // textPosition or textPosition + 1.
                    int newPosition = controller.getCursorTextPos();
                    if (newPosition < textPosition ||
                            newPosition > textPosition + 1)
                    {
                        GraphicElement graphic = controller.getDocument().getGraphic(graphicId);
                        controller.updateGraphic(graphic, graphicId, textPosition, newPosition, null, false);
                    }

                    editorView.finishSelection();
                    editorView.hideCursorPointer();
                    break;
                }
                case MotionEvent.ACTION_MOVE :
                {
                    // The layout is unlocked only while the cursor moves to the touch point,
                    // raised by tenthsToPixels(600), and is locked again afterwards.
                    editorView.controller.setLayoutLocked(false);
                    editorView.selectRangeNoHint((int)event.getX(), (int)((int)event.getY() - controller.getUnitConverter().tenthsToPixels(600)));
                    editorView.setCursorPointerVisible(true);
                    editorView.invalidateCursor();
                    editorView.controller.setLayoutLocked(true);
                    // Move events are consumed here, so the base class does not also get them
                    // during a drag.
                    return true;
                }
                default :
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onEditRequested()
    {
        super.onEditRequested();

        assert vectorGraphicId != -1;

        // Nothing starts when there is no text-box index or no callback.
        if (vectorGraphicId != -1 && editorCallback != null)
        {
            editorCallback.startTextEditing(
                    controller.getGraphicElement(vectorGraphicId));
        }
    }

    public void setGraphicEditView(GraphicEditView graphicEditView)
    {
        this.graphicEditView = graphicEditView;

        // Each call adds the given view as another child of the frame.
        addView(graphicEditView);
    }

    public GraphicEditView getGraphicEditView() {
        return this.graphicEditView;
    }

    public int getSelectedGraphicId() {
        return graphicId;
    }
}
