package org.apache.poi.hslf.b;

import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.a.k;

/**
 * A group of shapes: a group container whose first child describes the group itself (its
 * coordinate space, shape record and anchor) and whose other children are the shapes.
 */
public class y extends w {

    /**
     * A new empty group.
     */
    public y() {
        this((w) null);
    }

    /**
     * A new empty group inside parent.
     */
    public y(w parent) {
        super(null, parent);
        this.ehW = aKa(parent != null);
    }

    public y(k container, w parent) {
        super(container, parent);
    }

    private k aKa(boolean isChild) {
        k group = new k();
        group.X((short) -4093);
        group.W((short) 15);
        k spContainer = new k();
        spContainer.X((short) -4092);
        spContainer.W((short) 15);
        org.apache.poi.a.ac spgr = new org.apache.poi.a.ac();
        spContainer.b(spgr);
        org.apache.poi.a.ab sp = new org.apache.poi.a.ab();
        sp.W((short) 2);
        // a group with an anchor, inside another group when isChild
        sp.setFlags(isChild ? 0x203 : 0x201);
        spContainer.b(sp);
        spContainer.b(isChild ? new org.apache.poi.a.g() : new org.apache.poi.a.h());
        group.b(spContainer);
        return group;
    }

    /**
     * The container describing the group itself.
     */
    private k aKE() {
        return (k) this.ehW.xL(0);
    }

    @Override
    public org.apache.poi.a.s Z(short propId) {
        return a((org.apache.poi.a.q) a(aKE(), -4085), propId);
    }

    @Override
    public org.apache.poi.a.s aa(short propId) {
        return a((org.apache.poi.a.q) a(aKE(), -3806), propId);
    }

    @Override
    public void c(short propertyId, int value) {
        org.apache.poi.a.q opt = (org.apache.poi.a.q) a(aKE(), -4085);
        if (opt == null) {
            opt = new org.apache.poi.a.q();
            aKE().b(opt);
        }
        a(opt, propertyId, value);
    }

    @Override
    public int getShapeFlags() {
        org.apache.poi.a.ab sp = aKE().getChildById((short) -4086);
        return sp == null ? 0 : sp.getFlags();
    }

    @Override
    public int aJl() {
        org.apache.poi.a.ab sp = aKE().getChildById((short) -4086);
        return sp == null ? 0 : sp.akZ() >> 4;
    }

    @Override
    public int sf() {
        org.apache.poi.a.ab sp = aKE().getChildById((short) -4086);
        return sp == null ? 0 : sp.sf();
    }

    @Override
    public int aHs() {
        org.apache.poi.a.ab sp = aKE().getChildById((short) -4086);
        return sp == null ? 0 : sp.aHs();
    }

    @Override
    public void ye(int id) {
        org.apache.poi.a.ab sp = aKE().getChildById((short) -4086);
        if (sp != null) {
            sp.ye(id);
        }
    }

    @Override
    public RectF aIA() {
        org.apache.poi.a.h anchor = aKE().getChildById((short) -4080);
        return anchor == null ? new RectF() : a(anchor);
    }

    @Override
    public RectF aIB() {
        org.apache.poi.a.g anchor = aKE().getChildById((short) -4081);
        return anchor == null ? new RectF() : a(anchor);
    }

    /**
     * The group's bounds: its anchor, which the group keeps in its own first child (a child
     * anchor when the group stands in another group).
     */
    @Override
    public RectF aIg() {
        return (aJC().getShapeFlags() & 2) != 0 ? aJC().aIB() : aJC().aIA();
    }

    @Override
    public void w(RectF bounds) {
        org.apache.poi.a.h anchor = aKE().getChildById((short) -4080);
        if (anchor != null) {
            a(anchor, bounds);
        }
    }

    @Override
    public void x(RectF bounds) {
        org.apache.poi.a.g anchor = aKE().getChildById((short) -4081);
        if (anchor != null) {
            a(anchor, bounds);
        }
    }

    /**
     * Sets the anchor and makes the children's coordinate space the same rectangle.
     */
    @Override
    public void A(RectF anchor) {
        super.A(anchor);
        C(anchor);
    }

    /**
     * The coordinate space of the children.
     */
    public RectF aJF() {
        org.apache.poi.a.ac spgr = aKE().getChildById((short) -4087);
        return spgr == null ? new RectF() : new RectF(spgr.aHt(), spgr.aHu(), spgr.aHv(), spgr.aHw());
    }

    public void C(RectF space) {
        org.apache.poi.a.ac spgr = aKE().getChildById((short) -4087);
        if (spgr != null) {
            spgr.yf((int) space.left);
            spgr.yg((int) space.top);
            spgr.yh((int) space.right);
            spgr.yi((int) space.bottom);
        }
    }

    /**
     * The shapes of the group.
     */
    public w[] aJE() {
        List<w> shapes = new ArrayList<>();
        List<org.apache.poi.a_2> children = this.ehW.getChildren();
        for (int i = 1; i < children.size(); i++) {
            if (children.get(i) instanceof k) {
                w shape = x.a((k) children.get(i), this);
                shape.g(Vy());
                shapes.add(shape);
            }
        }
        return shapes.toArray(new w[shapes.size()]);
    }

    /**
     * Adds a shape to the group.
     */
    public void r(w shape) {
        this.ehW.b(shape.aJv());
        if (Vy() != null) {
            shape.g(Vy());
            shape.f(Vy());
        }
    }

    @Override
    protected void f(af sheet) {
        for (w shape : aJE()) {
            shape.f(sheet);
        }
    }

    @Override
    public void a(ShapeRenderer renderer) {
        for (w shape : aJE()) {
            if (shape.isVisible()) {
                shape.d(renderer);
                shape.a(renderer);
                shape.e(renderer);
            }
        }
    }
}
