/*
 * Shows one page of a presentation at a time in a view group and plays a transition effect when
 * moving between pages. Each navigation call picks an index, and buildAnimation turns that page's
 * transition record into a SlideAnimationEffect. startTransition then renders the page through a
 * SlideRenderTask, whose PageLoadListener swaps currentBitmap into previousBitmap and starts the
 * effect with both bitmaps. When animations are enabled, an AnimationDriver also runs the page's
 * timing tree, and while it is active the AnimationOverlayDrawer repaints the page into
 * currentBitmap on each draw of the primary image view. setup must be called before showing pages
 * or handling touches, and beginShow defers its first page until onLayout has a non-zero size.
 * Touches are hit-tested against page shapes for actions run by ActionHandler and otherwise passed
 * to a gesture detector for tap, double-tap and fling navigation.
 */
package com.fenlerel.office.powerpoint.animations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.powerpoint.ActionHandler;
import com.fenlerel.office.powerpoint.AnalyticsLogger;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.CoordinateMapper;
import com.fenlerel.office.powerpoint.HitTester;
import com.fenlerel.office.powerpoint.PowerPointViewer;
import com.fenlerel.office.powerpoint.PptResources;
import com.fenlerel.office.powerpoint.RenderOwner;
import com.fenlerel.office.powerpoint.SlideShowInfo;
import com.fenlerel.office.powerpoint.rendering.SlideRenderTask;
import com.fenlerel.office.powerpoint.timingtree.AnimationDriver;
import com.fenlerel.office.powerpoint.timingtree.IAnimationNode;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.record.bn;
import org.apache.poi.hslf.record.bt;

public class SlideAnimator extends ViewGroup {
    /**
     * Set by beginShow; when true, non-immediate page changes also run the page's timing tree
     * through timingController before the transition.
     */
    private boolean animateOnShow;
    /**
     * Runs the timing tree built for the current page; its OnFinishedListener, installed in setup,
     * renders the page again and ends the overlay phase.
     */
    private AnimationDriver timingController;
    private GestureDetector gestureDetector;
    /**
     * Top child, added last in init; shows the transition output and hosts overlayDrawer while
     * setTransitionActive(true) is in force.
     */
    private SlideAnimationImageView primaryImageView;
    /**
     * Page size in page units, created in setup and reset by createAnimation; it is null until
     * setup, which computeScale and onMeasure check for.
     */
    private RectF slideBounds;
    /**
     * Bottom child; it is hidden while the overlay drawer is active so that only the primary
     * view's frame is visible.
     */
    private SlideAnimationImageView secondaryImageView;
    AnimationOverlayDrawer overlayDrawer;
    /**
     * Bounds of this view in its parent's coordinates, set in onLayout; its width and height size
     * the frame bitmap, and its left and top offset the coordinate mapper.
     */
    private Rect viewRect;
    private Context context;
    /**
     * Most recently rendered page; the overlay drawer also paints into it through currentCanvas.
     */
    private Bitmap currentBitmap;
    /**
     * The page shown before currentBitmap, passed together with it to SlideAnimationEffect.start.
     */
    private Bitmap previousBitmap;
    private Canvas currentCanvas;
    private SlideAnimationEffect currentAnimation;
    private TransitionSelector effectSelector;
    private SlideShowInfo renderContext;
    private AnimationContext animationContext;
    /**
     * Index of the page being shown; it is -1 after start() until the deferred runAnimation sets
     * it.
     */
    private int currentIndex;
    private SlideNavigationListener navigationListener;
    private ViewCoordinateMapper coordinateMapper;
    private Handler _handler;
    /**
     * Set by setup; stop does nothing before that.
     */
    private boolean attached;
    /**
     * Set by beginShow and run once by onLayout when the view has a non-zero size.
     */
    private Runnable pendingLayoutAction;
    private org.apache.poi.hslf.c.d _slideShow;
    private PowerPointViewer.AnimatorCallbacks viewerListener;
    /**
     * Page-to-view factor from computeScale; it stays 1 until the first layout after setup.
     */
    private float scale = 1;


    private HitTester hitTester = new HitTester();

    /**
     * Action target under the last ACTION_DOWN; the overlay drawer draws its highlight, and
     * ACTION_UP runs its action.
     */
    private ActionHandler.ActionTarget pressedShape = null;
    private float touchDownX;
    private float touchDownY;
    /**
     * True when no bitmap exists or its size is more than 5 px off the view in either axis, so the
     * next overlay draw allocates a new one.
     */
    private boolean bitmapSizeChanged;
    /**
     * Render task in flight. It is cleared when its result is applied, on error or by
     * cancelAnimation, and removed from aRC() before a replacement is queued.
     */
    private SlideRenderTask currentTransition;
    /**
     * Maps ActionHandler navigation requests onto viewerListener, which performs the actual page
     * change; each request is dropped when that listener is null.
     */
    private ActionHandler.ActionCallback actionCallback = new ActionHandler.ActionCallback() {
        @Override
        public void onNextPage() {
            if (viewerListener != null) {
                viewerListener.goToNextSlideFromAnimator();
            }
        }

        @Override
        public void onFirstPage() {
            // Index 0 is valid only when the SF() array is non-empty.
            if (isValidIndex(0)) {
                if (viewerListener != null) {
                    viewerListener.goToSlideFromAnimator(0);
                }
            }
        }

        @Override
        public void onLastPage() {
            // Last valid index; with an empty SF() array this is -1, and isValidIndex rejects it.
            int index = _slideShow.SF().length - 1;
            if (isValidIndex(index)) {

                if (viewerListener != null) {
                    viewerListener.goToSlideFromAnimator(index);
                }
            }
        }

        @Override
        public void onPreviousPage() {
            if (viewerListener != null) {
                viewerListener.goToPreviousSlideFromAnimator();
            }
        }

        @Override
        public void onPageSelected(int slideNumber) {
            // slideNumber is one-based, so 3 selects index 2.
            if (isValidIndex(slideNumber - 1)) {
                if (viewerListener != null) {
                    viewerListener.goToSlideFromAnimator(slideNumber - 1);
                }
            }
        }
    };

    public SlideAnimator(Context context) {
        super(context);
        // The mapper is created before init, so getCoordinateMapper returns a non-null mapper once
        // the view is constructed.
        coordinateMapper = new ViewCoordinateMapper();
        init();
    }

    public SlideAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        coordinateMapper = new ViewCoordinateMapper();
        init();
    }

    public SlideAnimator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        coordinateMapper = new ViewCoordinateMapper();
        init();
    }

    /**
     * Fits the page inside the view by taking the smaller of the two axis ratios, so the whole
     * page stays visible. A 1280x720 view and a 1024x768 page give 1.25 and 0.9375, so the result
     * is 0.9375.
     */
    private float computeScale() {
        // slideBounds is only known after setup
        if (slideBounds == null || viewRect == null) {
            return 1.0f;
        }

        float sx = viewRect.width() / slideBounds.width();
        float sy = viewRect.height() / slideBounds.height();
        return sx < sy ? sx : sy;
    }

    /**
     * Callers must ensure currentAnimation is non-null, and stopAnimation checks this. The pending
     * render task is cancelled too and the field cleared.
     */
    private void cancelAnimation() {
        currentAnimation.cancel();
        if (currentTransition != null) {
            currentTransition.cancel();
            currentTransition = null;
        }
    }

    /**
     * The overlay phase always ends, even when no effect was running. This also resets the page at
     * the old currentIndex, because runAnimation has not yet changed it.
     */
    private void stopAnimation() {
        if (currentAnimation != null && !currentAnimation.hasEnded()) {
            cancelAnimation();
        }
        setTransitionActive(false);
    }

    /**
     * Returns the opposite of the transition's direction.
     */
    private byte mirrorDirection(bn animation) {
        // The pairs are 0 and 2, 1 and 3, 4 and 7, and 5 and 6; any other value is returned
        // unchanged.
        byte direction = animation.aNo();
        switch (animation.aNo()) {
            case 0:
                direction = 2;
                break;
            case 1:
                direction = 3;
                break;
            case 2:
                direction = 0;
                break;
            case 3:
                direction = 1;
                break;

            case 4:
                direction = 7;
                break;
            case (byte) 0x05:
                direction = (byte) 0x06;
                break;
            case (byte) 0x06:
                direction = (byte) 0x05;
                break;
            case (byte) 0x07:
                direction = (byte) 0x04;

        }
        return direction;
    }

    /**
     * Maps the transition type from aNp() to an effect over the two image views. Type 1 asks
     * effectSelector for a type and variant and recurses with them. Types without a case, such as
     * 12 or 24, return null, which buildAnimation replaces with type 0. Requires setup, since
     * slideBounds is reset here to the page size.
     */
    private SlideAnimationEffect createAnimation(int type, byte direction, long duration) {
        SlideAnimationEffect anim = null;
        Point ps = _slideShow.getPageSize();
        slideBounds.set(0, 0, ps.x, ps.y);
        TransitionSelector.Transition ret;
        switch (type) {
            case 0:
                // Only direction 1 sets the boolean flag; the fallback from buildAnimation passes
                // 0, so the flag is false.
                anim = new FlashAnimation(primaryImageView, secondaryImageView, viewRect, direction == 1, duration);
                break;
            case 1:
                ret = effectSelector.pickTransition();
                anim = createAnimation(ret._type, ret.variant, duration);
                break;
            case 2:
                anim = new StripeWipeAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, direction, duration);
                break;
            case 3:
                anim = new CheckerAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, direction, duration);
                break;
            case 4:
                anim = new SlideTranslateAnimation(primaryImageView, secondaryImageView, viewRect, direction, duration);
                break;
            case 5:
                anim = new RandomTileAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, duration);
                break;
            case 6:
                anim = new FadeAnimation(primaryImageView, secondaryImageView, duration, viewRect, true);
                break;
            case 7:
                anim = new TranslateSlideAnimation(primaryImageView, secondaryImageView, viewRect, direction, duration);
                break;
            case 8:
                anim = new RandomBarsTransition(primaryImageView, secondaryImageView, viewRect, slideBounds, direction, duration);
                break;
            case 9:
                anim = new DiagonalRowAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, direction, duration);
                break;
            case 10:
                anim = new RectWipeAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, direction, duration);
                break;
            case 11:
                anim = new ZoomAnimation(primaryImageView, secondaryImageView, viewRect, direction, duration);
                break;
            case 13:
                anim = new SplitWipeAnimation(primaryImageView, secondaryImageView, viewRect, direction, slideBounds, duration);
                break;
            case 17:
                anim = new DiamondAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, duration);
                break;
            case 18:
                anim = new CrossAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, duration);
                break;
            case 19:
                anim = new RadialWipeAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, duration);
                break;
            case 20:
                anim = new PushAnimation(primaryImageView, secondaryImageView, viewRect, direction, duration);
                break;
            case 21:
                anim = new StripeAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, direction, duration);
                break;
            case 22:
                anim = new RotateScaleAnimation(primaryImageView, secondaryImageView, duration, viewRect);
                break;
            case 23:
                anim = new FadeAnimation(primaryImageView, secondaryImageView, duration, viewRect, false);
                break;
            case 26:
                anim = new PieAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, direction, duration);
                break;
            case 27:
                anim = new EllipseAnimation(primaryImageView, secondaryImageView, viewRect, slideBounds, duration);
                break;
            default:
        }
        return anim;
    }

    /**
     * The previous task is removed from aRC() before a new one replaces currentTransition. The
     * listener receives the task before submit, so onLoaded can read its bitmap whenever it runs.
     */
    private void startTransition(int index, float scale, Bitmap bitmap, PageLoadListener listener) {
        if (currentTransition != null) {
            _slideShow.aRC().remove(currentTransition);
        }
        currentTransition = new SlideRenderTask(PptResources.getInstance(), _slideShow, renderContext, index, scale, listener, bitmap, 10, ShapeRenderer.MODE_NORMAL);
        listener.setTransition(currentTransition);
        currentTransition.submit();
    }

    /**
     * Records the effect first; with a zero-sized view nothing is rendered and the effect is not
     * started.
     */
    private void startAnimation(int index, SlideAnimationEffect animation, float scale) {
        // previousBitmap is handed to the render task; after loading, applyTransitionBitmap moves
        // currentBitmap into previousBitmap.
        Bitmap bitmap = previousBitmap;
        currentAnimation = animation;
        if (viewRect.width() == 0 || viewRect.height() == 0) {
            return;
        }

        startTransition(index, scale, bitmap, new PageLoadListener());
    }

    /**
     * When immediate is true, the timing tree is skipped entirely. Otherwise, with animateOnShow
     * set, the driver is cancelled and restarted for the new page, and the end listener hands
     * drawing over to the overlay drawer once the transition effect finishes.
     */
    private void runAnimation(final int index, final SlideAnimationEffect animation, boolean immediate) {
        currentIndex = index;

        if (!immediate && animateOnShow) {
            // Stops any tree still running for the previous page before the posted runnable starts
            // a new one.
            timingController.cancel();

            // When the effect finishes, the overlay drawer takes over drawing and the driver
            // receives sendStop; both steps are posted, so they run on the view's UI thread.
            animation.setEndListener(new SlideAnimationEffect.EndListener() {
                @Override
                public void onAnimationFinished() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setTransitionActive(true);
                            timingController.sendStop();
                        }
                    });
                }
            });
            // start the slide's timed animations, then the slide transition
            post(new Runnable() {
                @Override
                public void run() {
                    ShapeRenderer.currentMode.set(ShapeRenderer.MODE_NORMAL);
                    // The tree may be null, in which case only the transition runs.
                    IAnimationNode tree = _slideShow.a(index, animationContext);
                    if (tree != null) {
                        prepareSlide(index, scale);
                        timingController.start(tree);
                    }
                    // The render starts after tree setup, so prepareSlide has already run for this
                    // page.
                    startAnimation(currentIndex, animation, scale);
                }
            });
        } else {
            startAnimation(currentIndex, animation, scale);
        }
    }

    /**
     * Shifts the bitmaps: the old current frame becomes previousBitmap and the task's output
     * becomes currentBitmap, with a fresh canvas for the overlay drawer. currentTransition is
     * cleared only when it is this task, so a newer queued task is not forgotten.
     */
    private void applyTransitionBitmap(SlideRenderTask transition) {
        if (transition == null) {
            return;
        }
        Bitmap bitmap = transition.getBitmap();
        previousBitmap = currentBitmap;
        currentBitmap = bitmap;

        if (currentBitmap != null) {
            currentCanvas = new Canvas(currentBitmap);
        }
        if (transition == currentTransition) {
            currentTransition = null;
        }
    }

    /**
     * Navigation actions come back through actionCallback.
     */
    private void executeHit(ActionHandler.ActionTarget target) {
        ActionHandler.performAction(target.action, actionCallback, context);
    }

    /**
     * Passes the animation context and the current scale to the SF() element at index. It is
     * called before the driver starts, and again from onLayout when scale may have changed.
     */
    private void prepareSlide(int index, float scale) {
        ai[] slides = _slideShow.SF();
        slides[index].a(animationContext, scale);
    }

    /**
     * Drops both bitmaps, so the next overlay draw reallocates, and cancels the timing tree.
     */
    public void clearImages() {
        primaryImageView.setImageBitmap(null);
        secondaryImageView.setImageBitmap(null);
        currentBitmap = null;
        previousBitmap = null;
        timingController.cancel();
    }

    /**
     * There is no wrap-around: at index 0, goToSlide rejects -1 and nothing happens.
     */
    public void previousSlide() {
        goToSlide(currentIndex - 1);
    }

    /**
     * The primary view is added last, so it is drawn above the secondary one. _handler is bound to
     * the looper of the thread constructing the view, which is where PageLoadListener posts its
     * results.
     */
    private void init() {
        secondaryImageView = new SlideAnimationImageView(getContext());
        primaryImageView = new SlideAnimationImageView(getContext());
        addView(secondaryImageView, -1, -1);
        addView(primaryImageView, -1, -1);
        this.setPadding(0, 0, 0, 0);
        primaryImageView.setBackgroundColor(0X00000000);
        primaryImageView.setPadding(0, 0, 0, 0);
        secondaryImageView.setBackgroundColor(0X00000000);
        secondaryImageView.setPadding(0, 0, 0, 0);
        primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        secondaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        overlayDrawer = new AnimationOverlayDrawer(PptResources.getInstance());
        viewRect = new Rect();
        effectSelector = new TransitionSelector();
        timingController = new AnimationDriver();
        _handler = new Handler();
    }

    /**
     * Guarded so that the -1 index used before the first page is shown is ignored.
     */
    private void resetSlide(int index) {
        if (isValidIndex(index)) {
            _slideShow.SF()[index].aJd();
        }
    }

    /**
     * Reads the target page's transition record through aJZ() and aNw(); aNq() picks the duration,
     * aNo() the direction and aNp() the type.
     */
    private SlideAnimationEffect buildAnimation(int index) {
        SlideAnimationEffect animation = null;

        ai slide = _slideShow.SF()[index];
        bt slideInfo = (bt) slide.aJZ();
        bn transition = slideInfo.aNw();


        if (transition != null) {
            long duration;
            // 0 gives 1500 ms, 1 gives 1000 ms and 2 gives 500 ms; any other value falls back to
            // 1000 ms.
            switch (transition.aNq()) {
                case 0:
                    duration = 1500;
                    break;
                case 1:
                    duration = 1000;
                    break;
                case 2:
                    duration = 500;
                    break;
                default:
                    duration = 1000;
            }

            byte direction = transition.aNo();

            // currentIndex still holds the page being left, since runAnimation updates it after
            // this call.
            if (currentIndex > -1) {
                // if we went back
                if (currentIndex > index) {
                    // Example: going from index 5 to 4 with type 20 and direction 0 uses direction
                    // 2.
                    int transitionType = transition.aNp();
                    switch (transitionType) {
                        // apply mirrored transition direction
                        case 4:
                        case 7:
                        case 10:
                        case 20:
                            direction = mirrorDirection(transition);
                            break;

                        // swap directions 0 and 1
                        case 11:
                            // Any value other than 0 becomes 0, so only 0 and 1 swap.
                            direction = transition.aNo() == 0 ? (byte) 1 : (byte) 0;
                            break;
                        default:
                            break;
                    }
                }
            }

            animation = createAnimation(transition.aNp(), direction, duration);
        }

        // A missing transition record, or a type createAnimation has no case for, falls back to
        // type 0, direction 0 and 1000 ms.
        return animation == null ? createAnimation(0, (byte) 0, 1000) : animation;
    }

    /**
     * Requires setup; goToSlide and jumpToSlide check this before touching SF().
     */
    private boolean isValidIndex(int index) {
        return index < _slideShow.SF().length && index >= 0;
    }

    /**
     * Returns the action target under the touch, or null. Touch coordinates are divided by scale
     * without a viewRect offset, because event coordinates are already relative to this view.
     */
    private ActionHandler.ActionTarget findTouchedShape(MotionEvent event) {
        if (currentIndex < 0 || currentIndex >= _slideShow.SF().length) {
            return null;
        }

        ai slide = _slideShow.SF()[currentIndex];

        float slidex = event.getX() / scale;
        float slidey = event.getY() / scale;
        hitTester.setSlide(slide);
        org.apache.poi.hslf.b.w hitShape = hitTester.hitTest(slidex, slidey);

        ActionHandler.ActionTarget packetTarget = null;

        if (hitShape != null) {
            org.apache.poi.hslf.b.w node = hitShape;
            ActionHandler.ActionTarget target = null;
            // Each candidate shape's top-left corner is scaled to view units, so findTarget
            // receives the touch relative to that shape. The loop ends when a target is found,
            // when hitTest returns null, or when it returns the first shape again.
            do {
                RectF shapeBoundsRect = node.TK();
                float shapeLeft = shapeBoundsRect.left * scale;
                float shapeTop = shapeBoundsRect.top * scale;
                target = ActionHandler.findTarget(event.getX() - shapeLeft, event.getY() - shapeTop, node, currentIndex, scale);

                // hit again at the same point for the next candidate shape
                node = hitTester.hitTest(slidex, slidey);
                if (target == null && node != null && hitShape != node) {
                    packetTarget = null;
                } else {
                    packetTarget = target;
                }
            } while (packetTarget == null && node != null && hitShape != node);
            if (packetTarget == null) {
                return null;
            }
            return packetTarget;
        }
        return null;
    }

    /**
     * Receives the render task's completion; results are posted to _handler, so bitmap swaps and
     * effect starts run on the view's thread.
     */
    private class PageLoadListener implements DocumentLoadListener {
        SlideRenderTask transition;

        public void setTransition(SlideRenderTask transition) {
            this.transition = transition;
        }

        @Override
        public void onProgress(int workDone) {
        }

        /**
         * Starts the effect with the outgoing and incoming bitmaps once the new page is in
         * currentBitmap.
         */
        @Override
        public void onLoaded() {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    applyTransitionBitmap(transition);
                    currentAnimation.start(previousBitmap, currentBitmap);
                    transition = null;
                }
            });
        }

        /**
         * No bitmap is applied and the effect is not started; currentTransition is cleared only if
         * no newer task has replaced it.
         */
        @Override
        public void onError(Throwable error) {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    if (transition == currentTransition) {
                        currentTransition = null;
                    }
                    transition = null;
                }
            });
        }

        @Override
        public void onCancelled() {
            // Unlike the other callbacks, this one runs directly rather than through _handler.
            transition = null;
        }
    }

    /**
     * While installed by setTransitionActive(true), it repaints the current page and the
     * pressed-shape highlight into currentBitmap on every draw of the primary view, then copies
     * that bitmap onto the view canvas.
     */
    class AnimationOverlayDrawer
            implements SlideAnimationImageView.Drawer {
        long startTime = 0;
        double progress = 0;
        int frameInterval = 5;
        ShapeRenderer renderer;
        Paint backgroundPaint;
        Paint overlayPaint;
        Runnable pendingAction;

        /**
         * When built from init, currentBitmap is still null, so the canvas branch below does
         * nothing there.
         */
        AnimationOverlayDrawer(AnimationContext layout) {
            renderer = new ShapeRenderer(layout, new RenderOwner());
            backgroundPaint = new Paint(3);
            backgroundPaint.setColor(0xFFFFFFFF);
            renderer.paint = backgroundPaint;
            overlayPaint = new Paint(3);
            overlayPaint.setColor(0XFFFFFFFF);

            if (currentBitmap != null) {
                currentCanvas = new Canvas(currentBitmap);
            }

            ShapeRenderer.currentMode.set(ShapeRenderer.MODE_NORMAL);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void draw(Canvas aCanvas) {
            // The renderer has an owner only while the timing tree runs; a new RenderOwner is made
            // whenever the tree is running and the renderer has none.
            if (timingController == null || !timingController.isRunning()) {
                renderer.setOwner(null);
            } else if (renderer.getOwner() == null) {
                renderer.setOwner(new RenderOwner());
            }
            // One-based, so index 0 passes 1.
            renderer.setAuxValue(currentIndex + 1);

            aCanvas.save(Canvas.MATRIX_SAVE_FLAG);

            // A missing or resized bitmap is reallocated at the view size. On OutOfMemoryError the
            // frame is skipped and currentBitmap stays null, so the next draw tries again.
            if (bitmapSizeChanged || currentBitmap == null) {
                try {
                    currentBitmap = Bitmap.createBitmap(viewRect.width(), viewRect.height(), Bitmap.Config.RGB_565);
                    currentCanvas = new Canvas(currentBitmap);
                } catch (OutOfMemoryError ex) {
                    currentBitmap = null;
                    Log.e("SlideAnimator", "not enough memory for bitmap");
                    return;
                }
            } else if (currentCanvas == null) {
                currentCanvas = new Canvas(currentBitmap);
            }
            // The whole bitmap is cleared to white, and the page area is filled again after
            // scaling, before the page renders on top.
            backgroundPaint.setColor(0XFFFFFFFF);
            currentCanvas.drawRect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), backgroundPaint);

            renderer.canvas = currentCanvas;
            currentCanvas.save();
            renderer.scale = scale;
            // From here on, the renderer draws in page coordinates scaled to the view.
            currentCanvas.scale(scale, scale);

            currentCanvas.drawRect(0, 0, slideBounds.width(),
                    slideBounds.height(), backgroundPaint);
            ai[] slides = _slideShow.SF();
            ai shape = slides[currentIndex];
            shape.a(renderer);
            // The highlight is drawn in the same scaled space as the page.
            if (pressedShape != null) {
                pressedShape.highlight.draw(currentCanvas);
            }

            currentCanvas.restore();
            // A runnable from setPendingDraw runs once, after the page is painted into
            // currentBitmap and before it is copied to the screen.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
            aCanvas.drawBitmap(currentBitmap, 0, 0, overlayPaint);
        }
    }

    /**
     * Receives view-level events: animation-state changes, page changes from goToSlide, taps and
     * fling navigation.
     */
    public interface SlideNavigationListener {
        public void onAnimationStateChanged(boolean inProgress);

        public void onSlideChanged(int slideIndex);

        public void onSlideTap();

        public void onPreviousSlide();

        public void onNextSlide();
    }

    /**
     * Converts between page units and parent coordinates using the current scale and viewRect's
     * left and top. Example: with scale 0.9375 and left 20, slideX 100 maps to 113.75, and 113.75
     * maps back to 100. onLayout calls notifyChanged after every layout.
     */
    class ViewCoordinateMapper implements CoordinateMapper {
        private CoordinateMapper.ChangeListener mappingListener;

        @Override
        public float toScreenX(float slideX) {
            return slideX * scale + viewRect.left;
        }

        @Override
        public float toScreenY(float slideY) {
            return slideY * scale + viewRect.top;
        }

        @Override
        public float toSlideX(float screenX) {
            return (screenX - viewRect.left) / scale;
        }

        @Override
        public float toSlideY(float screenY) {
            return (screenY - viewRect.top) / scale;
        }

        @Override
        public void setChangeListener(CoordinateMapper.ChangeListener listener) {
            mappingListener = listener;
        }

        public void notifyChanged() {
            if (mappingListener != null) {
                mappingListener.onMappingChanged();
            }
        }
    }

    public Rect getViewRect() {
        return viewRect;
    }

    public void setViewerListener(PowerPointViewer.AnimatorCallbacks viewerListener) {
        this.viewerListener = viewerListener;
    }

    public void setNavigationListener(SlideNavigationListener listener) {
        this.navigationListener = listener;
    }

    public CoordinateMapper getCoordinateMapper() {
        return this.coordinateMapper;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Must be called before beginShow, navigation or touch handling. It stores the document and
     * contexts, sizes slideBounds, wires timingController and builds the gesture detector.
     */
    public void setup(org.apache.poi.hslf.c.d show, SlideShowInfo renderContext, AnimationContext animationContext, Context context) {
        attached = true;
        _slideShow = show;
        this.context = context;
        Point ps = _slideShow.getPageSize();
        slideBounds = new RectF(0, 0, ps.x, ps.y);
        this.renderContext = renderContext;
        this.animationContext = animationContext;

        timingController.setAnimator(this);
        // When the timing tree finishes, the current page is rendered again into currentBitmap;
        // once loaded, it is applied and the overlay phase ends. Error and cancel also end the
        // overlay phase, without swapping bitmaps.
        timingController.setListener(new AnimationDriver.OnFinishedListener() {
            @Override
            public void onFinished() {
                startTransition(currentIndex, scale, currentBitmap, new PageLoadListener() {
                    @Override
                    public void onProgress(int workDone) {
                    }

                    @Override
                    public void onLoaded() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                applyTransitionBitmap(transition);
                                setTransitionActive(false);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable error) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setTransitionActive(false);
                            }
                        });
                    }

                    @Override
                    public void onCancelled() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setTransitionActive(false);
                            }
                        });
                    }
                });
            }
        });
        GestureDetector.SimpleOnGestureListener gdListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // While the driver runs, a tap goes to it first; onSlideTap is reached only by an
                // unhandled tap, or by any tap when no tree is running.
                boolean done = timingController.isRunning() ? handleTapDuringAnimation(e) : false;
                if (!done && navigationListener != null) {
                    navigationListener.onAnimationStateChanged(false);
                    navigationListener.onSlideTap();
                }
                return done;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (navigationListener != null) {
                    navigationListener.onAnimationStateChanged(false);
                    navigationListener.onSlideTap();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {

                // Only the horizontal order of the two points counts; fling speed and vertical
                // movement are ignored. A rightward fling goes back.
                if (e1.getX() < e2.getX()) {
                    // To the right ( - >) previous
                    SlideAnimator.this.navigationListener.onPreviousSlide();
                } else {
                    // To the left ( < - ) next
                    SlideAnimator.this.navigationListener.onNextSlide();
                }
                return true;
            }
        };
        gestureDetector = new GestureDetector(getContext(), gdListener);
    }

    /**
     * true hides the secondary view and lets the primary view draw through overlayDrawer. false
     * removes the drawer, shows the secondary view again and calls resetSlide on the current
     * index. The listener is told first in both cases.
     */
    public void setTransitionActive(boolean active) {
        if (navigationListener != null) {
            navigationListener.onAnimationStateChanged(active);
        }
        if (active) {
            secondaryImageView.setVisibility(View.INVISIBLE);
            primaryImageView.setDrawer(overlayDrawer);
        } else {
            primaryImageView.setDrawer(null);
            secondaryImageView.setVisibility(View.VISIBLE);
            resetSlide(currentIndex);
        }
    }

    /**
     * Ignored while a render task is pending; otherwise the action runs during the next overlay
     * draw.
     */
    public void setPendingDraw(Runnable action) {
        if (currentTransition == null) {
            overlayDrawer.pendingAction = action;
            primaryImageView.invalidate();
        }
    }

    /**
     * Returns early on an empty document. The first page is not shown here: pendingLayoutAction
     * waits for onLayout with a non-zero size, and a startIndex of -1 means index 0. Until then,
     * currentAnimation holds a placeholder built from page 0.
     */
    public void beginShow(boolean useAnimation, int startIndex) {
        if (_slideShow.SF().length <= 0) {
            return;
        }
        requestLayout();
        requestFocus();
        this.animateOnShow = useAnimation;
        currentIndex = startIndex;
        currentAnimation = buildAnimation(0);
        currentBitmap = null;
        primaryImageView.setImageBitmap(null);
        secondaryImageView.setImageBitmap(null);
        final int index = startIndex == -1 ? 0 : startIndex;
        pendingLayoutAction = new Runnable() {
            @Override
            public void run() {
                SlideAnimationEffect anim = buildAnimation(index);
                currentAnimation = anim;
                runAnimation(index, currentAnimation, false);
            }
        };
    }

    /**
     * Like goToSlide, but immediate: there is no timing tree, currentBitmap is dropped first, and
     * navigationListener is not told of the change.
     */
    public void jumpToSlide(int index) {
        if (!isValidIndex(index)) {
            return;
        }
        stopAnimation();

        SlideAnimationEffect anim = buildAnimation(index);
        currentBitmap = null;
        runAnimation(index, anim, true);
    }

    /**
     * Out-of-range indexes are ignored, so nextSlide on the last page does nothing. Any running
     * effect is cancelled before the new one is built, and the listener hears onSlideChanged after
     * the change starts.
     */
    public void goToSlide(int index) {
        if (!isValidIndex(index)) {
            return;
        }
        stopAnimation();

        SlideAnimationEffect anim = buildAnimation(index);
        runAnimation(index, anim, false);
        if (navigationListener != null) {
            navigationListener.onSlideChanged(index);
        }
    }

    public void nextSlide() {
        goToSlide(currentIndex + 1);
    }

    /**
     * Both key pairs are consumed even when viewerListener is null.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case 0x5D: // PAGE_DOWN
                if (viewerListener != null) {
                    viewerListener.goToNextSlideFromAnimator();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case 0x5C: // PAGE_UP
                if (viewerListener != null) {
                    viewerListener.goToPreviousSlideFromAnimator();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Applies the new size: both image views fill the view from 0,0, scale is recomputed and the
     * frame bitmap is flagged for reallocation. A running tree's page is then re-prepared for the
     * new scale before any deferred start runs.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        viewRect.set(l, t, r, b);
        secondaryImageView.layout(0, 0, viewRect.width(), viewRect.height());
        primaryImageView.layout(0, 0, viewRect.width(), viewRect.height());
        scale = computeScale();
        // Differences of up to 5 px in each axis keep the existing bitmap.
        bitmapSizeChanged = currentBitmap == null
                || Math.abs(currentBitmap.getWidth() - viewRect.width()) > 5 ||
                Math.abs(currentBitmap.getHeight() - viewRect.height()) > 5;
        if (timingController != null && timingController.isRunning()
                && currentIndex >= 0 && currentIndex < _slideShow.SF().length) {
            prepareSlide(currentIndex, scale);
        }
        // Runs the start deferred by beginShow once, and only when the view has a non-zero width
        // and height.
        if (pendingLayoutAction != null && viewRect.width() != 0 && viewRect.height() != 0) {
            pendingLayoutAction.run();
            pendingLayoutAction = null;
        }
        coordinateMapper.notifyChanged();
    }

    /**
     * Example: a 1280x800 space and a 960x540 page give ratios of 1.333 and 1.481, so 1.333 is
     * used and the measured size is 1280x720. The casts truncate fractional pixels, and before
     * setup the default measurement applies.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // fit the slide's aspect ratio into the size given by the parent

        if (slideBounds != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            float sx = width / slideBounds.width();
            float sy = height / slideBounds.height();
            float scale = sx < sy ? sx : sy;
            final int measuredWidth = (int) (slideBounds.width() * scale);
            final int measuredHeight = (int) (slideBounds.height() * scale);
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Handles shape presses before the gesture detector. ACTION_DOWN hit-tests and redraws to show
     * the highlight, a move beyond the touch slop drops the press, and ACTION_UP on a
     * still-pressed shape runs its action. All events are consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedShape = findTouchedShape(event);
            touchDownX = event.getX();
            touchDownY = event.getY();
            primaryImageView.invalidate();
        } else if (pressedShape != null) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                //check if movement falls outside of configured touch deviation and
                // swallow event
                int xDiff = (int) Math.abs(touchDownX - event.getX());
                int yDiff = (int) Math.abs(touchDownY - event.getY());

                // A move within the slop returns here, so the gesture detector does not see it.
                if (xDiff < ViewConfiguration.get(context).getScaledTouchSlop() && yDiff < ViewConfiguration.get(context).getScaledTouchSlop()) {
                    // still within the touch slop, keep the pressed shape
                    return true;
                } else {
                    pressedShape = null;
                    primaryImageView.invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                AnalyticsLogger.logSlideAnimatorHyperlink();
                executeHit(pressedShape);
                pressedShape = null;
                primaryImageView.invalidate();
            }
        }
        // Reached for every event except in-slop moves of a pressed shape.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Starts at index 0 through beginShow.
     */
    public void start(boolean animate) {
        beginShow(animate, -1);
    }

    /**
     * Does nothing before setup. Afterwards it drops both bitmaps, cancels the timing tree, ends
     * the overlay phase and detaches viewerListener, so actions and keys stop navigating until
     * setViewerListener is called again.
     */
    public void stop() {
        if (attached) {
            clearImages();
            setTransitionActive(false);
            viewerListener = null;
        }
    }

    /**
     * Tells the listener that an animation is in progress, then lets the driver decide whether it
     * consumed the tap.
     */
    public boolean handleTapDuringAnimation(MotionEvent event) {
        if (navigationListener != null) {
            navigationListener.onAnimationStateChanged(true);
        }

        return timingController.onTouch(event);
    }
}
