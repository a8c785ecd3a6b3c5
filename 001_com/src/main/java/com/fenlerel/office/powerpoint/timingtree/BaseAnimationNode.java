/*
 * Base for the nodes of the animation timing tree a slide show runs: each node reads its start
 * delay and role from its timing record, and its status moves from WAITING (or READY) to STARTED
 * or IN_PROGRESS when a start time is set, then to FINISHED on end or cancel. Start events a node
 * still waits for sit in pendingEvents, and handleEvent removes a matching one. start,
 * prepareUpdate, refresh and onFinished walk getChildren, which is empty here, so a subclass
 * returning children passes these calls down. A subclass must override tick or updateState, since
 * here each calls the other.
 */
package com.fenlerel.office.powerpoint.timingtree;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.a_2;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.cy;

public abstract class BaseAnimationNode implements IAnimationNode
{
    /**
     * -1 until readDelay finds an untriggered condition; setStartTime treats it like 0.
     */
    protected long delay = -1;
    protected long startTime;
    protected Status status;
    protected Role role;

    protected cy containerNode;
    protected cy timeNode;
    // the effect node and its behavior node, as the timed effect nodes read them
    protected cy effectNode;
    protected cy behaviorNode;

    protected Set<AnimationEvent> pendingEvents;

    public BaseAnimationNode(cy node, cy base)
    {
        containerNode = node;
        timeNode = base;
        effectNode = node;
        behaviorNode = base;
        // Created before readRole, which adds the click start event to it.
        pendingEvents = new HashSet<AnimationEvent>();
        status = Status.WAITING;
        readDelay();
        readRole();
    }

    private void readDelay()
    {
        // Only a condition with no trigger object and no trigger event sets the delay; if several
        // match the last wins, and with none it stays -1.
        for (TimeConditionContainer tcc : timeNode.aPx())
        {
            TimeConditionAtom tca = tcc.getConditionAtom();

            if (TimeConditionAtom.TriggerObject.TL_TOT_None == tca.getTriggerObject()
                    && TimeConditionAtom.TriggerEvent.NONE == tca.getTriggerEvent())
            {
                delay = tca.getDelayTimeMillis();
            }
        }
    }

    private void readRole()
    {
        // Reset first so that a rerun from resetChildren starts again from NORMAL.
        role = Role.NORMAL;

        TimePropertyList tplist = timeNode.getPropertyList();

        if (tplist != null)
        {
            for (VariantAtom tv : tplist.getProperties())
            {
                TimePropertyList.TimePropertyID4TimeNode id = TimePropertyList.TimePropertyID4TimeNode
                        .fromId(tv.getRecordInstance());

                if (TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType == id)
                {
                    Integer value = (Integer) tv.getValue();

                    // The property value indexes EffectNodeType.values(); a value past its end
                    // throws ArrayIndexOutOfBoundsException.
                    TimePropertyList.EffectNodeType type = TimePropertyList.EffectNodeType.values()[value];

                    switch (type)
                    {
                        case ROOT_NODE:
                            role = Role.ROOT_NODE;
                            break;
                        case MAIN_SEQUENCE:
                            // no start event of its own: the sequence is ready once its first
                            // click effect is
                            role = Role.MAIN_SEQUENCE;
                            break;
                        case INTERACTIVE_SEQUENCE:
                            role = Role.INTERACTIVE_SEQUENCE;
                            break;
                        case CLICK_EFFECT:
                            // A click effect keeps the NORMAL role but must wait for a ShapeEvent
                            // before it can start.
                            pendingEvents.add(new ShapeEvent());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public Status getStatus()
    {
        return status;
    }

    @Override
    public boolean removeEvent(long time, AnimationEvent event)
    {
        boolean ret = false;

        for (AnimationEvent ev : pendingEvents)
        {
            // Matches by class: the pending event's class must accept the given event, so an
            // instance of a subclass of a pending event type also counts.
            if (ev.getClass().isInstance(event))
            {
                pendingEvents.remove(ev);
                ret = true;
                // Leave the loop right after removing, as iterating further over a HashSet changed
                // under the loop would throw ConcurrentModificationException; only one event is
                // taken per call.
                break;
            }
        }

        return ret;
    }

    @Override
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;

        // With a delay of 500 the node waits as STARTED; with 0 or -1 it is IN_PROGRESS at once.
        if (delay > 0)
        {
            status = Status.STARTED;
        }
        else
        {
            status = Status.IN_PROGRESS;
        }
    }

    @Override
    public void end()
    {
        status = Status.FINISHED;
    }

    @Override
    public String toString(int level)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(a_2.xM(level) + status
                + ", start=" + (int) (startTime == 0 ? -1 : startTime)
                + ", delay=" + delay + ", startEvents=" + pendingEvents.size()
                + "\n");

        return sb.toString();
    }

    @Override
    public String toString()
    {
        return toString(0);
    }

    @Override
    public long getDelay()
    {
        return delay;
    }

    @Override
    public long getBeginTime()
    {
        return delay;
    }

    /**
     * The child nodes; a leaf has none.
     */
    public List<IAnimationNode> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public boolean handleEvent(long time, AnimationEvent event)
    {
        return removeEvent(time, event);
    }

    @Override
    public void start()
    {
        for (IAnimationNode n : getChildren())
        {
            // Prepares the children only; this node's status is left alone until start(long) sets
            // a start time.
            n.start();
        }
    }

    @Override
    public void start(long time)
    {
        setStartTime(time);
    }

    @Override
    public void startAt(long time)
    {
        setStartTime(time);
    }

    @Override
    public void advanceChildren(long time)
    {
        // Only a READY node is started; in any other status this does nothing.
        if (status == Status.READY)
        {
            setStartTime(time);
        }
    }

    /**
     * A parent node overrides updateState, a leaf overrides tick; each runs through the other.
     */
    @Override
    public void tick(long time)
    {
        updateState(time);
    }

    @Override
    public void updateState(long time)
    {
        tick(time);
    }

    @Override
    public boolean hasChanged()
    {
        return status == Status.STARTED || status == Status.IN_PROGRESS;
    }

    @Override
    public void resetChildren()
    {
        // back to waiting for the start events
        pendingEvents.clear();
        status = Status.WAITING;
        // delay and startTime keep their values; readRole rebuilds the role and the click start
        // event.
        readRole();
    }

    @Override
    public boolean processEvents()
    {
        return hasChanged();
    }

    @Override
    public void prepareUpdate()
    {
        for (IAnimationNode n : getChildren())
        {
            n.prepareUpdate();
        }
    }

    @Override
    public boolean refresh()
    {
        boolean refreshed = false;

        for (IAnimationNode n : getChildren())
        {
            // |= rather than || so every child is refreshed even after one reports a change.
            refreshed |= n.refresh();
        }

        return refreshed;
    }

    @Override
    public void onFinished()
    {
        for (IAnimationNode n : getChildren())
        {
            n.onFinished();
        }
    }

    @Override
    public void finished()
    {
        onFinished();
    }

    @Override
    public void cancel()
    {
        // Cancelling finishes the node at once without calling onFinished.
        end();
    }

}
