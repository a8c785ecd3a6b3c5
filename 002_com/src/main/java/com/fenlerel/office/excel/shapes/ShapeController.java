/*
 * Manages a sheet's floating shapes: it draws them over the table view and turns touch gestures on
 * one selected shape into move, resize and rotate edits. A tap picks the topmost shape under the
 * finger into activeShape, through selectAtTouch or onTouchEventTap. onTouchEvent then calls
 * detectHandleHit, which sets touchMode, and on MOVE and UP it tries moveShape, resizeShape and
 * rotateShape in that order, each acting only in its own mode. Each gesture is wrapped by
 * startTransform and finishTransform, which put before and after snapshots into a
 * ShapeTransformCommand run by the table view. Scratch fields such as shapeBounds, anchors, edge
 * flags and drag offsets carry state between these calls. attach must run first, because it sizes
 * the handles and loads their drawables.
 */
package com.fenlerel.office.excel.shapes;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.commands.ShapeTransformCommand;
import com.fenlerel.office.excel.pdf.PdfCanvas;
import com.fenlerel.office.excel.tableView.CellBounds;
import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.tempFiles.TempFileManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.comment.n;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class ShapeController {

    /**
     * Top-level shapes in paint order: index 0 is drawn first, and selectShapeAt searches from the
     * end, so later entries win hit tests. The list stays null until the first addShape or
     * insertShape.
     */
    protected ArrayList<CellShape> shapes = null;
    /**
     * Second list, kept apart from shapes. getItemCount, refresh and removeElement use it, but the
     * drawing and hit-testing methods here walk only shapes.
     */
    protected ArrayList<DrawingShape> elements = null;

    /**
     * The selected shape that every touch edit targets. While it is null, onTouchEvent returns
     * false at once so the table can handle the touch.
     */
    protected CellShape activeShape = null;
    /**
     * Position of activeShape in shapes, or -1. It is handed to the transform command so the edit
     * can find the shape again.
     */
    protected int activeShapeIndex = -1;

    /**
     * Screen point where the current move started. moveShape offsets the shape by the finger's
     * distance from it, and ACTION_UP resets it to 0.
     */
    protected int downX = 0;
    protected int downY = 0;

    /**
     * Scratch rectangle that fillBounds refills at the start of each hit test, rotation or resize
     * step. Its contents are only valid right after that call.
     */
    protected Rect shapeBounds = new Rect();
    protected Rect scratchRect = new Rect();
    /**
     * Reused by drawRotationLabel to measure label text without allocating.
     */
    protected Rect textBounds = new Rect();

    /**
     * Set in attach to handleMargin plus rotateHandleSize.
     */
    protected int handleRange = 0;
    /**
     * Half-width of the grab band on each side of an edge. It is also the gap between the frame
     * corner and the rotation handle square.
     */
    protected int handleMargin = 0;
    /**
     * Side length of the square hot area for the rotation handle, placed above and to the right of
     * the frame.
     */
    protected int rotateHandleSize = 0;
    protected int handleTextSize = 0;
    /**
     * Largest finger movement in pixels, on either axis, that still keeps a pending long press
     * alive. It stays 10 until attach rescales it.
     */
    protected int touchSlop = 10;

    /**
     * Flag value 1 is Paint.ANTI_ALIAS_FLAG. fillPaint is shared by the selection frame and the
     * rotation label, so each drawer sets style and color before use.
     */
    protected Paint fillPaint = new Paint(1);
    protected TextPaint textPaint = new TextPaint(1);

    /**
     * Gesture mode: -1 means no hit, 0 move, 1 resize and 2 rotate. moveShape, resizeShape and
     * rotateShape each act only in their own mode.
     */
    protected int touchMode = 0;
    
    /**
     * Sides being dragged during a resize. A corner handle sets two flags, one horizontal and one
     * vertical.
     */
    private boolean edgeLeft = false;
    private boolean edgeRight = false;
    private boolean edgeTop = false;
    private boolean edgeBottom = false;

    /**
     * Coordinates of the edges that stay fixed during a resize, opposite the dragged sides. They
     * are in the same screen-plus-scroll frame as fillBounds output.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    
    /**
     * Touch angle at gesture start minus the shape's rotation, in radians within 0 to 2π.
     * rotateShape subtracts it from the live touch angle, so the shape turns by the finger's
     * change in angle and does not jump.
     */
    private double rotationAngle = 0.0;
    /**
     * Scratch point for the rotate and inverse-rotate steps in resizeShape.
     */
    private PointF tempPoint = new PointF();
    /**
     * Sub-pixel remainder left after a rotated resize truncates corner positions to ints. It is
     * carried into the next step so small errors don't build up; reset on each ACTION_DOWN.
     */
    private float dragOffsetX = 0.0f;
    private float dragOffsetY = 0.0f;
    
    /**
     * Undo command for the gesture in progress. It is non-null only between startTransform and
     * finishTransform, which also blocks a second capture inside one gesture.
     */
    private ShapeTransformCommand transformCommand = null;
    
    /**
     * Created once in attach, and only when a temp file manager is given. drawShapes starts it
     * after each paint pass.
     */
    private ImageLoadQueue imageLoader = null;
    
    /**
     * Weak references, so the controller does not keep the view or activity alive. Each is set
     * only on the first non-null attach.
     */
    private WeakReference<TableView> tableViewRef = null;
    private WeakReference<Activity> activityRef = null;    
    private Drawable resizeDrawable = null;
    private Drawable rotateDrawable = null;
    private Drawable spareDrawable = null;
    /**
     * Reused bounds for every handle drawable. It is allocated in loadHandleDrawables alongside
     * the drawables, so it exists whenever drawSelectionFrame gets past its null checks.
     */
    private Rect handleBounds = null;
    
    private ShapeChangeListener changeListener = null;
    private ShapeSelectionListener selectionListener = null;
    
    /**
     * Uptime in milliseconds of the last press that landed on the shape, or of a selecting tap.
     * ACTION_DOWN compares against it for double taps, and ACTION_UP for press length.
     */
    private long lastTapTime = 0;
    private boolean doubleTap = false;
    
    /**
     * Pending long-press timer, or null. It is cancelled by any resize or rotate, by lifting, or
     * by moving beyond touchSlop.
     */
    private Timer longPressTimer = null;
    
    protected boolean locked = false;
    
    public interface ShapeChangeListener {
        /**
         * Called when the active shape is double-tapped.
         */
        void onShapeChanged(DrawingShape shape);
    }
    
    public interface ShapeSelectionListener {
        /**
         * Called when shape is selected.
         */
        void onShapeSelected(DrawingShape shape);
    }

    /**
     * Mutable out-parameter, so the recursive chart search can report the element it reached
     * alongside its boolean result.
     */
    protected static class ElementHolder {
        protected DrawingShape foundElement = null;
    }
    
    ////////////////////////////////////////////////////////
    
    public void setChangeListener(ShapeChangeListener p_listener) {
        // Only one listener is held; setting another replaces it, and null turns off the
        // double-tap notification sent on ACTION_UP.
        changeListener = p_listener;
    }

    /**
     * Adds p_shape to the end of the shapes list.
     *
     * @param p_shape The shape to add.
     */
    public void addShape(CellShape p_shape) {
        // Any Throwable from creating the list or adding is swallowed, so a failed add leaves the
        // list as it was without telling the caller.
        try {
            if (null == shapes) {
                shapes = new ArrayList<CellShape>();
            }
            shapes.add(p_shape);
        } catch (Throwable e) {
        }
    }

    /**
     * Inserts p_shape to the list at specified index.
     *
     * @param p_index The index in shapes.
     * @param p_shape The shape to be inserted.
     */
    public void insertShape(int p_index, CellShape p_shape) {
        // ArrayList.add throws IndexOutOfBoundsException when p_index is below 0 or above the
        // size. That is swallowed here, so a bad index means the shape is simply not inserted.
        try {
            if (null == shapes) {
                shapes = new ArrayList<CellShape>();
            }
            shapes.add(p_index, p_shape);
        } catch (Throwable e) {
        }
    }

    /**
     * Counts only top-level entries of shapes; getItemCount also counts nested shapes and
     * elements.
     */
    public int getShapeCount() {
        return shapes == null ? 0 : shapes.size();
    }
    
    /**
     * Removes shape from shapes or elements list.
     *
     *
     * @param p_shape The shape/element to remove.
     */
    public void removeItem(DrawingShape p_shape) {
        // Selection is cleared before the search, whether or not p_shape is found, so a removed
        // shape can never stay active and receive touch edits.
        if (null != p_shape) {
            
            clearSelection();
            
            if (p_shape instanceof CellShape) {
                removeShape((CellShape) p_shape);
            } else {
                removeElement(p_shape);                
            }
        }
    }

    /**
     * Removes shape from shapes list.
     *
     * @param p_shape The shape to remove.
     */
    private void removeShape(CellShape p_shape) {
        
        // Matches by identity (==), not equals, and removes only the first occurrence.
        if ((null == shapes) || (0 == shapes.size())) {
            return;
        }
        
        int count = shapes.size();
        for (int i = 0; i < count; ++i) {
            CellShape s = shapes.get(i);
            if (s == p_shape) {
                shapes.remove(i);
                return;
            }
        }
    }
    
    /**
     * Removes shape from elements list.
     * 
     * @param p_element The element to remove.
     */
    private void removeElement(DrawingShape p_element) {
        // Same identity-based, first-match removal as removeShape, applied to elements.
        if ((null == elements) || (0 == elements.size())) {
            return;            
        }
        
        int count = elements.size();
        for (int i = 0; i < count; ++i) {
            DrawingShape s = elements.get(i);
            if (s == p_element) {
                elements.remove(i);
                return;
            }
        }        
    }
    
    /**
     * Removes a shape from list.
     * 
     * @param p_index Shape's index in shapes list.
     */
    public void removeShapeAt(int p_index) {
        // An out-of-range index changes nothing and keeps the selection. Otherwise the selection
        // is cleared after removal, because later indexes shift and activeShapeIndex would be
        // stale.
        if ((null != shapes) && (0 != shapes.size()) && (p_index < shapes.size()) && (p_index >= 0)) {
            shapes.remove(p_index);
            clearSelection();
        }
    }
    
    /**
     * Returns null for a null list or an index outside 0 to size-1, instead of throwing.
     */
    public CellShape getShape(int p_index) {
        CellShape ret = null;
        if (null != shapes) {
            if ((p_index < shapes.size()) && (p_index >= 0)) {
                ret = shapes.get(p_index);
            }
        }
        
        return ret;
    }

    /**
     * Identity search over top-level shapes only. A shape nested inside a group returns -1.
     */
    public int indexOfShape(CellShape p_shape) {
        if (p_shape == null) {
            return -1;
        } else if (shapes != null) {
            int size = shapes.size();
            CellShape shape = null;            
            for (int i = 0; i < size; ++i) {
                shape = shapes.get(i);
                if (shape == p_shape) {
                    return i;
                }
            }
        }
        
        return -1;
    }

    /**
     * A direct top-level match is replaced in place; otherwise each shape's replaceChild is tried
     * in list order. The first success returns true, and only one replacement is made.
     */
    public boolean replaceShape(final CellShape target, final CellShape replacer) {
        boolean replaced = false;
        if ((shapes == null) || (shapes.size() == 0)) {
            replaced = false;
        } else {
            final int max = shapes.size();
            for (int index = 0; index < max; ++index) {
                CellShape shape = shapes.get(index);
                if (shape != null) {
                    if (shape == target) {
                        shapes.set(index, replacer);
                        return true;
                    } else if (shape.replaceChild(target, replacer) == true) {
                        return true;
                    }
                }
            }
        }
        return replaced;
    }

    
    /**
     * Bounds-checked like getShape: null for a missing list or a bad index.
     */
    public DrawingShape getElement(int p_index) {
        DrawingShape ret = null;
        if (null != elements) {
            if ((p_index < elements.size()) && (p_index >= 0)) {
                ret = elements.get(p_index);
            }
        }
        
        return ret;        
    }

    /**
     * Adds p_shape to the end of the elements list.
     *
     * @param p_shape The shape to add.
     */
    public void addElement(DrawingShape p_shape) {
        // Same lazy creation and swallowed failure as addShape, for the elements list.
        try {
            if (null == elements) {
                elements = new ArrayList<DrawingShape>();
            }
            elements.add(p_shape);
        } catch (Throwable e) {
        }
    }
    
    /**
     * Top-level elements only; nested members are counted by getItemCount.
     */
    public int getElementCount() {
        return elements == null ? 0 : elements.size();
    }
    
    /**
     * return Count of all the shapes and elements
     * 
     */
    public int getItemCount() {
    	 // Adds up countShapes() for every non-null shape and element, so groups contribute
    	 // however many members their countShapes reports.
    	 int count = 0;
    	 if (shapes != null) {
    		 int max = shapes.size();
    		 for (int i = 0; i < max; ++i) {
    			 DrawingShape shape = shapes.get(i);
    			 count = shape != null ? count + shape.countShapes() : count;
    		 }
    	 }
    	 if (elements != null) {
    		 int max = elements.size();
    		 for (int i = 0; i < max; ++i) {
    			 DrawingShape element = elements.get(i);
    			 count = element != null ? count + element.countShapes() : count;
    		 }
    		 
    	 }
    	 return count;
    }
    
    /**
     * Calls convertToFractions with the given sheet on every non-null shape and element. Null
     * entries are skipped, unlike the paint loops below.
     */
    public void refresh(n sheet) {
        if (shapes != null) {
            int scount = shapes.size();
            for (int i = 0; i < scount; ++i) {
                DrawingShape s = shapes.get(i);
                if (s != null) {
                    s.convertToFractions(sheet);
                }
            }
        }

        if (elements != null) {
            int scount = elements.size();
            for (int i = 0; i < scount; ++i) {
                DrawingShape e = elements.get(i);
                if (e != null) {
                    e.convertToFractions(sheet);
                }
            }
        }
    }
    
    /**
     * Synchronized with drawShapesForRender so a screen pass and a render pass don't interleave.
     * Nothing is drawn while the view's tabLayoutFlag is set.
     */
    public synchronized void drawShapes(Canvas p_canvas, TableView p_tableView, CellBounds p_cellBounds, int p_scrollX, int p_scrollY) {
        if (p_tableView.tabLayoutFlag) {
            return;
        }

        if (null == shapes) {
            return;
        }

        int count = shapes.size();
        if (count > 0) {
            try {
                for (int i = 0; i < count; ++i) {
                    CellShape shape = shapes.get(i);
                    // The active shape is drawn even when it has left the visible cells, so a
                    // dragged shape stays visible. pendingFlag records whether each shape was
                    // drawn in this pass.
                    if ((shape == activeShape) || shape.intersects(p_cellBounds)) {
                        shape.drawRotated(p_tableView, p_canvas, p_scrollX, p_scrollY);
                        shape.pendingFlag = true;
                    } else {
                        shape.pendingFlag = false;
                    }
                }

                // The selection frame is drawn after all shapes so it sits on top. Image loading
                // starts only after the pass has marked which shapes are pending.
                drawActiveShape(p_canvas, p_tableView, p_scrollX, p_scrollY);
                // Any exception stops the rest of the pass and is printed, so the view does not
                // crash.
                imageLoader.startLoading();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Same selection of shapes as drawShapes, drawn onto a PdfCanvas with left and top as origin.
     * Shapes are invalidated before drawing and again after, so the render pass neither starts
     * from nor leaves behind state from screen drawing.
     */
    public synchronized void drawShapesForRender(PdfCanvas pdfCanvas, TableView tableView,
            CellBounds curVisibleBounds, int left, int top) {
        if (shapes == null) {
            return;
        } 
       
        prepareAll();
        int count = shapes.size();
        
        if (count > 0) {
            try {
                for (int i = 0; i < count; ++i) {
                    CellShape shape = shapes.get(i);
                    if ((shape == activeShape) || shape.intersects(curVisibleBounds)) {
                        shape.drawRotatedOn(tableView, pdfCanvas, left, top);
                        shape.pendingFlag = true;
                    } else {
                        shape.pendingFlag = false;
                    }
                }
                prepareAll();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
        
    /**
     * Calls paint(this, book, chartMapId) on each shape in list order. A null entry throws inside
     * the try, which ends the loop for the remaining shapes.
     */
    public void applyToSheet(at p_book, int p_chartMapId) {
        if (shapes == null) {
            return;
        }

        int count = shapes.size();
        if (count > 0) {
            try {
                for (int i = 0; i < count; ++i) {
                    CellShape shape = shapes.get(i);
                    shape.paint(this, p_book, p_chartMapId);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Same as applyToSheet, but each shape gets the p_x and p_y position through paintAt.
     */
    public void applyToSheetAt(int p_x, int p_y, at p_book, int p_chartMapId) {
        if (shapes == null) {
            return;
        }

        int count = shapes.size();
        if (count > 0) {
            try {
                for (int i = 0; i < count; ++i) {
                    CellShape shape = shapes.get(i);
                    shape.paintAt(this, p_book, p_chartMapId, p_x, p_y);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }        
    }
    
    /**
     * Calls resetOffsets on every shape; a failure stops the loop and is printed.
     */
    public void clearAllCaches() {
        if (shapes == null) {
            return;
        }

        int count = shapes.size();
        if (count > 0) {
            try {
                for (int i = 0; i < count; ++i) {
                    CellShape shape = shapes.get(i);
                    shape.resetOffsets();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }        
    }
    
    /**
     * Calls invalidate on every shape. drawShapesForRender calls it around each render pass.
     */
    public void prepareAll() {
        if (shapes == null) {
            return;
        }

        int count = shapes.size();
        if (count > 0) {
            try {
                for (int i = 0; i < count; ++i) {
                    CellShape shape = shapes.get(i);
                    shape.invalidate();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }             
    }
    
    /**
     * Works only when a selection listener is set and nothing is selected yet, so it picks a shape
     * but never switches selection. It returns true only when a shape was found and the listener
     * was told.
     */
    public boolean selectAtTouch(TableView p_tableView, Rect p_screenRect, MotionEvent p_event, int p_scrollX, int p_scrollY) {
        if (null == selectionListener) {
            return false;
        }
        if (null == shapes) {
            return false;
        }
        if (shapes.size() <= 0) {
            return false;
        }
        
        if (null != activeShape) {
            return false;
        }

        boolean ret = false;
        try {
            int action = p_event.getAction();
                       
            int y = (int) p_event.getY();
            int x = (int) p_event.getX();
        
            // Touches outside the content rectangle never select, which keeps headers and
            // scrollbars free.
            if (!p_screenRect.contains(x, y)) {
                return false;
            }
            
            // resets the selection, then picks the shape under the touch point
            selectShapeAt(p_tableView, x, y, p_scrollX, p_scrollY);                
            // selectShapeAt has just reset the selection, so a miss leaves nothing selected.
            if (null != activeShape) {
                p_tableView.postInvalidate();
                selectionListener.onShapeSelected(activeShape);                
                ret = true;
            }
            
        } catch (Throwable ex) {            

        }
        
        return ret;
    }

    /**
     * Returns true when the controller used the event. It returns false without a selection,
     * without shapes or during tab layout, so the table can scroll instead. Any Throwable is
     * swallowed and the result so far is returned.
     */
    public boolean onTouchEvent(TableView p_tableView, Rect p_screenRect, MotionEvent p_event, int p_scrollX, int p_scrollY) {
        if (p_tableView.tabLayoutFlag) {
            return false;
        }
        if (null == shapes) {
            return false;
        }
        if (shapes.size() <= 0) {
            return false;
        }

        if (null == activeShape) {
            return false;
        }
        
        boolean ret = false;
        try {
            int pointerCount = p_event.getPointerCount();            
            int action = p_event.getAction();       
            
            int y = (int) p_event.getY();
            int x = (int) p_event.getX();
            
            switch (action & MotionEvent.ACTION_MASK) {
                // A second finger: when all pointers lie inside the shape and cover its four
                // quadrants, the gesture becomes a two-finger rotation. Otherwise a move in
                // progress re-bases its origin on the primary pointer.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (pointerCount < 2) {
                        break; // nothing to handle here ..
                    }
            
                    if (!p_screenRect.contains(x, y)) {
                        break; // not contained in content area.
                    }

                    cancelLongPressTimer();
                    
                    if (isPinchInside(p_tableView, p_event, p_scrollX, p_scrollY)) {
                        // The pending move offset is applied before rotation begins, so the
                        // rotation pivot is the moved center.
                        activeShape.applyOffset(p_tableView);
                        startRotation(p_tableView, x, y, p_scrollX, p_scrollY);

                        touchMode = 2;
                        p_tableView.invalidate();
                        startTransform(p_tableView);
                        
                    } else if (touchMode == 0) {
                        downX = x;
                        downY = y;
                    }
                    
                    ret = true;
                }
                break;
                case MotionEvent.ACTION_DOWN: {
                    // Single-finger press: touchMode starts at -1, and detectHandleHit may change
                    // it to 1 or 2. If it stays -1, the press must land on the shape body or the
                    // event is refused.
                    if (null != p_tableView) {
                        p_tableView.clearContextMenuFlag();
                    }
                    
                    long tm = SystemClock.uptimeMillis();
                    doubleTap = false;
                    
                    if (pointerCount < 2) {
                        touchMode = -1;
                        
                        if (!p_screenRect.contains(x, y)) {
                            return false;
                        }
                        dragOffsetX = 0.0f;
                        dragOffsetY = 0.0f;
                        
                        // test selection detection..
                        int localX = toShapeLocalX(p_tableView, activeShape, x, y, p_scrollX, p_scrollY);
                        int localY = toShapeLocalY(p_tableView, activeShape, x, y, p_scrollX, p_scrollY);

                        detectHandleHit(p_tableView, localX, localY, p_scrollX, p_scrollY);
                        
                        if (touchMode == -1) {
                            if (!hitTestActive(p_tableView, localX, localY, p_scrollX, p_scrollY)) {
                                return false;
                            }
                            
                            // Double-tap window: with the previous press at 1000 ms and this one
                            // at 1500 ms, 500 < 820, so doubleTap is set. ACTION_UP then decides
                            // whether it counts.
                            if ((tm - lastTapTime) < 820) {
                                doubleTap = true;
                            }
                            
                            // The timer starts only for presses on the body, not on handles. A
                            // hold that stays inside touchSlop for 900 ms reports a long press.
                            startLongPressTimer();
                            
                            lastTapTime = tm;
                            touchMode = 0; // default to moving..
                            
                        } else if (touchMode == 2) {
                            // Rotation handle grabbed: the pending offset is applied first, then
                            // rotationAngle is based on this touch.
                            activeShape.applyOffset(p_tableView);
                            startRotation(p_tableView, x, y, p_scrollX, p_scrollY);                                
                            p_tableView.invalidate();
                        }
                        
                        // Reached for body and handle presses alike, so every accepted press
                        // records an undo snapshot. Presses on a handle skip the body hit test.
                        startTransform(p_tableView);                            
                        
                    } else if (isPinchInside(p_tableView, p_event, p_scrollX, p_scrollY)) {
                            
                        // Multi-pointer ACTION_DOWN with a valid pinch goes straight into rotation
                        // and clears the resize remainder.
                        dragOffsetX = 0.0f;
                        dragOffsetY = 0.0f;
                            
                        startRotation(p_tableView, x, y, p_scrollX, p_scrollY);
                        touchMode = 2;
                        startTransform(p_tableView);
                    }
                    // Recorded on every branch that gets here, so moveShape and the tap test
                    // measure from the press point.
                    downX = x;
                    downY = y;
                    
                    ret = true;
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                            
                    // Move is tried first, then resize, then rotate. Each returns false unless
                    // touchMode is its own, so at most one acts. In mode -1 all three return
                    // false.
                    if (null == activeShape) {
                        return false;
                    }                    

                    ret = moveShape(p_tableView, p_screenRect, x, y, false);
                    
                    if (ret == false) {
                        // Resize and rotate end any long press at once. A move keeps it until the
                        // finger travels more than touchSlop on either axis from the press point.
                        cancelLongPressTimer();
                        ret = resizeShape(p_tableView, p_screenRect, x, y, p_scrollX, p_scrollY);
                        
                        if (ret == false) {
                            ret = rotateShape(p_tableView, p_screenRect, x, y, p_scrollX, p_scrollY);
                        }                            
                    } else {
                        
                        if (longPressTimer != null) {
                            int dx = x - downX;
                            int dy = y - downY;
                                          
                            if (dx < 0) {
                                dx = -dx;
                            }
                            if (dy < 0) {
                                dy = -dy;
                            }

                            if ((dx > touchSlop) || (dy > touchSlop)) {
                                cancelLongPressTimer();
                            }
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {

                    cancelLongPressTimer();
                    
                    if (null == activeShape) {
                        return false;
                    }

                    // A double tap counts only in move mode. The finger must stay within 20 px on
                    // both axes, and this press must last at most 450 ms, since lastTapTime was
                    // set at this press. Example: press at 1000 ms, release at 1300 ms, 5 px drift
                    // gives a tap.
                    boolean tap = false;
                    boolean applyOffset = true;
                    
                    if (doubleTap && (touchMode == 0)) {
                        if (null != activeShape) {
                            tap = true;
                            int dx = x - downX;
                            int dy = y - downY;
                            
                            if (dx < 0) {
                                dx = -dx;
                            }
                            if (dy < 0) {
                                dy = -dy;
                            }
                            
                            if (dx > 20) {
                                tap = false;
                            }
                            if (dy > 20) {
                                tap = false;
                            }
                            
                            if (tap) {
                                long tm = SystemClock.uptimeMillis();
                                if ((tm - lastTapTime) > 450) {
                                    tap = false;
                                }
                                
                                if (tap) {
                                    applyOffset = false;
                                }
                            }
                        }
                    }

                    // For a tap, the final move is shown but not applied, and the offset is
                    // cleared below, so a double tap never moves the shape.
                    ret = moveShape(p_tableView, p_screenRect, x, y, applyOffset);
                    
                    if (ret == false) {
                        ret = resizeShape(p_tableView, p_screenRect, x, y, p_scrollX, p_scrollY);
                        
                        if (ret == false) {
                            ret = rotateShape(p_tableView, p_screenRect, x, y, p_scrollX, p_scrollY);
                        }                            
                    }
                    
                    downX = 0;
                    downY = 0;
                    
                    // A tap still closes the transform, with the offset cleared, before the change
                    // listener is told. Listener failures are swallowed so they cannot break the
                    // gesture.
                    if (tap) {
                       if (null == activeShape) {
                           return false;
                       }
                       activeShape.setOffset(0, 0);
                       finishTransform(p_tableView);

                       try {
                           if (null != changeListener) {
                            changeListener.onShapeChanged(activeShape);
                           }
                       } catch (Throwable ex) {
                       }                        
                    
                    } else {
                        finishTransform(p_tableView);                        
                    }

                    // The angle label is drawn only in mode 2, so leaving that mode needs one more
                    // repaint to erase it.
                    boolean inv = touchMode == 2;
                                          
                    touchMode = -1;                            
                    if (inv) {
                        p_tableView.invalidate();
                    }                                
                }
                break;
                case MotionEvent.ACTION_POINTER_UP: {
                    cancelLongPressTimer();
                    
                    if (null == activeShape) {
                        return false;
                    }
                    ret = true;
                    
                    // When the first finger lifts, pointer 1 takes over: rotation or the move
                    // origin is re-based on it, so the shape does not jump to the new finger.
                    if (VersionCompatibilityUtils.getInstance().isPrimaryPointerUp(p_event)) {
                        y = (int) p_event.getY(1);
                        x = (int) p_event.getX(1);
                        
                        if (touchMode == 2) {
                            startRotation(p_tableView, x, y, p_scrollX, p_scrollY);
                        } else if (touchMode == 0) {
                            downX = x;
                            downY = y;
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_CANCEL:
                    
                    // A cancelled gesture drops the unapplied move offset but still closes the
                    // transform command, so the next gesture can open a new one.
                    cancelLongPressTimer();
                    
                    if (null == activeShape) {
                        return false;
                    }

                    activeShape.setOffset(0, 0);
                    finishTransform(p_tableView);
                    
                    ret = true;
                    break;
                }
            
        } catch (Throwable ex) {
            ; // not to crash the viewer..
        }
        
        return ret;
    }

    /**
     * Only the active shape's offsets are reset; clearAllCaches resets every shape.
     */
    public void clearCache() {
        if (null != activeShape) {
            activeShape.resetOffsets();
        }        
    }
    
    /**
     * An invalid index leaves nothing selected: activeShape is null and the index is -1.
     */
    public void selectShape(int p_index) {
        activeShape = getShape(p_index);
        activeShapeIndex = -1;
                
        if (null != activeShape) {
            activeShapeIndex = p_index;
        }
    }

    /**
     * Clears the selection first, then searches from the last shape down, so the topmost shape
     * under the point wins. Each shape tests the point after it has been turned back into that
     * shape's unrotated frame.
     */
    protected void selectShapeAt(TableView p_tableView, int p_x, int p_y, int p_scrollX, int p_scrollY) {
        activeShape = null;
        activeShapeIndex = -1;

        if (null == shapes) {
            return;
        }

        int count = shapes.size();
        if (count > 0) {
            try {
                for (int i = (count - 1); i >= 0; --i) {
                    CellShape shape = shapes.get(i);
                    
                    int localX = toShapeLocalX(p_tableView, shape, p_x, p_y, p_scrollX, p_scrollY);
                    int localY = toShapeLocalY(p_tableView, shape, p_x, p_y, p_scrollX, p_scrollY);
                    
                    if (shape.containsPoint(p_tableView, localX, localY, p_scrollX, p_scrollY)) {
                        activeShape = shape;
                        activeShapeIndex = i;
                        break;
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return;
    }
    
    /**
     * Without an active shape, the NullPointerException is caught and printed, and the result is
     * false.
     */
    protected boolean hitTestActive(TableView p_tableView, int p_localX, int p_localY, int p_scrollX, int p_sccrollY) {
        try {
            return activeShape.containsPoint(p_tableView, p_localX, p_localY, p_scrollX, p_sccrollY);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Leaves any open transform command and the long-press timer alone.
     */
    public void clearSelection() {
        activeShape = null;
        activeShapeIndex = -1;        
    }
    
    /**
     * Handle sizes come from base values 13, 24 and 16 and a touch slop of 5, each scaled by
     * scaleWithZoom with 75. If scaleWithZoom returned 26, 48 and 32, handleRange would be 74 and
     * the label text size 24.
     */
    public void attach(Activity p_activity, TableView p_tableView, TempFileManager2 p_tempFileManager) {

        if (null == p_tableView) {
            return; // nothing to attach !!
        }
        
        setActivity(p_activity);

        ScreenMetrics screenMetrics = p_tableView.getUnitConverter();
        
        setTableView(p_tableView);
        
        handleMargin = screenMetrics.scaleWithZoom(13, 75);
        rotateHandleSize = screenMetrics.scaleWithZoom(24, 75);
        handleTextSize = screenMetrics.scaleWithZoom(16, 75);
        
        touchSlop = screenMetrics.scaleWithZoom(5, 75);
                
        textPaint.setTextSize(handleTextSize * 3 / 4);
        textPaint.setColor(0xFFFAFAFA);

        handleRange = handleMargin + rotateHandleSize;

        // The image loader is built on the first attach that has a temp file manager; later
        // attaches keep it.
        if ((null != p_tempFileManager) && (null == imageLoader)) {
            imageLoader = new ImageLoadQueue(p_activity, p_tempFileManager);
        }

        loadHandleDrawables(p_activity);
    }
    
    /**
     * Without an activity, the drawables and handleBounds stay null, and drawSelectionFrame then
     * draws only the frame without handles.
     */
    private void loadHandleDrawables(Activity p_activity) {
        if (null != p_activity) {
            resizeDrawable = p_activity.getResources().getDrawable(AppResources.DrawableIds.ramkaexcel_resize);
            rotateDrawable = p_activity.getResources().getDrawable(AppResources.DrawableIds.ramkaexcel_rotate);

            handleBounds = new Rect();
        }        
    }
    
    protected ImageLoadQueue getImageLoader() {
        return imageLoader;
    }
    
    /**
     * The frame and handles are drawn on a canvas rotated with the shape. The canvas is restored
     * before the label, so the angle text stays upright at the shape's center.
     */
    protected void drawActiveShape(Canvas p_canvas, TableView p_tableView, int p_scrollX, int p_scrollY) {
        if (null == activeShape) {
            return;
        }
        
        try {
            activeShape.fillBounds(p_tableView, p_scrollX, p_scrollY, shapeBounds);

            int sc = p_canvas.save();
            activeShape.rotateCanvas(p_canvas, p_scrollX, p_scrollY);

            boolean visible = activeShape.isVisible();
            
            drawSelectionFrame(p_canvas, shapeBounds, visible);
            
            p_canvas.restoreToCount(sc);
            
            if (visible) {
                drawRotationLabel(p_canvas, shapeBounds);
            }            
        } catch (Throwable ex) {            
        }        
    }

    /**
     * Drawn only while rotating: a dark disc of radius handleTextSize at the frame center with the
     * angle text. A rotation of 360 is shown as 0.
     */
    protected void drawRotationLabel(Canvas p_canvas, Rect p_area) {
        if (touchMode == 2) {
            int cx = (p_area.left + p_area.right + 1) / 2;
            int cy = (p_area.top + p_area.bottom + 1) / 2;
            
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xAA202020);
            p_canvas.drawCircle(cx, cy, handleTextSize, fillPaint);
        
            int rotation = activeShape.getRotation();
            if (rotation == 360) {
                rotation = 0;
            }
            String msg = rotation + "°";

            final String TEST = "360";
            
            int capHeight = 0;
            
            // Vertical centering uses the height of the fixed text "360", so the baseline doesn't
            // shift as the digits change. With a cap height of 20 and cy of 100, the baseline is
            // at 110.
            textPaint.getTextBounds(TEST, 0, TEST.length(), textBounds);            
            capHeight = textBounds.height();
            
            textPaint.getTextBounds(msg, 0, msg.length(), textBounds);            

            p_canvas.drawText(msg, cx - (textBounds.width() / 2), ((capHeight / 2) + cy), textPaint);
        }        
    }

    /**
     * Example: touch angle π/2 with the shape at 30° (π/6) gives rotationAngle π/3. The same touch
     * in rotateShape then gives delta π/6, which is 30°, so the shape starts where it was.
     */
    protected void startRotation(TableView p_tableView, int p_x, int p_y, int p_scrollX, int p_scrollY) {
        rotationAngle = computeRotationAngle(p_tableView, p_x, p_y, p_scrollX, p_scrollY);
        
        double initialAngle = activeShape.rotation * Math.PI / 180.0;
                
        rotationAngle -= initialAngle;
        
        if (rotationAngle < 0) {
            rotationAngle += Math.PI * 2.0;
        } else if (rotationAngle > Math.PI * 2.0) {
            rotationAngle -= Math.PI * 2.0;
        }
    }
    
    /**
     * Angle of the touch around the center of the screen bounds, from Math.atan2 in the range -π
     * to π. Screen y grows downward, so angles increase clockwise.
     */
    protected double computeRotationAngle(TableView p_tableView, int p_x, int p_y, int p_scrollX, int p_scrollY) {
        if (activeShape == null) {
            return 0.0;
        } else {
            activeShape.fillBounds(p_tableView, p_scrollX, p_scrollY, shapeBounds);
            int cx = (shapeBounds.left + shapeBounds.right) / 2;
            int cy = (shapeBounds.top + shapeBounds.bottom) / 2;
            return Math.atan2(p_y - cy, p_x - cx);
        }
    }

    protected boolean rotateShape(TableView p_tableView, Rect p_screenRect, int p_x, int p_y, int p_scrollX, int p_scrollY) {
        if (touchMode != 2) {
            return false;
        }
        
        // the clamped position is not used; the angle follows the raw touch point
        int clampedX = p_x;
        if (clampedX < p_screenRect.left) {
            clampedX = p_screenRect.left;
        }
        if (clampedX > p_screenRect.right) {
            clampedX = p_screenRect.right;
        }
        int clampedY = p_y;
        if (clampedY < p_screenRect.top) {
            clampedY = p_screenRect.top;
        }
        if (clampedY > p_screenRect.bottom) {
            clampedY = p_screenRect.bottom;
        }

        activeShape.fillBounds(p_tableView, p_scrollX, p_scrollY, shapeBounds);
        int cx = (shapeBounds.left + shapeBounds.right) / 2;
        int cy = (shapeBounds.top + shapeBounds.bottom) / 2;

        double angle = Math.atan2(p_y - cy, p_x - cx);
        // rotationAngle is within 0 to 2π and atan2 within -π to π, so these two steps bring delta
        // into 0 to 2π before it is turned into degrees.
        double delta = angle - rotationAngle;

        if (delta > (Math.PI * 2.0)) {
            delta -= Math.PI * 2.0;
        } else if (delta < (0 - Math.PI * 2.0)) {
            delta += Math.PI * 2.0;
        }

        if (delta < 0.0) {
            delta += Math.PI * 2.0;
        }

        double theta = delta * (360.0 / (Math.PI * 2.0));
        int rotation = 0;

        int existing = activeShape.getRotation();

        rotation = (int) Math.round(theta);

        // rotation90 is the nearest multiple of 90. For 95: modulo 5, quotient (95+45)/90 = 1,
        // rotation90 = 90.
        int modulo90 = rotation % 90;
        int quotient = (rotation + 45) / 90;

        int rotation90 = quotient * 90;

        boolean snap = false;

        // Snapping works within about 10° of a multiple of 90 and only once the angle has passed
        // it in the direction of travel. Turning from 88 to 95 snaps to 90, and the shape stays
        // there until the angle leaves the band at 101. Turning from 85 to 88 does not snap yet.
        if ((modulo90 > 80) || (modulo90 < 11)) {
            // Crossing zero: from 350 to 5, quotient 0 snaps to 0. From 10 to 355, modulo 85 and
            // quotient 4 snap to 360, which the label shows as 0.
            if ((existing > 270) && (rotation < 90)) {
                if (quotient == 0) {
                    snap = true;
                }
            } else if ((existing < 90) && (rotation > 270)) {
                if (quotient == 4) {
                    snap = true;
                }
            } else if ((rotation > existing) && (rotation > rotation90)) {
                snap = true;
            } else if ((rotation < existing) && (rotation < rotation90)) {
                snap = true;
            }

            if (snap) {
                rotation = rotation90;
            }
        }
            
        activeShape.setRotation2(rotation, p_tableView);        
        p_tableView.invalidate();
        
        return true;
    }
    
    /**
     * True only when the shape is visible, there are at least two pointers, every pointer maps
     * inside the bounds, and together they touch all four quadrants around the center. Fingers at
     * opposite corners qualify; two fingers both in the top half do not.
     */
    protected boolean isPinchInside(TableView p_tableView, MotionEvent p_event, int p_scrollX, int p_scrollY) {
        if (null == activeShape) {
            return false;
        }
        if (!activeShape.isVisible()) {
            return false;
        }
        
        boolean ret = false;
        try {
            int count = p_event.getPointerCount();
            if (count < 2) {
                return false;
            }

            activeShape.fillBounds(p_tableView, p_scrollX, p_scrollY, shapeBounds);
        
            boolean hleft = false;
            boolean hright = false;
            boolean htop = false;
            boolean hbottom = false;
            
            int cx = (shapeBounds.left + shapeBounds.right) / 2;
            int cy = (shapeBounds.top + shapeBounds.bottom) / 2;
            
            for (int i = 0; i < count; ++i) {
                int y = (int) p_event.getY(i);
                int x = (int) p_event.getX(i);
                        
                int localX = toShapeLocalX(p_tableView, activeShape, x, y, p_scrollX, p_scrollY);
                int localY = toShapeLocalY(p_tableView, activeShape, x, y, p_scrollX, p_scrollY);            

                if (!shapeBounds.contains(localX, localY)) {
                    return ret;
                }

                if (localX < cx) {
                    hleft = true;
                } else {
                    hright = true;
                }
                if (localY < cy) {
                    htop = true;
                } else {
                    hbottom = true;
                }
            }
            
            ret = hleft && hright && htop && hbottom;

        } catch (Throwable ex) {            
        }

        return ret;        
    }
    
    /**
     * Sets touchMode to 2 for the rotation handle, or to 1 with edge flags and anchors for a
     * resize handle. It leaves touchMode unchanged otherwise; edges and anchors are always cleared
     * first.
     */
    protected void detectHandleHit(TableView p_tableView, int p_x, int p_y, int p_scrollX, int p_scrollY) {
        edgeLeft = false;
        edgeRight = false;
        edgeTop = false;
        edgeBottom = false;
        anchorX = 0;
        anchorY = 0;
        
        if (null == activeShape) {
            return;
        }
        
        try {
            activeShape.fillBounds(p_tableView, p_scrollX, p_scrollY, shapeBounds);
            int result = touchMode;
        
            if (activeShape.isVisible()) {
                if (null != rotateDrawable) {
                    int handleX = shapeBounds.right + handleMargin;
                    int handleY = shapeBounds.top - handleMargin;
            
                    // The rotation hot square has its lower-left corner at right+handleMargin,
                    // top-handleMargin and extends rotateHandleSize up and to the right. Strict
                    // comparisons leave its border out.
                    if (p_y < handleY) {
                        if (p_y > (handleY - rotateHandleSize)) {
                            if (p_x > handleX) {
                                if (p_x < (handleX + rotateHandleSize)) {
                                    touchMode = 2;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        
        
        
            // Touches outside the bounds grown by handleMargin on each side cannot hit a resize
            // handle.
            if (p_x < (shapeBounds.left - handleMargin)) {
                return;
            }
            if (p_x > (shapeBounds.right + handleMargin)) {
                return;
            }
            if (p_y < (shapeBounds.top - handleMargin)) {
                return;
            }
            if (p_y > (shapeBounds.bottom + handleMargin)) {
                return;
            }

            // Defaults used when only one axis is dragged; the code below replaces them with the
            // edge opposite each dragged side.
            anchorY = shapeBounds.top;
            anchorX = shapeBounds.left;            

            if (p_x < (shapeBounds.left + handleMargin)) {
                edgeLeft = true;
                touchMode = 1;
                
                anchorX = shapeBounds.right;
            } else if (p_x > (shapeBounds.right - handleMargin)) {
                edgeRight = true;
                touchMode = 1;
                
                anchorX = shapeBounds.left;
            }

            if (p_y < (shapeBounds.top + handleMargin)) {
                edgeTop = true;
                touchMode = 1;
                
                anchorY = shapeBounds.bottom;
            } else if (p_y > (shapeBounds.bottom - handleMargin)) {
                edgeBottom = true;
                touchMode = 1;
                
                anchorY = shapeBounds.top;
            }

            // Only the eight drawn handles resize. A side-only hit must lie within handleMargin of
            // that side's midpoint. With bounds 100–300 by 100–200 and margin 13, (105,145) grabs
            // the left middle handle, (105,130) reverts, and (105,110) is the top-left corner.
            if (1 == touchMode) {
                if (!edgeTop) {
                    if (!edgeBottom) {
                        int centeryH = ((shapeBounds.top + shapeBounds.bottom) / 2);
                        if (p_y < (centeryH - handleMargin)) {
                            touchMode = result;
                            edgeLeft = false;
                            edgeRight = false;
                            
                            anchorX = 0;
                            anchorY = 0;
                        } else if (p_y > (centeryH + handleMargin)) {
                            touchMode = result;
                            edgeLeft = false;
                            edgeRight = false;
                            
                            anchorX = 0;
                            anchorY = 0;
                        }
                    }
                }            

                if (!edgeLeft) {
                    if (!edgeRight) {
                        int centerxH = ((shapeBounds.left + shapeBounds.right) / 2);
                        if (p_x < (centerxH - handleMargin)) {
                            touchMode = result;
                            edgeTop = false;
                            edgeBottom = false;
                            
                            anchorX = 0;
                            anchorY = 0;
                            
                        } else if (p_x > (centerxH + handleMargin)) {
                            touchMode = result;
                            edgeTop = false;
                            edgeBottom = false;
                            
                            anchorX = 0;
                            anchorY = 0;
                        }
                    }
                }
            }
        
        } catch (Throwable ex) {            
        }
    }
    
    /**
     * Draws a translucent fill and a 3 px outline, then restores the stroke width because
     * fillPaint is shared. Eight resize handles follow, centered on the corners and edge
     * midpoints, and optionally the rotation handle.
     */
    protected void drawSelectionFrame(Canvas p_canvas, Rect p_area, boolean p_rotateVisible) {

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x20C6E5F7);            
        p_canvas.drawRect(p_area.left, p_area.top, p_area.right, p_area.bottom, fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(0xFF96CBEA);
        
        float existing = fillPaint.getStrokeWidth();
        fillPaint.setStrokeWidth(3);
        
        p_canvas.drawRect(p_area.left, p_area.top, p_area.right, p_area.bottom, fillPaint);
        
        fillPaint.setStrokeWidth(existing);
        
        if (null == resizeDrawable) {
            return;
        }
        if (null == rotateDrawable) {
            return;
        }
        
        // All eight resize handles use the resize drawable's own size, so their look does not
        // follow handleMargin. Only their hit area does.
        int handleHeight = resizeDrawable.getIntrinsicHeight();
        int handleWidth = resizeDrawable.getIntrinsicWidth();

        int x = p_area.left - handleWidth / 2;
        int y = p_area.top - handleHeight / 2;
            
        handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        resizeDrawable.setBounds(handleBounds);            
        resizeDrawable.draw(p_canvas);

        x = p_area.right - handleWidth / 2;            
        handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        resizeDrawable.setBounds(handleBounds);
        resizeDrawable.draw(p_canvas);

        y = p_area.bottom - handleHeight / 2;

        handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        resizeDrawable.setBounds(handleBounds);
        resizeDrawable.draw(p_canvas);

        x = p_area.left - handleWidth / 2;
            
        handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        resizeDrawable.setBounds(handleBounds);
        resizeDrawable.draw(p_canvas);

        x = p_area.left - (handleWidth / 2);
        y = ((p_area.top + p_area.bottom) / 2) - (handleHeight / 2);
            
        handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        resizeDrawable.setBounds(handleBounds);
        resizeDrawable.draw(p_canvas);            

        x = p_area.right - (handleWidth / 2);
            
        handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        resizeDrawable.setBounds(handleBounds);
        resizeDrawable.draw(p_canvas);            

        x = ((p_area.left + p_area.right) / 2) - (handleWidth / 2);
        y = p_area.top - (handleHeight / 2);

        handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        resizeDrawable.setBounds(handleBounds);
        resizeDrawable.draw(p_canvas);

        y = p_area.bottom - (handleHeight / 2);
            
        handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        resizeDrawable.setBounds(handleBounds);
        resizeDrawable.draw(p_canvas);            

        // The rotation drawable is centered in the same square detectHandleHit tests. With a
        // square of 48 and a drawable 32 wide, its left edge is at right+handleMargin+8.
        if (p_rotateVisible) {            
            handleHeight = rotateDrawable.getIntrinsicHeight();
            handleWidth = rotateDrawable.getIntrinsicWidth();
            
            x = p_area.right + handleMargin;
            y = p_area.top - handleMargin;            
                        
            x += rotateHandleSize - ((rotateHandleSize - handleWidth) / 2);
            y -= rotateHandleSize - ((rotateHandleSize - handleHeight) / 2);

            x -= handleWidth;
        
            handleBounds.set(x, y, x + handleWidth, y + handleHeight);
        
            rotateDrawable.setBounds(handleBounds);
            rotateDrawable.draw(p_canvas);            
        }
    }
    
    /**
     * Selects on a single-finger ACTION_UP only; the switch reads the raw action, so
     * pointer-indexed actions fall through. A hit also stamps lastTapTime, so a press within 820
     * ms counts toward a double tap. A miss clears the selection.
     */
    public boolean onTouchEventTap(TableView p_tableView, Rect p_screenRect, MotionEvent p_event, int p_scrollX, int p_scrollY) {
        if (p_tableView.tabLayoutFlag) {
            return false;
        }
        if (null == shapes) {
            return false;
        }
        if (shapes.size() <= 0) {
            return false;
        }
        
        boolean ret = false;
        try {
            int action = p_event.getAction();
            
            int y = (int) p_event.getY();
            int x = (int) p_event.getX();        
            
            switch (action) {
                case MotionEvent.ACTION_UP: {

                    if (!p_screenRect.contains(x, y)) {
                        return ret;
                    }
                    
                    selectShapeAt(p_tableView, x, y, p_scrollX, p_scrollY);
                    
                    if (null == activeShape) {
                        return ret;
                    }
                    lastTapTime = SystemClock.uptimeMillis();
                    ret = true;
                }
                break;
            }
        } catch (Throwable ex) {
            
        }
        return ret;
    }

    /**
     * The finger is clamped to the content rectangle, so the offset never pulls the shape past the
     * visible edge. The offset is only shown unless p_applyOffset asks for it to be applied.
     */
    protected boolean moveShape(TableView p_tableView, Rect p_screenRect, int p_x, int p_y, boolean p_applyOffset) {
        if (touchMode != 0) {
            return false;
        }
        
        if (p_x < p_screenRect.left) {
            p_x = p_screenRect.left;
        }
        if (p_x > p_screenRect.right) {
            p_x = p_screenRect.right;
        }
        if (p_y < p_screenRect.top) {
            p_y = p_screenRect.top;
        }
        if (p_y > p_screenRect.bottom) {
            p_y = p_screenRect.bottom;
        }
        
        int dx = p_x - downX;
        int dy = p_y - downY;

        activeShape.setOffset(dx, dy);
        
        if (p_applyOffset) {
            activeShape.applyOffset(p_tableView);
        }
        
        p_tableView.invalidate();        
        
        return true;        
    }

    /**
     * Resizes in the shape's unrotated frame: the dragged edges follow the finger, the opposite
     * edges stay at the anchors, and the box is then reordered. When the shape is rotated, the box
     * is shifted so the fixed corner stays put on screen. The result goes to applyCellMapping.
     */
    protected boolean resizeShape(TableView p_tableView, Rect p_screenRect, int p_x, int p_y, int p_scrollX, int p_scrollY) {
        if (touchMode != 1) {
            return false;
        }
        
        if (p_x < p_screenRect.left) {
            p_x = p_screenRect.left;
        }
        if (p_x > p_screenRect.right) {
            p_x = p_screenRect.right;
        }
        if (p_y < p_screenRect.top) {
            p_y = p_screenRect.top;
        }
        if (p_y > p_screenRect.bottom) {
            p_y = p_screenRect.bottom;
        }
        
        // The finger is turned into the shape's own frame so edge comparisons run along the
        // shape's axes.
        int x = toShapeLocalX(p_tableView, activeShape, p_x, p_y, p_scrollX, p_scrollY);
        int y = toShapeLocalY(p_tableView, activeShape, p_x, p_y, p_scrollX, p_scrollY);
                
        activeShape.fillBounds(p_tableView, p_scrollX, p_scrollY, shapeBounds);

        float centerX = ((float) shapeBounds.left + shapeBounds.right) / 2f;
        float centerY = ((float) shapeBounds.top + shapeBounds.bottom) / 2f;

        // Old center plus the carried remainder. The rotated case below uses it as the pivot for
        // the pre-resize placement.
        float previousX = centerX + dragOffsetX;
        float previousY = centerY + dragOffsetY;
        
        int left = shapeBounds.left;
        int right = shapeBounds.right;
        int top = shapeBounds.top;
        int bottom = shapeBounds.bottom;

        boolean anchorBottom = true;
        boolean anchorRight = true;
        
        // A horizontal drag puts the left value at the anchor and the right value at the finger;
        // the pair is swapped later if the finger crosses the anchor. anchorRight records that
        // crossing for the anchor update at the end.
        if (edgeRight || edgeLeft) {
            left = anchorX;
            if (left > x) {
                anchorRight = false;
            }
            
            if (edgeTop || edgeBottom) {
                        
            } else if (activeShape.isResizable()) {
                        
            } else {
                // When isResizable is false and only a side is held, straying above or below the
                // box adds that vertical edge, so the drag becomes a corner drag.
                if (y < top) {
                    top = y;
                    
                    edgeTop = true;
                    anchorY = shapeBounds.bottom;
                    anchorBottom = false;
                }
                else {
                    if (y > bottom) {
                        bottom = y;
                                
                        edgeBottom = true;
                        anchorY = shapeBounds.top;
                    }
                }
            }
            right = x;
        }

        // Vertical counterpart: top takes the anchor, bottom follows the finger, and a horizontal
        // overshoot can add a side when isResizable is false.
        if (edgeTop || edgeBottom) {
            top = anchorY;
            if (top > y) {
                anchorBottom = false;
            }
            
            if (edgeLeft || edgeRight) {

            } else if (activeShape.isResizable()) {
                
            } else {                
                if (x < left) {
                    left = x;
                
                    edgeLeft = true;
                    anchorX = shapeBounds.right;
                    anchorRight = false;
                }
                else {
                    if (x > right) {
                        right = x;
                
                        edgeRight = true;
                        anchorX = shapeBounds.left;
                    }
                }
            }
            bottom = y;
        }

        // from here on bottom holds the smaller y and top the larger one
        if (bottom > top) {
            int tmp = top;
            top = bottom;
            bottom = tmp;
        }
        
        if (left > right) {
            int tmp = left;
            left = right;
            right = tmp;
        }
        
        // Corner drags on shapes whose isResizable is true keep the current width-to-height ratio.
        // Example with ratio 200/100 = 2: a 300×100 box gives tmp 200 ≤ 300, so the width becomes
        // 200. A 150×100 box gives tmp 200 > 150, so the height becomes 150/2 = 75.
        if (activeShape.isResizable()) {
            if (edgeTop || edgeBottom) {
                if (edgeRight || edgeLeft) {
                    
                    int boundsWidth = right - left;                
                    float ratio = (float) shapeBounds.width() / (float) shapeBounds.height();

                    int boundsHeight = top - bottom;
                    
                    int tmp = Math.round((float) boundsHeight * ratio);
                    
                    if (tmp > boundsWidth) {
                        boundsWidth = Math.round((float) boundsWidth / ratio);
                        // The side that is not at the anchor is the one moved, so the fixed edge
                        // holds while the ratio is applied.
                        if (edgeTop) {                            
                            if (anchorY == top) {
                                bottom = top - boundsWidth;
                            } else {
                                top = bottom + boundsWidth;                                
                            }
                        } else {
                            if (anchorY == bottom) {
                                top = bottom + boundsWidth;                            
                            } else {
                                bottom = top - boundsWidth;                                
                            }
                        }
                    } else {
                        boundsHeight = tmp;
                        if (edgeLeft) {
                            if (anchorX == right) {
                                left = right - boundsHeight;                            
                            } else {
                                right = left + boundsHeight;
                            }
                        } else {
                            if (anchorX == left) {
                                right = left + boundsHeight;
                            } else {
                                left = right - boundsHeight;                                
                            }
                        }
                    }
                }
            }                        
        }
        
        // In the shape frame, resizing moves the center, and the rotation would then move the
        // fixed corner on screen. The corner is rotated about the old center to its screen spot,
        // inverse-rotated about the new center, and the box is moved so that corner lands there.
        if (activeShape.hasRotation) {       
            double angle = ((Math.PI * 2.0) * activeShape.rotation / 360.0);

            float currentCenterX = (float) (left + right) / 2f;
            float currentCenterY = (float) (bottom + top) / 2f;

            currentCenterX += dragOffsetX;
            currentCenterY += dragOffsetY;

            float targetX = previousX;
            float targetY = previousY;

            tempPoint.set(currentCenterX, currentCenterY);            
            rotatePoint(tempPoint, targetX, targetY, angle);

            float normX = tempPoint.x;
            float normY = tempPoint.y;
            
            // Width and height are kept so the box can be rebuilt around the relocated corner
            // without changing size.
            int xZero = right - left;
            int yZero = top - bottom;

            int retX = 0;
            int retY = 0;

            // the corner opposite to the dragged edges is kept in place
            if (edgeTop) {
                if (edgeLeft) {
                    float xTmp = right + dragOffsetX;
                    float yTmp = top + dragOffsetY;
                
                    tempPoint.set(xTmp, yTmp);
                    rotatePoint(tempPoint, targetX, targetY, angle);
                
                    rotatePointInverse(tempPoint, normX, normY, angle);
                
                    retY = (int) tempPoint.y;            
                    retX = (int) tempPoint.x;
                
                    // The dropped fraction carries into the next step through dragOffsetX and
                    // dragOffsetY, so repeated truncation doesn't drift the corner.
                    dragOffsetX = tempPoint.x - (float) retX;
                    dragOffsetY = tempPoint.y - (float) retY;                    
                
                    right = retX;
                    top = retY;
                    bottom = retY - yZero;
                    left = retX - xZero;
                } else {
                    float xTmp = left + dragOffsetX;
                    float yTmp = top + dragOffsetY;
                
                    tempPoint.set(xTmp, yTmp);
                    rotatePoint(tempPoint, targetX, targetY, angle);
                
                    rotatePointInverse(tempPoint, normX, normY, angle);
                
                    retY = (int) tempPoint.y;                
                    retX = (int) tempPoint.x;
                
                    dragOffsetX = tempPoint.x - (float) retX;
                    dragOffsetY = tempPoint.y - (float) retY;                    
                
                    left = retX;
                    top = retY;
                    bottom = retY - yZero;
                    right = retX + xZero;
                }                
            } else {
                if (edgeLeft) {
                    float xTmp = right + dragOffsetX;
                    float yTmp = bottom + dragOffsetY;

                    tempPoint.set(xTmp, yTmp);
                    rotatePoint(tempPoint, targetX, targetY, angle);
                
                    rotatePointInverse(tempPoint, normX, normY, angle);
                
                    retX = (int) tempPoint.x;
                    retY = (int) tempPoint.y;                
                
                    dragOffsetX = tempPoint.x - (float) retX;
                    dragOffsetY = tempPoint.y - (float) retY;                    
                
                    right = retX;
                    bottom = retY;
                    top = retY + yZero;
                    left = retX - xZero;                
                } else {
                    float xTmp = left + dragOffsetX;
                    float yTmp = bottom + dragOffsetY;
                    tempPoint.set(xTmp, yTmp);
                    
                    rotatePoint(tempPoint, targetX, targetY, angle);                
                    rotatePointInverse(tempPoint, normX, normY, angle);
                
                    retX = (int) tempPoint.x;
                    retY = (int) tempPoint.y;
                
                    dragOffsetX = tempPoint.x - (float) retX;
                    dragOffsetY = tempPoint.y - (float) retY;                    
                
                    left = retX;
                    bottom = retY;
                    top = retY + yZero;
                    right = retX + xZero;                
                }                    
            }
            
            // Anchors follow the shifted box, so the next move step keeps fixing the same edges in
            // their new places.
            if (anchorBottom) {
                anchorY = bottom;                         
            } else {                    
                anchorY = top;                         
            }
            
            if (anchorRight) {
                anchorX = left;
            } else {
                anchorX = right;
            }
        }
        
        // Scroll is removed to return to view coordinates. bottom holds the smaller y here, so the
        // Rect gets top below bottom as Android expects.
        shapeBounds.set(left - p_scrollX, bottom - p_scrollY, right - p_scrollX, top - p_scrollY);
        activeShape.applyCellMapping(p_tableView, shapeBounds);
        
        p_tableView.invalidate();
        
        return true;        
    }    
    
    /**
     * Undoes the shape's rotation by rotating through 2π minus its angle around the shape's
     * center, including scroll and the pending move offset. Example: at 90° with center (100,100),
     * point (100,150) maps to (150,100).
     */
    protected int toShapeLocalX(TableView p_tableView, CellShape p_shape, int p_x, int p_y, int p_scrollX, int p_scrollY) {
        if (null == p_shape) {
            return p_x;
        }
        if (!p_shape.hasRotation) {
            return p_x;
        }
        
        double angle = (Math.PI * 2.0) - (p_shape.rotation * Math.PI * 2.0) / 360.0;
        if (angle > (Math.PI * 2.0f)) {
            angle -= Math.PI * 2.0f;
        }

        int cx = p_shape.getCenterX(p_tableView) + p_scrollX + p_shape.offsetX;
        int cy = p_shape.getCenterY(p_tableView) + p_scrollY + p_shape.offsetY;

        return rotateX(p_x - cx, p_y - cy, angle) + cx;                
    }
    
    /**
     * Y partner of toShapeLocalX; it uses the same angle and center, so both coordinates come from
     * one rotation.
     */
    protected int toShapeLocalY(TableView p_tableView, CellShape p_shape, int p_x, int p_y, int p_scrollX, int p_scrollY) {
        if (null == p_shape) {
            return p_y;
        }
        if (!p_shape.hasRotation) {
            return p_y;
        }
        
        double angle = (Math.PI * 2.0) - (p_shape.rotation * Math.PI * 2.0) / 360.0;
        if (angle > (Math.PI * 2.0)) {
            angle -= Math.PI * 2.0f;
        }

        int cx = p_shape.getCenterX(p_tableView) + p_scrollX + p_shape.offsetX;
        int cy = p_shape.getCenterY(p_tableView) + p_scrollY + p_shape.offsetY;

        return rotateY(p_x - cx, p_y - cy, angle) + cy;                
    }
    
    /**
     * Standard 2D rotation of a vector about the origin; the cast truncates toward zero.
     */
    protected int rotateX(int p_x, int p_y, double p_angle) {
        double cos = Math.cos(p_angle);
        double sin = Math.sin(p_angle);
        
        return (int) ((double) p_x * cos - (double) p_y * sin);
    }
    
    /**
     * Y component of the same rotation as rotateX.
     */
    protected int rotateY(int p_x, int p_y, double p_angle) {
        double cos = Math.cos(p_angle);
        double sin = Math.sin(p_angle);
        
        return (int) ((double) p_y * cos + (double) p_x * sin);
    }
 
    /**
     * Float version of rotateX, so the sub-pixel parts used by resizeShape are kept.
     */
    protected float rotatePointX(float p_x, float p_y, double p_angle) {
        double cos = Math.cos(p_angle);
        double sin = Math.sin(p_angle);
        
        return (float) ((double) p_x * cos - (double) p_y * sin);
    }

    /**
     * Float version of rotateY.
     */
    protected float rotatePointY(float p_x, float p_y, double p_angle) {
        double cos = Math.cos(p_angle);
        double sin = Math.sin(p_angle);
        
        return (float) ((double) p_y * cos + (double) p_x * sin);
    }
    
    /**
     * Rotates p_point in place about the given center by p_angle.
     */
    protected void rotatePoint(PointF p_point, float p_centerX, float p_centerY, double p_angle) {
        float translateX = p_point.x - p_centerX;
        float translateY = p_point.y - p_centerY;
        
        p_point.x = p_centerX + rotatePointX(translateX, translateY, p_angle);
        p_point.y = p_centerY + rotatePointY(translateX, translateY, p_angle);        
    }
    
    /**
     * Rotates by the opposite angle about the given center: 2π minus a non-negative angle, or the
     * negated angle. Used with the same center, it undoes rotatePoint.
     */
    protected void rotatePointInverse(PointF p_point, float p_centerX, float p_centerY, double p_angle) {
        double angle = 0.0f;
        if (p_angle >= 0.0f) {
            angle = (Math.PI * 2.0f) - p_angle;
        } else {
            angle = 0.0f - p_angle;            
        }
        
        float translateX = p_point.x - p_centerX;
        float translateY = p_point.y - p_centerY;
        
        p_point.x = p_centerX + rotatePointX(translateX, translateY, angle);
        p_point.y = p_centerY + rotatePointY(translateX, translateY, angle);        
    }

    /**
     * Captures the shape's state before the gesture and registers the command with the view. While
     * a command is open, later calls in the same gesture are ignored so the first snapshot is
     * kept.
     */
    protected void startTransform(TableView p_tableView) {
        if (null == activeShape) {
            return;
        }
        if (null != transformCommand) {
            return;
        }
        
        try {
            transformCommand = new ShapeTransformCommand();
            transformCommand.captureOldState(activeShape, activeShapeIndex, p_tableView);
            
            p_tableView.setShapeCommand(transformCommand);            
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Records the state after the gesture and hands the command to the view to run. The field is
     * cleared even on failure, so the next gesture can start a new command.
     */
    protected void finishTransform(TableView p_tableView) {
        if (null == transformCommand) {
            return;
        }
        if (null == activeShape) {
            return;
        }
    
        try {
            transformCommand.captureNewState(activeShape);
            p_tableView.executeShapeCommand(transformCommand);

            transformCommand = null;            
        } catch (Throwable ex) {
            transformCommand = null;
            ex.printStackTrace();
        }     
    }
    
    /**
     * Only the first non-null view is kept; later attaches with another view do not replace it.
     */
    private void setTableView(TableView p_tableView) {
        if (null == tableViewRef) {
            if (null != p_tableView) {
                tableViewRef = new WeakReference<TableView>(p_tableView);
            }
        }
    }
    
    private TableView getTableView() {
        return tableViewRef == null ? null : tableViewRef.get();
    }
    
    /**
     * Same first-one-wins rule as setTableView.
     */
    private void setActivity(Activity p_activity) {
        if (null == activityRef) {
            if (null != p_activity) {
                activityRef = new WeakReference<Activity>(p_activity);
            }
        }
    }
    
    private Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }
    
    /**
     * Posts an invalidate to the UI thread, so it can be called from other threads. The view is
     * looked up when the runnable runs, and nothing happens if the activity has gone.
     */
    protected void invalidateOnUiThread() {
        Activity attachedActivity = getActivity();
        if (null == attachedActivity) {
            return;
        }
        
        attachedActivity.runOnUiThread(
            new Runnable() {
            @Override
            public void run() {
                TableView tableView = getTableView();
                if (null != tableView) {
                    tableView.invalidate();
                }
            }
        });
    }

    /**
     * Scans top-level shapes in order, updating a candidate as it goes. An ImageShape becomes the
     * candidate; other non-chart shapes are searched through searchChartElement, and the holder's
     * element becomes the candidate. It returns the candidate held when a matching chart or a
     * successful nested search is found, or the last candidate after the scan.
     */
    public DrawingShape findElementForChart(l p_chartModel) {
        if (null == p_chartModel) {
            return null;
        }
        if (null == shapes) {
            return null;
        }
        
        int sc = shapes.size();
        ElementHolder holder = new ElementHolder();
        DrawingShape result = null;
        
        for (int i = 0; i < sc; ++i) {
            DrawingShape shape = shapes.get(i);
            if (null == shape) {
                continue;
            }
            
            if (shape instanceof ChartDrawable) {
                ChartDrawable c = (ChartDrawable) shape;
                if (c.getChart() == p_chartModel) {
                    return result;
                }
            } else if (shape instanceof ImageShape) {
                result = shape;
            } else {
                boolean ret = searchChartElement(shape, p_chartModel, holder);
                result = holder.foundElement;
                if (ret) {
                    return result;
                }
            }
            
        }
        
        return result;
    }
    
    /**
     * Depth-first walk over children by index. parent tracks the last element reached, and the
     * holder receives it when a chart whose getChart is the given model matches, or when the walk
     * ends without a match.
     */
    private boolean searchChartElement(DrawingShape p_shape, l p_chartModel, ElementHolder p_holder) {
        if (null != p_holder) {
            p_holder.foundElement = p_shape;
        }
        
        if (null == p_chartModel) {
            return false;
        }
        if (null == p_shape) {
            return false;
        }
        
        int count = p_shape.getChildCount();
        if (0 >= count) {
            return false;
        }

        DrawingShape parent = p_shape;
        
        for (int i = 0; i < count; ++i) {
            DrawingShape child = p_shape.getChild(i);
            if (null == child) {
                continue;
            }
            
            if (child instanceof ChartDrawable) {
                ChartDrawable c = (ChartDrawable) child;
                if (c.getChart() == p_chartModel) {
                    if (null != p_holder) {
                        p_holder.foundElement = parent;
                    }
                    return true;
                } else {
                    child = parent;
                }
            } else if (!(child instanceof ImageShape)) {
                if (searchChartElement(child, p_chartModel, p_holder)) {
                    return true;
                }
                child = p_holder.foundElement;
            }
            
            parent = child;
        }
        
        if (null != p_holder) {
            p_holder.foundElement = parent;
        }
        
        return false;
    }
    
    /**
     * Paints a single element with the same call applyToSheet uses for each shape.
     */
    public void applyToElement(DrawingShape p_element, at p_book, int p_chartMapId) {
        p_element.paint(this, p_book, p_chartMapId);        
    }
    
    /**
     * Does nothing if any argument is null; otherwise passes the rectangle to the shape's
     * applyCellMapping.
     */
    public void updateShapeBounds(CellShape p_shape, TableView p_tableView, Rect p_boundsRect) {
        if (null == p_shape) {
            return;
        }
        if (null == p_tableView) {
            return;
        }
        if (null == p_boundsRect) {
            return;
        }
        
        p_shape.applyCellMapping(p_tableView, p_boundsRect);        
    }
    
    public CellShape getActiveShape() {
        return activeShape;
    }
    
    public void setSelectionListener(ShapeSelectionListener p_listener) {
        selectionListener = p_listener;
    }
    
    /**
     * Runs only when a selection listener exists, replacing any pending timer. java.util.Timer
     * runs the task on its own background thread after 900 ms, so onLongPress does not run on the
     * UI thread.
     */
    protected void startLongPressTimer() {
        try {
            if (null != selectionListener) {
                cancelLongPressTimer();
                
                longPressTimer = new Timer();
                LongPressTask task = new LongPressTask();
            
                longPressTimer.schedule(task, 900L);            
            }
        } catch (Throwable ex) {            
            longPressTimer = null;
        }
    }
    
    /**
     * Cancels and purges the timer. The task does not run if it has not started yet.
     */
    protected void cancelLongPressTimer() {
        if (null != longPressTimer) {
            try {
                longPressTimer.cancel();
                longPressTimer.purge();
                longPressTimer = null;
            } catch (Throwable ex) {
                
            }
        }
    }

    /**
     * Timer task that forwards to onLongPress.
     */
    protected class LongPressTask extends TimerTask {
        @Override
        public void run() {
            onLongPress();
        }
    };
    
    /**
     * Drops the unapplied move offset and the open transform command without running it, so the
     * press does not record an edit. Then the shape is reported as selected.
     */
    protected void onLongPress() {
        if (null != selectionListener) {
            if (null != activeShape) {                
                activeShape.setOffset(0, 0);
                transformCommand = null;
                selectionListener.onShapeSelected(activeShape);
            }
        }        
    }
    
    public void setLocked(boolean p_locked) {
        locked = p_locked;
    }
    
    /**
     * Largest _bottomCell among the shapes. It returns 0 for no shapes, for null entries and when
     * any exception occurs.
     */
    public int getMaxBottomCell() {
        int max = 0;
                
        if (null == shapes) {
            return max;
        }
        
        try {
            int count = shapes.size();
            for (int i = 0; i < count; ++i) {
                CellShape shape = shapes.get(i);
                int cell = shape == null ? 0 : shape._bottomCell;
                max = max < cell ? cell : max;
            }        
        } catch (Throwable ex) {
            max = 0;
        }
        
        return max;
    }
    
    /**
     * Largest _rightCell among the shapes, with the same zero fallbacks as getMaxBottomCell.
     */
    public int getMaxRightCell() {
        int max = 0;
                
        if (null == shapes) {
            return max;
        }
        
        try {
            int count = shapes.size();
            for (int i = 0; i < count; ++i) {
                CellShape shape = shapes.get(i);
                int cell = shape == null ? 0 : shape._rightCell;
                max = max < cell ? cell : max;
            }        
        } catch (Throwable ex) {
            max = 0;
        }
        
        return max;
    }
}
