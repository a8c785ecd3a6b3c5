/*
 * Keeps an ordered list of cell shapes, where later entries are drawn on top and hit-tested first,
 * plus a separate list of drawing objects, and draws the shapes with a selection frame and handles
 * onto the table view. It turns touch events into move, resize and rotate edits of one selected
 * shape. handleTapUp or handleTouchDown picks that shape through selectAt. handleTouch then runs
 * each gesture: on down, detectHandle sets dragMode (0 move, 1 resize, 2 rotate) and a
 * ShapeTransformCommand is opened; on move and up, moveSelected, resizeSelected and rotateSelected
 * each act only in their own mode; up or cancel closes the command. The selection, drag origin,
 * anchors and the reused shapeBounds rectangle are shared by all of these, and initialize must run
 * first to size the handles, load drawables and attach the view and activity.
 */
package com.fenlerel.office.excel.drawing;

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
import com.fenlerel.office.R;
import com.fenlerel.office.excel.commands.ShapeTransformCommand;
import com.fenlerel.office.excel.pdfExport.PdfCanvas;
import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.IntRect;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.tempFiles.TempFileManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.a.m;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

/**
 * Shape selector and editor -- moves, resizes, and rotates
 * autoshapes in response to touch events
 */
public class ShapeSelector 
{
    // the shapes
    protected ArrayList<CellShape>         shapes           = null;
    /**
     * Counted, refreshed and removed alongside shapes, but drawShapes, drawToPdf and selectAt
     * iterate only the shapes list, so these objects are never drawn or hit-tested here.
     */
    protected ArrayList<DrawingObject>     drawingObjects   = null;
    /**
     * The single shape being edited; most touch handling returns early while it is null.
     * selectedIndex is its position in shapes, or -1 when nothing is selected, and is passed to
     * the undo command.
     */
    protected CellShape                    selectedShape    = null;
    protected int                          selectedIndex    = -1;
    // state for move and resize
    protected int                          dragMode         = 0;
    /**
     * Touch position the move offset is measured from; it is set on down and on pointer changes,
     * and reset to 0 on up.
     */
    protected int                          dragStartX       = 0;
    protected int                          dragStartY       = 0;
    /**
     * Which edges a resize drag moves. detectHandle sets them, and resizeSelected can add a
     * perpendicular one for shapes whose isSupported() is false.
     */
    private   boolean                      resizingLeft     = false;
    private   boolean                      resizingRight    = false;
    private   boolean                      resizingTop      = false;
    private   boolean                      resizingBottom   = false;
    /**
     * Display coordinates of the edges that stay fixed during a resize; for example, dragging the
     * left edge anchors anchorX at the right edge.
     */
    private   int                          anchorX          = 0;
    private   int                          anchorY          = 0;
    // reusable rectangles and PointFs (don't allocate more than necessary)
    protected Rect                         shapeBounds      = new Rect();
    protected Rect                         secondaryBounds  = new Rect();
    protected Rect                         textBounds       = new Rect();
    /**
     * Radians in [0, 2π]: the touch angle at the start of a rotation minus the shape's current
     * rotation, so that rotateSelected begins from the shape's existing angle instead of jumping.
     */
    private   double                       rotationStartAngle = 0.0;
    private   PointF                       scratchPoint     = new PointF();
    // sizes and thicknesses for drawing
    protected int                          handleTotalSize  = 0;
    protected int                          handleMargin     = 0;
    protected int                          handleSize       = 0;
    protected int                          rotateHandleRadius = 0;
    /**
     * Pixels a finger may drift during a move before the pending long press is cancelled; the
     * default is replaced in initialize.
     */
    protected int                          touchSlop        = 10;
    /**
     * Fractional pixels lost when resizeSelected truncates rotated corner coordinates to ints;
     * they are added back on the next resize call and reset on each touch down.
     */
    private   float                        offsetX          = 0;
    private   float                        offsetY          = 0;
    // various drawing tools
    protected Paint                        handlePaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected TextPaint                    angleTextPaint   = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Undo command open between startTransformCommand and endTransformCommand; while it is
     * non-null, no second command is started.
     */
    private   ShapeTransformCommand        transformCommand = null;
    private   BitmapLoader                 imageLoader      = null;
    // attached activity
    private   WeakReference<TableView>     tableViewRef     = null;
    private   WeakReference<Activity>      activityRef      = null;
    // drawables for handles
    private   Drawable                     handleDrawable   = null;
    private   Drawable                     rotateDrawable   = null;
    private   Drawable                     dotDrawable      = null;
    /**
     * Created only in loadDrawables; drawHandles uses it only after checking that the drawables
     * were loaded.
     */
    private   Rect                         handleBounds     = null;
    // callback
    private   ShapeClickListener           clickListener    = null;
    private   ShapeSelectionListener       selectionListener = null;
    // double tap tracking
    private   long                         lastTapTime      = 0;
    private   boolean                      doubleTapPending = false;
    /**
     * Non-null only while a long press is pending; the task's UI runnable re-checks it, so a press
     * cancelled after posting is dropped.
     */
    private   Timer                        longPressTimer   = null;

    protected boolean                      enabled          = false;

    // holder for the result of the container lookup
    protected static class HitResult 
    {
        protected DrawingObject parent = null;
    }

    /**
     * Get the attached TableView
     */
    private TableView getTableView ()
    {
        return tableViewRef == null ? null : tableViewRef.get ();
    }

    /**
     * Search for the container of the object that holds the given chart
     */
    private boolean findContainer (DrawingObject da, h sheet, HitResult result)
    {
        // Set before any early return, so that even a failed search reports da itself as the
        // candidate.
        if (result != null)
            result.parent = da;
        if (sheet == null)
            return false;
        if (da == null)
            return false;
        // Depth-first walk. container tracks the nearest candidate seen so far: it starts as da
        // and is replaced by each later ImageCell sibling or by whatever a failed recursive search
        // left in result.parent. Example: children [ImageCell A, SheetObjectView S] with S on the
        // given sheet gives result.parent = A.
        int count = da.getChildCount ();
        if (count <= 0)
            return false;
        DrawingObject container = da;
        for (int i = 0; i < count; ++ i)
        {
            DrawingObject child = da.getChildAt (i);
            if (child == null)
                continue;
            if (child instanceof SheetObjectView)
            {
                // The sheet is matched by reference identity, not by equals.
                if (((SheetObjectView) child).getSheet () == sheet)
                {
                    if (result != null)
                        result.parent = container;
                    return true;
                }
            }
            else if (child instanceof ImageCell)
                container = child;
            else
            {
                // A child that is neither a sheet view nor an image is searched recursively; when
                // that fails, the candidate it left behind becomes the current container for the
                // remaining siblings.
                if (findContainer (child, sheet, result))
                    return true;
                container = result.parent;
            }
        }
        // When nothing matches, the last candidate is still reported so that outer levels and
        // findDrawingObject can continue from it.
        if (result != null)
            result.parent = container;
        return false;
    }

    /**
     * Remove a shape from the list by identity
     */
    private void removeShape (CellShape shape)
    {
        // Matches by identity (==) and removes only the first occurrence; the break also stops the
        // loop before it indexes past the shortened list. The selection is left untouched, and
        // removeObject clears it.
        if (shapes == null)
            return;
        int count = shapes.size ();
        if (count == 0)
            return;
        for (int i=0; i<count; i++)
        {
            CellShape test = shapes.get (i);
            if (test == shape)
            {
                shapes.remove (i);
                break;
            }
        }
    }
    
    /**
     * Remove a DrawingObject from the list by identity
     */
    private void removeDrawingObject (DrawingObject shape)
    {
        // Same identity-based, first-occurrence removal as removeShape, applied to the
        // drawing-object list.
        if (drawingObjects == null)
            return;
        int count = drawingObjects.size ();
        if (count == 0)
            return;
        for (int i=0; i<count; i++)
        {
            DrawingObject test = drawingObjects.get (i);
            if (test == shape)
            {
                drawingObjects.remove (i);
                break;
            }
        }
    }

    /**
     * Attach TableView to selector -- does nothing if already attached 
     */
    private void attachTableView (TableView view)
    {
        // Only the first non-null view is kept; later calls, even with a different view, are
        // ignored.
        if (tableViewRef == null && view != null)
            tableViewRef = new WeakReference<TableView> (view);
    }

    /**
     * Get attached activity
     */
    private Activity getActivity ()
    {
        return activityRef == null ? null : activityRef.get ();
    }
    
    /**
     * Load resource drawables for handles
     */
    private void loadDrawables (Activity activity)
    {
        // Without an activity the drawables stay null, so drawHandles draws only the frame and
        // detectHandle skips the rotation-handle test.
        if (activity == null)
            return;
        handleDrawable = activity.getResources ().getDrawable (R.drawable.shape_handle);
        rotateDrawable = activity.getResources ().getDrawable (R.drawable.shape_rotate_handle);
        handleBounds = new Rect ();
    }
    
    /**
     * Attach activity to selector -- does nothing if already attached 
     */
    private void setActivity (Activity activity)
    {
        // Only the first non-null activity is kept; later calls are ignored.
        if (activityRef == null && activity != null)
            activityRef = new WeakReference<Activity> (activity);
    }
    
    /**
     * Get count of shapes in all shapes and drawing objects
     */
    public int countRecords ()
    {
        // Sums countShapes() over the top-level entries of both lists, so nested children count
        // however each object reports them; null entries are skipped.
        int count = 0;
        if (shapes != null)
        {
            int groupCount = shapes.size ();
            for (int i=0; i<groupCount; i++)
            {
                DrawingObject shape =  shapes.get (i);
                if (shape != null)
                    count += shape.countShapes ();
            }
        }
        if (drawingObjects != null)
        {
            int groupCount = drawingObjects.size ();
            for (int i=0; i<groupCount; i++)
            {
                DrawingObject shape =  drawingObjects.get (i);
                if (shape != null)
                    count += shape.countShapes ();
            }            
        }
        return count;
    }
    
    /**
     * Get number of shapes
     */
    public int getShapeCount ()
    {
        return shapes == null ? 0 : shapes.size ();
    }
    
    /**
     * Get number of drawing objects
     */
    public int getDrawingObjectCount ()
    {
        return drawingObjects == null ? 0 : drawingObjects.size ();
    }
    
    /**
     * Mark layout stale for all shapes
     */
    public void cancelShapeLoading ()
    {
        if (shapes == null)
            return;
        // Marks every shape's layout stale; a throwable at any shape stops the loop there and is
        // only printed.
        int count = shapes.size ();
        if (count <= 0)
            return;
        try
        {
	        for (int i=0; i < count; i++)
	        {
	            CellShape shape = shapes.get (i);
	            shape.markLayoutStale ();
	        }        	
        }
        catch (Throwable th)
        {
            th.printStackTrace ();
        }
    }
    
    /** 
     * Invalidate layout of all shapes
     */
    public void startShapeLoading ()
    {
        if (shapes == null)
            return;
        // Same loop as cancelShapeLoading, calling invalidateLayout on each shape instead.
        int count = shapes.size ();
        if (count <= 0)
            return;
        try
        {
	        for (int i=0; i < count; i++)
	        {
	            CellShape shape = shapes.get (i);
	            shape.invalidateLayout ();
	        }        	
        }
        catch (Throwable th)
        {
            th.printStackTrace ();
        }
    }
    
    /**
     * Clear selection
     */
    public void clearSelection ()
    {
        // Only forgets the selection; it neither cancels a pending long press nor closes an open
        // transform command.
        selectedShape = null;
        selectedIndex = -1;
    }
    
    /**
     * Get image loader
     */
    protected BitmapLoader getImageLoader ()
    {
        return imageLoader;
    }

    /**
     * Call invalidate on UI thread
     */
    protected void invalidateOnUiThread ()
    {
        // The invalidate is posted to the activity's UI thread, and nothing happens once the
        // activity has been collected.
        Activity activity = getActivity ();
        if (activity == null)
            return;
        activity.runOnUiThread (new Runnable ()
        {
            public void run ()
            {
                TableView tableView = getTableView ();
                if (tableView != null)
                    tableView.invalidate ();
            }
        });
    }
    
    /**
     * Long press task -- fires onLongPress
     */
    protected class LongPressTask extends TimerTask
    {
        @Override
        public void run ()
        {
            // Runs on the Timer's background thread, so it touches no view state itself and only
            // posts to the UI thread.
            Activity activity = getActivity ();
            if (activity == null)
                return;
            activity.runOnUiThread (new Runnable ()
            {
                public void run ()
                {
                    // cancelLongPress may have cleared the timer after this runnable was posted;
                    // checking again drops such a late press.
                    if (longPressTimer != null)
                        onLongPress ();
                }
            });
        }
        
    };
    
    /**
     * Listener for double-tap of autoshape
     */
    public interface ShapeClickListener
    {
        /**
         * Called from handleTouch on ACTION_UP when the gesture qualifies as a double tap.
         */
        void onShapeClicked (DrawingObject object);
    }
    
    /**
     * Listener for selection of autoshape
     */
    public interface ShapeSelectionListener
    {
        /**
         * Called when a touch down selects a shape and when a long press fires on the selected
         * shape.
         */
        void onShapeSelected (DrawingObject object);
    }

    /**
     * Get shape selected for editing
     */
    public CellShape getSelectedShape ()
    {
        return selectedShape;
    }
    
    /**
     * Start long press timer -- stop it by calling cancelLongPress
     */
    protected void startLongPress ()
    {
        try
        {
            // long press not enabled if it couldn't do anything
            if (selectionListener == null)
                return;
            // Cancelling first keeps at most one timer alive, so a previous press can never fire
            // late.
            cancelLongPress ();
            // A new Timer per press. The Timer's thread posts onLongPress to the UI
            // thread. Cancelling first keeps at most one long press pending.
            longPressTimer = new Timer ();
            LongPressTask task = new LongPressTask ();
            // Fires once, 900 ms after the down, unless cancelLongPress runs first because of an
            // up, a pointer change, a resize or rotate move, or a drift beyond touchSlop.
            longPressTimer.schedule (task, 900);
        }
        catch (Throwable th)
        {
            // A failed schedule leaves no pending press, so the UI runnable's check never calls
            // onLongPress.
            longPressTimer = null;
        }
    }
    
    /**
     * Cancel pending long press
     */
    protected void cancelLongPress ()
    {
        if (longPressTimer == null)
            return;
        try
        {
            // cancel ends the timer thread, purge drops its cancelled tasks, and the null marks
            // that no press is pending.
            longPressTimer.cancel ();
            longPressTimer.purge ();
            longPressTimer = null;
        }
        catch (Throwable th)
        {
        }
    }
    
    /**
     * Long press -- reset offset of selected shape and notify selection listener
     */
    protected void onLongPress ()
    {
        if (selectionListener == null)
            return;
        if (selectedShape == null)
            return;
        // Discards the uncommitted drag offset and forgets the open transform command without
        // capturing its end state, then reports the shape to the selection listener.
        selectedShape.setOffset (0, 0);
        transformCommand = null;
        selectionListener.onShapeSelected (selectedShape);
    }

    /**
     * Get row number of lowest shape
     */
    public int getMaxBottomCell () 
    {
        if (shapes == null)
        	return 0;
        // Largest _bottomCell over all shapes; the result is 0 when the list is empty or on any
        // throwable, and a negative value is never returned because the search starts from 0.
        int row = 0;
        try
        {
            int groupCount = shapes.size ();
            for (int i=0; i<groupCount; i++)
            {
                CellShape shape =  shapes.get (i);
                if (shape == null)
                	continue;
                if (shape._bottomCell > row)
                    row = shape._bottomCell;
            }
        }
        catch (Throwable th)
        {
            row = 0;
        }
        return row;
    }

    /**
     * Get cell number of rightmost shape
     */
    public int getMaxRightCell () 
    {
        if (shapes == null)
        	return 0;
        // Same scan as getMaxBottomCell, using _rightCell.
        int col = 0;
        try
        {
	        int groupCount = shapes.size ();
	        for (int i=0; i<groupCount; i++)
	        {
	            CellShape shape =  shapes.get (i);
	            if (shape == null)
	            	continue;
	            if (shape._rightCell > col)
	                col = shape._rightCell;
	        }        	
        }
        catch (Throwable th)
        {
            col = 0;
        }
        return col;
    }

    /**
     * Rotate x coord 
     */
    protected float rotatePointX (float x, float y, double alpha)
    {
        // Standard 2D rotation about the origin, x' = x·cos α − y·sin α; with α = π/2 the point
        // (1, 0) gives x' ≈ 0.
        float xp = (float) (x * Math.cos (alpha) - y * Math.sin (alpha));
        return xp;
    }

    /**
     * UnRotate x coord 
     */
    protected int unrotateX (TableView tableView, CellShape shape, int x, int y, int left, int top)
    {
        if (shape != null && shape.hasRotation)
        {
            // 2π − rotation in radians equals rotating by −rotation, which maps the touch into the
            // shape's unrotated frame. Example: rotation 90 gives α = 3π/2, and a point 10 px
            // right of the center maps to x' = 0 and y' = −10, that is, 10 px above the center.
            double alpha = 2 * Math.PI - (shape.rotation * 2 * Math.PI) / 360;
            // α exceeds 2π only when rotation is negative.
            if (alpha > 2 * Math.PI)
                alpha -= 2 * Math.PI;
            // The center is in display coordinates and includes the pending drag offset, so hit
            // tests follow a shape while it is being dragged.
            int centerX = left + shape.getCenterX (tableView) + shape.offsetX;
            int centerY = top + shape.getCenterY (tableView) + shape.offsetY;
            int xp = rotateIntX (x - centerX, y - centerY, alpha);
            return centerX + xp;            
        }
        else
            return x;
    }

    /**
     * Draw shapes to sheet with bounds
     */
    public void drawToSheet (int scrollX, int scrollY, an workbook, int sheetIndex)
    {
        if (shapes == null)
        	return;
        int count = shapes.size ();
        if (count <= 0)
            return;
        try
        {
	        // Each shape draws its tree with bounds; a throwable stops the remaining shapes and is
	        // only printed.
	        for (int i=0; i < count; i++)
	        {
	            CellShape shape = shapes.get (i);
	            shape.drawTreeWithBounds (this, workbook, sheetIndex, scrollX, scrollY);
	        } 
        }
        catch (Throwable th)
        {
            th.printStackTrace ();
        }
    }

    /**
     * Insert a shape at given Z-index
     */
    public void insertShape (int zIndex, CellShape shape)
    {
        try
        {
            // zIndex is a list position, so a larger index draws later and is hit-tested first. An
            // out-of-range index throws inside ArrayList.add, and the throwable is swallowed, so
            // the shape is not added.
            if (shapes == null)
                shapes = new ArrayList<CellShape> ();
            shapes.add (zIndex, shape);        	
        }
        catch (Throwable th)
        {            
        }
    }
    
    /**
     * Initialize selector with sheet -- tableview provides dimensions and
     * callbacks, activity lets us load drawables for the handle. 
     */
    public void initialize (Activity activity, TableView tableView, TempFileManager tempFileManager)
    {
        // Returns before recording the activity or sizing anything when the view is null.
        if (tableView == null)
        	return;
        setActivity (activity);
        ColumnModel columnModel = tableView.getZoom ();
        attachTableView (tableView);
        // Handle margin, handle size, rotation label radius and touch slop all scale with the
        // current zoom, so initialize again after a zoom change to keep handles and hit tests in
        // step.
        handleMargin = columnModel.scaledSize (13, 75);
        handleSize = columnModel.scaledSize (24, 75);
        rotateHandleRadius = columnModel.scaledSize (16, 75);
        touchSlop = columnModel.scaledSize (5, 75);
        // The label text is three quarters of the circle radius; for example, radius 16 gives 12.
        angleTextPaint.setTextSize ((3 * rotateHandleRadius) / 4);
        angleTextPaint.setColor (0xfffafafa);
        handleTotalSize = handleMargin + handleSize;
        
        // The loader is created only once, and only when a temp file manager is supplied.
        if (tempFileManager != null && imageLoader == null) {
            imageLoader = new BitmapLoader (activity, tempFileManager);
        }
        
        loadDrawables (activity);
    }
    
    /**
     * Draw the selection frame with handles at the corners and side
     * midpoints, plus the rotation handle if requested
     */
    protected void drawHandles (Canvas canvas, Rect bounds, boolean visible)
    {
        // translucent fill
        handlePaint.setStyle (Paint.Style.FILL);
        int fillColor = 0x20c6e5f7;
        handlePaint.setColor (fillColor);
        // The translucent fill and the outline are drawn over the same rectangle, already rotated
        // by the caller.
        canvas.drawRect (bounds.left, bounds.top, bounds.right, bounds.bottom, handlePaint);
        // stroke outline
        handlePaint.setStyle (Paint.Style.STROKE);
        int outlineColor = 0xff96cbea;
        handlePaint.setColor (outlineColor);
        // The stroke width is saved and restored so the 3-pixel outline width does not leak into
        // later uses of the shared handlePaint.
        float old = handlePaint.getStrokeWidth (); 
        handlePaint.setStrokeWidth (3);
        canvas.drawRect (bounds.left, bounds.top, bounds.right, bounds.bottom, handlePaint);
        handlePaint.setStrokeWidth (old);
        // no handles
        if (handleDrawable == null || rotateDrawable == null)
        	return;
        // top left
        int dotH = handleDrawable.getIntrinsicHeight ();
        // Each of the eight handles is the handle drawable at its intrinsic size, centered on a
        // corner or edge midpoint; a 20×20 drawable at corner (100, 50) gets bounds (90, 40, 110,
        // 60).
        int dotW = handleDrawable.getIntrinsicWidth ();
        int left = bounds.left - dotW / 2;
        int top = bounds.top - dotH / 2;
        handleBounds.set (left, top, left + dotW, top + dotH);
        handleDrawable.setBounds (handleBounds);
        handleDrawable.draw (canvas);
        // top right
        left = bounds.right - dotW / 2;
        top = bounds.top - dotH / 2;
        handleBounds.set (left, top, left + dotW, top + dotH);
        handleDrawable.setBounds (handleBounds);
        handleDrawable.draw (canvas);
        // bottom right
        left = bounds.right - dotW / 2;
        top = bounds.bottom - dotH / 2;
        handleBounds.set (left, top, left + dotW, top + dotH);
        handleDrawable.setBounds (handleBounds);
        handleDrawable.draw (canvas);
        // bottom left
        left = bounds.left - dotW / 2;
        top = bounds.bottom - dotH / 2;
        handleBounds.set (left, top, left + dotW, top + dotH);
        handleDrawable.setBounds (handleBounds);
        handleDrawable.draw (canvas);
        // left mid
        left = bounds.left - dotW / 2;
        top = (bounds.top + bounds.bottom) / 2 - dotH / 2;
        handleBounds.set (left, top, left + dotW, top + dotH);
        handleDrawable.setBounds (handleBounds);
        handleDrawable.draw (canvas);
        // right mid
        left = bounds.right - dotW / 2;
        top = (bounds.top + bounds.bottom) / 2 - dotH / 2;
        handleBounds.set (left, top, left + dotW, top + dotH);
        handleDrawable.setBounds (handleBounds);
        handleDrawable.draw (canvas);
        // top mid
        left = (bounds.left + bounds.right) / 2 - dotW / 2;
        top = bounds.top - dotH / 2;
        handleBounds.set (left, top, left + dotW, top + dotH);;
        handleDrawable.setBounds (handleBounds);
        handleDrawable.draw (canvas);
        // bottom mid
        left = (bounds.left + bounds.right) / 2 - dotW / 2;
        top = bounds.bottom - dotH / 2;
        handleBounds.set (left, top, left + dotW, top + dotH);
        handleDrawable.setBounds (handleBounds);
        handleDrawable.draw (canvas);
          
        // The rotation handle appears only for visible shapes, which matches detectHandle testing
        // it only when isVisible() is true.
        if (!visible)
        	return;
        dotH = rotateDrawable.getIntrinsicHeight ();
        dotW = rotateDrawable.getIntrinsicWidth ();
        // rotation handle, above and right of the top right corner
        left = bounds.right + handleMargin;
        top = bounds.top - handleMargin;
        // Centers the drawable in the handleSize square that detectHandle hit-tests. Example:
        // right 200, top 100, margin 13, size 24 and a 20×20 drawable give left 213 → 235 → 215
        // and top 87 → 65, that is, bounds (215, 65, 235, 85) inside the square (213..237,
        // 63..87).
        left += handleSize - ((handleSize - dotW) / 2);
        top -= handleSize - ((handleSize - dotH) / 2);
        left -= dotW;
        handleBounds.set (left, top, left + dotW, top + dotH);
        rotateDrawable.setBounds (handleBounds);
        rotateDrawable.draw (canvas);
    }
    
    /**
     * Draw selection frame, handles and rotation label of the selected shape
     */
    protected void drawSelection (Canvas canvas, TableView tableView, int left, int top)
    {
        try
        {
            if (selectedShape != null)
            {
                // The frame and handles are drawn on a rotated canvas, which is restored before
                // the label so the angle text stays upright at the center.
                selectedShape.fillBounds (tableView, left, top, shapeBounds);
                // restoreToCount undoes exactly the rotation applied by rotateCanvas.
                int old = canvas.save ();
                selectedShape.rotateCanvas (canvas, left, top);
                boolean visible = selectedShape.isVisible ();
                drawHandles (canvas, shapeBounds, visible);
                canvas.restoreToCount (old);
                if (visible)
            	    drawRotationLabel (canvas, shapeBounds);
            }
        }
        catch (Throwable th)
        {
        }
    }
    
    /**
     * Draw shapes overlapping the range (and the selected one), then the selection
     */
    synchronized public void drawShapes (Canvas canvas, TableView tableView, IntRect range, int left, int top)
    {
        // Synchronized with drawToPdf so both never walk the list at once. Shapes outside range
        // are skipped, except the selected one, which is always drawn so its frame has something
        // under it.
        if (shapes == null)
        	return;
        int count = shapes.size ();
        if (count <= 0)
            return;
        try
        {
	        for (int i=0; i < count; i++)
	        {
	            CellShape shape = shapes.get (i);
	            boolean visible = true;
	            if (shape != selectedShape)
	                visible = shape.overlapsRange (range);
	            if (visible)
	            {
	                shape.drawAt (tableView, canvas, left, top);
	                // pending records whether the shape was drawn in this pass.
	                shape.pending = true;
	            }
	            else 
	            {                    
	                shape.pending = false;
	            }
	        }
	        drawSelection (canvas, tableView, left, top);
	        // Started only after every shape and the selection frame have been drawn; a throwable
	        // here is printed like any other in the loop.
	        imageLoader.startLoading ();
        }
        catch (Throwable th)
        {
            th.printStackTrace ();
        }
    }
    
    /**
     * Rotate a PointF in place around (xc, yc)
     */
    protected void rotatePoint (PointF point, float xc, float yc, double alpha)
    {
        // Translates to the center, rotates, and translates back. Example: (110, 100) around (100,
        // 100) by π/2 gives (100, 110).
        float px = point.x - xc;
        float py = point.y - yc;
        float xp = rotatePointX (px, py, alpha);
        float yp = rotatePointY (px, py, alpha);
        point.x = xp + xc;
        point.y = yp + yc;
    }

    /**
     * Attach drawing object to workbook sheet
     */
    public void attachToSheet (DrawingObject drawingObject, an workbook, int styleId)
    {
        drawingObject.drawTree (this, workbook, styleId);
    }
   
    /**
     * Set the selection listener callback
     */
    public void setSelectionListener (ShapeSelectionListener listener)
    {
        selectionListener = listener;
    }

    /**
     * Set the tap listener callback -- sent by double-tap
     */
    public void setClickListener (ShapeClickListener listener)
    {
        clickListener = listener;
    }

    /**
     * Apply the given rectangle to the shape
     */
    public void getShapeBounds (CellShape shape, TableView tableView, Rect result)
    {
        // The name aside, result is read, not filled: the rectangle is applied to the shape
        // through updateFromRect.
        if (shape == null || tableView == null || result == null)
        	return;
        shape.updateFromRect (tableView, result);
    }

    /**
     * Draw shapes overlapping the range (and the selected one) to PDF canvas
     */
    synchronized public void drawToPdf (PdfCanvas canvas, TableView tableView, IntRect range, int left, int top)
    {
        if (shapes == null)
        	return;
        // Every shape's layout is invalidated before the PDF pass and again after it, so layout
        // built during the PDF pass is not reused afterwards.
        startShapeLoading ();
        int count = shapes.size ();
        if (count <= 0)
            return;
        try
        {
	        for (int i=0; i < count; i++)
	        {
	            CellShape shape = shapes.get (i);
	            boolean visible = true;
	            if (shape != selectedShape)
	                visible = shape.overlapsRange (range);
	            if (visible)
	            {
	                shape.drawAtPdf (tableView, canvas, left, top);
	                shape.pending = true;
	            }
	            else 
	            {                    
	                shape.pending = false;
	            }
	        }
	        startShapeLoading ();
        }
        catch (Throwable th)
        {
            th.printStackTrace ();
        }
    }
    
    /**
     * Hit-test all the shapes and select any that are under
     * the given point -- the search goes in reverse order, so
     * higher Z-index shapes will be chosen first
     */
    protected void selectAt (TableView tableView, int px, int py, int left, int top)
    {
        // Cleared first, so a tap that hits nothing leaves no selection.
        selectedShape = null;
        selectedIndex = -1;
        if (shapes == null)
        	return;
        int count = shapes.size ();
        if (count <= 0)
            return;
        try
        {
	        // Walks from the end of the list because later shapes are drawn on top and must win
	        // the hit test.
	        for (int i=count-1; i >= 0; i--)
	        {
	            CellShape shape = shapes.get (i);
	            // bounds are relative to tableview, including scrolldown --
	            // offsets are not.
	            int x = unrotateX (tableView, shape, px, py, left, top);
	            int y = unrotateY (tableView, shape, px, py, left, top);
	            // The touch is first unrotated around each shape's own center, so containsPoint
	            // tests against the shape's axis-aligned bounds.
	            if (shape.containsPoint (tableView, x, y, left, top)) 
	            {
	                selectedShape = shape;
	                selectedIndex = i;
	                break;
	            }
	        }        	
        }
        catch (Throwable th)
        {
            th.printStackTrace ();
        }
       
    }

    /**
     * Attach all shapes to workbook sheet
     */
    public void attachAllToSheet (an workbook, int styleId)
    {
        if (shapes == null)
        	return;
        int count = shapes.size ();
        if (count <= 0)
            return;
        try
        {
	        // Each shape attaches its whole tree; a throwable stops the rest and is only printed.
	        for (int i=0; i < count; i++)
	        {
	            CellShape shape = shapes.get (i);
	            shape.drawTree (this, workbook, styleId);
	        }
        }
        catch (Throwable th)
        {
            th.printStackTrace ();
        }
    }

    /**
     * Replace shape -- leaves zIndex unchanged -- return false if not found
     */
    public boolean replaceShape (CellShape oldShape, CellShape newShape)
    {
        // Top-level entries are matched by identity; otherwise each entry may replace the shape
        // inside its own children. The first match wins, and selectedShape is not updated.
        if (shapes == null)
        	return false;
    	int count = shapes.size ();
    	for (int i=0; i<count; i++)
    	{
    	    CellShape child = shapes.get (i);
    	    if (child == null)
    	    	continue;
    	    if (child == oldShape)
    	    {
    	        shapes.set (i, newShape);
    	        return true;
    	    }
    	    else if (child.replaceChild (oldShape, newShape))
    	    	return true;
    	}
    	return false;
    }
    
    /**
     * Rotate selected shape to follow the touch point
     */
    protected boolean rotateSelected (TableView tableView, Rect range, int px, int py, int left, int top)
    {
        if (dragMode != 2)
        	return false;
        int x = px < range.left ? range.left : px;
        if (x > range.right)
            x = range.right;
        int y = py < range.top ? range.top : py;
        if (y > range.bottom)
            y = range.bottom;
        // The center comes from the current bounds, so it matches the center beginRotation
        // measured from.
        selectedShape.fillBounds (tableView, left, top, shapeBounds);
        int centerX = (shapeBounds.left + shapeBounds.right) / 2;
        int centerY = (shapeBounds.top + shapeBounds.bottom) / 2;
        // atan2 gives the touch angle around the center in radians; subtracting the start angle
        // leaves the shape's new rotation.
        double newAngle = Math.atan2 (py - centerY, (px - centerX)) - rotationStartAngle;
        // The difference lies in [−3π, π]; these steps bring it into [0, 2π). For example, −2.5π
        // becomes −0.5π and then 1.5π.
        if (newAngle > 2 * Math.PI)
            newAngle -= 2 * Math.PI;
        else if (newAngle < -2 * Math.PI)
            newAngle += 2 * Math.PI; 
        if (newAngle < 0)
            newAngle += 2 * Math.PI; 
        double angle = newAngle * (360 / (2 * Math.PI));
        int oldAngle = selectedShape.getRotation (); 
        int angleRound = (int) Math.round (angle);
        // snap to multiples of 90 degrees when close to them
        int angleRemainder = angleRound % 90;
        int quadrant = (angleRound + 45) / 90;
        int quadrantAngle = quadrant * 90;
        boolean angleAdjust = false;
        if (angleRemainder > 80 || angleRemainder < 11)
        {
            // Crossing zero is handled separately, since a plain comparison with the old angle
            // would read 350 → 5 as a decrease.
            if (oldAngle > 270 && angleRound < 90)
            {
                if (quadrant == 0)
                    angleAdjust = true;
            }
            else if (oldAngle < 90 && angleRound > 270)
            {
                if (quadrant == 4)
                    angleAdjust = true;
            }
            else if (angleRound > oldAngle && angleRound > quadrantAngle)
                angleAdjust = true;
            else if (angleRound < oldAngle && angleRound < quadrantAngle)
                angleAdjust = true;
            if (angleAdjust)
                angleRound = quadrantAngle;
        }
        selectedShape.setRotation2 (angleRound, tableView);
        tableView.invalidate ();
        return true;
    }
    
    /**
     * Move selected shape by the drag delta
     */
    protected boolean moveSelected (TableView tableView, Rect range, int px, int py, boolean offsetMode)
    {
        // The offset is measured from the drag start to the clamped touch. Example: start (100,
        // 100) and touch (130, 90) give an offset of (30, −10). offsetMode commits the offset into
        // the shape; moves pass false, so only the preview changes until up.
        if (dragMode != 0)
        	return false;
        int x = px < range.left ? range.left : px;
        if (x > range.right)
            x = range.right;
        int y = py < range.top ? range.top : py;
        if (y > range.bottom)
            y = range.bottom;
        int dx = x - dragStartX;
        int dy = y - dragStartY;
        selectedShape.setOffset (dx, dy);
        if (offsetMode)
        	selectedShape.applyOffset (tableView);
        tableView.invalidate ();
        return true;        
    }

    /**
     * Handle touch down -- select shape under the touch and notify the selection listener
     */
    public boolean handleTouchDown (TableView tableView, Rect range, MotionEvent event, int left, int top)
    {
        // if no selection listener, don't bother
        if (selectionListener == null)
            return false;
        // Only starts a selection when nothing is selected yet, and only when a listener will hear
        // about it.
        if (shapes == null)
        	return false;
        int count = shapes.size ();
        if (count <= 0)
            return false;
		// if there is a selected shape, no point since we are already editing
        if (selectedShape != null)
            return false;
        try
        {
            int action = event.getAction ();
            int py = (int) event.getY ();
            int px = (int) event.getX ();
            // Touches outside the visible range never select anything.
            boolean reject = !range.contains (px, py);
            if (reject)
                return false;
            selectAt (tableView, px, py, left, top);
            if (selectedShape != null) 
            {
                // postInvalidate is used here because, unlike invalidate, it may be called from
                // any thread.
                tableView.postInvalidate ();
                selectionListener.onShapeSelected (selectedShape);
                return true;
            }
        }
        catch (Throwable th)
        {
        }
        return false;
    }
    
    /**
     * Check whether all pointers of a multi-touch lie inside the selected
     * shape, spread on both sides of its center horizontally and vertically
     */
    protected boolean isMultiTouchInside (TableView tableView, MotionEvent event, int left, int top)
    {
        if (selectedShape == null)
        	return false;
        if (!selectedShape.isVisible ())
        	return false;
        try
        {
	        // Two or more pointers must all fall inside the shape and cover both sides of its
	        // center on each axis. Fingers on opposite corners pass; two fingers both left of
	        // center fail.
	        int pointerCount = event.getPointerCount (); 
	        if (pointerCount < 2)
	            return false;
	        selectedShape.fillBounds (tableView, left, top, shapeBounds);
	        int centerX = (shapeBounds.left + shapeBounds.right) / 2;
	        int centerY = (shapeBounds.top + shapeBounds.bottom) / 2;
	        int smallerX = 0;
	        int largerX = 0;
	        int smallerY = 0;
	        int largerY = 0;
	        for (int i=0; i < pointerCount; i++)
	        {
	            int px = (int) event.getX (i);
	            int py = (int) event.getY (i);
	            // Each pointer is unrotated around the shape's center so it can be compared with
	            // the axis-aligned bounds.
	            int testX = unrotateX (tableView, selectedShape, px, py, left, top);
	            int testY = unrotateY (tableView, selectedShape, px, py, left, top);
	            if (!shapeBounds.contains (testX, testY)) 
	                return false;
	            if (testX < centerX)
	                smallerX = 1;
	            else
	                largerX = 1;
	            if (testY < centerY)
	                smallerY = 1;
	            else
	                largerY = 1;
	        }
	        if (smallerX == 0)
	            return false;
	        if (largerX == 0)
	            return false;
	        if (smallerY == 0)
	            return false;
	        if (largerY == 0)
	            return false;
        }
        catch (Throwable th)
        {
            return false;
        }
        return true;
    }

    /**
     * Set enabled flag
     */
    public void setEnabled (boolean State)
    {
        enabled = State;
    }

    /**
     * Rotate y point -- see rotatePointX
     */
    protected float rotatePointY (float x, float y, double alpha)
    {
        // Counterpart of rotatePointX, y' = y·cos α + x·sin α; with α = π/2 the point (1, 0) gives
        // y' = 1.
        float yp = (float) (y * Math.cos (alpha) + x * Math.sin (alpha));
        return yp;
    }

    /**
     * Rotate integer x coord by alpha radians around 0,0
     */
    protected int rotateIntX (int x, int y, double alpha)                                          
    {
        // The int cast truncates toward zero, so tiny floating-point residues such as 10·cos(3π/2)
        // become 0.
        int xp = (int) (x * Math.cos (alpha) - y * Math.sin (alpha));
        return xp;
    }
    
    /**
     * Rotate integer y coord -- same convention as rotateIntX
     */
    protected int rotateIntY (int x, int y, double alpha)
    {
        int yp = (int) (y * Math.cos (alpha) + x * Math.sin (alpha));
        return yp;
    }

    /**
     * UnRotate y coord -- similar convention to unrotateX
     */
    protected int unrotateY (TableView tableView, CellShape shape, int x, int y, int left, int top)
    {
        if (shape != null && shape.hasRotation)
        {
            // Same unrotation as unrotateX; see the example there.
            double alpha = 2 * Math.PI - (shape.rotation * 2 * Math.PI) / 360;
            if (alpha > 2 * Math.PI)
                alpha -= 2 * Math.PI;
            int centerX = left + shape.getCenterX (tableView) + shape.offsetX;
            int centerY = top + shape.getCenterY (tableView) + shape.offsetY;
            int yp = rotateIntY (x - centerX, y - centerY, alpha);
            return centerY + yp;
        }
        else
            return y;
    }
      
    /**
     * Resize selected shape -- x and y are clamped to range, in display
     * coordinates -- shapeBounds will be in those coordinates, anchor
     * point will be updated
     */
    protected boolean resizeSelected (TableView tableView, Rect range, int px, int py, int left, int top)
    {
        if (dragMode != 1)
        	return false;
        // The finger is clamped to the visible range before anything else, so edges cannot be
        // dragged outside it.
        int x = px < range.left ? range.left : px;
        if (x > range.right)
            x = range.right;
        int y = py < range.top ? range.top : py;
        if (y > range.bottom)
            y = range.bottom;
        // x is kept in a temporary because unrotateY still needs the original x.
        int unrotatedX = unrotateX (tableView, selectedShape, x, y, left, top);
        y = unrotateY (tableView, selectedShape, x, y, left, top);
        x = unrotatedX;
        selectedShape.fillBounds (tableView, left, top, shapeBounds);
        // Old center plus the fractional carry; the resize rotates the fixed corner around this
        // point.
        float xc = ((float) shapeBounds.left + shapeBounds.right) / 2f;
        float yc = ((float) shapeBounds.top + shapeBounds.bottom) / 2f;
        float ocx = xc + offsetX;
        float ocy = yc + offsetY;
        // Starts from the current edges, and only the edges being dragged are replaced.
        int rotLeft = shapeBounds.left;
        int rotRight = shapeBounds.right;
        int rotTop = shapeBounds.top;
        int rotBottom = shapeBounds.bottom;
        // Record whether the anchor ends up as the left or top edge (true) or the right or bottom
        // edge once the rectangle is normalized; the rotated-shape code uses them to choose the
        // next anchors.
        boolean alphaOk = true;
        boolean betaOk = true;
        
        // horizontal handles first, then vertical ones
        if (resizingRight || resizingLeft)
        {
            // Left is set to the anchor and right to the finger; if the finger crosses the anchor,
            // normalization swaps them. Anchor 200 with finger 150 gives left 150 and right 200,
            // and alphaOk becomes false.
            rotLeft = anchorX;
            if (rotLeft > x)
                alphaOk = false;   
            boolean droppingVerticalAnchor = false;
            if (!resizingTop && !resizingBottom)  
            {
                // For shapes whose isSupported() is false, a side-handle drag that passes above
                // the top edge or below the bottom edge becomes a corner drag: the vertical flag
                // and anchor are set, and the vertical block below runs in the same call.
                if (!selectedShape.isSupported ())
                {
                    if (y < rotTop)
                    {
                        resizingTop = true;
                        rotTop = y;
                        rotRight = x;
                        anchorY = shapeBounds.bottom;
                        betaOk = false;
                        droppingVerticalAnchor = true;
                    }
                    else if (y > rotBottom)
                    {
                        resizingBottom= true;
                        anchorY = shapeBounds.top;
                        rotRight = x;
                        rotBottom = y;
                    }
                }
            }
            if (!droppingVerticalAnchor)
                rotRight = x;
        }
        if (resizingTop || resizingBottom)
        {
            // Mirrors the horizontal block: top is set to the anchor and bottom to the finger, and
            // normalization swaps them if the finger crosses the anchor.
            rotTop = anchorY;
            if (rotTop > y)
                betaOk = false;
            boolean droppingHorizontalAnchor = false;
            if (!resizingRight && !resizingLeft)  
            {
                // A top or bottom handle dragged past the left or right edge likewise turns into a
                // corner drag for shapes whose isSupported() is false.
                if (!selectedShape.isSupported ())
                {
                    if (x < rotLeft)
                    {
                        resizingLeft = true;
                        anchorX = shapeBounds.right;
                        alphaOk = false;
                        rotLeft = x;
                        rotBottom = y;
                        droppingHorizontalAnchor = true;
                    }
                    else if (x > rotRight)
                    {
                        resizingRight = true;
                        anchorX = shapeBounds.left;
                        rotRight = x;
                        rotBottom = y;
                    }
                }
            }
            if (!droppingHorizontalAnchor)
                rotBottom = y;
        }
        
        
        // normalize so that left <= right and top <= bottom
        if (rotRight < rotLeft)
        {
            int tempLeft = rotRight;
            rotRight = rotLeft;
            rotLeft = tempLeft;
        }
        if (rotBottom < rotTop)
        {
            int tempTop = rotTop;
            rotTop = rotBottom;
            rotBottom = tempTop;
        }
        
        // keep aspect ratio when resizing in both dimensions
        if (selectedShape.isSupported ())
        {
            // For shapes whose isSupported() is true, a corner drag keeps the original aspect
            // ratio and shrinks whichever dimension would overflow the dragged rectangle. Example:
            // shape 200×100 (ratio 2) dragged to 150×100 gives adjustedWidth 200 > 150, so the
            // height becomes 75 and the result is 150×75.
            if ((resizingTop || resizingBottom) && (resizingRight || resizingLeft) != false)
            {
                float shapeWidth = (float) shapeBounds.width ();
                float shapeHeight = (float) shapeBounds.height ();
                float shapeRatio = shapeWidth / shapeHeight;
                int deltaWidth = rotRight - rotLeft;
                int deltaHeight = rotBottom - rotTop;
                int adjustedWidth = Math.round (shapeRatio * deltaHeight);
                if (adjustedWidth > deltaWidth)
                {
                    int adjustedHeight = Math.round (deltaWidth / shapeRatio); 
                    if (resizingTop)
                    {
                        // The anchored edge stays put and the opposite edge moves to reach the
                        // adjusted size.
                        if (anchorY == rotBottom)
                            rotTop = rotBottom - adjustedHeight;
                        else
                            rotBottom = rotTop + adjustedHeight;
                    }
                    else
                    {
                        if (anchorY == rotTop)
                            rotBottom = rotTop + adjustedHeight;
                        else
                            rotTop = rotBottom - adjustedHeight;
                        
                    }
                }
                else
                {
                    if (resizingLeft)
                    {
                        if (anchorX == rotRight)
                            rotLeft = rotRight - adjustedWidth;
                        else
                            rotRight = rotLeft + adjustedWidth;
                    }
                    else
                    {
                        if (anchorX == rotLeft)
                            rotRight = rotLeft + adjustedWidth;
                        else
                            rotLeft = rotRight - adjustedWidth;
                    }
                }
            }
        }
        
        // apply rotation
        if (selectedShape.hasRotation)
        {
            // For a rotated shape, resizing in the unrotated frame would make the fixed corner
            // slide on screen. The corner opposite the dragged one is rotated around the old
            // center to its screen position, then unrotated around the new rectangle's rotated
            // center, which gives where that corner must lie in the new frame.
            double alpha = 2 * Math.PI * selectedShape.rotation / 360;
        
            // get center of new rectangle, rotate it around old center            
            float rotatedCenterX = (rotLeft + rotRight) / 2f + offsetX;
            float rotatedCenterY = (rotTop + rotBottom) / 2f + offsetY;
            scratchPoint.set (rotatedCenterX, rotatedCenterY);
            rotatePoint (scratchPoint, ocx, ocy, alpha);
            float nrcx = scratchPoint.x;
            float nrcy = scratchPoint.y;            
            
            // Width and height are kept, and the rectangle is rebuilt around the repositioned
            // fixed corner.
            int offsetParentX = rotRight - rotLeft;
            int offsetParentY = rotBottom - rotTop;
            if (resizingTop)
            {
                if (resizingLeft)
                {
                    // top-left
                    scratchPoint.set (rotRight + offsetX, rotBottom + offsetY);
                    rotatePoint (scratchPoint, ocx, ocy, alpha);
                    rotatePointInverse (scratchPoint, nrcx, nrcy, alpha);
                    rotRight = (int) scratchPoint.x;
                    rotBottom = (int) scratchPoint.y;
                    // The fraction dropped by the int cast is kept in offsetX and offsetY and
                    // added on the next call, so repeated resizes do not drift.
                    offsetX = scratchPoint.x - rotRight;
                    offsetY = scratchPoint.y - rotBottom;
                    rotTop = rotBottom - offsetParentY;
                    rotLeft = rotRight - offsetParentX;
                }
                else
                {
                    // top-right
                    scratchPoint.set (rotLeft + offsetX, rotBottom + offsetY);
                    rotatePoint (scratchPoint, ocx, ocy, alpha);
                    rotatePointInverse (scratchPoint, nrcx, nrcy, alpha);
                    rotLeft = (int) scratchPoint.x;
                    rotBottom = (int) scratchPoint.y;
                    offsetX = scratchPoint.x - rotLeft;
                    offsetY = scratchPoint.y - rotBottom;
                    rotTop = rotBottom - offsetParentY;
                    rotRight = rotLeft + offsetParentX;
                }
            }
            else 
            {
                if (resizingLeft)
                {
                    // bottom-left
                    scratchPoint.set (rotRight + offsetX, rotTop + offsetY);
                    rotatePoint (scratchPoint, ocx, ocy, alpha);
                    rotatePointInverse (scratchPoint, nrcx, nrcy, alpha);
                    rotRight = (int) scratchPoint.x;
                    rotTop = (int) scratchPoint.y;
                    offsetX = scratchPoint.x - rotRight;
                    offsetY = scratchPoint.y - rotTop;
                    rotBottom = rotTop + offsetParentY;
                    rotLeft = rotRight - offsetParentX;
                }
                else
                {
                    // bottom-right
                    scratchPoint.set (rotLeft + offsetX, rotTop + offsetY);
                    rotatePoint (scratchPoint, ocx, ocy, alpha);
                    rotatePointInverse (scratchPoint, nrcx, nrcy, alpha);
                    rotLeft = (int) scratchPoint.x;
                    rotTop = (int) scratchPoint.y;
                    offsetX = scratchPoint.x - rotLeft;
                    offsetY = scratchPoint.y - rotTop;
                    rotBottom = rotTop + offsetParentY;
                    rotRight = rotLeft + offsetParentX;
                }
            }
            // The anchors move to the new fixed edges so the next move event holds the same
            // corner.
            if (alphaOk)
            	anchorX = rotLeft;
            else
            	anchorX = rotRight;
            if (betaOk)
            	anchorY = rotTop;
            else
            	anchorY = rotBottom;
        }
        // Subtracting left and top turns display coordinates back into view-relative bounds, which
        // is what updateFromRect receives.
        shapeBounds.set (rotLeft - left, rotTop - top, rotRight - left, rotBottom - top);
        selectedShape.updateFromRect (tableView, shapeBounds);
        tableView.invalidate ();
        return true;        
    }

    /**
     * Hit test the selected shape
     */
    protected boolean hitTestSelected (TableView tableView, int px, int py, int left, int top)
    {
        try
        {
            // A throwable, such as one raised when no shape is selected, counts as a miss.
            return selectedShape.containsPoint (tableView, px, py, left, top);
        }
        catch (Throwable th)
        {
            th.printStackTrace ();;
        }
        return false;
    }

    /**
     * Handle touch event -- if we are editing shapes, this will do the work
     */
    public boolean handleTouch (TableView tableView, Rect range, MotionEvent event, int left, int top)
    {
        if (shapes == null)
        	return false;
        // Only edits the shape already selected; selection itself happens in handleTapUp or
        // handleTouchDown.
        int count = shapes.size ();
        if (count <= 0)
            return false;
		// If there is a selected shape -- try editing (edit only one shape
        // at a time) 
        if (selectedShape == null)
        	return false;
        boolean handled = false;
        try
        {
            int pointerCount = event.getPointerCount ();
            int action = event.getAction ();
            int py = (int) event.getY ();
            int px = (int) event.getX ();

            // Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP from any
            // finger match the cases below.
            switch (action & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    if (tableView != null)
                        tableView.resetPendingRefresh ();
                    long currentTapTime = SystemClock.uptimeMillis ();
                    doubleTapPending = false;
                    if (pointerCount < 2)
                    {
                        // -1 before detectHandle; it stays -1 when no handle is hit, because
                        // detectHandle restores the mode it found.
                        dragMode = -1;
                        if (!range.contains (px, py))
                        	return false;
                        // A new gesture starts without any fractional carry from an earlier
                        // resize.
                        offsetX = 0f;
                        offsetY = 0f;
                        // bounds are relative to tableview, including scrolldown --
                        // offsets are not.
                        int unrotatedX = unrotateX (tableView, selectedShape, px, py, left, top);
                        int unrotatedY = unrotateY (tableView, selectedShape, px, py, left, top);
                        detectHandle (tableView, unrotatedX, unrotatedY, left, top);
                        if (dragMode == -1)
                        {
                            // A down that misses both the handles and the shape returns with
                            // dragMode -1, so later moves and the up change nothing and no command
                            // is opened.
                            if (!hitTestSelected (tableView, unrotatedX, unrotatedY, left, top))
                            	return false;
                            if (currentTapTime - lastTapTime < 820)
                                doubleTapPending = true;
                            startLongPress ();
                            lastTapTime = currentTapTime;
                            dragMode = 0;
                        }
                        else if (dragMode == 2)
                        {
                            // A pending move is committed first so that the rotation center and
                            // start angle come from the committed position.
                            selectedShape.applyOffset (tableView);
                            beginRotation (tableView, px, py, left, top);
                            tableView.invalidate ();
                        }
                        // The undo command captures the shape's state before any change in this
                        // gesture.
                        startTransformCommand (tableView);
                    }
                    else if (isMultiTouchInside (tableView, event, left, top))
                    {
                        offsetX = 0f;
                        offsetY = 0f;
                        beginRotation (tableView, px, py, left, top);
                        dragMode = 2;
                        startTransformCommand (tableView);
                    }
                    // The drag origin is recorded for every accepted down, whatever mode was
                    // chosen.
                    dragStartX = px;
                    dragStartY = py;
                    return true;

                case MotionEvent.ACTION_UP:
                    cancelLongPress ();
                    // no selected shape, nothing to do
                    if (selectedShape == null)
                    	return false;
                    boolean bloop = false;
                    boolean offsetMode = true;
                    // A double tap needs a down within 820 ms of the previous tap, a finger
                    // movement of at most 20 px on each axis, and an up within 450 ms of this
                    // down. It then skips committing the small offset, which is reset below before
                    // the click listener runs.
                    if (doubleTapPending && dragMode == 0 && selectedShape != null)
                    {
                        bloop = true;
                        int pdx = px - dragStartX;
                        int pdy = py - dragStartY;
                        if (pdx < 0)
                            pdx = -pdx;
                        if (pdy < 0)
                            pdy = -pdy;
                        if (pdx > 20)
                            bloop = false;
                        if (pdy > 20)
                            bloop = false;
                        if (bloop)
                        {
                            long lut = SystemClock.uptimeMillis ();
                            if (lut - lastTapTime > 450)
                                bloop = false;
                            if (bloop)
                                offsetMode = false;
                        }
                    }
                    // Move, then resize, then rotate are tried; each refuses outside its own mode,
                    // so only the active gesture applies the final touch position.
                    boolean moved = moveSelected (tableView, range, px, py, offsetMode);
                    boolean result = false;
                    if (moved)
                    	result = true;
                    else
                    {
                        boolean resized = resizeSelected (tableView, range, px, py, left, top);
                        if (resized)
                        	result = true;
                        else if (rotateSelected (tableView, range, px, py, left, top))
                        	result = true;
                    }
                    dragStartX = 0;
                    dragStartY = 0;
                    if (bloop)
                    {
                        if (selectedShape == null)
                        	return false;
                        selectedShape.setOffset (0, 0);
                        // Captures the end state and hands the finished command to the view.
                        endTransformCommand (tableView);
                        try
                        {
                            if (clickListener != null)
                                clickListener.onShapeClicked (selectedShape);
                        }
                        catch (Throwable th)
                        {                            
                        }
                    }
                    else
                    	endTransformCommand (tableView);
                    // The rotation label is drawn only in mode 2, so the view is redrawn after the
                    // mode resets to clear it.
                    boolean rotating = dragMode == 2;
                    dragMode = -1;
                    if (rotating)
                    	tableView.invalidate ();                
                    return result;

                case MotionEvent.ACTION_MOVE:
                    if (selectedShape == null)
                    	return false;
                    // Moves are shown only as an offset (offsetMode false) and committed on up.
                    moved = moveSelected (tableView, range, px, py, false);
                    if (moved)
                    {
                        if (longPressTimer == null)
                        	;
                        else 
                        {
                            // allow some drift before cancelling the long press
                            int dx = px - dragStartX;
                            int dy = py - dragStartY;
                            if (dx < 0)
                                dx = -dx;
                            if (dy < 0)
                                dy = -dy;
                            // With a touch slop of 5, a 3 px drift keeps the long press pending
                            // and a 6 px drift cancels it.
                            if (dx > touchSlop || dy > touchSlop)
                                cancelLongPress ();
                        }
                    	return true;
                    }
                    // A resize or rotate move cancels the long press at once, without any slop.
                    cancelLongPress ();
                    boolean resized = resizeSelected (tableView, range, px, py, left, top);
                    if (resized)
                    	return true;
                    boolean rotated = rotateSelected (tableView, range, px, py, left, top);
                    if (rotated)
                        return true;
                    return false;
                    
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (pointerCount < 2)
                    	return false;
                    if (!range.contains (px, py))
                    	return false;
                    cancelLongPress ();
                    // A second finger that, together with the first, spans the shape's center
                    // switches the gesture to rotation; otherwise a move restarts its baseline at
                    // the first pointer's current position.
                    if (isMultiTouchInside (tableView, event, left, top))
                    {
                        // apply pending move before starting rotation
                    	selectedShape.applyOffset (tableView);
                    	beginRotation (tableView, px, py, left, top);
                        dragMode = 2;
                        tableView.invalidate ();
                        startTransformCommand (tableView);
                    }
                    else if (dragMode == 0)
                    {
                        dragStartX = px;
                        dragStartY = py;
                    }
                    return true;
                    
                case MotionEvent.ACTION_POINTER_UP:
                    cancelLongPress ();
                    if (selectedShape == null)
	                	return false;
                    handled = true;
                    // When hasSecondPointer reports a remaining pointer, its position becomes the
                    // new baseline for the ongoing rotation or move.
                    if (VersionCompatibilityUtils.getInstance ().hasSecondPointer (event))
                    {
                        py = (int) event.getY (1);
                        px = (int) event.getX (1);
                        if (dragMode == 2)
                        	beginRotation (tableView, px, py, left, top);
                        else if (dragMode == 0)
                        {
                            dragStartX = px;
                            dragStartY = py;
                        }
                    }
                    return true;
                
                case MotionEvent.ACTION_CANCEL:
                {
                    cancelLongPress ();
                    if (selectedShape == null)
                    	return false;
                    // A cancelled gesture discards the uncommitted offset but still closes the
                    // open command.
                    selectedShape.setOffset (0, 0);
                    endTransformCommand (tableView);
                    return true;
                }
            }
        }
        catch (Throwable th)
        {
            // handled is true only once pointer-up handling has begun; every other throwable
            // yields false.
            return handled;
        }
        // Actions not listed above reach this point and report the event as unhandled.
        return false;
    }

    /**
     * Add shape -- puts at end of list
     */
    public void addShape (CellShape shape)
    {
        try
        {
            if (shapes == null)
                shapes = new ArrayList<CellShape> ();
            // Appending places the shape at the top of the Z order.
            shapes.add (shape);        	
        }
        catch (Throwable th)
        {            
        }
    }

    /**
     * Begin rotation -- remember start angle relative to the shape's rotation
     */
    protected void beginRotation (TableView tableView, int px, int py, int left, int top)
    {
        // Example: touch angle 0.5 rad and rotation 90° (≈1.571 rad) give 0.5 − 1.571 + 2π ≈
        // 5.212. The same touch in rotateSelected then yields 0.5 − 5.212 + 2π ≈ 1.571, that is,
        // 90°, so the shape does not jump.
        rotationStartAngle = getTouchAngle (tableView, px, py, left, top);
        double angleRadians = Math.PI * selectedShape.rotation / 180;
        rotationStartAngle -= angleRadians;
        if (rotationStartAngle < 0)
            rotationStartAngle += 2 * Math.PI;
        else if (rotationStartAngle > 2 * Math.PI)
            rotationStartAngle -= 2 * Math.PI;
    }

    /**
     * Handle tap up -- selects shape under the tap and records the tap time
     */
    public boolean handleTapUp (TableView tableView, Rect range, MotionEvent event, int left, int top)
    {
        if (shapes == null)
        	return false;
        int count = shapes.size ();
        if (count <= 0)
            return false;
        try
        {
            int action = event.getAction ();
            int py = (int) event.getY ();
            int px = (int) event.getX ();
            // The action is compared without masking, so only a plain single-pointer ACTION_UP
            // selects.
            switch (action)
            {
                case MotionEvent.ACTION_UP:
                {
                    boolean reject = !range.contains (px, py);
                    if (reject)
                        return false;
                    selectAt (tableView, px, py, left, top);
                    if (selectedShape != null)
                    {
                        // Recording the tap time lets the next down on the same shape within 820
                        // ms count toward a double tap.
                        lastTapTime = SystemClock.uptimeMillis ();
                        return true;
                    }
                    break;
                }
            }
        }
        catch (Throwable th)
        {
        }
        return false;
    }

    /**
     * Angle of the touch point relative to the selected shape's center
     */
    protected double getTouchAngle (TableView tableView, int px, int py, int left, int top)
    {
        if (selectedShape == null)
        	return 0;
        selectedShape.fillBounds (tableView, left, top, shapeBounds);
        int centerX = (shapeBounds.left + shapeBounds.right) / 2;
        int centerY = (shapeBounds.top + shapeBounds.bottom) / 2;
        // In screen coordinates y grows downward, so this angle increases clockwise.
        return Math.atan2 (py - centerY, (px - centerX));
    }

    /**
     * Remove an object
     */
    public void removeObject (DrawingObject object)
    {
        if (object == null)
            return;
        // The selection is cleared even when the object was not selected or is not found.
        clearSelection ();
        if (object instanceof CellShape)
            removeShape ((CellShape) object);
        else 
            removeDrawingObject (object);
    }
    
    /**
     * Indicate objects changed -- update all of them from the given sheet
     */
    public void refreshObjects (m sheet)
    {    
        if (shapes != null)
        {
            int groupCount = shapes.size ();
            for (int i=0; i<groupCount; i++)
            {
                // Each top-level object in both lists rebuilds itself from the given sheet.
                DrawingObject shape =  shapes.get (i);
                if (shape != null)
                    shape.convertFromCells (sheet);
            }
        }
        if (drawingObjects != null)
        {
            int groupCount = drawingObjects.size ();
            for (int i=0; i<groupCount; i++)
            {
                DrawingObject shape =  drawingObjects.get (i);
                if (shape != null)
                    shape.convertFromCells (sheet);
            }
        }
    }
    
    /**
     * Find index of shape in selector's list, -1 if not found
     */
    public int indexOfShape (CellShape shape)
    {
        if (shape == null)
        	return -1;
        if (shapes == null)
        	return -1;
        int count = shapes.size ();
        for (int i=0; i<count; i++)
        {
            CellShape check = shapes.get (i);
            // Identity comparison, matching how removeShape and replaceShape find shapes.
            if (check == shape)
            	return i;
        }
        return -1;
    }

    /**
     * Start a new ShapeTransformCommand, attach to the TableView
     * so that it can be stored in the Undo/Redo buffer
     */
    protected void startTransformCommand (TableView tableView)
    {
        if (selectedShape == null)
        	return;
        // Only one command is open at a time, and a gesture that re-enters this method keeps the
        // command it already has.
        if (transformCommand != null)
        	return;
        try
        {
            transformCommand = new ShapeTransformCommand ();
            transformCommand.captureOldState (selectedShape, selectedIndex, tableView);
            // The command is handed to the view as soon as its old state is captured, before any
            // change is made.
            tableView.runShapeTransform (transformCommand);
        }
        catch (Throwable th)
        {
            th.printStackTrace ();;
        }
    }

    /**
     * Detect hit of a resize or rotation handle -- sets dragMode,
     * resize flags and anchor points
     */
    protected void detectHandle (TableView tableView, int px, int py, int left, int top)
    {
        // Clears the resize flags and anchors; dragMode changes only when a handle is hit.
        resizingTop = false;
        resizingBottom = false;
        resizingLeft = false;
        resizingRight = false;
        anchorX = 0;
        anchorY = 0;
        if (selectedShape == null)
        	return;
        try
        {
            selectedShape.fillBounds (tableView, left, top, shapeBounds);
            int existingDragMode = dragMode;
            // 1 --- resize, 2 --- rotate
            // rotation handle
            boolean visible = selectedShape.isVisible ();
            // Tests the same handleSize square that drawHandles centers the rotation drawable in,
            // using strict bounds.
            if (visible && rotateDrawable != null)
            {
	            int rotateX = shapeBounds.right + handleMargin;
	            int rotateY = shapeBounds.top - handleMargin;
	            if (py < rotateY && py > rotateY - handleSize)
	            {
	                if (px > rotateX && px < rotateX + handleSize)
	                {
	                    dragMode = 2;
	                    return;
	                }
	            }
            }
            
            // within surrounding pad --
            if (px < shapeBounds.left - handleMargin ||
                px > shapeBounds.right + handleMargin ||
                py < shapeBounds.top - handleMargin ||
                py > shapeBounds.bottom + handleMargin)
            	return;
            // Touches further than handleMargin outside the bounds have already returned, so the
            // anchors start at the top-left corner.
            anchorX = shapeBounds.left;
            anchorY = shapeBounds.top;

            // hits near each of the four edges
            if (px < shapeBounds.left + handleMargin)
            {
                // A band of handleMargin on both sides of each edge is a handle. Left is tested
                // before right, so on a shape narrower than twice the margin the left edge wins.
                resizingLeft = true;
                dragMode = 1;
                anchorX = shapeBounds.right;                    
            }
            else if (px > shapeBounds.right - handleMargin)
            {
                resizingRight = true;
                dragMode = 1;
                anchorX = shapeBounds.left;
            }
            if (py < shapeBounds.top + handleMargin)
            {
                resizingTop = true;
                dragMode = 1;
                anchorY = shapeBounds.bottom;
            }
            else if (py > shapeBounds.bottom - handleMargin)
            {
                resizingBottom = true;
                dragMode = 1;
                anchorY = shapeBounds.top;
            }
            // A hit on a single edge counts only near that edge's midpoint. With top 0, bottom 100
            // and margin 13, a left-edge hit at y 40 (within 37..63) resizes, but at y 20 it is
            // undone and dragMode reverts. Corner hits set both flags and skip these checks.
            if (dragMode == 1)
            {
                if (!resizingTop && !resizingBottom)
                {
                    int vc = (shapeBounds.top + shapeBounds.bottom) / 2;
                    if (py < vc - handleMargin || py > vc + handleMargin)
                    {
                        dragMode = existingDragMode;
                        resizingLeft = false;
                        resizingRight = false;
                        anchorX = 0;
                        anchorY = 0;
                    }
                }
                if (!resizingRight && !resizingLeft)
                {
                    int vc = (shapeBounds.left + shapeBounds.right) / 2;
                    if (px < vc - handleMargin || px > vc + handleMargin)
                    {
                        dragMode = existingDragMode;
                        resizingTop = false;
                        resizingBottom = false;
                        anchorX = 0;
                        anchorY = 0;
                    }
                }
            }
        }
        catch (Throwable th)
        {            
        }
    }
    
    /**
     * Add DrawingObject -- puts at end of list
     */
    public void addDrawingObject (DrawingObject object)
    {
        try
        {
            if (drawingObjects == null)
                drawingObjects = new ArrayList<DrawingObject> ();
            // Appends to the list of drawing objects, which is kept separate from the shapes list.
            drawingObjects.add (object);
        }
        catch (Throwable th)
        {            
        }
    }

    /**
     * End transform command -- fill in state so it has what it needs
     * to be undoable
     */
    protected void endTransformCommand (TableView tableView)
    {
        if (transformCommand == null)
        	return;
        if (selectedShape == null)
            return;
        try
        {            
            // The end state is captured and the command is given to the view. The field is cleared
            // on success and on failure alike, so the next gesture opens a new command.
            transformCommand.captureState (selectedShape);
            tableView.applyShapeTransform (transformCommand);
            transformCommand = null;
        }
        catch (Throwable th)
        {
            transformCommand = null;
            th.printStackTrace ();;
        }
    }
   
    /**
     * Remove shape at index --
     */
    public void removeShapeAt (int index)
    {
        if (shapes == null)
        	return;
        int count = shapes.size ();
        if (count == 0)
            return;
        // An index outside the list is ignored, and the selection is cleared only when a shape is
        // actually removed.
        if (index >= count)
        	return;
        if (index < 0)
        	return;
        shapes.remove (index);
        clearSelection ();
    }
    
    /**
     * Get shape at index --
     */
    public CellShape getShape (int index)
    {
        if (shapes == null)
        	return null;
        int count = shapes.size ();
        // Returns null instead of throwing when the index is out of range.
        if (index >= count)
        	return null;
        if (index < 0)
        	return null;
        return shapes.get (index);
    }
   
    /**
     * Get DrawingObject at index --
     */
    public DrawingObject getDrawingObject (int index)
    {
        if (drawingObjects == null)
        	return null;
        int count = drawingObjects.size ();
        if (index >= count)
        	return null;
        if (index < 0)
        	return null;
        return drawingObjects.get (index);
    }

    /**
     * Select shape at given index
     */
    public void selectShape (int index)
    {
        selectedIndex = -1;
        // An out-of-range index leaves nothing selected, with selectedIndex -1.
        selectedShape = getShape (index);       
        if (selectedShape != null)
        	selectedIndex = index;
    }
    
    /**
     * Find the object that contains the chart passed as parameter
     */
    public DrawingObject findDrawingObject (h sheet)
    {
        if (sheet == null)
        	return null;
        if (shapes == null)
        	return null;
        // result holds the latest candidate: a top-level ImageCell, or whatever a failed subtree
        // search left. Example: [ImageCell A, SheetObjectView S] with S on the given sheet returns
        // A, and with nothing before S it returns null.
        DrawingObject result = null;
        int graphicCount = shapes.size ();
        // One holder is reused for every top-level entry; findContainer overwrites it each time.
        HitResult holder = new HitResult ();
        for (int i=0; i<graphicCount; i++)
        {
            DrawingObject da = shapes.get (i);
            if (da == null)
            	continue;
            if (da instanceof SheetObjectView)
            {
                if (((SheetObjectView) da).getSheet () == sheet)
                	return result;
                continue;
            }
            if (da instanceof ImageCell)
            {
                result = da;
            	continue;
            }
            if (findContainer (da, sheet, holder))
            	return holder.parent;
            // After a failed subtree search, the subtree's last candidate carries over to the
            // later entries.
            result = holder.parent;
        }
        return result;
    }

    /**
     * Draw the rotation angle label in the center of the shape
     */
    protected void drawRotationLabel (Canvas canvas, Rect rect)
    {
        // only show in rotate
        if (dragMode != 2)
        	return;
        
        // The +1 rounds the center up when the sum of the edges is odd.
        int centerX = (rect.left + rect.right + 1) / 2;
        int centerY = (rect.top + rect.bottom + 1) / 2;

        handlePaint.setStyle (Paint.Style.FILL);
        int gray = 0xaa202020;
        handlePaint.setColor (gray);
        
        canvas.drawCircle (centerX, centerY, rotateHandleRadius, handlePaint);

        int angleInteger = selectedShape.getRotation ();
        // Snapping can produce 360 (for example old 10, new 355), which is shown as 0.
        if (angleInteger == 360)
            angleInteger = 0;
        String angle = angleInteger + "\u00b0";
        
        // get height
        angleTextPaint.getTextBounds ("360", 0, 3, textBounds);
        int height = textBounds.height ();

        // get width
        angleTextPaint.getTextBounds (angle, 0, angle.length (), textBounds);
        int width = textBounds.width ();

        canvas.drawText (angle, centerX - (width / 2), centerY + height / 2, angleTextPaint);
    }

    /**
     * Rotate point, applying opposite rotation
     */
    protected void rotatePointInverse (PointF point, float xc, float yc, double angle)
    {
    	double invertedAngle;
    	// For a non-negative angle, 2π − angle equals the inverse rotation; π/2 becomes 3π/2.
    	if (angle >= 0)
    		invertedAngle = 2 * Math.PI - angle;  
    	else
    		invertedAngle = -angle;
        rotatePoint (point, xc, yc, invertedAngle);
    }

    /**
     * Clear cache of the selected shape
     */
    public void clearCache () 
    {
        // Only the selected shape's layout is marked stale; the other shapes keep theirs.
        if (selectedShape != null)
        	selectedShape.markLayoutStale ();
    }

}
