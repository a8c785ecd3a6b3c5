/*
 * Plays an animation node tree by posting a PlaybackTask to the SlideAnimator. The task reposts
 * itself every 33 ms until the node reports FINISHED or the task is stopped. start(node) builds a
 * new task, so setAnimator must be called before it and setListener after it. The public event
 * methods only queue events; the task feeds them to the node on its next run, with a tick after
 * each one. Redraws follow the node's hasChanged through refreshNode, and the lastChanged flag is
 * shared by every task of one player.
 */
package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.office.powerpoint.animations.SlideAnimator;

import java.util.LinkedList;
import java.util.Queue;

public class AnimationPlayer {
	private PlaybackTask runner;
	/**
	 * Starts true, so nothing is redrawn until the node changes. refreshNode sets it false while
	 * the node changes and back to true after one more redraw once it stops, so the last frame
	 * still gets drawn.
	 */
	boolean lastChanged = true;
	private SlideAnimator animator = null;

	/** Completion listener */
	public static interface CompletionListener {
		public void onFinished();
	};

	class PlaybackTask implements Runnable {
		IAnimationNode node;
		long startTime = 0;
		boolean stopped = true;
		boolean running = false;
		Queue<AnimationEvent> queue = new LinkedList<AnimationEvent>();
		CompletionListener listener = null;

		public PlaybackTask(IAnimationNode node) {
			this.node = node;
		}

		public void setListener(CompletionListener listener) {
			this.listener = listener;
		}

		public boolean isRunning() {
			// True only from start() until the task finishes or is cancelled.
			return running && !stopped;
		}

		public void start() {
			stopped = false;
			running = true;
			queue.clear();
			startTime = 0;
			// Posts the outer runner field, which is this task when it was created by
			// AnimationPlayer.start.
			animator.post(runner);
			node.reset();
		}

		/**
		 * The node is ended, and begin() is then called on it through finishCallback. The next
		 * scheduled run sees stopped, skips ticking and only notifies the listener.
		 */
		public void cancel() {
			stopped = true;
			if (node != null) 
			{
				node.end();
			}
			finishCallback.run();
		}

		public void enqueue(AnimationEvent event) {
			queue.add(event);
		}

		private Runnable finishCallback = new Runnable() {
			@Override
			public void run() {
				if (node != null) {
					node.begin();
				}
			}
		};

		private void refreshNode(Runnable action) {
			if (node.hasChanged()) {
				node.finish();
				node.isActive();
				animator.setPostDrawAction(action);
				lastChanged = false;
			} else if (!lastChanged) {
				node.finish();
				node.isActive();
				animator.setPostDrawAction(action);
				lastChanged = true;
			}
		}

		@Override
		public void run() {
			if (!stopped) {
				long now = 0;
				// The first run only records the clock and ticks at time 0. Later runs use
				// milliseconds since then: a first run at 1000 and a later one at 1033 give now =
				// 33.
				if (startTime == 0) {
					startTime = System.currentTimeMillis();
				} else {
					now = System.currentTimeMillis() - startTime;
				}

				/** Process event queue */
				boolean processed = false;
				AnimationEvent event;
				while ((event = queue.poll()) != null) {
					if (!node.removeEvent(now, event))
						if (event instanceof ShapeEvent) // not consumed: retry with shape id -1
						{
							node.removeEvent(now, new ShapeEvent(-1));
						}
					// Each drained event gets its own tick at the same time, so the node can pass
					// through several states in one run.
					node.tick(now);
					processed = true;
				}
				/** Animation tick */
				if (!processed) {
					node.tick(now);
				}

				switch (node.getStatus()) {
				case FINISHED:
					// Returning here without reposting ends the loop, after a last refresh and the
					// listener call.
					refreshNode(null);
					if (listener != null)
						listener.onFinished();
					running = false;
					return;
				case IN_PROGRESS:
				case STARTED:
					refreshNode(null);
					break;
				case READY:
					// A node that became READY gets its start time set to the current playback
					// time before its next tick.
					node.setStartTime(now);
					break;
				}
				/** Post next update */
				animator.postDelayed(this, 33);
			} else {
				if (listener != null)
					listener.onFinished();
				running = false;
			}
		}
	}

	/**
	 * Only reaches the current task. A listener set before start() is dropped, and each start()
	 * makes a task with no listener.
	 */
	public void setListener(CompletionListener listener) {
		if (runner != null)
			runner.setListener(listener);
	}

	public void setAnimator(SlideAnimator animator) {
		this.animator = animator;
	}

	/**
	 * Returns true even when there is no task and the event is dropped.
	 */
	public boolean sendShapeEvent(int shapeId) {
		if (runner != null)
			runner.enqueue(new ShapeEvent(shapeId));
		return true;
	}

	public void cancel() {
		if (runner != null)
			runner.cancel();
	}

	public void sendReset() {
		if (runner != null)
			runner.enqueue(new MainSequenceEvent());
	}

	/**
	 * The previous task is not cancelled here, and later calls reach only the new one.
	 */
	public void start(IAnimationNode node) {
		runner = new PlaybackTask(node);
		runner.start();
	}

	public boolean isRunning() {
		return runner != null ? runner.isRunning() : false;
	}
}
