/*
 * Puts a movable, resizable, rotatable frame on one slide shape and writes its geometry back to
 * the presentation. The ScaleMapper maps shape bounds to the screen, and the frame is limited to
 * the slide's screen bounds; changes collect in one pending UpdateShapeRectCommand that
 * onBeforeCommit commits, after which the slide's sorter thumbnail is invalidated. A touch passes
 * through onTouchEvent (rotation, then scaling, then dispatchTouch), where a gesture detector
 * forwards most gestures to the slide view and a confirmed tap lets EditModeController switch
 * between frame mode and text mode. In text mode the content view gets focus and touches, and the
 * frame is shown unrotated while the real angle waits in savedRotation. bind must run before any
 * touch, draw or layout, since it creates the rectangles, detector and frame drawable.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.commands.DeleteShapeCommand;
import com.fenlerel.office.powerpoint.commands.PowerPointUndoCommand;
import com.fenlerel.office.powerpoint.commands.UpdateShapeRectCommand;

import java.io.IOException;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.w;

/**
 * Frame around one slide shape that moves, resizes, rotates and deletes it. When its content is a
 * ZoomableView, a tap inside switches to text editing.
 */
public class ResizableShapeViewGroup extends RotatableResizableViewGroup implements BulletTextEditor.TextCommitListener {
	public interface ShapeListener {
		void onEditEnded();
		void onTouchFinished();
		void onSelectionRequested(boolean hideEditor);
	}
	
	private PowerPointViewer powerPointViewer;
	private RectF slideRect;
	private RectF mappedRect;
	private RectF shapeRect;
	private ShapeListener shapeListener;
	private SlideViewV2.ScaleMapper coordinateMapper;
	private w shape;
	private SlideViewV2.PageLoader slideInfo;
	private SlideViewV2 slideView;
	class EditModeController {
		/**
		 * StateMode is the starting mode; TextMode means the content view is being edited.
		 */
		public int mode = StateMode;
		private static final int StateMode = 1;
		private static final int TextMode = 0;
		// hit test results
		private static final int HitInside = 2;
		private static final int HitOutside = 3;
		
		/**
		 * One result object is reused by every resolveTouchResult call, so read it before the next
		 * touch.
		 */
		private TouchResult result = new TouchResult();
		
		class TouchResult {
			boolean consumed = false;
			boolean notifyListener = false;
		}
		
		/**
		 * Stores the current rotation in savedRotation and shows the shape at 0 degrees with
		 * rotation locked, so the text is edited upright; exitEditState puts the angle back.
		 */
		private void enterEditState() {
			((ZoomableView)contentView).setScrollEnabled(false);
			contentView.requestFocus();
			savedRotation = getRotation();
			setRotationLocked(true);
			setRotation(0);
			invalidate();
		}
		
		/**
		 * shapeListener must be set, since onEditEnded is called without a null check.
		 */
		private void exitEditState() {
			((ZoomableView)contentView).setScrollEnabled(true);
			setRotation(savedRotation);
			setRotationLocked(false);
			invalidate();
			shapeListener.onEditEnded();
		}
		
		private int hitTestMode(float x, float y) {
			// -1 means no mode change; it is also returned when the content is not a ZoomableView.
			int touchAction = -1;
			if (!(contentView instanceof ZoomableView)) {
				// only text editor can serve for editor state
				return touchAction;
			}
			
			switch (mode) {
				case StateMode:
					touchAction = (isInEditArea((int)x, (int)y)) ? HitInside : HitOutside;
					break;
				// In text mode a hit inside the edit area returns -1, so the mode stays and the
				// touch goes on to the content.
				case TextMode:
					if (isInEditArea(x, y)) 
			  			touchAction = -1;
					else
						touchAction = HitOutside;
					break;
			}
			return touchAction;
		}
		
		/**
		 * Frame mode with HitInside enters text mode; frame mode with HitOutside is consumed and
		 * asks the listener for selection; text mode with HitOutside leaves text mode and also
		 * notifies. Every other pair, including -1, changes nothing.
		 */
		private TouchResult resolveTouchResult(int action) {
			result.consumed = false;
			result.notifyListener = false;
			
			if (!(contentView instanceof ZoomableView)) {
				// only text editor can serve for editor state
				return result;
			}
			
			switch (mode) {
				case StateMode:
					if (action == HitInside) {
						result.consumed = true;
						enterEditState();
						clearOverlay();
						invalidate();
						mode = TextMode;
					} else if (action == HitOutside) {
						result.consumed = true;
						result.notifyListener = true;
					}					
					break;
				case TextMode:
					if (action == HitOutside) {
						result.consumed = true;
						result.notifyListener = true;
						exitEditState();
						mode = StateMode;
					}
					break;
			}
			return result;
		}
		
		/**
		 * Leaves text mode if it is active; in frame mode it only sets the result flags and has no
		 * other effect.
		 */
		public void resetMode() {
			resolveTouchResult(HitOutside);
		}
		
		public void onEnterEdit() {
			resolveTouchResult(HitInside);
		}

		public boolean isInEditMode() {
			return mode == TextMode;
		}

		public TouchResult handleTouch(MotionEvent event) {
			// Hit tests use the transformed coordinates, but the forwarded tap uses the raw event,
			// which forwardTouch shifts by the frame's offset. Forwarding after resolving means
			// the same tap that enters text mode also reaches the content view.
			MotionEvent trans = transformEvent(event);
			int action = hitTestMode(trans.getX(), trans.getY());
			TouchResult touchResult = resolveTouchResult(action);
			if (isInEditMode()) {
				// translate the event to coordinate system of the doc view
				forwardTouch(event);
			}
			
			if (touchResult.notifyListener && shapeListener != null) {
				shapeListener.onSelectionRequested(false /*hideEditor*/);
			}
			return touchResult;
		}
		
		public boolean isInEditArea(float x, float y) {
			return innerBounds.contains((int)x, (int)y);
		}
		
		public boolean isInBounds(float x, float y) {
			return frame.contains((int)x, (int)y);
		}
	}
	
	private EditModeController editMode = new EditModeController();
	private float savedRotation = 0;
	
    /**
     * Maps the page size in content units to the screen; returns the shared mappedRect, which the
     * next call overwrites.
     */
    private RectF computeSlideBounds() {
    	slideRect.set(0, 0, slideInfo.getPageWidth(), slideInfo.getPageHeight());
    	coordinateMapper.toScreenRect(slideRect, mappedRect);
    	return mappedRect;
    }
    
	boolean ignoreTouch = false;

	private UpdateShapeRectCommand pendingRectCommand;
	
	/**
	 * Maps the screen rect back to content units; the command is created lazily, so every change
	 * until the next flush goes into one command.
	 */
	private void updateShapeRect(RectF rect, int angle) {
		RectF technicalRect = new RectF();
		coordinateMapper.toContentRect(rect, technicalRect);
		if (pendingRectCommand == null) {
			pendingRectCommand = new UpdateShapeRectCommand();
		}
		pendingRectCommand.applyGeometry(shape, technicalRect, angle);
	}
	
	/**
	 * Hands the command to the slide show's c method; an IOException shows an error dialog
	 * instead, and the thumbnail is invalidated in both cases.
	 */
	private void commitCommand(PowerPointUndoCommand command) {
		try {
			slideInfo.getSlideShow().c(command);
		} catch (IOException e) {
			com.fenlerel.office.exceptions.ErrorDialogs.showError(powerPointViewer, e);
		}
		powerPointViewer.slideSorter.invalidateThumbnail(((ai) shape.Vy()).jQ() - 1);
	}
	
	private RectF getShapeRect(w shape) {
		RectF shapeBounds = shape.TK();
		coordinateMapper.toScreenRect(shapeBounds, shapeRect);
		return shapeRect;
	}	
	
	// sends a tap (down + up) to the content view in its local coordinates
	private void forwardTouch(MotionEvent event) {
		MotionEvent local = obtainLocalEvent(event);
		local.setAction(MotionEvent.ACTION_DOWN);
		contentView.dispatchTouchEvent(local);
		local.setAction(MotionEvent.ACTION_UP);
		contentView.dispatchTouchEvent(local);
	}
	
	public w getShape() {
		return shape;
	}
	
	/**
	 * Clearing the reference makes the next geometry change start a new command.
	 */
	public void flushPendingCommand() {
		if (pendingRectCommand != null) {
			commitCommand(pendingRectCommand);
			pendingRectCommand = null;
		}
	}
	
	@Override
	public void onBeforeCommit() {
		if (isChanged()) {
			// In text mode the visible rotation is 0, so the saved angle is committed instead. The
			// whole-degree angle is shifted left 16 bits: 30 degrees becomes 1966080, and the int
			// cast drops any fraction.
			int angle = (int)getRotation();
			if (isEditMode())
				angle = (int)savedRotation;
			updateShapeRect(getFrame(), angle << 16);
			flushPendingCommand();
			setChanged(false);
		}
	}
	
	public boolean isEditMode() {
		return editMode.isInEditMode();
	}

	@Override
	protected void onLeftIconClick() {
		super.onLeftIconClick();
		if (shapeListener != null) {
			shapeListener.onSelectionRequested(true /*hideEditor*/);
		}
		
		// Selection is requested with the editor hidden, then the shape is removed by a committed
		// DeleteShapeCommand.
		DeleteShapeCommand deleteCommand = new DeleteShapeCommand();
		deleteCommand.removeShape(shape);
		commitCommand(deleteCommand);
	}
	
	public void onEnterEdit() {
		editMode.onEnterEdit();
	}
	
	private boolean touchRedirected = false;

	private void reload() {
		// Unsaved geometry is committed first so it is not lost when the frame is rebuilt from the
		// shape; in text mode only savedRotation takes the shape's angle, which keeps the shown
		// rotation at 0.
		onBeforeCommit();
		if (editMode.isInEditMode()) {
			savedRotation = shape.getRotation();
		} else {
			setRotation(shape.getRotation());
		}
		applyFrame(getShapeRect(shape));
		setLimitBounds(computeSlideBounds());
	}
	
	/**
	 * Binds this view to a shape; it can be called again for another shape, and per-shape state is
	 * reset here. The ZoomableView listener is installed only once per instance.
	 */
	public void bind(
			PowerPointViewer powerPointViewer, 
			View contentView, 
			w shape, 
			SlideViewV2.ScaleMapper coordinateMapper, 
			SlideViewV2.PageLoader slideInfo,
			SlideViewV2 slideView) {
		super.setup(powerPointViewer, contentView, null, null);
		
		this.shape = shape;

		this.powerPointViewer = powerPointViewer;
		this.slideInfo = slideInfo;
		this.coordinateMapper = coordinateMapper;
		slideRect = new RectF();
		mappedRect = new RectF();
		shapeRect = new RectF();
		touchRedirected = false;
		
		selectionFrame = (NinePatchDrawable) powerPointViewer.getResources()
				.getDrawable(AppResources.drawable.shapeFrame);
		final GestureDetector.SimpleOnGestureListener gm = slideView.getGestureListener();
		// Wraps the slide view's gesture listener: while tracking is set, scroll, fling, long
		// press, show press and tap-up are kept from the slide view, and onDown always returns
		// false.
		gestureAdapter = new GestureDetector.SimpleOnGestureListener() {

			public boolean onDoubleTapEvent(MotionEvent e) {return gm.onDoubleTapEvent(e);}

			@Override
			public boolean onDoubleTap(MotionEvent e) {return gm.onDoubleTap(e);}

			public boolean onDown(MotionEvent e) {return false;}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (tracking) {
					return false;
				}
				return gm.onFling(e1, e2, velocityX, velocityY);
			}

			public void onLongPress(MotionEvent e) {
				if (!tracking)
					gm.onLongPress(e);
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (tracking) {
					return false;
				}
				return gm.onScroll(e1, e2, distanceX, distanceY);
			}

			public void onShowPress(MotionEvent e) {
				if (tracking) {
					return;
				}
				gm.onShowPress(e); 
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				boolean consumed = true;
				// Without a ZoomableView, a confirmed tap only asks for selection.
				if (!(ResizableShapeViewGroup.this.contentView instanceof ZoomableView)) {
					shapeListener.onSelectionRequested(false /*hideEditor*/);
				} else {
					consumed = editMode.handleTouch(e).consumed;
				}
				return consumed;
			}				
			
			public boolean onSingleTapUp(MotionEvent e) {
				if (tracking) {
					return false;
				}
				return gm.onSingleTapUp(e);
			}
		};
		gestureDetector = new GestureDetector(powerPointViewer, gestureAdapter);
		
		this.slideView = slideView;
		
		// Leaving text mode before reload lets reload apply the new shape's rotation directly
		// instead of storing it in savedRotation.
		editMode.resetMode();
		reload();

		if (contentView instanceof ZoomableView) {
			final ZoomableView docView = (ZoomableView)contentView;
			// The content view keeps the first listener; its onStarted switches to text mode.
			if (touchListener == null) {

				touchListener = new ZoomableView.Listener() {
					
					@Override
					public void onStarted() {
						onEnterEdit();
					}
					
					@Override
					public void onFinished() {
					}
					
				};
				docView.setListener(touchListener);
			}
		}

	}
	
	private ZoomableView.Listener touchListener;
	
	private GestureDetector gestureDetector;
	
	GestureDetector.SimpleOnGestureListener gestureAdapter;


	public ResizableShapeViewGroup(Context context) {
		super(context);
	}

	public ResizableShapeViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableShapeViewGroup(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void hideChildren() {
		super.hideChildren();
		editMode.resetMode();
	}
	
	@Override
	public void refresh() {
		reload();		
		super.refresh();
	}

	public void setShapeListener(ShapeListener shapeListener) {
		this.shapeListener = shapeListener;
	}

	void setSlideView(SlideViewV2 slideView) {
		this.slideView = slideView;
	}
	
	@Override
	protected boolean handleTouchDown(MotionEvent event, MotionEvent transformed) {
		return true;
	}
	
	@Override
	protected void updateFrame(RectF rect) {
		super.updateFrame(rect);
		// Keeps the nine-patch frame on frameRect; bind must have created the drawable first.
		selectionFrame.setBounds(frameRect);
	}
	
	public MotionEvent obtainLocalEvent(MotionEvent event) {
	    // Shifts coordinates by the frame's left and top into the content view's space, copying
	    // only the primary pointer; each call returns a new event.
	    return MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
	                                event.getAction(), 
	                                event.getX() - frame.left, 
	                                event.getY() - frame.top, 
	                                event.getPressure(), 
	                                event.getSize(), 
	                                event.getMetaState(), 
	                                event.getXPrecision(), 
	                                event.getYPrecision(), 
	                                event.getDeviceId(),
	                                event.getEdgeFlags());
	  }		
		
	
	public boolean dispatchTouch(MotionEvent event) {
		// Once the content view accepts a down, later events of that gesture go to it; the flag
		// clears on up or cancel, and that last event is still sent. If the content rejects an
		// event, normal handling follows.
		if (touchRedirected) {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				touchRedirected = false;
			}
			MotionEvent local = obtainLocalEvent(event);
			if (contentView.dispatchTouchEvent(local)) {
				return true;
			} 
		}
		// An event the detector handles ends tracking. Otherwise a tracking gesture goes to the
		// superclass, and a new one is offered first to the superclass frame handling (frame mode
		// only), then to the content view (text mode, inside the frame), then to the slide view.
		if (gestureDetector.onTouchEvent(event)) {
			tracking = false;
		} else if (tracking) {
			super.onTouchEvent(event);
		} else {
			MotionEvent trans = transformEvent(event);
			if (!editMode.isInEditMode()) {
				if (super.handleTouchDown(event, trans)) return true;
			}
			
			if (editMode.isInEditMode() && editMode.isInBounds(event.getX(), event.getY())) {
				MotionEvent local = obtainLocalEvent(event);
				if (contentView.dispatchTouchEvent(local)) {
					touchRedirected = true;
					return true;
				} 
			}
			
			slideView.onGestureTouch(event);
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				slideView.handleTouch(event);
			}
			
		}
		return true;
	}		
	
	private NinePatchDrawable selectionFrame = null;

	@Override
	protected void drawContent(Canvas canvas) {
		// In text mode only the nine-patch outline is drawn, in place of the superclass content
		// drawing.
		if (isEditMode()) {
			selectionFrame.draw(canvas);
		} else
			super.drawContent(canvas);
		
	}

	@Override
	protected void onTouchEnd(MotionEvent event) {
		super.onTouchEnd(event);
		// shapeListener must be set before any touch ends.
		shapeListener.onTouchFinished();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// An inactive frame hands the event to the slide view, or returns false when there is
		// none.
		if (!active) {
			return (slideView != null && slideView.onTouchEvent(event));
		}
		
		// Rotation handles get the event only when the slide view has no active gesture; a scale
		// gesture clears the overlay, stops tracking and also passes the raw event to the content
		// view.
		if (!slideView.isGestureActive() && handleRotateTouch(event)) {
			return true;
		}

		if (slideView.onScaleTouch(event)) {
			clearOverlay();
			tracking = false;
			contentView.dispatchTouchEvent(event);
			return true;
		}
		
		return dispatchTouch(event);
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);
		selectionFrame.setBounds(frameRect);
	}
	
}
