/*
 * Base class for timing-tree nodes that own children. It passes state updates, events, reset,
 * finish, cancel and end to the children in insertion order. updateState moves the node from
 * STARTED to IN_PROGRESS once the delay has passed, and it ends the node when every child is
 * FINISHED. Subclasses decide through updateChildren and updateReadyStatus which children advance
 * and when the node becomes ready. Interactive sequences record the shape id of their mouse-click
 * trigger so that shape events for other shapes are dropped.
 */
package com.fenlerel.office.powerpoint.timingtree;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.do_;

public abstract class ParentNode extends BaseAnimationNode {
    /**
     * Filled only through addChild. The insertion order decides which child is offered an event
     * first.
     */
    private List<IAnimationNode> childNodes;

    public ParentNode(cy timeNode, cy parentNode) {
        super(timeNode, parentNode);

        if(role == IAnimationNode.Role.INTERACTIVE_SEQUENCE) {
            readTriggerShape();
        }

        childNodes = new ArrayList<>();
    }

    /**
     * This initializer runs before the constructor body, so the value found by readTriggerShape is
     * not overwritten. It stays -1 for roles other than INTERACTIVE_SEQUENCE.
     */
    private int triggerShapeId = -1;

    private void readTriggerShape() {
        // If several conditions match, the last one wins.
        for(TimeConditionContainer c : timeNode.aPx()) {
            if(TimeConditionAtom.TriggerObject.TL_TOT_VisualElement == c.getConditionAtom().getTriggerObject()
                    && TimeConditionAtom.TriggerEvent.MOUSE_CLICK == c.getConditionAtom().getTriggerEvent()) {
                do_ ms = (do_) c.getClientElement().getElement();
                triggerShapeId = ms.aQe();
            }
        }
    }

    /**
     * Only ShapeEvents are filtered, and any other event passes through unchanged.
     */
    private AnimationEvent filterTarget(AnimationEvent event) {
        if(event instanceof ShapeEvent) {
            if(((ShapeEvent) event).getShapeId() != triggerShapeId) {
                return null;
            }
        }

        return event;
    }

    public void advanceChildren(long now) {
        super.advanceChildren(now);

        // Children advance only while this node is IN_PROGRESS, after the base class has updated
        // its own state.
        if(status == IAnimationNode.Status.IN_PROGRESS)
            updateChildren(now);
    }

    protected abstract void updateChildren(long now);

    protected abstract void updateReadyStatus();

    public void updateState(long now) {
        boolean finished = true;
        // Children are updated first so that finished reflects their new states. With no children,
        // finished stays true, and an IN_PROGRESS node ends on its first update.
        for(IAnimationNode n: getChildren()) {
            n.updateState(now);
            finished &= n.getStatus() == IAnimationNode.Status.FINISHED;
        }

        switch(status) {
            case WAITING:
                updateReadyStatus();
                break;
            case STARTED:
                if(now - startTime > delay) {
                    status = IAnimationNode.Status.IN_PROGRESS;
                    // Children are started at startTime plus delay rather than now: a start of
                    // 1000, a delay of 500 and a check at 1600 start them at 1500.
                    updateChildren(startTime + delay);
                }
                break;
            case IN_PROGRESS:
                if(finished) {
                    end();
                } else {
                    updateChildren(now);
                }
                break;
            case READY:
                break;
            case FINISHED:
                break;
        }
    }

    public void resetChildren() {
        // parent nodes and children without a begin time are always reset,
        // of the others only those sharing the first begin time found
        long startTime = -1;
        for (IAnimationNode f : getChildren()) {
            if (f instanceof ParentNode || f.getBeginTime() == -1) {
                f.resetChildren();
            } else {
                // Example: with children beginning at 0, 0 and 500, the first two are reset and
                // the third is not.
                if(startTime == -1) {
                    startTime = f.getBeginTime();
                    f.resetChildren();
                } else if(f.getBeginTime() == startTime) {
                    f.resetChildren();
                }
            }
        }
    }

    public boolean processEvents() {
        boolean pendingChanges = false;
        // The non-short-circuit OR asks every child, even after one has reported changes.
        for (IAnimationNode n: getChildren())
            pendingChanges |= n.processEvents();

        return pendingChanges;
    }

    public void finished() {
        for(IAnimationNode n: getChildren()) {
            n.finished();
        }
    }

    public void cancel() {
        for(IAnimationNode n: getChildren()) {
            n.cancel();
        }
    }

    public int getChildCount() {
        return childNodes.size();
    }

    @Override
    public boolean handleEvent(long now, AnimationEvent event) {
        boolean handled;
        // The event counts as handled here only if the base class handles it and at least one
        // child exists. Otherwise it is offered to the children.
        if(super.handleEvent(now, event) && childNodes.size() != 0)
            handled = true;
        else
            handled = false;

        if(!handled) {
            // Main and interactive sequences drop shape events for shapes other than the trigger
            // before any child sees them.
            if(role == IAnimationNode.Role.MAIN_SEQUENCE || role == IAnimationNode.Role.INTERACTIVE_SEQUENCE) {
                event = filterTarget(event);
                if(event == null)
                    return false;
            }

            for(IAnimationNode n: getChildren()) {
                // The first child that handles the event stops the loop, so later children never
                // see it.
                handled = n.handleEvent(now, event);
                if(handled) {
                    if(status == IAnimationNode.Status.WAITING)
                        updateReadyStatus();

                    break;
                }
            }

            if(!handled && event instanceof ShapeEvent && (role == IAnimationNode.Role.MAIN_SEQUENCE || role == IAnimationNode.Role.INTERACTIVE_SEQUENCE)) {
                // a shape event that no child handled ends the sequence
                end();
            }
        } else {
            if(status == IAnimationNode.Status.WAITING)
                updateReadyStatus();
        }

        return handled;
    }

    public void addChild(IAnimationNode node) {
        childNodes.add(node);
    }

    public void end() {
        // The node ends itself first, and then every child is ended whatever its state.
        super.end();
        for(IAnimationNode n: getChildren()) {
            n.end();
        }
    }

    public List<IAnimationNode> getChildren() {
        return childNodes;
    }

    public boolean hasChanged() {
        boolean changed = false;
        // Every child is visited, even after one reports a change.
        for(IAnimationNode n: getChildren())
            changed |= n.hasChanged();

        return changed;
    }

    public IAnimationNode getChild(int index) {
        return childNodes.get(index);
    }

    public String toString(int tabs) {
        StringBuilder builder = new StringBuilder();
        builder.append(""+super.toString(tabs));
        for(IAnimationNode n: getChildren()) {
            builder.append(n.toString(tabs+1));
        }

        return builder.toString();
    }

}
