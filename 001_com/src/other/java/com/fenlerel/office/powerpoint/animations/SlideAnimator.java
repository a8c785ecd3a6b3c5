/*
 * Plays a slide show inside a view group that stacks two AnimationImageView children, drawing each
 * slide into an off-screen bitmap and running a Transition from the previous bitmap to the new
 * one. A slide change runs showSlide, resetBeforeChange, createAnimationForSlide, startSlide,
 * startAnimation and then createTransitionTask, whose SlideDrawTask reports back through
 * LoadListener; onTransitionReady then moves slideBitmap into previousBitmap and the transition
 * gets both. With shape animation enabled, an AnimationPlayer runs the slide's timing tree after
 * the transition while the front view redraws live through SlideRenderer. setSlideShow must come
 * before start or startAt, and the first slide starts from onLayout only once the view has a
 * nonzero size.
 */
package com.fenlerel.office.powerpoint.animations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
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

import com.fenlerel.AdSettings;
import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.powerpoint.ClickActionHelper;
import com.fenlerel.office.powerpoint.PowerPointLogger;
import com.fenlerel.office.powerpoint.PowerPointPlaceholder;
import com.fenlerel.office.powerpoint.PowerPointResources;
import com.fenlerel.office.powerpoint.PowerPointViewer;
import com.fenlerel.office.powerpoint.ShapeHitFinder;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.office.powerpoint.SlideSource;
import com.fenlerel.office.powerpoint.SlideViewScaler;
import com.fenlerel.office.powerpoint.drawing.SlideDrawTask;
import com.fenlerel.office.powerpoint.timingtree.AnimationPlayer;
import com.fenlerel.office.powerpoint.timingtree.IAnimationNode;

import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.record.bp;
import org.apache.poi.hslf.record.bv;

public class SlideAnimator extends ViewGroup {

	/**
	 * Bitmap of the slide now shown; onTransitionReady replaces it, and SlideRenderer reallocates
	 * it when the view size changes.
	 */
	private Bitmap slideBitmap;

	/**
	 * Bitmap of the slide shown before slideBitmap, used as the start frame of the next
	 * transition.
	 */
	private Bitmap previousBitmap;

	private Transition currentAnimation;

	private AnimationImageView frontView;

	private AnimationImageView backView;

	/**
	 * Set in onLayout from the parent coordinates this view receives, so left and top can be
	 * nonzero while the children are laid out from 0,0.
	 */
	private Rect viewBound;

	private Context context;

	/**
	 * Holds -1 after start or startAt(…, -1) until the first slide begins, which also keeps
	 * createAnimationForSlide from reversing directions.
	 */
	private int slideIdx;

	private RectF slideBounds;

	private TransitionPicker2 effectTree;

	private AnimatorListener listener;

	private SlideResourceProvider viewerContext;

	private org.apache.poi.hslf.b.j _slideShow;

	private SlideSource drawingContext;

	private SlideDrawTask transitionTask;

	private boolean slideShowReady;

	private AnimationPlayer timingRunner;

	private boolean shapeAnimationEnabled;

	private Handler _handler;

	/**
	 * Factor from slide units to view pixels, recomputed by computeScale on each layout.
	 */
	private float scale = 1f;

	/**
	 * Set by startAt and run once by onLayout when the view first has a nonzero size, because a
	 * transition cannot be drawn into a zero-sized bound.
	 */
	private Runnable pendingLayoutAction;

	/**
	 * True when slideBitmap is missing or more than 5 pixels off the view size in either
	 * dimension; SlideRenderer then allocates a new bitmap.
	 */
	private boolean needsNewBitmap;

	private Canvas slideCanvas;

	private GestureDetector gestureDetector;

	private PowerPointViewer.ChangeSlideListener changeSlideListener;

	private AnimationHandler animationHandler;

	private ShapeHitFinder shapeFinder = new ShapeHitFinder();

	/**
	 * Shape under the finger since ACTION_DOWN, cleared on a move past touch slop or on ACTION_UP.
	 */
	private org.apache.poi.hslf.model.w touchedShape;
	private ClickActionHelper.HitTarget touchedAction = null;

	private float touchDownX;
	private float touchDownY;

	private String _docName;

	public SlideAnimator(Context context) {
		super(context);
		init();
	}

	public SlideAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideAnimator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Switches between live drawing and the static back view: when enabled the back view is hidden
	 * and the front view draws every frame through renderer; when disabled the renderer is
	 * detached, the back view shows again and the current slide gets bnN() through prepareSlide.
	 */
	public void setViewsForShapeAnimation(boolean enable) {
		if (listener != null) {
			listener.setAnimating(enable);
		}
		if (enable) {
			backView.setVisibility(View.INVISIBLE);
			frontView.setAnimationActor(renderer);
		} else {
			frontView.setAnimationActor(null);
			backView.setVisibility(View.VISIBLE);
			prepareSlide(slideIdx);
		}
	}

	private void init() {
		// backView is added first so frontView, added second, draws above it.
		backView = new AnimationImageView(getContext());
		frontView = new AnimationImageView(getContext());

		addView(backView, -1, -1);
		addView(frontView, -1, -1);

		this.setPadding(0, 0, 0, 0);
		frontView.setBackgroundColor(Color.TRANSPARENT);
		frontView.setPadding(0, 0, 0, 0);
		backView.setBackgroundColor(Color.TRANSPARENT);
		backView.setPadding(0, 0, 0, 0);
		frontView.setScaleType(ImageView.ScaleType.FIT_XY);
		backView.setScaleType(ImageView.ScaleType.FIT_XY);

		renderer = new SlideRenderer(
				PowerPointResources.getInstance());
		viewBound = new Rect();

		effectTree = new TransitionPicker2();

		timingRunner = new AnimationPlayer();

		_handler = new Handler();

		// Each controller callback that changes slides or steps animations posts a Runnable to
		// this view, so the work happens on the UI thread whichever thread calls it.
		AnimationHandler.PlaybackController controller = new AnimationHandler.PlaybackController() {
			@Override
			public void onSlideRequested(final int slideIndex) {
				SlideAnimator.this.post(new Runnable() {
					public void run() {
						showSlide(slideIndex);
					}
				});
			}
			@Override
			public void onNextStep() {
				SlideAnimator.this.post(new Runnable() {
					public void run() {
						advanceAnimation();
					}
				});
			}

			public void onRefreshRequested() {
				SlideAnimator.this.post(new Runnable() {
					public void run() {
						animationHandler.sendPageChanged(context);
						animationHandler.updatePage(context, slideIdx);
					}
				});
			}
			@Override
			public int getCurrentSlideIndex() {
				// Before the first slide starts slideIdx is -1, so this reports 0 rather than an
				// invalid index.
				return isValidSlide(slideIdx)
						? slideIdx
						: 0;
			}

			// The title is the text of the first shape returned by bnF() on the slide's container;
			// it stays null for an invalid index, a null container or no shapes.
			public String getSlideTitle(int slideIndex) {
				String text = null;
				if (isValidSlide(slideIndex)) {
					aj slide = _slideShow.arc()[slideIndex];
					org.apache.poi.hslf.model.r container = slide.bpf();
					if (container != null) {
						at[] shapes = container.bnF();
						if (shapes != null && shapes.length != 0)
							text = shapes[0].getText();
					}
				}
				return text;
			}
			@Override
			public int getSlideCount() {
				return _slideShow.arc().length;
			}
			@Override
			public String getDocumentTitle() {
				String name = _docName;
				if (name == null)
					name = context.getString(AppResources.StringIds.untitled_file_name);
				return name;
			}
			@Override
			public void onBusyChanged(boolean isPlaying) {
				listener.setBusy(isPlaying);
			}
		};
		animationHandler = new ReceiverGroup(controller);
	}

	public void setListener(AnimatorListener listener) {
		this.listener = listener;
	}

	public int getSlideIdx() {
		return slideIdx;
	}

	public Rect getViewBound() {
		return viewBound;
	}

	/**
	 * The action is stored only while no transition task is pending; invalidating the front view
	 * makes SlideRenderer.draw run it once after drawing and then clear it.
	 */
	public void setPostDrawAction(Runnable action) {
		if (transitionTask == null) {
			renderer.postDrawAction = action;
			frontView.invalidate();
		}
	}

	public void setSlideShow(org.apache.poi.hslf.b.j slideShow, SlideSource source,
			SlideResourceProvider viewerContext,
			Context context) {
		// stop checks this flag, so stop before setSlideShow does nothing.
		slideShowReady = true;
		this._slideShow = slideShow;
		this.context = context;
		final Point pageSize = _slideShow.bwq();
		slideBounds = new RectF(0, 0, pageSize.x, pageSize.y);
		this.drawingContext = source;
		this.viewerContext = viewerContext;
		timingRunner.setAnimator(this);
		// When the timing player finishes, the current slide is rendered again with slideBitmap as
		// the previous frame; on success the bitmaps are swapped, and in every outcome the view
		// leaves shape-animation mode.
		timingRunner.setListener(new AnimationPlayer.CompletionListener() {
			@Override
			public void onFinished() {
				// task is the SlideDrawTask field inherited from LoadListener, filled in by
				// createTransitionTask before the task is enqueued.
				class LocalLoadListener extends LoadListener {
					@Override
					public void onProgress(int progress) {
					}

					@Override
					public void onFinished() {
						SlideAnimator.this.post(new Runnable() {
							public void run() {
								onTransitionReady(task);
								setViewsForShapeAnimation(false);
							}
						});
					}

					@Override
					public void onError(Throwable e) {
						SlideAnimator.this.post(new Runnable() {
							public void run() {
								setViewsForShapeAnimation(false);
							}
						});
					}

					@Override
					public void onCancelled() {
						SlideAnimator.this.post(new Runnable() {
							public void run() {
								setViewsForShapeAnimation(false);
							}
						});
					}
				}
				createTransitionTask(slideIdx, scale, slideBitmap,
						new LocalLoadListener());
			}
		});

		GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (listener != null) {
					listener.setAnimating(false);
					listener.onAnimationsFinished();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// A fling whose end lies to the right of its start counts as forward, any other
				// fling as backward; only the x coordinates are compared.
				if (e1.getX() < e2.getX())
					listener.onSwipeForward();
				else
					listener.onSwipeBackward();
				return true;

			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A single tap first tries to advance the timing tree; when it is not running or
				// the step is not consumed, the animations are reported finished.
				boolean result = false;
				if (timingRunner.isRunning()) {
					result = advanceAnimation();
				}
				if (!result) {
					if (listener != null) {
						listener.setAnimating(false);
						listener.onAnimationsFinished();
					}
				}
				return result;
			}

		};
		gestureDetector = new GestureDetector(getContext(),
				simpleOnGestureListener);
	}

	private void prepareSlide(int slideIdx) {
		if (isValidSlide(slideIdx)) {
			_slideShow.arc()[slideIdx].bnN();
		}
	}

	/**
	 * Passes the view scale and resource provider to the slide through a(); onLayout and
	 * startSlide call it so the running timing tree matches the current size.
	 */
	private void applyScale(int slideIdx, float scale) {
		_slideShow.arc()[slideIdx].a(
				viewerContext,
				scale);
	}

	/**
	 * Draws the current slide each frame while shape animations run: it repaints slideBitmap from
	 * the slide model and copies it onto the front view's canvas.
	 */
	class SlideRenderer implements AnimationImageView.Actor {
		Runnable postDrawAction;
		long lastFrameTime = 0;
		double progress = 0.0d;
		int frameCount = 5;
		com.fenlerel.drawing.ShapeRenderer animationContext;
		Paint backgroundPaint;
		Paint bitmapPaint;

		SlideRenderer(SlideResourceProvider resources) {
			animationContext = new com.fenlerel.drawing.ShapeRenderer(resources,
					new PowerPointPlaceholder());
			backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG
					| Paint.FILTER_BITMAP_FLAG);
			backgroundPaint.setColor(0xFFFFFFFF);
			animationContext.backgroundPaint = backgroundPaint;
			bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG
					| Paint.FILTER_BITMAP_FLAG);
			bitmapPaint.setColor(0xFFFFFFFF);
			// slideBitmap is still null when init builds the renderer, so the canvas is normally
			// made later in draw or onTransitionReady.
			if (slideBitmap != null) {
				slideCanvas = new Canvas(slideBitmap);
			}
			ShapeRenderer.currentMode.set(ShapeRenderer.MODE_DEFAULT);
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void draw(Canvas realCanvas) {
			// The placeholder presentation is set only while the timing player runs and cleared
			// otherwise.
			if (timingRunner != null && timingRunner.isRunning()) {
				if (animationContext.getPresentation() == null) {
					animationContext.setPresentation(new PowerPointPlaceholder());
				}
			} else {
				animationContext.setPresentation((PowerPointPlaceholder) null);
			}
			animationContext.setOpacity(slideIdx + 1);
			realCanvas.save(Canvas.MATRIX_SAVE_FLAG);
			// Allocating an RGB_565 bitmap of the view size; if memory runs out the bitmap is
			// dropped and this frame draws nothing.
			if (needsNewBitmap || slideBitmap == null) {
				try {
					slideBitmap = Bitmap.createBitmap(viewBound.width(),
							viewBound.height(), Bitmap.Config.RGB_565);
					slideCanvas = new Canvas(slideBitmap);
				} catch (OutOfMemoryError e) {
					slideBitmap = null;
					Log.e("SlideAnimator", "not enough memory for bitmap");
					return;
				}
			} else if (slideCanvas == null) {
				slideCanvas = new Canvas(slideBitmap);
			}
			// The whole bitmap is filled white first, then the slide area again after scaling, so
			// any margin outside the slide stays white.
			backgroundPaint.setColor(Color.WHITE);
			slideCanvas.drawRect(0, 0, slideBitmap.getWidth(),
					slideBitmap.getHeight(), backgroundPaint);
			animationContext.canvas = slideCanvas;
			slideCanvas.save();
			animationContext.scale = scale;
			// Scaling the canvas lets the slide draw in its own units; a 720-unit wide slide at
			// scale 1.5 fills 1080 pixels.
			slideCanvas.scale(scale, scale);
			slideCanvas.drawRect(0, 0, slideBounds.width(),
					slideBounds.height(), backgroundPaint);
			_slideShow.arc()[slideIdx].a(animationContext);
			// The highlight path of a shape being pressed is drawn over the slide while the finger
			// stays down.
			if (touchedAction != null) {
				touchedAction.path.draw(slideCanvas);
			}
			slideCanvas.restore();
			if (postDrawAction != null) {
				postDrawAction.run();
				postDrawAction = null;
			}
			realCanvas.drawBitmap(slideBitmap, 0, 0, bitmapPaint);
		}

	}

	SlideRenderer renderer;

	/**
	 * Picks the smaller of the two axis ratios so the whole slide fits; a 1080 by 1920 view with a
	 * 720 by 540 slide gives min(1.5, 3.56) = 1.5.
	 */
	private float computeScale() {
		float st = 1.0f;
		if (slideBounds != null && viewBound != null) {
			float sX = viewBound.width() / slideBounds.width();
			float sY = viewBound.height() / slideBounds.height();
			st = sX < sY ? sX : sY;
		}
		return st;
	}

	/**
	 * Reads the slide's transition record to get a duration from its speed, a direction and an
	 * effect id, and builds the matching Transition; a slide without a record or with an unhandled
	 * effect gets effect 0, direction 0, 1000 ms.
	 */
	private Transition createAnimationForSlide(int slideIndex) {
		Transition result = null;
		aj slide = _slideShow.arc()[slideIndex];
		final bv slideContainer = (bv) slide
				.boL();
		bp timingInfo = slideContainer.bsn();

		if (timingInfo != null) {
			long duration;
			// transition speed: 0 slow, 1 medium, 2 fast
			switch (timingInfo.bsh()) {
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
				break;
			}

			byte direction = timingInfo.bsf();

			// going backwards reverses the direction of some effects
			if (slideIdx > -1 && slideIdx > slideIndex) {
				switch (timingInfo.bsg()) {
				case 4:
				case 7:
				case 10:
				case 20:
					direction = mapEffectDirection(timingInfo);
					break;
				case 11:
					// Effect 11 only toggles between direction 0 and 1; any other stored value
					// becomes 0.
					direction = timingInfo.bsf() == 0 ? (byte) 1
							: (byte) 0;
					break;
				}
			}

			result = createEffect(timingInfo.bsg(), direction,
					duration);

			// The sound index is 1-based, with 0 meaning no sound, so index 3 fetches player 2
			// from Y().
			int mediaPlayerIndex = timingInfo.bqw();
			if (timingInfo.bsd() && mediaPlayerIndex != 0
					&& result != null) {
				MediaPlayer mediaPlayer = _slideShow.Y(
						mediaPlayerIndex - 1, false);
				result.setMediaPlayer(mediaPlayer);
			}
		}
		if (result == null)
			result = createEffect(0,
					(byte) 0, 1000);
		return result;
	}

	/**
	 * Maps the stored direction, not any value already changed by the caller, to its opposite: 0
	 * and 2 swap, 1 and 3 swap, 4 and 7 swap, 5 and 6 swap, and any other value is returned
	 * unchanged.
	 */
	private byte mapEffectDirection(bp timingInfo) {
		byte direction = timingInfo
				.bsf();
		switch (timingInfo
				.bsf()) {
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
		case 5:
			direction = 6;
			break;
		case 6:
			direction = 5;
			break;
		case 7:
			direction = 4;
			break;
		}
		return direction;
	}

	private Transition createEffect(int effectId,
			byte direction, long duration) {
		// slideBounds is reset to the page size before each effect, since several effects receive
		// it.
		final Point pageSize = _slideShow.bwq();
		slideBounds.set(0, 0, pageSize.x, pageSize.y);
		Transition result = null;
		switch (effectId) {
		// Effect 0 is treated as reversed only when direction is exactly 1.
		case 0:
			result = new NewAnimation(frontView, backView, viewBound,
					direction == 1, duration);
			break;
		case 1:
			// Effect 1 takes a type and variant from TransitionPicker2 and builds that effect
			// through a recursive call with the same duration.
			TransitionPicker2.TransitionInfo ti = effectTree.pickTransition();
			result = createEffect(ti._type, ti.variant, duration);
			break;
		case 2:
			result = new BlindsAnimation(frontView, backView, viewBound,
					slideBounds, direction, duration);
			break;
		case 3:
			result = new CheckerboardWipe(frontView, backView, viewBound,
					slideBounds, direction, duration);
			break;
		case 4:
			result = new SlideAnimation2(frontView, backView, viewBound,
					direction, duration);
			break;
		case 5:
			result = new RandomTileAnimation(frontView, backView, viewBound,
					slideBounds, duration);
			break;
		case 6:
			result = new FadeAnimation(frontView, backView, duration, viewBound,
					true);
			break;
		case 7:
			result = new SlideAnimation(frontView, backView, viewBound,
					direction, duration);
			break;
		case 8:
			result = new RandomStripAnimation(frontView, backView, viewBound,
					slideBounds, direction, duration);
			break;
		case 9:
			result = new StripsAnimation(frontView, backView, viewBound,
					slideBounds, direction, duration);
			break;
		case 10:
			result = new WipeAnimation(frontView, backView, viewBound,
					slideBounds, direction, duration);
			break;
		case 11:
			result = new ZoomAnimation(frontView, backView, viewBound,
					direction, duration);
			break;
		case 13:
			result = new SplitAnimation(frontView, backView, viewBound,
					direction, slideBounds, duration);
			break;
		case 17:
			result = new DiamondAnimation(frontView, backView, viewBound,
					slideBounds, duration);
			break;
		case 18:
			result = new CrossAnimation(frontView, backView, viewBound,
					slideBounds, duration);
			break;
		case 19:
			result = new WedgeAnimation(frontView, backView, viewBound,
					slideBounds, duration);
			break;
		case 20:
			result = new SlideTranslation(frontView, backView, viewBound,
					direction, duration);
			break;
		case 21:
			result = new CombAnimation(frontView, backView, viewBound,
					slideBounds, direction, duration);
			break;
		case 22:
			result = new RotateScaleAnimation(frontView, backView, duration,
					viewBound);
			break;
		case 23:
			result = new FadeAnimation(frontView, backView, duration, viewBound,
					false);
			break;
		case 26:
			result = new PieAnimation(frontView, backView, viewBound,
					slideBounds, direction, duration);
			break;
		case 27:
			result = new CircleWipe(frontView, backView, viewBound, slideBounds,
					duration);
			break;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On touch down the shape under the finger is found and its click target prepared, and the
		// front view is redrawn so SlideRenderer can show the highlight.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchedShape = findTouchedShape(event);
			if (touchedShape != null) {
				touchedAction = createTouchAction(touchedShape, event);
			}
			touchDownX = event.getX();
			touchDownY = event.getY();
			frontView.invalidate();
		} else {
			if (touchedShape != null) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int deltaX = (int) Math.abs(touchDownX - event.getX());
					int deltaY = (int) Math.abs(touchDownY - event.getY());
					// Movement inside the system touch slop on both axes still counts as a press,
					// so the event is consumed without reaching the gesture detector.
					if (deltaX < ViewConfiguration.get(context)
							.getScaledTouchSlop()
							&& deltaY < ViewConfiguration.get(context)
									.getScaledTouchSlop()) {
						return true;
					}
					touchedAction = null;
					touchedShape = null;
					frontView.invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					PowerPointLogger.logSlideAnimatorHyperlink();
					boolean consumed = false;
					// A shape tap is first offered to the running timing tree as a trigger; when
					// that consumes it, the gesture detector does not see the release.
					if (touchedShape != null && timingRunner.isRunning()) {
						consumed = timingRunner.sendShapeEvent(touchedShape
								.blI());
					}
					if (touchedAction != null) {
						runTouchAction(touchedAction);
					}
					touchedAction = null;
					touchedShape = null;
					frontView.invalidate();
					if (consumed)
						return true;
				}
			}
		}
		// Every event not consumed above also feeds the gesture detector, and the view claims all
		// touch events by returning true.
		gestureDetector.onTouchEvent(event);

		return true;
	}

	private void startSlide(final int newSlideIndex,
			final Transition newTransition, boolean immediate) {
		this.slideIdx = newSlideIndex;
		// Shape animation runs only when the AdSettings check allows it, the change is not
		// immediate and start enabled it; changeSlide passes immediate so it always takes the
		// plain path.
		if (AdSettings.isAnimationSupported() && !immediate && shapeAnimationEnabled) {
			timingRunner.cancel();
			// When the slide transition ends, the front view switches to live drawing and the
			// timing tree is reset so its first steps can run.
			newTransition.setListener(new Transition.Listener() {
				@Override
				public void onFinished() {
					SlideAnimator.this.post(new Runnable() {
						public void run() {
							setViewsForShapeAnimation(true);
							timingRunner.sendReset();
						}
					});
				}
			});
			SlideAnimator.this.post(new Runnable() {
				public void run() {
					ShapeRenderer.currentMode.set(ShapeRenderer.MODE_DEFAULT);
					// The timing tree is built for the new slide through a(); when it is null the
					// slide still transitions, but no shape animation starts.
					IAnimationNode root = _slideShow.a(newSlideIndex,
							viewerContext);
					if (root != null) {
						applyScale(newSlideIndex, scale);
						timingRunner.start4(root);
					}
					startAnimation(slideIdx, newTransition, scale);
				}
			});
		} else {
			startAnimation(slideIdx, newTransition, scale);
		}
	}

	private void startAnimation(int slideIndex, Transition transition,
			float slideScale) {
		// The previous bitmap is captured before rendering starts, since onTransitionReady will
		// overwrite previousBitmap when the task finishes.
		Bitmap previous = previousBitmap;
		currentAnimation = transition;
		// With a zero-sized view no render task is created; startAt handles this case by waiting
		// for onLayout.
		if (viewBound.width() == 0 || viewBound.height() == 0)
			return;
		createTransitionTask(slideIndex, slideScale, previous, new LoadListener());
	}

	private void createTransitionTask(int slideIndex, float slideScale,
			Bitmap previous, LoadListener callback) {
		// An earlier task still waiting is removed from the collection returned by bwF(), so only
		// the newest request renders.
		if (transitionTask != null) {
			_slideShow.bwF().remove(transitionTask);
		}
		transitionTask = new SlideDrawTask(
				PowerPointResources.getInstance(),
				_slideShow, drawingContext, slideIndex, slideScale, callback,
				previous,
				10,
				ShapeRenderer.MODE_DEFAULT);
		// The callback learns its task before enqueueing so its onFinished can pass the task to
		// onTransitionReady.
		callback.setTransition(transitionTask);
		transitionTask.enqueue();
	}

	/**
	 * Cancels both the running transition and any pending render task; currentAnimation must be
	 * non-null here, which resetBeforeChange checks.
	 */
	private void cancelAnimation() {
		currentAnimation.cancel();
		if (transitionTask != null) {
			transitionTask.cancel();
			transitionTask = null;
		}
	}

	/**
	 * The page update is sent even when showSlide ignores an out-of-range index.
	 */
	public void gotoSlide(int slideIdx) {
		showSlide(slideIdx);
		notifySlideChanged(slideIdx);
	}

	private void notifySlideChanged(final int slideIdx) {
		if (animationHandler != null) {
			animationHandler.updatePage(context, slideIdx);
		}
	}

	/**
	 * Order matters: the old transition and shape animation are stopped and bwC() called before
	 * the new transition is built, then the listener is told and the page-changed message is sent.
	 */
	private void showSlide(final int slideIdx) {
		if (isValidSlide(slideIdx)) {
			SlideAnimator.this.resetBeforeChange();
			Transition transition = createAnimationForSlide(slideIdx);
			startSlide(slideIdx, transition, false);
			if (listener != null) {
				listener.onSlideStarted(slideIdx);
			}
			onSlideEnded();
		}
	}

	public void onSlideEnded() {
		if (animationHandler != null) {
			animationHandler.sendPageChanged(context);
		}
	}

	/**
	 * showSlide ignores indexes outside the slide array, so stepping past either end leaves the
	 * current slide shown.
	 */
	public void nextSlide() {
		gotoSlide(slideIdx + 1);
	}

	public void previousSlide() {
		gotoSlide(slideIdx - 1);
	}

	public void start(boolean animateShapes) {
		startAt(animateShapes, -1);
	}

	/**
	 * Passing -1 starts from the first slide; the slide 0 transition is set as currentAnimation
	 * only so later cancellation has an object, and the real start is deferred to onLayout through
	 * pendingLayoutAction.
	 */
	public void startAt(boolean animateShapes, final int slideIdx) {
		final int startIndex;
		if (_slideShow.arc().length > 0) {
			animationHandler.register(getContext());
			requestLayout();
			requestFocus();

			shapeAnimationEnabled = animateShapes;
			this.slideIdx = slideIdx;
			currentAnimation = createAnimationForSlide(0);
			slideBitmap = null;
			frontView.setImageBitmap(null);
			backView.setImageBitmap(null);
			// Example: startAt(true, -1) starts slide 0, while startAt(false, 4) starts slide 4
			// with shape animation disabled.
			startIndex = slideIdx == -1 ? 0 : slideIdx;
			pendingLayoutAction = new Runnable() {
				public void run() {
					Transition transition = createAnimationForSlide(startIndex);
					currentAnimation = transition;
					startSlide(startIndex,
							currentAnimation,
							false);
				}
			};
			if (animationHandler != null) {
				animationHandler.sendPlayStateChangedWithName(context);
				animationHandler.updatePage(context, startIndex);
			}
		}
	}

	/**
	 * True only for indexes from 0 to one less than the number of slides.
	 */
	private boolean isValidSlide(int slideIdx) {
		return slideIdx < _slideShow.arc().length && slideIdx >= 0;
	}

	private void resetBeforeChange() {
		if (currentAnimation != null && !currentAnimation.hasEnded()) {
			cancelAnimation();
		}
		setViewsForShapeAnimation(false);
		_slideShow.bwC();
	}

	/**
	 * Jumps without shape animation; clearing slideBitmap makes the renderer allocate a fresh
	 * bitmap on its next draw.
	 */
	public void changeSlide(int slideIdx) {
		if (isValidSlide(slideIdx)) {
			resetBeforeChange();
			Transition transition = createAnimationForSlide(slideIdx);
			slideBitmap = null;
			startSlide(slideIdx, transition, true);
		}
	}

	public void stop() {
		if (slideShowReady) {
			_slideShow.bwD();
			clearBitmaps();
			setViewsForShapeAnimation(false);
			if (animationHandler != null) {
				animationHandler.sendPlayStateChanged(context);
			}
			animationHandler.unregister(getContext());
			changeSlideListener = null;
		}
	}

	/**
	 * Also cancels the timing player, so a stop during shape animation leaves no timed steps
	 * running.
	 */
	public void clearBitmaps() {
		frontView.setImageBitmap(null);
		backView.setImageBitmap(null);
		slideBitmap = null;
		previousBitmap = null;
		timingRunner.cancel();
	}

	/**
	 * Receives the result of a SlideDrawTask started by startAnimation; onFinished hops to the UI
	 * thread through _handler before touching bitmaps or the transition.
	 */
	private class LoadListener implements DocumentLoadListener {
		SlideDrawTask task;

		public void setTransition(SlideDrawTask transition) {
			this.task = transition;
		}

		@Override
		public void onProgress(int progress) {
		}

		@Override
		public void onFinished() {
			_handler.post(new Runnable() {
				public void run() {
					onTransitionReady(task);
					// The transition gets its start and end frames only after onTransitionReady
					// has shifted slideBitmap into previousBitmap, and the slide's sound, if any,
					// starts with it.
					currentAnimation.setBitmaps(previousBitmap, slideBitmap);
					MediaPlayer mediaPlayer = currentAnimation.getMediaPlayer();
					if (mediaPlayer != null) {
						mediaPlayer.start();
					}
					task = null;
				}
			});
		}

		@Override
		public void onError(Throwable e) {
		}

		@Override
		public void onCancelled() {
			task = null;
		}
	}

	/**
	 * A null task is ignored; transitionTask is cleared only when it is this same task, so a
	 * finishing older task does not drop a newer pending one.
	 */
	private void onTransitionReady(SlideDrawTask task) {
		if (task != null) {
			Bitmap bitmap = task.getBitmap();
			previousBitmap = slideBitmap;
			slideBitmap = bitmap;
			if (slideBitmap != null) {
				slideCanvas = new Canvas(slideBitmap);
			}
			if (task == transitionTask) {
				transitionTask = null;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view keeps the slide's aspect ratio within the offered size; with a 720 by 540 slide
		// and 1080 by 1920 offered, it measures 1080 by 810.
		if (slideBounds != null) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			float scaleX = w / (float) slideBounds.width();
			float scaleY = h / (float) slideBounds.height();
			float scale = scaleX < scaleY ? scaleX : scaleY;
			setMeasuredDimension((int) (scale * slideBounds.width()),
					(int) (scale * slideBounds.height()));
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		viewBound.set(l, t, r, b);
		backView.layout(0, 0, viewBound.width(), viewBound.height());
		frontView.layout(0, 0, viewBound.width(), viewBound.height());

		scale = computeScale();
		// The 5 pixel tolerance avoids reallocating the bitmap for small size changes.
		needsNewBitmap = slideBitmap == null
				|| Math.abs(slideBitmap.getWidth() - viewBound.width()) > 5
				|| Math.abs(slideBitmap.getHeight() - viewBound.height()) > 5;

		// A running timing tree gets the new scale so its shapes keep matching the resized view.
		if (timingRunner != null && timingRunner.isRunning() && slideIdx >= 0
				&& slideIdx < _slideShow.arc().length)
			applyScale(slideIdx, scale);

		if (pendingLayoutAction != null && viewBound.width() != 0
				&& viewBound.height() != 0) {
			pendingLayoutAction.run();
			pendingLayoutAction = null;
		}
		// Fired on every layout, whether or not the scale changed.
		coordinatesCalculator.fireLayoutChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Left and Page Up go back, Right and Page Down go forward, but only through the
		// registered change listener; other keys go to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_PAGE_UP:
			if (changeSlideListener != null) {
				changeSlideListener.previousSlide();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_PAGE_DOWN:
			if (changeSlideListener != null) {
				changeSlideListener.nextSlide();
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	public void setChangeSlideListener(PowerPointViewer.ChangeSlideListener listener) {
		changeSlideListener = listener;
	}

	/**
	 * The return value tells whether the timing player consumed the step; onSingleTapConfirmed
	 * uses false to mark the slide's animations as finished.
	 */
	public boolean advanceAnimation() {
		if (listener != null) {
			listener.setAnimating(true);
		}
		return timingRunner.sendShapeEvent(-1);
	}

	private org.apache.poi.hslf.model.w findTouchedShape(MotionEvent event) {
		org.apache.poi.hslf.model.w result = null;
		if (slideIdx >= 0 && slideIdx < _slideShow.arc().length) {
			aj slide = _slideShow.arc()[slideIdx];
			// Event coordinates are local to this view, so dividing by scale alone gives slide
			// units; at scale 1.5 a tap at 300,150 tests point 200,100.
			float x = event.getX() / scale;
			float y = event.getY() / scale;
			shapeFinder.setSlide(slide);
			ShapeHitFinder.HitResult hitResult = shapeFinder.hitTest(x, y);
			if (hitResult != null) {
				result = hitResult._shape;
			}
		}
		return result;
	}

	private ClickActionHelper.HitTarget createTouchAction(org.apache.poi.hslf.model.w shape,
			MotionEvent event) {
		// The shape's top-left corner is converted to view pixels and subtracted, so the hit test
		// gets a point relative to the shape; a shape at left 100 with scale 1.5 and a tap at x
		// 200 gives 50.
		RectF bounds = shape.asn();
		float shapeStartX = bounds.left * scale;
		float shapeStartY = bounds.top * scale;
		float scaledX = event.getX() - shapeStartX;
		float scaledY = event.getY() - shapeStartY;
		return ClickActionHelper.hitTestShape(scaledX, scaledY, shape,
				slideIdx,
				scale);
	}

	private void runTouchAction(ClickActionHelper.HitTarget hitTarget) {
		ClickActionHelper.dispatchClickAction(hitTarget.clickAction,
				touchActionListener, context, _slideShow, touchedShape, 0);
	}

	private ClickActionHelper.ClickActionListener touchActionListener = new ClickActionHelper.ClickActionListener() {
		@Override
		public void onNextSlide() {
			if (changeSlideListener != null) {
				changeSlideListener.nextSlide();
			}
		}

		@Override
		public void onSlideJump(int slideIndex) {
			// The jump target is 1-based, so target 3 opens index 2, and a target outside the
			// slides is ignored.
			if (isValidSlide(slideIndex - 1)) {
				if (changeSlideListener != null) {
					changeSlideListener.gotoSlide(slideIndex - 1);
				}
			}
		}

		@Override
		public void onNoAction() {
			if (changeSlideListener != null) {
				changeSlideListener.nextSlide();
			}
		}

		@Override
		public void onFirstSlide() {
			int slideIndex = _slideShow.arc().length - 1;
			if (isValidSlide(slideIndex) && changeSlideListener != null) {
				changeSlideListener.gotoSlide(slideIndex);
			}
		}

		@Override
		public void onPreviousSlide() {
			if (isValidSlide(0) && changeSlideListener != null) {
				changeSlideListener.gotoSlide(0);
			}
		}
	};

	public SlideViewScaler getCoordinatesCalculator() {
		return coordinatesCalculator;
	}

	private CoordinatesCalculator coordinatesCalculator = new CoordinatesCalculator();

	/**
	 * Converts between slide units and parent coordinates using the current scale and the view's
	 * position in its parent.
	 */
	class CoordinatesCalculator implements SlideViewScaler {

		private SlideViewScaler.ScaleListener callback;

		@Override
		public float toSlideX(float x) {
			// Multiplies by scale and adds the view's left edge; with scale 1.5 and left 20, x 100
			// gives 170.
			return scale * x + viewBound.left;
		}

		@Override
		public float toSlideY(float y) {
			return scale * y + viewBound.top;
		}

		@Override
		public float toViewX(float x) {
			// Inverse of toSlideX: with scale 1.5 and left 20, x 170 gives 100.
			return (x - viewBound.left) / scale;
		}

		@Override
		public float toViewY(float y) {
			return (y - viewBound.top) / scale;
		}

		@Override
		public void addScaleListener(SlideViewScaler.ScaleListener callback) {
			// Only one listener is kept; a second call replaces the first.
			this.callback = callback;
		}

		public void fireLayoutChanged() {
			if (callback != null) {
				callback.onScaleChanged();
			}
		}

		@Override
		public float getScale() {
			return scale;
		}

	}

	public void setDocumentTitle(String docName) {
		this._docName = docName;
	}

	public interface AnimatorListener {
		void onAnimationsFinished();

		void onSwipeForward();

		void onSwipeBackward();

		void setAnimating(boolean isAnimating);

		void setBusy(boolean isBusy);

		void onSlideStarted(int slideIndex);
	}

}
