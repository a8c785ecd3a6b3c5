package com.fenlerel.office.powerpoint.timingtree;

import org.apache.poi.hslf.record.cy;

/**
 * Runs its children side by side.
 */
public class ParallelNode extends ParentNode {

    public ParallelNode(cy node, cy parentNode) {
        super(node, parentNode);
    }

    protected void updateChildren(long timeStamp) {
        for (IAnimationNode node : getChildren()) {
            // only the children that are ready are advanced
            if (node.getStatus() == IAnimationNode.Status.READY) {
                node.advanceChildren(timeStamp);
            }
        }
    }

    protected void updateReadyStatus() {
        // the root node is always ready

        if (role != IAnimationNode.Role.ROOT_NODE) {
            boolean ready = true;
            for (IAnimationNode n : getChildren()) {
                // ready only once all the children are ready
                if (n.getStatus() != IAnimationNode.Status.READY) {
                    ready = false;
                    break;
                }
            }

            // keep waiting while events are pending
            if (ready && pendingEvents.isEmpty()) {
                status = IAnimationNode.Status.READY;
            }
        } else {
            status = IAnimationNode.Status.READY;
        }
    }
}
