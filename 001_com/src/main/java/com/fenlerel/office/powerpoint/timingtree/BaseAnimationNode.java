package com.fenlerel.office.powerpoint.timingtree;

import java.util.HashSet;
import java.util.Set;

import org.apache.poi.a_2;
import org.apache.poi.hslf.record.TimeConditionAtom;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dj;

/**
 * Shared state for animation nodes: the delay from the untriggered start condition, and the role
 * and start events from the effect node type property.
 */
public abstract class BaseAnimationNode implements IAnimationNode
{
    protected long delay;
    protected long startTime;
    protected Status status;
    protected Role role;

    protected db containerNode;
    protected db timeNode;

    protected Set<AnimationEvent> startEvents;

    public BaseAnimationNode(db node, db base)
    {
        containerNode = node;
        timeNode = base;
        // Must exist before readRole, which adds to it.
        startEvents = new HashSet<AnimationEvent>();
        status = Status.WAITING;
        readDelay();
        readRole();
    }

    private void readDelay()
    {
        // Only a condition with no trigger object and no trigger event sets the delay; if several
        // match the last wins, and with none it stays 0.
        for (TimeConditionContainer tcc : timeNode.buq())
        {
            TimeConditionAtom tca = tcc.btA();

            if (TimeConditionAtom.TriggerObject.TL_TOT_None == tca.btx()
                    && TimeConditionAtom.TriggerEvent.NONE == tca.bty())
            {
                delay = tca.btz();
            }
        }
    }

    private void readRole()
    {
        role = Role.NORMAL;

        TimePropertyList tplist = timeNode.btg();

        if (tplist != null)
        {
            for (dj tv : tplist.getProperties())
            {
                TimePropertyList.TimePropertyID4TimeNode id = TimePropertyList.TimePropertyID4TimeNode
                        .FH(tv.btD());

                if (TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectNodeType == id)
                {
                    // The value is used as an ordinal of EffectNodeType, so it must be an Integer
                    // within that enum's range.
                    Integer value = (Integer) tv.getValue();

                    TimePropertyList.EffectNodeType type = TimePropertyList.EffectNodeType.values()[value];

                    switch (type)
                    {
                        case ROOT_NODE:
                            role = Role.ROOT_NODE;
                            break;
                        case MAIN_SEQUENCE:
                            role = Role.MAIN_SEQUENCE;
                            startEvents.add(new MainSequenceEvent());
                            break;
                        case INTERACTIVE_SEQUENCE:
                            role = Role.INTERACTIVE_SEQUENCE;
                            break;
                        // Click effects wait for a shape event but keep the NORMAL role.
                        case CLICK_EFFECT:
                            startEvents.add(new ShapeEvent());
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

        for (AnimationEvent ev : startEvents)
        {
            // Matches when event is an instance of a stored event's class, subclasses included; at
            // most one event is removed per call.
            if (ev.getClass().isInstance(event))
            {
                startEvents.remove(ev);
                ret = true;
                // Leaving the loop right after remove keeps the iterator from being used on the
                // modified set.
                break;
            }
        }

        return ret;
    }

    @Override
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;

        // A zero delay skips STARTED and goes straight to IN_PROGRESS.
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

        // A startTime of 0 is shown as -1.
        sb.append(a_2.CQ(level) + status
                + ", start=" + (int) (startTime == 0 ? -1 : startTime)
                + ", delay=" + delay + ", startEvents=" + startEvents.size()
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

}
