/*
 * Applies a named visual transition to a shape. onEasingSet reads the effect name from the
 * container's variant and chooses the in or out direction. It then creates the matching Transition
 * and falls back to fade for unknown names. apply hands getProgress and the shape info to that
 * transition on each call. Without a string variant, no transition is created and apply leaves the
 * shape alone.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.RectF;

import com.fenlerel.office.powerpoint.AnimationContext;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cs;
import org.apache.poi.hslf.record.ct;
import org.apache.poi.hslf.record.VariantAtom;

public class TransitionBehavior extends AbstractBehaviorNode<cs> {

    /**
     * Null until onEasingSet finds a string effect name, and apply skips it while it is null.
     */
    com.fenlerel.office.transitions.Transition transition;
    RectF clipBounds;

    public TransitionBehavior(long durationInMillis, AbstractBehaviorContainer<?> container, org.apache.poi.hslf.b.w shape, AnimationContext _context) {
        super(durationInMillis, container, shape, _context);
    }

    @Override
    public void apply() {
        super.apply();

        if(transition != null) {
            transition.apply(getProgress(), shapeInfo);
        }
    }

    public void setTextRange(int column, int endLetter) {
        super.setTextRange(column, endLetter);
        apply();
    }

    @Override
    protected void onEasingSet() {
        try {
        // The cast requires the container to be a ct. The finally block still runs the base setup
        // if this step or any later one throws.
        VariantAtom atom = ((ct) container).aOQ();

        if(atom.getType() != 3) {
            // only string values name an effect
            return;
        }

        String effectType = (String) atom.getValue();

        clipBounds = _shape.TK();
        // aOL returning 1 selects the out direction, which is passed to every transition created
        // below.
        boolean transitionOut = container.getBehaviorAtom().aOL() == 1;

        // The in and out names of diamond, circle, box and plus share one class each. Only wipe
        // takes an extra argument: down 1, up 0, left 2, right 3.
        if(effectType.equals("dissolve")) {
            transition = new com.fenlerel.office.transitions.DissolveTransition(transitionOut);
        } else if(effectType.equals("fade")){
            transition = new com.fenlerel.office.transitions.FadeTransition(transitionOut);
        } else if(effectType.equals("randombar(horizontal)")){
            transition = new com.fenlerel.office.transitions.RandomBarTransition(transitionOut);
        } else if(effectType.equals("diamond(in)") || effectType.equals("diamond(out)")) {
            transition = new com.fenlerel.office.transitions.DiamondTransition(transitionOut);
        } else if(effectType.equals("circle(in)") || effectType.equals("circle(out)")) {
            transition = new com.fenlerel.office.transitions.CircleTransition(transitionOut);
        } else if(effectType.equals("box(in)") || effectType.equals("box(out)")) {
            transition = new com.fenlerel.office.transitions.BoxTransition(transitionOut);
        } else if(effectType.equals("plus(in)") || effectType.equals("plus(out)")) {
            transition = new com.fenlerel.office.transitions.PlusTransition(transitionOut);
        } else if(effectType.equals("wipe(down)")) {
            transition = new com.fenlerel.office.transitions.WipeTransition(transitionOut, 1);
        } else if(effectType.equals("wipe(up)")) {
            transition = new com.fenlerel.office.transitions.WipeTransition(transitionOut, 0);
        } else if(effectType.equals("wipe(left)")) {
            transition = new com.fenlerel.office.transitions.WipeTransition(transitionOut, 2);
        } else if(effectType.equals("wipe(right)")) {
            transition = new com.fenlerel.office.transitions.WipeTransition(transitionOut, 3);
        } else {
            // Any unrecognised name, including other randombar or wipe variants, falls back to a
            // fade.
            transition = new com.fenlerel.office.transitions.FadeTransition(transitionOut);
        }

        } finally {
        super.onEasingSet();
        }
    }
}
