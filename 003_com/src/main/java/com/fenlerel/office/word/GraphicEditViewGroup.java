/*
 * Keeps an edit frame on screen over one graphic of a word-processing document and writes the
 * user's moves, resizes and rotations back to the document model. attach hands setup the view
 * stored by setGraphicView. It then records the graphic's index and anchor text position, reads
 * its shape id and calls refresh, which places the frame from the model's layout. onFrameAdjust
 * converts an adjusted frame from view to model coordinates and collects the changed position,
 * size and rotation into a property map. It passes that map, with a possibly new anchor, to
 * updateGraphic. syncScroll keeps the frame over the graphic after the view's mapping changes, and
 * onTouchEvent lets a locked graphic be re-anchored by dragging the text cursor.
 */
package com.fenlerel.office.word;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fenlerel.office.powerpoint.RotatableResizableViewGroup;
import com.fenlerel.office.util.OffsetPoint;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.view.FlowView;
import com.fenlerel.office.word.view.View;
import com.fenlerel.office.word.view.pageView.PageView;
import com.fenlerel.office.word.view.pageView.LayoutModel;

import java.util.HashMap;

public class GraphicEditViewGroup extends RotatableResizableViewGroup
{
    
    /**
     * True when assertions are off for this class; the checks in onTopIconClick and onFrameAdjust
     * only throw when it is false.
     */
    static final boolean assertionsDisabled = !GraphicEditViewGroup.class.desiredAssertionStatus();
    protected View view;
    /**
     * Index of the edited graphic in the document model, used by every lookup through getGraphic.
     */
    protected int graphicIndex;
    /**
     * Text position the graphic is anchored at; onFrameAdjust replaces it after re-anchoring.
     */
    protected int anchorPosition;
    /**
     * layoutX and layoutY hold the frame origin in view coordinates as of the last refresh or
     * syncScroll; syncScroll scrolls by the change from them.
     */
    protected int layoutX;
    protected int layoutY;
    /**
     * hitX and hitY hold the graphic origin in model coordinates, as computed by
     * computeImagePosition.
     */
    protected int hitX;
    protected int hitY;
    /**
     * Shape id of a VectorGraphic, or -1 when the graphic is not vector or has no shape id
     * property.
     */
    protected int propertyValue;
    /**
     * True for wrap type 0 or any FlowView; onFrameAdjust then never moves the graphic, and drags
     * in certain hit zones move the text cursor instead.
     */
    protected boolean lockedPosition;
    protected GraphicEditView graphicView;
    /**
     * Bounds of the whole group, reused as the limit bounds on each refresh.
     */
    protected RectF viewBounds;
    /**
     * Frame in view coordinates as last derived from the model; onFrameAdjust compares the new
     * frame with it to tell moves and resizes apart.
     */
    protected RectF baseBounds;
    /**
     * Rotation last written to the model by onFrameAdjust.
     */
    protected float lastRotation;
    protected EditorActionHandler listener;
    protected WordEditorView editorView;
    
    public GraphicEditViewGroup(Context context)
    {
        super(context);
        viewBounds = new RectF();
        baseBounds = new RectF();
    }
    
    public GraphicEditViewGroup(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        viewBounds = new RectF();
        baseBounds = new RectF();
    }
    
    public GraphicEditViewGroup(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        viewBounds = new RectF();
        baseBounds = new RectF();
    }
    
    @Override
    public void refresh()
    {
        DrawingLayout drawinglayout = view.getDocumentModel().getGraphic(graphicIndex);
        OffsetPoint point = new OffsetPoint();
        // When the position cannot be computed, the frame is left as it was and nothing is
        // refreshed.
        if(view.computeImagePosition(drawinglayout, graphicIndex, anchorPosition, point, view.getCursorBox()))
        {
            hitX = point._x;
            hitY = point._y;
            // The model origin goes through the view's mapping, which is kept in layoutX and
            // layoutY for syncScroll.
            layoutX = view.modelXToView(hitX, 0, null);
            layoutY = view.modelYToView(hitY);
            // The graphic's size in document pixels (the view's unit converter is the layout's,
            // before the view's zoom), so the far corner maps through the same calls as the
            // origin.
            int i = (int)(view.getUnitConverter().emuToPixels(drawinglayout.getWidth()) * drawinglayout.getDrawScale());
            int j = (int)(view.getUnitConverter().emuToPixels(drawinglayout.getHeight()) * drawinglayout.getDrawScale());
            // Far corner in model coordinates, e.g. origin 100 with a scaled width of 50 gives 150
            // before mapping.
            int k = hitX + i;
            int l = hitY + j;
            baseBounds.left = layoutX;
            baseBounds.top = layoutY;
            baseBounds.right = view.modelXToView(k, 0, null);
            baseBounds.bottom = view.modelYToView(l);
            // Rotation is applied before the frame, and the limit bounds are taken from the group
            // size after applyFrame.
            setRotation(drawinglayout.getRotation());
            applyFrame(baseBounds);
            viewBounds.set(0.0F, 0.0F, getWidth(), getHeight());
            setLimitBounds(viewBounds);
            super.refresh();
        }
    }
    
    @Override
    protected void onLeftIconClick()
    {
        super.onLeftIconClick();
        // Calls updateGraphic with the graphic as stored, with no new anchor and no property map.
        view.updateGraphic(view.getDocumentModel().getGraphic(graphicIndex), graphicIndex, anchorPosition, null, null, false);
    }
    
    @Override
    protected void onTopIconClick()
    {
        super.onTopIconClick();
        if(!assertionsDisabled && propertyValue == -1)
            throw new AssertionError();
        // Only a vector graphic with a shape id gets a dialog, for the element found by that id,
        // and only when a listener is set.
        if(propertyValue != -1 && listener != null)
            listener.showDialogForElement(view.findElementByShapeId(propertyValue));
    }
    
    public void syncScroll()
    {
        // Example: if the origin now maps to y 250 and layoutY was 300, the group scrolls by -50,
        // and the new origin is stored so the next call applies only the change since this one.
        int i = view.modelXToView(hitX, 0, null);
        int j = view.modelYToView(hitY);
        scrollBy(i - layoutX, j - layoutY);
        layoutY = j;
        layoutX = i;
        super.refresh();
    }
    
    public GraphicEditView getGraphicView()
    {
        return graphicView;
    }
    
    public int getGraphicIndex()
    {
        return graphicIndex;
    }
    
    public void attach(Context context, WordEditorView wordEditorView, EditorActionHandler actionHandler, View view, int index, int position)
    {
        // Passes the view stored by setGraphicView, so setGraphicView is called before attach.
        super.setup(context, graphicView, null, null);
        editorView = wordEditorView;
        listener = actionHandler;
        this.view = view;
        graphicIndex = index;
        anchorPosition = position;
        // Reset so that a non-vector graphic keeps no shape id from a previous attach.
        propertyValue = -1;
        DrawingLayout drawinglayout = this.view.getDocumentModel().getGraphic(graphicIndex);
        if(drawinglayout instanceof VectorGraphic)
        {
            IntProperty property = (IntProperty)((VectorGraphic)drawinglayout).getProperties().getProperty(GraphicsProperties.shapeId);
            propertyValue = property != null ? property.getValue() : -1;
        }
        // Worked out before refresh, because onFrameAdjust and onTouchEvent read it.
        lockedPosition = this.view.getDocumentModel().getGraphic(graphicIndex).getWrapType() == 0 || this.view instanceof FlowView;
        refresh();
    }
    
    public void setGraphicView(GraphicEditView graphiceditview)
    {
        graphicView = graphiceditview;
        addView(graphicView);
    }
    
    /**
     * Converts the frame corners to model coordinates and finds which properties changed. Those
     * changes are written in one updateGraphic call, with an anchor that can move to the page the
     * frame now lies on.
     */
    @Override
    @SuppressLint("UseSparseArrays")
    protected void onFrameAdjust(RectF rectf)
    {
        Integer newHeight = null;
        super.onFrameAdjust(rectf);
        DrawingLayout drawinglayout = view.getDocumentModel().getGraphic(graphicIndex);
        int anchor = anchorPosition;
        int left = view.viewXToModel((int)rectf.left);
        int top = view.viewYToModel((int)rectf.top);
        int right = view.viewXToModel((int)rectf.right);
        int bottom = view.viewYToModel((int)rectf.bottom);
        Integer newX;
        Integer newY;
        Integer newWidth;
        if(view instanceof PageView)
        {
            PageView pageview = (PageView)view;
            OffsetPoint point = new OffsetPoint();
            // findPageAt fills point with the origin that is subtracted from the frame position
            // below.
            int pageNumber = pageview.findPageAt(left, top, point);
            int pageStart = pageview.getPages().getSection(pageNumber).startPos;
            // If the page under the frame starts after the anchor, the anchor moves just past that
            // page's start, capped at the last text position; e.g. a page start of 500 in a
            // 2000-long text gives 501.
            if(pageStart > anchorPosition)
                anchor = Math.min(pageStart + 1, view.getTextDocument().getLength() - 1);
            else
            if(pageNumber < pageview.getPages().getSectionCount() - 1)
            {
                LayoutModel rootdocumentlayout = pageview.getPages();
                int nextPage = pageNumber + 1;
                // The anchor also moves onto this page when the next page already starts at or
                // before it.
                if(rootdocumentlayout.getSection(nextPage).startPos <= anchorPosition)
                    anchor = Math.min(pageStart + 1, view.getTextDocument().getLength() - 1);
            }
            // Position stays null when the top-left corner did not move or when the position is
            // locked.
            if(rectf.left == baseBounds.left && rectf.top == baseBounds.top || lockedPosition)
            {
                newY = null;
                newX = null;
            } else
            {
                // The offset is taken relative to the page: the frame left, less the graphic's own
                // offset in pixels, less the page origin. It is then converted back through
                // pixelsToEmu.
                Integer offsetX = (int)(left - view.getUnitConverter().emuToPixels(drawinglayout.getOffsetX()) - point._x);
                Integer offsetY = (int)(top - view.getUnitConverter().emuToPixels(drawinglayout.getOffsetY()) - point._y);
                newX = view.getUnitConverter().pixelsToEmu(offsetX.intValue());
                newY = view.getUnitConverter().pixelsToEmu(offsetY.intValue());
            }
            // Size stays null when the frame's width and height are unchanged.
            if(rectf.width() == baseBounds.width() && rectf.height() == baseBounds.height())
            {
                newWidth = null;
            } else
            {
                Integer width = right - left;
                Integer height = bottom - top;
                // The scale is the new pixel size over the graphic's unscaled pixel size, applied
                // to its stored size; e.g. a 200-pixel frame over a 100-pixel graphic doubles the
                // width.
                float scaleX = width.intValue() / view.getUnitConverter().emuToPixels(drawinglayout.getWidth());
                float scaleY = height.intValue() / view.getUnitConverter().emuToPixels(drawinglayout.getHeight());
                newWidth = (int)(scaleX * drawinglayout.getWidth());
                newHeight = (int)(drawinglayout.getHeight() * scaleY);
            }
        } else
        {
            // Only a FlowView is expected here; position never changes, and the scale is taken
            // against the draw-scaled size.
            if(!assertionsDisabled && !(view instanceof FlowView))
                throw new AssertionError();
            if(rectf.width() == baseBounds.width() && rectf.height() == baseBounds.height())
            {
                newWidth = null;
                newX = null;
                newY = null;
            } else
            {
                Integer width = right - left;
                Integer height = bottom - top;
                float scaleX = width.intValue() / (view.getUnitConverter().emuToPixels(drawinglayout.getWidth()) * drawinglayout.getDrawScale());
                float scaleY = height.intValue() / (view.getUnitConverter().emuToPixels(drawinglayout.getHeight()) * drawinglayout.getDrawScale());
                newWidth = (int)(scaleX * drawinglayout.getWidth());
                newHeight = (int)(drawinglayout.getHeight() * scaleY);
                newX = null;
                newY = null;
            }
        }
        // Collects only the changed properties; an empty map means nothing is written and
        // anchorPosition stays put.
        HashMap<Integer, Property> hashmap = new HashMap<>();
        if(!lockedPosition && newX != null && newY != null)
            drawinglayout.setPosition(newX.intValue(), newY.intValue(), hashmap);
        if(newWidth != null && newHeight != null)
            drawinglayout.setSize(newWidth.intValue(), newHeight.intValue(), hashmap);
        // The frame's rotation is written only when it differs from the model's.
        if(getRotation() != drawinglayout.getRotation())
        {
            lastRotation = getRotation();
            drawinglayout.setRotation(getRotation(), hashmap);
        }
        if(hashmap.size() != 0)
        {
            // Passes the old anchorPosition together with the chosen anchor so that the graphic
            // can be re-anchored.
            view.updateGraphic(drawinglayout, graphicIndex, anchorPosition, Integer.valueOf(anchor), hashmap, false);
            // anchorPosition follows the new anchor; an anchor after the old one is stored one lower,
            // offsetting the +1 used when it was chosen.
            if(anchor > anchorPosition)
                anchorPosition = anchor - 1;
            else
                anchorPosition = anchor;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
        // Rotation handling gets the event first; only when it declines does the cursor-drag check
        // run.
        boolean handled = handleRotateTouch(motionevent);
        if(!handled)
        {
            boolean dragCursor;
            // Cursor dragging applies only while tracking a locked graphic in hit zone 1, 2, 4, 8
            // or 512. The event still reaches the base class afterwards.
            if(!tracking || !lockedPosition || hitMode != 1 && hitMode != 4 && hitMode != 2 && hitMode != 8 && hitMode != 512)
                dragCursor = false;
            else
                dragCursor = true;
            if(dragCursor)
            {
                int cursor;
                switch(motionevent.getAction())
                {
                default:
                    break;

                // The cursor goes 600 units, converted to screen pixels, above
                // the finger.
                case MotionEvent.ACTION_MOVE:
                    int x = (int)motionevent.getX();
                    int y = (int)((int)motionevent.getY() - view.getUnitConverter().tenthsToPixels(600));
                    // Moves the editor cursor to the text position at the offset point and sets
                    // the caret state on.
                    editorView.moveCursorTo(view.getCursorAt(x, y)._textPos);
                    editorView.setCaretState(true);
                    break;

                // The graphic is re-anchored at the cursor only if the cursor left
                // the range anchorPosition to anchorPosition + 1.
                case MotionEvent.ACTION_UP:
                    cursor = view.getCursorPosition();
                    if(cursor < anchorPosition || cursor > anchorPosition + 1)
                    {
                        DrawingLayout drawinglayout = view.getDocumentModel().getGraphic(graphicIndex);
                        // Re-anchors at the cursor with no property changes.
                        view.updateGraphic(drawinglayout, graphicIndex, anchorPosition, Integer.valueOf(cursor), null, false);
                    }
                    // Sets the caret state off again and redraws the cursor.
                    editorView.setCaretState(false);
                    view.invalidateCursor();
                    break;
                }
            }
            handled = super.onTouchEvent(motionevent);
        }
        return handled;
    }
    
    @Override
    protected int getHitZone(float x, float y)
    {
        int zone = super.getHitZone(x, y);
        // A point inside innerBounds that the base class reports as zone 0 becomes zone 512, so
        // the interior counts for the cursor drag in onTouchEvent.
        if(zone == 0 && innerBounds.contains(x, y))
            zone = 512;
        return zone;
    }

}
