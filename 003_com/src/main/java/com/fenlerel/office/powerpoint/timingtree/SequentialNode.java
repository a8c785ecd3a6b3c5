/*
 * Runs its children one at a time: the first child starts once it reports READY, and each later
 * child starts only when it reports READY, at which point the running child is ended first.
 */
package com.fenlerel.office.powerpoint.timingtree;

import org.apache.poi.hslf.record.cy;

public class SequentialNode extends ParentNode {
    /**
     * Index of the child now running; it only grows, so a child that has been ended is never
     * restarted.
     */
    protected int currentIndex;
    protected boolean started;

    public SequentialNode(cy parent, cy dataEntryPoint) {
        super(parent, dataEntryPoint);
    }

    @Override
    public void advanceChildren(long position) {
        if(getChildCount() == 0) {
            return;
        }
        if(started) {
            BaseAnimationNode current = (BaseAnimationNode) getChild(currentIndex);
            // The last child is never ended here; once currentIndex reaches it, later calls do
            // nothing.
            if(currentIndex + 1 < getChildCount()){
                IAnimationNode next = getChild(currentIndex + 1);
                if(next.getStatus() == Status.READY) {
                    current.end();
                    currentIndex++;
                    next.start(position);
                }
            }
        } else {
            if(getChild(0).getStatus() == Status.READY) {
                getChild(0).start(position);
                started = true;
            }
        }
    }

    @Override
    protected void updateChildren(long now) {
        advanceChildren(now);
    }

    @Override
    protected void updateReadyStatus() {
        if(getChildCount() == 0) {
            return;
        }
        // The node becomes READY only when its first child is READY and no events are pending; it
        // never changes status when it has no children.
        if(getChild(0).getStatus() == Status.READY && pendingEvents.isEmpty()) {
            status = Status.READY;
        }
    }
}
