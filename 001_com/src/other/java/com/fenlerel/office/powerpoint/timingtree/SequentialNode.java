package com.fenlerel.office.powerpoint.timingtree;

import org.apache.poi.hslf.record.db;

/**
 * Runs its children one after another. It moves to the next child only once that child reports
 * READY.
 */
public class SequentialNode extends CompositeAnimationNode {

	public SequentialNode(db parent, db container) {
		super(parent, container);

	}

	// current child that is being animated.
	protected int     currentIndex;
	protected boolean started;

	@Override
	protected void advance(long elapsed) {
		if (getChildCount() == 0) {
			return;
		}

		// check if already started
		if (started) {
			BaseAnimationNode current = (BaseAnimationNode) getChild(currentIndex);

			// The last child is never ended here and keeps running.
			if ((currentIndex + 1) < getChildCount()) {
				// there are more childs. Start the next child if ready...
				IAnimationNode next = getChild(currentIndex + 1);

				if (next.getStatus() == IAnimationNode.Status.READY) {
					// The running child is ended before the index moves, so only one child is
					// active at a time.
					current.end();
					currentIndex++;
					next.setStartTime(elapsed);
				}
			}
		} else
		// not started yet, start the first child when it is ready
		{
			if (getChild(0).getStatus() == IAnimationNode.Status.READY) {
				getChild(0).setStartTime(elapsed);
				started = true;
			}
		}
	}

	@Override
	protected void updateStatus() {
		if (getChildCount() == 0) {
			return;
		}

		// This node becomes ready only when the first child is ready and no start events remain.
		if (getChild(0).getStatus() == IAnimationNode.Status.READY && startEvents.isEmpty()) {
			status = IAnimationNode.Status.READY;
		}
	}

}
