/*
 * Behavior node for TimeCommandBehaviorAtom containers with no overrides of its own. It passes
 * duration, container, shape and context to the base constructor, without a modifier list.
 */
package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.office.powerpoint.AnimationContext;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.TimeCommandBehaviorAtom;

public class SetBehavior extends AbstractBehaviorNode<TimeCommandBehaviorAtom> {

    public SetBehavior(long durationInMillis, AbstractBehaviorContainer<?> container, org.apache.poi.hslf.b.w shape, AnimationContext _context) {
        super(durationInMillis, container, shape, _context);
    }

}
