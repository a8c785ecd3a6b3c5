package org.apache.poi.hslf.b;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.powerpoint.AnimationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.poi.hslf.record.PPDrawing;
import org.apache.poi.hslf.record.bq;

/**
 * A sheet: a slide, notes page or master. Its shapes and background live in the drawing of its
 * record; shape ids are handed out in clusters of 1024 per drawing, counted in the document's
 * drawing group.
 */
public abstract class af {

    private final bq eid;
    private final int eie;
    protected org.apache.poi.hslf.c.d _slideShow;
    /**
     * The shapes, built from the drawing on first use; cleared whenever the drawing changes.
     */
    protected w[] eib;
    private c eic;

    public af(bq record, int id) {
        this.eid = record;
        this.eie = id;
    }

    public org.apache.poi.hslf.c.d SE() {
        return this._slideShow;
    }

    public void c(org.apache.poi.hslf.c.d slideShow) {
        this._slideShow = slideShow;
    }

    /**
     * Prepares the drawing of a sheet made in code: the group and background get shape ids.
     */
    public void onCreate() {
        if (aJY() != null) {
            a(aJY().aMZ());
        }
        this.eib = null;
    }

    private void a(org.apache.poi.a.k container) {
        for (org.apache.poi.a_2 child : container.getChildren()) {
            if (child instanceof org.apache.poi.a.ab) {
                ((org.apache.poi.a.ab) child).dD(allocateShapeId());
            } else if (child instanceof org.apache.poi.a.k) {
                a((org.apache.poi.a.k) child);
            }
        }
    }

    /**
     * Takes copies of the drawing and color scheme of another sheet's record, keeping this sheet's
     * drawing id; onCreate then gives the copied shapes new ids.
     */
    public void a(bq source) {
        org.apache.poi.a.l ownDrawing = aJY() == null ? null : aJY().getEscherDgRecord();
        if (source.getPPDrawing() != null) {
            PPDrawing copy = (PPDrawing) source.getPPDrawing().aLU();
            org.apache.poi.a.l copiedDrawing = copy.getEscherDgRecord();
            if (ownDrawing != null && copiedDrawing != null) {
                copiedDrawing.xR(ownDrawing.aGW());
                copiedDrawing.xX(0);
            }
            this.eid.c(copy);
        }
        if (source.getColorScheme() != null) {
            this.eid.a(source.getColorScheme());
        }
        this.eib = null;
        this.eic = null;
    }

    /**
     * The sheet's id, as the slide lists and master references use it.
     */
    public int aJX() {
        return this.eie;
    }

    /**
     * The persist id of the sheet's record.
     */
    public int aJW() {
        return this.eid.aNk();
    }

    public bq aJZ() {
        return this.eid;
    }

    public PPDrawing aJY() {
        return this.eid.getPPDrawing();
    }

    /**
     * The group container holding the shapes, or null when the sheet has no drawing.
     */
    public org.apache.poi.a.k aKg() {
        return aJY() == null ? null : aJY().aNG();
    }

    /**
     * The group container holding the shapes, created when missing.
     */
    public org.apache.poi.a.k aKc() {
        org.apache.poi.a.k group = aKg();
        if (group == null) {
            group = new PPDrawing().aNG();
            aJY().aMZ().b(group);
        }
        return group;
    }

    /**
     * The shapes of the sheet, top level only.
     */
    public w[] aJE() {
        if (this.eib == null) {
            List<w> shapes = new ArrayList<>();
            org.apache.poi.a.k group = aKg();
            if (group != null) {
                List<org.apache.poi.a_2> children = group.getChildren();
                // The first child describes the group itself.
                for (int i = 1; i < children.size(); i++) {
                    if (children.get(i) instanceof org.apache.poi.a.k) {
                        w shape = x.a((org.apache.poi.a.k) children.get(i), null);
                        shape.g(this);
                        shapes.add(shape);
                    }
                }
            }
            this.eib = shapes.toArray(new w[shapes.size()]);
        }
        return this.eib;
    }

    /**
     * Adds a new empty text box at the end of the sheet, a quarter of the page wide and high, in
     * the middle of the page (the shape that Insert text starts editing).
     */
    public w aKb() {
        am shape = new am(null, false);
        android.graphics.Point page = this._slideShow.getPageSize();
        shape.y(new android.graphics.RectF(page.x * 3 / 8f, page.y * 3 / 8f, page.x * 5 / 8f, page.y * 5 / 8f));
        r(shape);
        return shape;
    }

    /**
     * Adds a new automatic shape of the given shape type (with the default fill and line) at the
     * end of the sheet, a quarter of the page wide and high, in the middle of the page.
     */
    public AutoShape yU(int shapeType) {
        AutoShape shape = new AutoShape(shapeType, null, true);
        android.graphics.Point page = this._slideShow.getPageSize();
        shape.y(new android.graphics.RectF(page.x * 3 / 8f, page.y * 3 / 8f, page.x * 5 / 8f, page.y * 5 / 8f));
        r(shape);
        return shape;
    }

    /**
     * The shape with this id (as read or imported), searching groups too, or null.
     */
    public w yS(int id) {
        return a(aJE(), id);
    }

    private static w a(w[] shapes, int id) {
        for (w shape : shapes) {
            if (shape.aHs() == id || shape.sf() == id) {
                return shape;
            }
            if (shape instanceof y) {
                w found = a(((y) shape).aJE(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The shape of this sheet's master with the given id, or null.
     */
    public w yT(int id) {
        p master = aIO();
        while (master != null) {
            w shape = a(master.aJE(), id);
            if (shape != null) {
                return shape;
            }
            master = master.aIO();
        }
        return null;
    }

    /**
     * Hands out a new shape id from the drawing's cluster, adding a cluster when it is full.
     */
    public int allocateShapeId() {
        org.apache.poi.a.m dgg = this._slideShow.aRt().getPPDrawingGroup().aNb();
        org.apache.poi.a.l dg = aJY().getEscherDgRecord();
        dgg.ya(dgg.aGZ() + 1);
        org.apache.poi.a.m.a[] clusters = dgg.aHb();
        for (int i = 0; i < clusters.length; i++) {
            org.apache.poi.a.m.a cluster = clusters[i];
            if (cluster.aHc() == dg.aGW() && cluster.aHd() < 1024) {
                int id = cluster.aHd() + 1024 * (i + 1);
                cluster.aHe();
                dg.xX(dg.aGU() + 1);
                dg.xY(id);
                if (id >= dgg.aGX()) {
                    dgg.xZ(id + 1);
                }
                return id;
            }
        }
        org.apache.poi.a.m.a cluster = dgg.yd(dg.aGW());
        cluster.aHe();
        dg.xX(dg.aGU() + 1);
        int id = 1024 * dgg.aHb().length;
        dg.xY(id);
        if (id >= dgg.aGX()) {
            dgg.xZ(id + 1);
        }
        return id;
    }

    /**
     * Gives back a shape id when its shape leaves the sheet.
     */
    public void yV(int id) {
        org.apache.poi.a.l dg = aJY() == null ? null : aJY().getEscherDgRecord();
        if (dg != null && dg.aGU() > 0) {
            dg.xX(dg.aGU() - 1);
        }
    }

    /**
     * Adds a shape at the end of the sheet.
     */
    public void r(w shape) {
        aKc().b(shape.aJv());
        shape.g(this);
        shape.f(this);
        this.eib = null;
    }

    /**
     * Adds a shape at position among the top-level shapes.
     */
    public void b(w shape, int position) {
        // the group record comes first, so shape i is child i + 1
        aKc().a(shape.aJv(), position + 1);
        shape.g(this);
        shape.f(this);
        this.eib = null;
    }

    public void s(w shape) {
        org.apache.poi.a.k group = aKg();
        if (group != null && group.c(shape.aJv())) {
            shape.g((af) null);
        }
        this.eib = null;
    }

    /**
     * Adds to result the text shapes under node whose text type is one of types.
     */
    protected void a(Vector<at> result, int[] types, w node) {
        if (node instanceof at) {
            at text = (at) node;
            ar run = text.getTextRun();
            if (run != null) {
                for (int type : types) {
                    if (run.aKS() == type) {
                        result.add(text);
                        break;
                    }
                }
            }
        } else if (node instanceof y) {
            for (w child : ((y) node).aJE()) {
                a(result, types, child);
            }
        }
    }

    /**
     * The placeholder of this sheet with the given type, or null.
     */
    public at a(int type, w[] shapes) {
        for (w shape : shapes) {
            if (shape instanceof at && ((at) shape).aLs() != null && ((at) shape).aLs().aMW() == type) {
                return (at) shape;
            }
        }
        return null;
    }

    /**
     * The placeholder whose style a slide shape takes: the shape with id shapeId when given, else
     * the placeholder of type placeholderType.
     */
    public at ez(int shapeId, int placeholderType) {
        w[] shapes = aJE();
        if (shapeId != 0) {
            for (w shape : shapes) {
                if (shape instanceof at && shape.sf() == shapeId) {
                    return (at) shape;
                }
            }
        }
        return a(placeholderType, shapes);
    }

    /**
     * The placeholder of the given type and index (when index is not -1), with the shape id
     * shapeId when that is given; null when there is none.
     */
    public at U(int shapeId, int placeholderType, int index) {
        for (w shape : aJE()) {
            if (shape instanceof at && ((at) shape).aLs() != null
                    && (shapeId == 0 || shape.sf() == shapeId)
                    && ((at) shape).aLs().aMW() == placeholderType
                    && (index == -1 || ((at) shape).aLs().getPlacementId() == index)) {
                return (at) shape;
            }
        }
        return null;
    }

    /**
     * Called for every text shape added to the sheet.
     */
    protected void c(at shape) {
    }

    public org.apache.poi.hslf.record.g aIQ() {
        return this.eid.getColorScheme();
    }

    public void a(org.apache.poi.hslf.record.g scheme) {
        this.eid.a(scheme);
    }

    /**
     * The background shape, or null when the drawing has none.
     */
    public c aIX() {
        if (this.eic == null) {
            org.apache.poi.a.k container = aJY() == null ? null : aJY().aNH();
            if (container != null) {
                this.eic = new c(container, null);
                this.eic.a(this, false);
            }
        }
        return this.eic;
    }

    /**
     * The background shape, made as a plain rectangle when the sheet has none.
     */
    public c aKe() {
        if (aIX() == null) {
            org.apache.poi.a.k container = new org.apache.poi.a.k();
            container.X((short) -4092);
            org.apache.poi.a.ab sp = new org.apache.poi.a.ab();
            sp.W((short) ((1 << 4) | 2));
            // a background shape
            sp.setFlags(0xC00);
            container.b(sp);
            org.apache.poi.a.q opt = new org.apache.poi.a.q();
            container.b(opt);
            aJY().a(container);
            if (this._slideShow != null) {
                sp.dD(allocateShapeId());
            }
            this.eic = null;
        }
        return aIX();
    }

    public String getName() {
        return this.eid.getName();
    }

    public void setName(String name) {
        this.eid.setName(name);
    }

    public String aKf() {
        return this.eid.aKf();
    }

    /**
     * Prepares the sheet for drawing at zoom.
     */
    public void a(AnimationContext context, float zoom) {
    }

    /**
     * Drops what was prepared for drawing.
     */
    public void aJd() {
        for (w shape : aJE()) {
            shape.aJd();
        }
    }

    public abstract void a(ShapeRenderer renderer);

    public abstract p aIO();

    /**
     * True when the sheet shows its master's background.
     */
    public abstract boolean aIV();

    /**
     * True when the sheet shows its master's shapes.
     */
    public abstract boolean aIW();

    public abstract void eQ(boolean on);

    public abstract void eR(boolean on);
}
