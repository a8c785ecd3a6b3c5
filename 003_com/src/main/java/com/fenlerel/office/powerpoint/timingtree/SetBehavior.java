package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.office.powerpoint.AnimationContext;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cq;

/**
 * Adds no logic of its own. Unlike the other behaviors, it is built without a modifier list.
 */
public class SetBehavior extends AbstractBehaviorNode<cq> {

    public SetBehavior(long durationInMillis, AbstractBehaviorContainer<?> container, org.apache.poi.hslf.b.w shape, AnimationContext _context) {
        super(durationInMillis, container, shape, _context);
    }

}
