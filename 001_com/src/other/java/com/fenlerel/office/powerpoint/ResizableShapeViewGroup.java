/*
 * A resizable frame over one slide shape that switches between a scale mode, where drags move and
 * resize the frame, and an edit mode, where touches go to the shape's own view, targetView. setup
 * must run before any touch or drawing, because it creates the gesture detector, the rect buffers
 * and the frame drawable. The detector passes gestures on to the slide view's listener unless a
 * resize is under way, and confirmed single taps drive the EditModeController state machine. Frame
 * changes are converted back to page coordinates and run as undoable document commands, and
 * deletes go the same way. In edit mode the frame is drawn unrotated while savedRotation holds the
 * shape's angle.
 */
package com.fenlerel.office.powerpoint;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.office.R;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.powerpoint.commands.DeleteShapeCommand;
import com.fenlerel.office.powerpoint.commands.PowerPointUndoCommand;
import com.fenlerel.office.powerpoint.commands.UpdateShapeRectCommand;
import com.fenlerel.office.ui.ResizableView;

import java.io.IOException;

import org.apache.poi.hslf.model.aj;

public class ResizableShapeViewGroup
extends ResizableView
implements ShapeTextWatcher.TextChangeCallback
{
    /**
     * Holds the edit or scale state; onTap, enterEditMode, exitEditMode and handleTouch all read
     * or change it.
     */
    private EditModeController editMode = new EditModeController();

    /**
     * The frame's rotation when edit mode was entered. It is restored on exit, and it is the angle
     * saved with the rect while editing, because the frame's own rotation is 0 then.
     */
    private float savedRotation = 0;
    
    boolean ignoreTouch = false;
    /**
     * Set once targetView accepts an edit-mode touch. Later events of that gesture go straight to
     * targetView until ACTION_UP or ACTION_CANCEL clears it.
     */
    private boolean touchForwarded = false;

    /**
     * Two-state machine: editState 0 is editing and 1 is scaling. Transition targets are 2 to
     * enter edit mode, 3 to leave, and -1 to stay. Nothing changes unless targetView is a
     * SlideViewController.
     */
    class EditModeController
    {
        public int editState = 1; // 0 = editing, 1 = scale mode

        public boolean isInEditMode()
        {
            return editState == 0;
        }

        class TapResult
        {
            boolean consumed = false;
            boolean exitedEdit = false;
        }

        /**
         * One TapResult is reused by every transition call, so a returned result is overwritten by
         * the next tap or mode change and must be read before then.
         */
        private TapResult result = new TapResult();

        /**
         * Expects coordinates that are already transformed and tests them against contentRect in
         * both states. In edit mode, outside gives 3 and inside gives -1. In scale mode, inside
         * gives 2 and outside gives 3.
         */
        private int hitTestTarget(float x, float y)
        {
            if (targetView instanceof SlideViewController)
            {
                switch (editState)
                {
                case 0: //we are in edit mode
                    if (!isInsideShape(x, y))
                        return 3;
                    return -1;
                case 1: //scale mode
                    if (isInsideShape((int) x, (int) y))
                        return 2; //try to enter edit mode
                    return 3; //leave
                }
            }
            return -1;
        }
        
        /**
         * From scale mode this only sets the result flags and changes no state, so the call in
         * setup, made while editState is still 1, has no visible effect.
         */
        public void exitEditModeState()
        {
            transition(3);
        }

        public void enterEditModeState()
        {
            transition(2);
        }

        public boolean isInsideShape(float x, float y)
        {
            return contentRect.contains((int) x, (int) y);
        }

        public boolean isInsideGroup(float x, float y)
        {
            return targetRect.contains((int) x, (int) y);
        }
        /**
         * The rotation must be stored before setRotation(0); otherwise savedRotation would read 0
         * and the shape's angle would be lost on exit.
         */
        private void applyEditEnter()
        {
            ((SlideViewController) targetView).setTouchEnabled(false);
            targetView.requestFocus();
            
            savedRotation = getRotation();
            
            setEditing(true);
            setRotation(0);
            
            invalidate();
        }
        
        /**
         * Puts back the angle stored on entry and turns touch handling on the SlideViewController
         * back on, undoing applyEditEnter.
         */
        private void applyEditExit()
        {
            ((SlideViewController) targetView).setTouchEnabled(true);
            setRotation(savedRotation);
            setEditing(false);
            invalidate();
            
            modeListener.onEditModeExited();
        }

        /**
         * Hit-tests the transformed event, but hands the raw event to sendTapToShape, which
         * applies its own offset. Because isInEditMode is checked after the transition, the tap
         * that enters edit mode is also replayed to the shape. Example: in scale mode, a tap
         * inside contentRect gives target 2, editState becomes 0, and the tap reaches targetView
         * as a down and an up.
         */
        public TapResult onTap(MotionEvent ev) 
        {
            MotionEvent ev2 = transformEvent(ev);
            int target_state = hitTestTarget(ev2.getX(), ev2.getY());
            TapResult res = transition(target_state);
            if (isInEditMode())
            	sendTapToShape(ev);
            if (res.exitedEdit && modeListener != null)
                modeListener.setSelected(false);
            return res;        
        }
        
        /**
         * Both flags are cleared on every call. Only edit mode with target 3, or scale mode with
         * target 2, changes editState. consumed tells the gesture detector that the tap was used.
         */
        private TapResult transition(int target)
        {
            result.consumed = false;
            result.exitedEdit = false;

            if (!(targetView instanceof SlideViewController))
                return result;
            
            switch (editState)
            {
            case 0: //edit mode
                if (target == 3) //stop edit mode
                {
                    result.consumed = true;
                    result.exitedEdit = true;
                    
                    applyEditExit();
                    editState = 1;
                }
                break;
            case 1: //scale mode, try going to edit mode
                if (target == 2)
                {
                    result.consumed = true;
                    applyEditEnter();
                    // Clears the frame's current gesture state so that a half-done resize does not
                    // continue once edit mode starts.
                    resetGesture();
                    invalidate();
                    editState = 0;
                    break;
                }
                // A tap outside while in scale mode keeps the state but reports exitedEdit, so
                // onTap deselects the shape.
                if (target == 3)
                {
                    result.consumed = true;
                    result.exitedEdit = true;
                }
                break;
            }
            return result;
        }

    };

    GestureDetector.SimpleOnGestureListener gestureListener;

    private GestureDetector gestureDetector;

    private Context context;
    private SlideViewV2 slideView;
    /**
     * Supplies the page width and height and the document that commands run against.
     */
    private SlideViewV2.SlideRenderer pageSize;

    private SlideViewController.ScaleChangeListener changeListener;

    private org.apache.poi.hslf.model.w _shape;
    
    /**
     * Reusable buffers: getShapeRect and getPageLimits return these objects, so each call
     * overwrites the previous result.
     */
    private RectF shapeRectBuffer;
    private RectF pageLimitsBuffer;
    private RectF pageLimits;
    /**
     * Pending rect update. It is created on first use, receives each change, and is run and
     * cleared by flushPendingUpdate.
     */
    private UpdateShapeRectCommand rectCommand;
    private ModeListener modeListener;
    private SlideViewV2.ScaledCoordinates pageMapper;
    
    public interface ModeListener
    {
        public void onEditModeExited();
        public void onGestureEnded(); 
        public void setSelected(boolean selected);
    }

    private NinePatchDrawable frameDrawable = null;
    
    public ResizableShapeViewGroup(Context context)
    {
        super(context);
    }

    public ResizableShapeViewGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ResizableShapeViewGroup(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The order matters. The buffers must exist before reload, which fills them; the detector
     * wraps the slide view's listener; reload then sizes the frame from the shape. The scale
     * listener is registered only while changeListener is null, so a later setup call with a new
     * target does not attach it there.
     */
    public void setup(Context context, View target, org.apache.poi.hslf.model.w shape,
            SlideViewV2.ScaledCoordinates mapper, SlideViewV2.SlideRenderer pageSize, final SlideViewV2 slideViewV2)
    {
        super.initialize(context, target, null, null);
        _shape = shape;
        this.context = context;
        this.pageSize = pageSize;
        pageMapper = mapper;
        
        pageLimitsBuffer = new RectF();
        pageLimits = new RectF();
        shapeRectBuffer = new RectF();
        touchForwarded = false;
        
        frameDrawable = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.frame_non_edit);
        
        final GestureDetector.SimpleOnGestureListener baseListener = slideViewV2.getOnSimpleGestureListener();
        gestureListener = new GestureDetector.SimpleOnGestureListener()
        {
            // Returning false means GestureDetector.onTouchEvent usually reports ACTION_DOWN as
            // unhandled, so handleTouch still lets the resize or shape logic see the down.
            @Override
            public boolean onDown(MotionEvent e)
            {
                return false;
            }
            
            @Override
            public void onShowPress(MotionEvent e)
            {
                if (!resizing)
                    baseListener.onShowPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
            	if (resizing)
            		return false;
                return baseListener.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                    float distanceX, float distanceY)
            {
            	if (resizing)
            		return false;
                return baseListener.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (!resizing)
                    baseListener.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY)
            {
            	if (resizing)
            		return false;
                return baseListener.onFling(e1, e2, velocityX, velocityY);
            }

            // Double taps are passed on even while resizing, unlike the other gestures.
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                return baseListener.onDoubleTap(e);
            }
            
            @Override
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                return baseListener.onDoubleTapEvent(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // With a plain shape view there is no edit mode, so a tap just deselects and is
                // consumed.
                if (!(targetView instanceof SlideViewController))
                {
                    modeListener.setSelected(false);
                    return true;
                }
                
                return editMode.onTap(e).consumed;
            }
            
        };
        
        gestureDetector = new GestureDetector(context, gestureListener);
        
        slideView = slideViewV2;

        editMode.exitEditModeState();

        reload();

        if (target instanceof SlideViewController)
        {
            SlideViewController target2 = (SlideViewController) target; 
            if (changeListener == null)
            {
                changeListener = new SlideViewController.ScaleChangeListener()
                {
                    @Override
                    public void onScaleStart()
                    {
                        // Starting a scale on the shape's view switches this frame into edit mode.
                        enterEditMode();
                    }

                    @Override
                    public void onScaleEnd()
                    {
                    }
                };
                
                target2.setOnChangeEvent(changeListener);
            }
        }
    }
    
    /**
     * In edit mode only the nine-patch frame is drawn, in place of the base content.
     */
    @Override
    protected void drawContent(Canvas canvas)
    {
        if (isInEditMode2())
            frameDrawable.draw(canvas);
        else
            super.drawContent(canvas);
            
    }

    @Override
    protected void setCurrentSizeInternal(RectF size)
    {
        super.setCurrentSizeInternal(size);
        // Keeps the nine-patch bounds in step with frameRect after each size change; scrollBy does
        // the same after scrolling.
        frameDrawable.setBounds(frameRect);
    }
        
    @Override
    public void scrollBy(int x, int y)
    {
        super.scrollBy(x, y);
        frameDrawable.setBounds(frameRect);
    }

    public void enterEditMode()
    {
        editMode.enterEditModeState();
    }

    @Override
    public void exitEditMode()
    {
        // Clears the base class state first, then moves the controller out of edit mode.
        super.exitEditMode();
        editMode.exitEditModeState();
    }

    public void setModeListener(ModeListener l)
    {
        modeListener = l;
    }

    @Override
    protected boolean canScrollWith(MotionEvent e1, MotionEvent e2)
    {
        // Always allows scrolling here; handleTouch asks super.canScrollWith directly so that it
        // gets the base rule.
        return true;
    }

    void setParent(SlideViewV2 slideView2)
    {
        slideView = slideView2;
    }

    /**
     * While active: ignored events are swallowed unless a slide show is busy. If the slide view
     * intercepts the event, the resize is cancelled and the raw, unoffset event goes to
     * targetView. While inactive, the event goes to slideView, or false is returned when there is
     * none.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean ret = true;
        
        if (active)
        {
            if (!slideView.isSlideShowBusy() && isIgnoredEvent(event))
                return true;
            
            if (!slideView.interceptsTouch(event))
            {
                ret = handleTouch(event);
            }
            else
            {
                resetGesture();
                resizing = false;
                targetView.dispatchTouchEvent(event);
            }
        }
        else if (slideView != null)
        {
            ret = slideView.onTouchEvent(event);
        }
        else
            ret = false;
        return ret;
    }
    
    /**
     * Order: first finish a gesture already forwarded to targetView; then the gesture detector,
     * which ends any resize when it handles the event; then the base resize logic. Otherwise, in
     * edit mode or when the base class cannot scroll, a touch inside the group is offered to
     * targetView, and if refused it goes to the slide view. The result is always true.
     */
    public boolean handleTouch(MotionEvent event)
    {
        if (touchForwarded)
        {
            // The flag is cleared before dispatch, so the UP itself still reaches targetView but
            // the next gesture does not.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                touchForwarded = false;

            MotionEvent offsetEvent = offsetEvent(event);
            boolean ret = targetView.dispatchTouchEvent(offsetEvent);
            // If targetView refuses the event, it falls through to the normal handling below.
            if (ret)
                return true;
        }
        
        if (gestureDetector.onTouchEvent(event))
            resizing = false;
        else if (resizing)
            super.onTouchEvent(event);
        else
        {
            MotionEvent event2 = transformEvent(event);
            if (editMode.isInEditMode() || !super.canScrollWith(event, event2))
            {
                if  (editMode.isInEditMode() && editMode.isInsideGroup(event.getX(), event.getY()))
                {
                    MotionEvent offsetEvent = offsetEvent(event);
                    boolean ret = targetView.dispatchTouchEvent(offsetEvent);
                    if (ret)
                    {
                        touchForwarded = true;
                        return true;
                    }
                }
                
                // The slide view gets the shape touch, plus handleTouchDown on ACTION_DOWN, so it
                // can act on touches the frame did not use.
                slideView.handleShapeTouch(event);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    slideView.handleTouchDown(event);
            }
        }

        return true;
    }

    public boolean isInEditMode2()
    {
        return editMode.isInEditMode();
    }
    
    // offset the event into the target view's coordinates
    public MotionEvent offsetEvent(MotionEvent event)
    {
        // Uses the single-pointer obtain overload, so only the first pointer's data is kept.
        // Example: with targetRect.left 100 and top 40, a touch at (130, 90) becomes (30, 50).
        MotionEvent offsetEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                event.getAction(), 
                event.getX()-targetRect.left, 
                event.getY()-targetRect.top, event.getPressure(), event.getSize(), 
                event.getMetaState(), event.getXPrecision(), event.getYPrecision(), 
                event.getDeviceId(), event.getEdgeFlags());

        return offsetEvent;
    }
    
    private RectF getShapeRect(org.apache.poi.hslf.model.w shape)
    {
        // Maps the RectF from shape.asn() to screen coordinates in the shared shapeRectBuffer.
        RectF points = shape.asn(); 
        pageMapper.toScreenRect(points, shapeRectBuffer);
        return shapeRectBuffer;
    }

    private RectF getPageLimits()
    {
        // The page spans (0, 0) to its width and height; mapped to the screen, it becomes the
        // limit the frame may not leave.
        pageLimitsBuffer.set(0, 0, pageSize.getPageWidth(), pageSize.getPageHeight());
        pageMapper.toScreenRect(pageLimitsBuffer, pageLimits);
        return pageLimits;
    }

    /**
     * notifyBeforeUpdate runs first so that any unsaved frame change is written to the shape
     * before the frame is overwritten from it. While editing, the frame stays unrotated and the
     * shape's angle goes to savedRotation.
     */
    private void reload()
    {
        notifyBeforeUpdate();
        
        if (editMode.isInEditMode())
            savedRotation = _shape.getRotation();
        else
            setRotation(_shape.getRotation());
        
        setCurrentSize(getShapeRect(_shape));
        setMaxLimits(getPageLimits());
    }
    
    @Override
    public void refresh()
    {
        reload();
        super.refresh();
    }
    
    /**
     * Converts the screen rect back to page coordinates in a new RectF. The same pending command
     * object receives each update until it is flushed.
     */
    private void recordRectChange(RectF newSize, int rotation)
    {
        RectF toSave = new RectF();
        pageMapper.fromScreenRect(newSize, toSave);
        
        if (rectCommand == null)
            rectCommand = new UpdateShapeRectCommand();
        rectCommand.updateRect(_shape, toSave, rotation);
    }
    
    public org.apache.poi.hslf.model.w getShape()
    {
        return _shape;
    }

    @Override
    protected void onGestureEnd(MotionEvent event)
    {
        super.onGestureEnd(event);
        modeListener.onGestureEnded();
    }
    
    public void flushPendingUpdate()
    {
        if (rectCommand != null)
        {
            execute(rectCommand);
            rectCommand = null;
        }
    }

    /**
     * Runs the command through the document and reports an IOException to the activity. The
     * current slide index is then set from zf() of _shape.auB() minus one, even after a reported
     * failure.
     */
    private void execute(PowerPointUndoCommand cmd)
    {
        try
        {
            // keeps the IOException handler valid for the compiler
            if (false)
            {
                throw (IOException) null;
            }
            pageSize.getDocument().executeCommand(cmd);
        }
        catch (IOException e)
        {
            ExceptionReporter.report((Activity) context, e);
        }
        
        pageSize.getDocument().getViewState().setCurrentSlideIndex(((aj) _shape.auB()).zf() - 1);
    }
    
    @Override
    public void notifyBeforeUpdate()
    {
        // Rotation is sent shifted into the high 16 bits; for example, 30 degrees becomes 30 << 16
        // = 1966080. While editing, the frame's rotation is 0, so the stored angle is used
        // instead. The command runs immediately, and then the change flag is cleared.
        if (hasChange())
        {
            int rotation = (int) getRotation();
            int savedRotation2 = isInEditMode2() ? ((int) savedRotation) : rotation;
            recordRectChange(getCurrentSize(), savedRotation2 << 16);
            flushPendingUpdate();
            setHasChange(false);
        }
    }

    /**
     * Replays a tap as a down and then an up on one offset event object, at the same point.
     */
    private void sendTapToShape(MotionEvent e)
    {
        MotionEvent event = offsetEvent(e);
        event.setAction(MotionEvent.ACTION_DOWN);
        targetView.dispatchTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        targetView.dispatchTouchEvent(event);
    }
    
    @Override
    protected void onDelete()
    {
        // Lets the base class handle the delete, marks the shape as selected, and then removes the
        // shape from the document through an undoable delete command.
        super.onDelete();
        
        if (modeListener != null)
            modeListener.setSelected(true);
        
        DeleteShapeCommand cmd = new DeleteShapeCommand();
        cmd.deleteShape(_shape);
        execute(cmd);
    }

}
