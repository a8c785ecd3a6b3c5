package com.fenlerel.office.powerpoint.timingtree;

import android.view.MotionEvent;

import com.fenlerel.office.powerpoint.animations.SlideAnimator;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Drives one node tree by reposting its task on the SlideAnimator about every 33 ms. setAnimator
 * must come before start, because start posts through it.
 */
public class AnimationDriver {
	/**
	 * Listener notified when the animation ends.
	 */
	public interface OnFinishedListener {
		public void onFinished();
	}

	/**
	 * Inner class for handling animations.
	 */
	class AnimationTask implements Runnable {
		/**
		 * 0 means the task has not run yet. The first run records the clock and ticks at time 0.
		 */
		long startTime = 0;

		/** Indicates if we should stop animation */
		boolean stopped = true;

		/** Indicates if animation is still running */
		boolean running = false;

		/** Root node of animation nodes */
		IAnimationNode node;

		/** Pending events */
		Queue<AnimationEvent> pendingEvents = new LinkedList<AnimationEvent>();

		/** Listener to call when the animation ends */
		OnFinishedListener listener = null;

		/**
		 * Only cancel runs this; a normal finish leaves node.onFinished to others.
		 */
		private Runnable finishRunnable = new Runnable() {
			@Override
			public void run() {
				if (node != null) {
					node.onFinished();
				}
			}
		};

		public AnimationTask(IAnimationNode node) {
			this.node = node;
		}

		/** Applies the node's changes and asks the animator for a redraw. */
		private void scheduleUpdate(Runnable redrawRequester) {
			if (node.hasChanged()) {
				node.prepareUpdate();

				// update GUI
				node.refresh();

				animator.setPendingDraw(redrawRequester);

				// Resetting the flag guarantees one more draw after the node stops changing.
				redrawPending = false;
			} else {
				// The flag starts true, so a node that has not changed yet is never drawn.
				if (!redrawPending) {
					// draw once more after the node stops changing
					node.prepareUpdate();

					// update GUI
					node.refresh();

					animator.setPendingDraw(redrawRequester);

					redrawPending = true;
				}
			}
		}

		/** Adds an event to the event queue */
		public void addEvent(AnimationEvent event) {
			pendingEvents.add(event);
		}

		/**
		 * Sets a finish listener to be called when a sequence finishes
		 * properly.
		 */
		public void setListener(OnFinishedListener listener) {
			this.listener = listener;
		}

		/** Cancels the running animation */
		public void cancel() {
			// The next scheduled run sees this, notifies the listener and stops reposting.
			stopped = true;
			// end immediately
			if (node != null) {
				node.end();
			}
			finishRunnable.run();
		}

		/** @return if the task is running or not */
		public boolean isRunning() {
			return running && !stopped;
		}

		@Override
		public void run() {
			if (!stopped) {
				long now;
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
					now = 0;
				} else {
					now = System.currentTimeMillis() - startTime;
				}

				boolean eventFired = false;

				// check for pending events
				AnimationEvent ev = null;
				// Each queued event gets its own tick at the same time. The tick below runs only
				// when nothing was queued, so the node ticks at least once per run.
				while ((ev = pendingEvents.poll()) != null) {
					node.handleEvent(now, ev);
					node.tick(now);

					eventFired = true;
				}

				if (!eventFired) {
					node.tick(now);
				}

				switch (node.getStatus()) {
				case READY:
					node.startAt(now);
					break;
				case IN_PROGRESS:
				case STARTED:
					scheduleUpdate(null);
					break;

				case FINISHED:
					scheduleUpdate(null);

					// warn this has finished
					if (listener != null) {
						listener.onFinished();
					}

					// no need to reschedule
					running = false;
					// Returning skips postDelayed, which ends the loop.
					return;
				default:
					break;
				}

				// re-run after at least 33msecs
				animator.postDelayed(this, 33);
			} else {
				// warn this has finished
				if (listener != null) {
					listener.onFinished();
				}

				running = false;
			}
		}

		/** Starts the animation Sequence */
		public void start() {
			// init
			stopped = false;
			running = true;
			// Drops events queued before this start.
			pendingEvents.clear();
			startTime = 0;

			// post this to run repeatedly
			animator.post(task);
			node.start();
		}
	}

	/** Animation driver task */
	private AnimationTask task;

	/** Bumper to mark if need to update even if there is not changed */
	boolean redrawPending = true;

	/** Send stop event to animation sequencers */
	public void sendStop() {
		if (task != null) {
			task.addEvent(new StopEvent());
		}
	}

	/** Starts animating the given node */
	public void start(IAnimationNode node) {
		// init driver
		task = new AnimationTask(node);
		task.start();
	}

	/** Sets listener on animation to be informed when animation ends */
	public void setListener(OnFinishedListener listener) {
		if (task != null) {
			task.setListener(listener);
		}
	}

	/** Cancels the current animation */
	public void cancel() {
		if (task != null) {
			task.cancel();
		}
	}

	/** @return if current animation is executing or not */
	public boolean isRunning() {
		return task != null ? task.isRunning() : false;
	}

	private SlideAnimator animator = null;

	/** Sets the animator to use for drawing animation effects */
	public void setAnimator(SlideAnimator animator) {
		this.animator = animator;
	}

	public boolean onTouch(MotionEvent event) {
		if (task != null) {
			// Any touch queues a ShapeEvent. The touch is always reported as consumed.
			task.addEvent(new ShapeEvent());
		}
		return true;
	}
}
