/*
 * Models a drawable shape on top of a container record (ehW), with an optional parent group shape
 * (ehX). Properties are read and written through property tables found among the container's
 * children. Bounds start from the stored anchors: TL scales them, and TK maps them through every
 * parent group and applies the rotation swap. Most property reads and every animation query go
 * through aJC(), which returns the lazily created ag delegate (ehV) only in ShapeRenderer default
 * mode and otherwise returns this shape. Drawing brackets the shape's own painting between
 * d(renderer), which saves the canvas and applies clip, matrix, alpha and skew, and e(renderer),
 * which undoes them.
 */
package org.apache.poi.hslf.b;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.office.pdfExport.PdfPath;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.timingtree.ClipPath;
import com.fenlerel.office.powerpoint.units.UnitConverter;
import com.fenlerel.scale.GeometryUtils;
import com.fenlerel.util.ColorUtils;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hslf.exceptions.HSLFException;

/**
 * The class is both the record-backed shape and a j, so when aJC() returns this, the j methods
 * below answer from the records directly.
 */
public abstract class w implements aa, j {

    /**
     * Row the shape is attached to, assigned only by g(af). Vy() returns it unchecked, so aJr,
     * aJs, aJu and ex need a row attached first.
     */
    protected af cnn;
    /**
     * Delegate created by aJB() and dropped by VP(). It is consulted only while
     * ShapeRenderer.isDefaultMode() holds; see aJD().
     */
    private j ehV;
    protected org.apache.poi.util.m eeJ = org.apache.poi.util.l.i(getClass());

    /**
     * Visibility, true until setVisible(false). isVisible() reads it through aJC(), so an active
     * delegate's aIz() takes precedence.
     */
    protected boolean djJ = true;

    /**
     * While true, getRotation() reports 0. aJn(), TK() and the bounds swap still use the stored
     * rotation.
     */
    private boolean ehZ;

    /**
     * Parent group. TK() casts it to y, so any non-null parent must be a y.
     */
    protected w ehX;
    /**
     * Container whose direct children hold the property tables, the anchors and the 0xF00A record.
     */
    protected org.apache.poi.a.k ehW;

    /**
     * Created on first aJz() call and reused afterwards.
     */
    private ad eia;
    /**
     * Created on first aJx() call and reused afterwards.
     */
    protected d ehY;

    protected w(org.apache.poi.a.k record, w parent) {
        this.ehW = record;
        this.ehX = parent;
    }

    /**
     * Linear scan that returns the first property whose aHn() equals the id. Both a null table and
     * no match give null. The setter below matches on aHm() instead.
     */
    public static org.apache.poi.a.s a(org.apache.poi.a.q opt, int property) {
        if (opt != null) {
            Iterator iterator = opt.aHj().iterator();
            while (iterator.hasNext()) {
                org.apache.poi.a.s prop = (org.apache.poi.a.s) iterator.next();
                if (prop.aHn() == property) {
                    return prop;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first direct child whose record id equals type, otherwise null; grandchildren
     * are not searched. Each child is cast to org.apache.poi.a.w before the comparison.
     */
    public static org.apache.poi.a.w a(org.apache.poi.a.k container, int type) {
        for (org.apache.poi.a_2 rec : container.getChildren()) {
            org.apache.poi.a.w child = (org.apache.poi.a.w) rec;
            if (child.getRecordId() == type) {
                return child;
            }
        }

        return null;
    }

    /**
     * Every entry with the same aHm() id is removed, so duplicates disappear too, and a single new
     * aa property is added only when newValue is not -1. Passing -1 therefore deletes the
     * property. The table must be non-null.
     */
    public static void a(org.apache.poi.a.q opt, short propId, int newValue) {
        Iterator iterator = opt.aHj().iterator();
        while (iterator.hasNext()) {
            org.apache.poi.a.s prop = (org.apache.poi.a.s) iterator.next();
            if (prop.aHm() == propId) {
                iterator.remove();
            }
        }

        // Sorting after the insert keeps the table ordered by id regardless of where the new
        // property was added.
        if (newValue != -1) {
            opt.a(new org.apache.poi.a.aa(propId, newValue));
            opt.sortProperties();
        }
    }

    /**
     * Depth-first walk in child order. Every ab record anywhere below rec receives a fresh id from
     * row.allocateShapeId(), and null records or null child lists are skipped.
     */
    private void a(af row, org.apache.poi.a_2 rec) {
        if (rec == null) {
            return;
        }

        if (rec instanceof org.apache.poi.a.ab) {
            ((org.apache.poi.a.ab) rec).dD(row.allocateShapeId());
        } else if (rec instanceof org.apache.poi.a.k) {
            org.apache.poi.a.k r = (org.apache.poi.a.k) rec;
            List<org.apache.poi.a_2> l = r.getChildren();

            if (l != null) {
                for (int i = 0, size = l.size(); i < size; i++) {
                    a(row, l.get(i));
                }
            }
        }
    }

    /**
     * Mirror of the walk above. Each ab record's current sf() is passed to row.yV() so the old row
     * gets those ids back before the shape leaves it.
     */
    private void b(af row, org.apache.poi.a_2 rec) {
        if (rec == null) {
            return;
        }

        if (rec instanceof org.apache.poi.a.ab) {
            row.yV(((org.apache.poi.a.ab) rec).sf());
        } else if (rec instanceof org.apache.poi.a.k) {
            org.apache.poi.a.k r = (org.apache.poi.a.k) rec;
            List<org.apache.poi.a_2> l = r.getChildren();

            if (l != null) {
                for (int i = 0, size = l.size(); i < size; i++) {
                    b(row, l.get(i));
                }
            }
        }
    }

    /**
     * aJn() passes the raw high 16 bits of property 4 through here before returning them.
     */
    public static int cw(int value) {
        return GeometryUtils.normalizeDegrees(value);
    }

    /**
     * Walks only ehW's children, not ehW itself, and does nothing when the row or the container is
     * null. g(af) calls it after attaching.
     */
    private void h(af row) {
        if (row != null) {
            if (ehW != null) {
                List<org.apache.poi.a_2> l = ehW.getChildren();
                for (int i = 0, size = l.size(); i < size; i++) {
                    a(row, l.get(i));
                }
            }
        }
    }

    /**
     * Counterpart of h(af) used by g(af) on the old row before it is replaced.
     */
    private void i(af row) {
        if (row != null) {
            if (ehW != null) {
                List<org.apache.poi.a_2> l = ehW.getChildren();
                for (int i = 0, size = l.size(); i < size; i++) {
                    b(row, l.get(i));
                }
            }
        }
    }

    /**
     * Goes through aJC(), so an active delegate can take the write. The chosen anchor setter
     * truncates every coordinate to short.
     */
    public void A(RectF anchor) {
        // flag 2 marks a shape anchored inside a group
        if ((aJC().getShapeFlags() & 2) != 0) {
            aJC().x(anchor);
        } else {
            aJC().w(anchor);
        }
    }

    /**
     * Each parent's TK() recurses up its own chain, so nested groups compose. Example: parent
     * absolute (100,100,300,200) and scaled child anchor (0,0,1000,500) give ratX = ratY = 5, so
     * child bounds (500,0,1000,250) map to (200,100,300,150).
     */
    @Override
    public RectF TK() {
        // Scaled local space bounds
        RectF bounds = TL();

        if (ehX != null) {
            w parent = ehX;

            // Parent's absolute bounds
            RectF mapped = parent.TK();
            // A degenerate parent box would make the ratios unusable, so the local bounds are kept
            // unmapped in that case.
            if (mapped.width() > 1e-07 && mapped.height() > 1e-07) {
                RectF anchor = ((y) parent).aJF();
                // the child space is in the children's anchor units: scaled like the bounds
                UnitConverter.scaleRect(anchor);
                // Mapping ratio
                float ratX = anchor.width() / mapped.width();
                float ratY = anchor.height() / mapped.height();

                // Map bounds
                float left = mapped.left + (bounds.left - anchor.left) / ratX;
                float top = mapped.top + (bounds.top - anchor.top) / ratY;
                float right = left + bounds.width() / ratX;
                float bottom = top + bounds.height() / ratY;

                bounds = new RectF(left, top, right, bottom);
            }
        }

        // Simulate rotation
        a(bounds, true);
        return bounds;
    }

    @Override
    public final RectF TL() {
        // aIg() supplies the unscaled rectangle, which is then scaled in place before being
        // returned.
        RectF bounds = aIg();
        UnitConverter.scaleRect(bounds);
        return bounds;
    }

    /**
     * After this call aJD() is false and every delegated query falls back to this class.
     */
    public void VP() {
        ehV = null;
    }

    public af Vy() {
        return cnn;
    }

    @Override
    public org.apache.poi.a.s Z(short propId) {
        // Z() reads the -4085 table and aa() reads the -3806 table. Each gives null when its table
        // or the property is absent, and the found child is cast to org.apache.poi.a.q.
        return a((org.apache.poi.a.q) a(ehW, -4085), propId);
    }

    protected RectF a(org.apache.poi.a.g anchor) {
        return new RectF(anchor.aGI(), anchor.aGJ(), anchor.aGK(), anchor.aGL());
    }

    /**
     * For h records aGN supplies left and aGM top, matching the setters I (left) and H (top)
     * further down.
     */
    protected RectF a(org.apache.poi.a.h anchor) {
        return new RectF(anchor.aGN(), anchor.aGM(), anchor.aGO(), anchor.aGP());
    }

    /**
     * ehR and ehS are given the same path object, so a change made through one is seen through the
     * other.
     */
    public t a(RectF bounds, ShapeRenderer renderer) {
        t paths = new t();
        PdfPath rectPath = renderer.createPdfCanvas();
        rectPath.addRect(bounds, Path.Direction.CW);
        paths.ehR = rectPath;
        paths.ehS = rectPath;
        return paths;
    }

    /**
     * Only rotations in [45,135) or [225,315) swap width and height; all other angles leave the
     * rectangle as it is. Example: (0,0,200,100) at 90 degrees turns about (100,50) into
     * (50,-50,150,150). The rectangle is changed in place.
     */
    protected void a(RectF bounds, boolean clockwise) {
        int rotation = aJn();
        if (rotation != 0 && (rotation >= 45 && rotation < 135 || rotation >= 225 && rotation < 315)) {
            float centerX = bounds.left + bounds.width() / 2.0f;
            float centerY = bounds.top + bounds.height() / 2.0f;
            Matrix m = new Matrix();
            if (clockwise) {
                m.setRotate(90.0f, centerX, centerY);
            } else {
                m.setRotate(-90.0f, centerX, centerY);
            }
            m.mapRect(bounds);
        }
    }

    /**
     * Logs at level 3 only; the shape's painting is left to overrides.
     */
    public void a(ShapeRenderer renderer) {
        eeJ.f(3, "Rendering " + aJk());
    }

    /**
     * From here on, each j method either forwards to the delegate while aJD() is true or returns a
     * neutral value: nothing is done, or false, null, 1.0f, 0.0f or TK() is returned.
     */
    @Override
    public void a(Float scaleX) {
        if (aJD()) {
            aJC().a(scaleX);
        }
    }

    /**
     * The casts truncate fractions and wrap out-of-range values, so 40000 is stored as -25536.
     */
    protected void a(org.apache.poi.a.g anchor, RectF bounds) {
        anchor.xT((short) bounds.left);
        anchor.xU((short) bounds.top);
        anchor.xV((short) bounds.right);
        anchor.xW((short) bounds.bottom);
    }

    protected void a(org.apache.poi.a.h anchor, RectF bounds) {
        anchor.I((short) bounds.left);
        anchor.H((short) bounds.top);
        anchor.J((short) bounds.right);
        anchor.K((short) bounds.bottom);
    }

    /**
     * The link must have been given an id first, otherwise HSLFException is thrown. Record p is
     * appended to the container before its bytes are set, so a serialization failure surfaces as
     * HSLFException after p has already been added.
     */
    public void a(g link) {
        if (link.getId() == -1) throw new HSLFException("You must call SlideShow.addHyperlink(Hyperlink link) first");

        org.apache.poi.a.i p = new org.apache.poi.a.i();
        p.W((short) (15));
        aJv().getChildren().add(p);

        org.apache.poi.hslf.record.ao hyperlinkRecord = new org.apache.poi.hslf.record.ao();

        org.apache.poi.hslf.record.ap linkRecord = hyperlinkRecord.aMN();
        // Types not listed leave linkRecord's three byte fields as aMN() created them, and type 7
        // leaves D unset.
        switch (link.getType()) {
            case 0:
                linkRecord.C((byte) 3);
                linkRecord.D((byte) 1);
                linkRecord.E((byte) 0);
                break;
            case 1:
                linkRecord.C((byte) 3);
                linkRecord.D((byte) 2);
                linkRecord.E((byte) 1);
                break;
            case 2:
                linkRecord.C((byte) 3);
                linkRecord.D((byte) 3);
                linkRecord.E((byte) 2);
                break;
            case 3:
                linkRecord.C((byte) 3);
                linkRecord.D((byte) 4);
                linkRecord.E((byte) 3);
                break;
            case 7:
                linkRecord.C((byte) 4);
                linkRecord.E((byte) 7);
                break;
            case 8:
                linkRecord.C((byte) 4);
                linkRecord.D((byte) 0);
                linkRecord.E((byte) 8);
                break;
            default:
                break;
        }
        linkRecord.zG(link.getId());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            hyperlinkRecord.writeOut(out);
        } catch (Exception e) {
            throw new HSLFException(e);
        }
        // The serialized hyperlink record becomes p's payload, so the bytes reflect the id and
        // type bytes set above.
        p.O(out.toByteArray());
    }

    /**
     * aHs(), sf(), dD() and ye() tolerate a missing 0xF00A record; getShapeFlags(), aJl() and dB() require
     * it.
     */
    public int aHs() {
        // Without the 0xF00A record the value reads as 0.
        org.apache.poi.a.ab opt = ehW.Q((short) 0xF00A);
        return opt == null ? 0 : opt.aHs();
    }

    @Override
    public RectF aIA() {
        // aIA() reads the -4080 child as an h, and aIB() reads the -4081 child as a g. Each
        // requires its anchor child to exist, because the RectF factories dereference it.
        return a((org.apache.poi.a.h) a(ehW, -4080));
    }

    @Override
    public RectF aIB() {
        return a((org.apache.poi.a.g) a(ehW, -4081));
    }

    @Override
    public boolean aIC() {
        return (aJD()) ? aJC().aIC() : false;
    }

    @Override
    public ClipPath aID() {
        return (aJD()) ? aJC().aID() : null;
    }

    @Override
    public boolean aIE() {
        return (aJD()) ? aJC().aIE() : false;
    }

    /**
     * With no active delegate, this falls back to the absolute bounds from TK().
     */
    @Override
    public RectF aIF() {
        return (aJD()) ? aJC().aIF() : TK();
    }

    @Override
    public void aIG() {
        if (aJD()) {
            aJC().aIG();
        }
    }

    @Override
    public Float aIH() {
        if (aJD()) {
            return aJC().aIH();
        } else {
            return 1.0f;
        }
    }

    @Override
    public Float aII() {
        if (aJD()) {
            return aJC().aII();
        } else {
            return 1.0f;
        }
    }

    @Override
    public boolean aIJ() {
        return (aJD()) ? aJC().aIJ() : false;
    }

    @Override
    public boolean aIK() {
        return (aJD()) ? aJC().aIK() : false;
    }

    @Override
    public Float aIL() {
        return (aJD()) ? aJC().aIL() : 0.0f;
    }

    @Override
    public Float aIM() {
        return (aJD()) ? aJC().aIM() : 0.0f;
    }

    /**
     * A second fallback lets ah shapes supply their own colour through aKm() when no delegate is
     * active.
     */
    @Override
    public ArgbColor aIN() {
        if (aJD()) {
            return aJC().aIN();
        } else if (this instanceof ah) {
            return ((ah) this).aKm();
        } else {
            return null;
        }
    }

    /**
     * Return original bounds of the shape
     *
     * @return the bounding rectangle in unscaled coordinates
     */
    public RectF aIg() {
        RectF bounds;
        // Flags and anchors are read through aJC(), so an active delegate's values are used. A
        // missing child anchor falls back to the top-level anchor instead of failing.
        if ((aJC().getShapeFlags() & 2) != 0) {
            if ((org.apache.poi.a.g) a(ehW, -4081) == null) {
                eeJ.f(5, "EscherSpRecord.FLAG_CHILD is set but EscherChildAnchorRecord was not found");
                bounds = aJC().aIA();
            } else {
                bounds = aJC().aIB();
            }
        } else {
            bounds = aJC().aIA();
        }
        return bounds;
    }

    @Override
    public int getShapeFlags() {
        // Throws NullPointerException when the 0xF00A record is absent.
        return ehW.Q((short) 0xF00A).getFlags();
    }

    @Override
    public boolean aIz() {
        return djJ;
    }

    /**
     * The read checks masters too and defaults to false. After bZ(false) the value and its set bit
     * are both stored on this shape, so aJA() returns false without consulting aa() or the master.
     */
    public boolean aJA() {
        return c((short) 443, false);
    }

    public void bZ(boolean value) {
        e((short) 443, value);
    }

    /**
     * Idempotent: the delegate is built once and kept until VP().
     */
    public void aJB() {
        if (ehV == null) {
            ehV = new ag(this);
        }
    }

    /**
     * Outside default mode the delegate is bypassed even if it exists, so every j call answers
     * from this shape's records.
     */
    public j aJC() {
        if (ehV != null && ShapeRenderer.isDefaultMode()) {
            return ehV;
        } else {
            return this;
        }
    }

    public boolean aJD() {
        return (ehV != null && ShapeRenderer.isDefaultMode());
    }

    public void aJd() {
    }

    public w aJj() {
        return ehX;
    }

    /**
     * The name comes from ae.yR applied to the number returned by aJl().
     */
    public String aJk() {
        return ae.yR(aJl());
    }

    /**
     * dB() packs shapeType above the low 4 bits and puts 2 in them; the >> 4 here drops those low
     * bits. Requires the 0xF00A record.
     */
    public int aJl() {
        return ehW.Q((short) 0xF00A).akZ() >> 4;
    }

    public RectF aJm() {
        return TL();
    }

    /**
     * The shift is arithmetic, so a negative high half stays negative before cw(). Example: a raw
     * value of 0x005A0000 gives 90.
     */
    public int aJn() {
        // the rotation is kept in the high 16 bits of property 4
        return cw(ac((short) 4) >> 16);
    }

    /**
     * Requires a row; the call is skipped when the row's SE() container is null. aJs() below
     * follows the same rule with b().
     */
    public void aJr() {
        org.apache.poi.hslf.c.d container = Vy().SE();
        if (container != null) {
            container.u(this);
        }
    }

    public void aJs() {
        org.apache.poi.hslf.c.d container = Vy().SE();
        if (container != null) {
            container.b(this);
        }
    }

    /**
     * Bit 0x20 of the 0xF00A flags gates the master lookup in aJu(). A missing record reads as
     * false.
     */
    public boolean aJt() {
        org.apache.poi.a.ab opt = ehW.Q((short) 0xF00A);
        return opt != null && (opt.getFlags() & 0x20) != 0;
    }

    /**
     * Returns null unless bit 0x20 is set and property 769 is present; the id is then resolved
     * through the row's yT().
     */
    public w aJu() {
        if (aJt()) {
            int masterId = e((short) 769, -1);
            if (masterId != -1) {
                return Vy().yT(masterId);
            }
        }
        return null;
    }

    /**
     * aGA() is called on the container on every access. a(g) takes the container from here rather
     * than reading ehW directly.
     */
    public org.apache.poi.a.k aJv() {
        ehW.aGA();
        return ehW;
    }

    public d aJx() {
        if (ehY == null) {
            ehY = new d(this);
        }
        return ehY;
    }

    /**
     * Not cached: each call builds the result again with g.o(this).
     */
    public g aJy() {
        return g.o(this);
    }

    public ad aJz() {
        if (eia == null) {
            eia = new ad(this);
        }
        return eia;
    }

    /**
     * Canvas state is applied in a fixed order: clip, matrix, alpha filter, horizontal skew, then
     * vertical skew. Callers reach this through d(renderer), which saves the canvas first so that
     * e(renderer) can undo the changes.
     */
    protected void c(ShapeRenderer renderer) {
        if (aJD()) {

            if (aIC()) {
                if (aID().getClipRect() != null) {
                    RectF absShape = TK();
                    // Example: shape left 120 and clip rect left 20 give offsetX 100. The path is
                    // shifted by 100 for clipping and then shifted back, so the stored path keeps
                    // its own coordinates across repeated renders.
                    float offsetX = absShape.left - aID().getClipRect().left;
                    float offsetY = absShape.top - aID().getClipRect().top;
                    // put clip path to position on top of shape
                    aID().offset(offsetX, offsetY);
                    renderer.canvas.clipPath(aID(), aID().getClipMode());
                    if (aID().getClipRect() != null) {
                        // restore clip path
                        aID().offset(-offsetX, -offsetY);
                    }

                }
            }

            if (aIE()) {
                // Canvas.setMatrix replaces the current matrix, so the skew steps below start from
                // the delegate's matrix.
                renderer.canvas.setMatrix(getMatrix());
            }

            if (hasAlpha()) {
                float alpha = getAlpha();
                ColorMatrix cm = new ColorMatrix();
                // Only the alpha channel is scaled. The filter stays on the paint until
                // e(renderer) clears it.
                cm.setScale(1, 1, 1, alpha);

                ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                renderer.paint.setColorFilter(f);
            }

            if (aIJ()) {
                final RectF absoluteBounds = TK();
                Matrix matrix = renderer.canvas.getMatrix();
                // The skew pivots on the shape's top-left corner, and the translate that follows
                // counters the horizontal drift. Example: aIL() of 0.5 with a height of 100
                // translates by -50.
                matrix.preSkew(aIL(), 0f, absoluteBounds.left, absoluteBounds.top);
                renderer.canvas.setMatrix(matrix);
                final float translateFraction = -1.0f * aIL() * absoluteBounds.height();
                renderer.canvas.translate(translateFraction, 0f);
            }
            if (aIK()) {
                final RectF absoluteBounds = TK();
                Matrix matrix = renderer.canvas.getMatrix();
                // Same pattern along y: aIM() of 0.25 with a width of 200 translates by -50.
                matrix.preSkew(0f, aIM(), absoluteBounds.left, absoluteBounds.top);
                renderer.canvas.setMatrix(matrix);
                final float translateFraction = -1.0f * aIM() * absoluteBounds.width();
                renderer.canvas.translate(0f, translateFraction);
            }
        }
    }

    public void c(AnimationContext animationContext) {}

    @Override
    public void b(Float fromValue) {
        if (aJD()) {
            aJC().b(fromValue);
        }
    }

    @Override
    public void c(short propertyId, int value) {
        // Writes into the -4085 table through the static setter, which means -1 deletes. The table
        // must exist, since no table is created here.
        a((org.apache.poi.a.q) a(ehW, -4085), propertyId, value);
    }

    @Override
    public org.apache.poi.a.s aa(short propId) {
        return a((org.apache.poi.a.q) a(ehW, -3806), propId);
    }

    /**
     * Absent properties read as 0; the read goes through aJC().
     */
    public int ac(short propertyIndex) {
        return e(propertyIndex, 0);
    }

    public org.apache.poi.a.aa ad(short propertyIndex) {
        return (org.apache.poi.a.aa) ae(propertyIndex);
    }

    public org.apache.poi.a.s ae(short propertyIndex) {
        return aJC().Z(propertyIndex);
    }

    /**
     * Reads the -3806 table through aJC() and gives 0 when the property is absent. d() uses this
     * as its second source.
     */
    public int af(short propertyIndex) {
        org.apache.poi.a.aa p = (org.apache.poi.a.aa) aJC().aa(propertyIndex);
        return p == null ? 0 : p.aHr();
    }

    /**
     * Only complex properties are returned; simple ones give null like absent ones.
     */
    public final org.apache.poi.a.j ag(short propertyIndex) {
        org.apache.poi.a.s p = ae(propertyIndex);
        return p != null && p.isComplex() ? (org.apache.poi.a.j) p : null;
    }

    /**
     * The index is offset by 327, so bd(0, x) reads property 327.
     */
    @Override
    public int bd(int index, int defaultValue) {
        return e((short) (index + 327), defaultValue);
    }

    /**
     * Master shapes are consulted, and defaultValue is returned only when no source has the set
     * bit.
     */
    public boolean c(short propertyIndex, boolean defaultValue) {
        org.apache.poi.hslf.d.b triState = d(propertyIndex, true);
        return triState.isSet() ? triState.isTrue() : defaultValue;
    }

    @Override
    public void ch(boolean startActive) {
        if (aJD()) {
            aJC().ch(startActive);
        }
    }

    /**
     * Boolean properties are packed into the last property of their group of 16:
     * the low 16 bits hold the values, the high 16 bits mark which values are set.
     */
    public org.apache.poi.hslf.d.b d(short flagPropertyIndex, boolean checkMaster) {
        // For 443 the base is 447, the value bit is 1 << 4 = 0x10 and the set bit is 1 << 20 =
        // 0x100000. Lookup order: this shape's value (read through aJC(), so an active ag wins),
        // then the aa() properties, then the master shape by the same rule when checkMaster is
        // true. UNSET means no source set the flag. An absent property reads as 0, which has no set
        // bit.
        final short flagBasePropertyIndex = (short) (flagPropertyIndex | 0xf);
        final int flagBit = 1 << (flagBasePropertyIndex - flagPropertyIndex);
        final int flagSetBit = 1 << (flagBasePropertyIndex + 16 - flagPropertyIndex);
        final int value = ac(flagBasePropertyIndex);

        if ((value & flagSetBit) != 0) {
            return org.apache.poi.hslf.d.b.fy((value & flagBit) != 0);
        } else {
            final int fallbackValue = af(flagBasePropertyIndex);
            if ((flagSetBit & fallbackValue) != 0) {
                return org.apache.poi.hslf.d.b.fy((fallbackValue & flagBit) != 0);
            } else if (checkMaster) {
                final w masterShape = aJu();
                if (masterShape != null) {
                    // The master is asked with checkMaster still true, so the lookup climbs the
                    // chain of masters until a value is set or aJu() returns null.
                    return masterShape.d(flagPropertyIndex, checkMaster);
                }
            }

            return org.apache.poi.hslf.d.b.UNSET;
        }
    }

    /**
     * save() runs before c() and errors are only logged, so every call leaves exactly one saved
     * state for e(renderer) to restore. Callers must pair the two methods.
     */
    public void d(ShapeRenderer renderer) {
        renderer.canvas.save();
        try {
            c(renderer);
        } catch (Throwable e) {
            Log.e("Shape", Log.getStackTraceString(e));
        }
    }

    @Override
    public void c(Float toValue) {
        if (aJD()) {
            aJC().c(toValue);
        }
    }

    @Override
    public void d(Float value) {
        if (aJD()) {
            aJC().d(value);
        }
    }

    /**
     * Routes through aJC(), so while the delegate is active the write goes to it instead of the
     * -4085 table.
     */
    public void d(short propertyId, int value) {
        aJC().c(propertyId, value);
    }

    /**
     * Requires the 0xF00A record. Example: shapeType 1 is stored as 0x12.
     */
    public void dB(int shapeType) {
        ehW.Q((short) 0xF00A).W((short) ((shapeType << 4) | 2));
    }

    public void dD(int rowIndex) {
        org.apache.poi.a.ab opt = ehW.Q((short) 0xF00A);
        if (opt != null) {
            opt.dD(rowIndex);
        }
    }

    /**
     * Reads through ae() and therefore aJC(), and gives defaultValue when the property is absent.
     */
    public final int e(short propertyIndex, int defaultValue) {
        org.apache.poi.a.aa p = (org.apache.poi.a.aa) ae(propertyIndex);
        return p != null ? p.aHr() : defaultValue;
    }

    protected void f(af row) {
        // do nothing by default
    }

    public void e(ShapeRenderer renderer) {
        // Canvas.restore() does not touch the Paint, so the alpha filter has to be cleared
        // separately before restoring.
        renderer.paint.setColorFilter(null);
        renderer.canvas.restore();
    }

    /**
     * Example for 443: base 447, flagBit 0x10, setFlagBit 0x100000. Starting from 0, true stores
     * 0x100010 and false stores 0x100000; other bits in the word are kept.
     */
    public void e(short propertyIndex, boolean value) {
        short basePropertyIndex = (short) (propertyIndex | 0xf);
        int flagBit = 1 << (basePropertyIndex - propertyIndex);
        int setFlagBit = 1 << (basePropertyIndex + 16 - propertyIndex);
        int opts = ac(basePropertyIndex);
        opts |= setFlagBit;
        if (value) {
            opts |= flagBit;
        } else {
            opts &= ~flagBit;
        }
        // The write goes through d(short,int) and so through aJC(), the same path that ac() read
        // from.
        d(basePropertyIndex, opts);
    }

    @Override
    public void eO(boolean enabled) {
        if (aJD()) {
            aJC().eO(enabled);
        }
    }

    /**
     * Example: 0x08000002 takes entry 2 of the row's scheme. Scheme indexes outside 0..7, or a
     * missing scheme, leave the raw bits, flag included. The result is rebuilt with the caller's
     * alpha replacing any parsed one.
     */
    protected ArgbColor ex(int colorBits, int alpha) {
        int rgb;
        if ((colorBits & 0x08000000) != 0) {
            int prop = colorBits - 0x08000000;
            org.apache.poi.hslf.record.g scheme = Vy().aIQ();
            if (scheme != null && (prop >= 0 && prop <= 7)) {
                rgb = scheme.getColor(prop);
            } else {
                rgb = colorBits;
            }
        } else if ((colorBits & 0x10000000) != 0) {
            rgb = yK(colorBits);
        } else {
            rgb = colorBits;
        }
        ArgbColor result = new ArgbColor(rgb, true);
        return new ArgbColor(result.getBlue(), result.getGreen(), result.getRed(), alpha);
    }

    public void f(short propertyId, int value) {
        // Unlike c(short,int), this creates the -3806 table when it is missing, even when the
        // value is -1 and only a deletion follows.
        org.apache.poi.a.q opt = (org.apache.poi.a.q) a(ehW, -3806);
        if (opt == null) {
            opt = new org.apache.poi.a.n();
            opt.X((short) -3806);
            ehW.b(opt);
        }
        a(opt, propertyId, value);
    }

    @Override
    public void g(ArgbColor colorValue) {
        if (aJD()) {
            aJC().g(colorValue);
        }
    }

    /**
     * The same row is a no-op. Before detaching, each ab record under this shape passes its sf()
     * to the old row through yV(). After attaching, each record receives the new row's allocateShapeId()
     * through dD(). A null row detaches only.
     */
    public void g(af row) {
        // Re-setting the same row does nothing, so ids are neither returned nor reallocated.
        if (cnn != row) {
            if (cnn != null) {
                i(cnn);
            }
            cnn = row;
            if (cnn != null) {
                h(cnn);
            }
        }
    }

    @Override
    public float getAlpha() {
        if (aJD()) {
            return aJC().getAlpha();
        } else {
            return 1.0f;
        }
    }

    @Override
    public Matrix getMatrix() {
        return (aJD()) ? aJC().getMatrix() : null;
    }

    /**
     * aJo() forces 0 here until aJp() is called.
     */
    public int getRotation() {
        return ehZ ? 0 : aJn();
    }

    @Override
    public boolean hasAlpha() {
        return aJD() ? aJC().hasAlpha() : false;
    }

    public void aJo() {
        ehZ = true;
    }

    public void aJp() {
        ehZ = false;
    }

    public boolean isVisible() {
        return aJC().aIz();
    }

    @Override
    public void nf() {
        if (aJD()) {
            aJC().nf();
        }
    }

    @Override
    public void setAlpha(float alpha) {
        if (aJD()) {
            aJC().setAlpha(alpha);
        }
    }

    /**
     * The value is stored as given in property 4 through aJC().
     */
    public void setRotation(int rotation) {
        d((short) 4, rotation);
    }

    public void setVisible(boolean visible) {
        djJ = visible;
    }

    /**
     * aJq() tests for the -4080 child through R(), while aJw() tests for the 0xF00A record through
     * Q().
     */
    public boolean aJq() {
        return ehW.R((short) -4080) != null;
    }

    public boolean aJw() {
        return ehW.Q((short) 0xF00A) != null;
    }

    /**
     * Without the 0xF00A record the id reads as 0, and ye() below does nothing.
     */
    public int sf() {
        org.apache.poi.a.ab opt = ehW.Q((short) 0xF00A);
        return opt == null ? 0 : opt.sf();
    }

    public void ye(int offset) {
        org.apache.poi.a.ab opt = ehW.Q((short) 0xF00A);
        if (opt != null) {
            opt.ye(offset);
        }
    }

    @Override
    public void w(RectF bounds) {
        // The anchor child must exist: the cast passes null through and the setter dereferences
        // it.
        a((org.apache.poi.a.h) a(ehW, -4080), bounds);
    }

    @Override
    public void x(RectF rect) {
        a((org.apache.poi.a.g) a(ehW, -4081), rect);
    }

    /**
     * Scales by 576/72 = 8, so (10,20,30,40) becomes (80,160,240,320) before A() picks the anchor.
     */
    public void y(RectF bounds) {
        // points to master units
        A(new RectF(bounds.left * 576.0F / 72.0F,
                bounds.top * 576.0F / 72.0F,
                bounds.right * 576.0F / 72.0F,
                bounds.bottom * 576.0F / 72.0F));
    }

    /**
     * The absolute bounds are captured before the rotation changes, so the shape is rewritten to
     * the same box under the new angle.
     */
    public void yJ(int rot) {
        RectF absoluteBounds = TK();
        setRotation(rot);
        z(absoluteBounds);
    }

    /**
     * The rectangle is copied so the caller's bounds stay untouched. Rotating counter-clockwise
     * reverses the clockwise swap that TK() applies at the same angles.
     */
    public void z(RectF absBounds) {
        RectF copy = new RectF(absBounds);
        a(copy, false);
        y(copy);
    }

    /**
     * Bits 16-23 carry the alpha/parameter, bits 8-11 the operation (rel), bits 12-15 the flags
     * (shifted down to 0x20, 0x40 and 0x80), and the low byte the index.
     */
    final int yK(int colorBits) {
        int rgb = 0xC8D0D4;
        int prop = 0;
        int propValue = 0;
        int alpha = (colorBits >> 16) & 0xff;

        int rel = (colorBits & 0xf00) >> 8;

        int flags = (colorBits & 0x0000F000) >> 8;
        int schemeIdx = colorBits & 0xff;
        // Indexes 0x00, 0x02, 0x0C, 0x10 and 0x13 keep the initial 0xC8D0D4. Any index not listed
        // becomes 0xFFFFFF, and the 0xF0-0xFF cases also pick a property to read.
        switch (schemeIdx) {
            case 0x00:
                break;
            case 0x01:
                rgb = 0x000000;
                break;
            case 0x02:
                break;
            case 0x03:
                rgb = 0x6A240A;
                break;
            case 0x04:
                rgb = 0xFFFFFF;
                break;
            case 0x05:
                rgb = 0xFFFFFF;
                break;
            case 0x06:
                rgb = 0x6A240A;
                break;
            case 0x07:
                rgb = 0xFFFFFF;
                break;
            case 0x08:
                rgb = 0x808080;
                break;
            case 0x09:
                rgb = 0x000000;
                break;
            case 0x0a:
                rgb = 0x808080;
                break;
            case 0x0B:
                rgb = 0x808080;
                break;
            case 0x0C:
                break;
            case 0x0D:
                rgb = 0xE1FFFF;
                break;
            case 0x0E:
                rgb = 0x000000;
                break;
            case 0x0F:
                rgb = 0x000000;
                break;
            case 0x10:
                break;
            case 0x11:
                rgb = 0xFFFFFF;
                break;
            case 0x12:
                rgb = 0x000000;
                break;
            case 0x13:
                break;

            case 0xF0:
                prop = 385;
                propValue = e((short) 385, 0xFFFFFF);
                rgb = 0xFFFFFF;
                break;

            case 0xF1:
                // Bit 8 of property 511 chooses between property 448 and property 385.
                if ((ac((short) 511) & 8) != 0) {
                    prop = 448;
                    propValue = e((short) 448, 0);
                } else {
                    prop = 385;
                    propValue = e((short) 385, 0xFFFFFF);
                }
                rgb = 0xFFFFFF;
                break;

            case 0xF2:
                prop = 448;
                propValue = e((short) 448, 0);
                rgb = 0xFFFFFF;
                break;

            case 0xF3:
                prop = 513;
                propValue = e((short) 513, 0x808080);
                rgb = 0xFFFFFF;
                break;

            case 0xF4:
                prop = 385;
                propValue = e((short) 385, 0xFFFFFF);
                rgb = 0xFFFFFF;
                break;

            case 0xF5:
                prop = 387;
                propValue = e((short) 387, 0xFFFFFF);
                rgb = 0xFFFFFF;
                break;

            case 0xF6:
                prop = 450;
                propValue = e((short) 450, 0xFFFFFF);
                rgb = 0xFFFFFF;
                break;

            case 0xF7:
                prop = 385;
                propValue = e((short) 385, 0xFFFFFF);
                rgb = 0xFFFFFF;
                break;

            case 0xFF:
                prop = 385;
                propValue = e((short) 385, 0xFFFFFF);
                rgb = 0xFFFFFF;
                break;

            default:
                rgb = 0xFFFFFF;
                break;
        }

        // a property color that is itself relative is not resolved again
        if (prop != 0 && (propValue & 0x10000000) == 0) {
            // When this is skipped, rgb stays at the 0xFFFFFF set in the switch. ex() is called
            // with alpha 255, and since the relative bit is clear it cannot re-enter yK.
            rgb = ex(propValue, 255).getArgb();
        }

        // gray
        if ((flags & 0x0080) != 0) {
            int gr = ColorUtils.grayLevel(rgb);
            rgb = ColorUtils.rgb(gr, gr, gr);
        }

        // Values 7 to 15 fall to the default and leave rgb as it is. Example: 0x10400208 starts
        // from 0x808080 with alpha 64 and rel 2, so each channel becomes (128*64 + 191*255) >> 8 =
        // 222, giving 0xDEDEDE.
        switch (rel) {
            default:
            case 0:
                // no modification
                break;
            case 1:
                // Scales each channel by alpha/256. Example: alpha 128 turns 0x808080 into
                // 0x404040.
                int r = ColorUtils.red(rgb) * alpha >> 8;
                int g = ColorUtils.green(rgb) * alpha >> 8;
                int b = ColorUtils.blue(rgb) * alpha >> 8;
                rgb = ColorUtils.rgb(r, g, b);
                break;
            case 2:
                int nAlpha = (255 - alpha) * 255;
                r = ColorUtils.red(rgb) * alpha + nAlpha >> 8;
                g = ColorUtils.green(rgb) * alpha + nAlpha >> 8;
                b = nAlpha + ColorUtils.blue(rgb) * alpha >> 8;
                rgb = ColorUtils.rgb(r, g, b);
                break;
            case 3:
                // Cases 3 to 5 add, subtract, or subtract from alpha, clamping each channel to
                // 0..255. Case 6 thresholds each channel at alpha.
                r = ColorUtils.red(rgb) + alpha;
                g = ColorUtils.green(rgb) + alpha;
                b = ColorUtils.blue(rgb) + alpha;
                rgb = ColorUtils.rgb(r > 0xFF ? 0xFF : r, g > 0xFF ? 0xFF : g, b > 0xFF ? 0xFF : b);
                break;
            case 4:
                r = ColorUtils.red(rgb) - alpha;
                g = ColorUtils.green(rgb) - alpha;
                b = ColorUtils.blue(rgb) - alpha;
                rgb = ColorUtils.rgb(r < 0 ? 0 : r, g < 0 ? 0 : g, b < 0 ? 0 : b);
                break;
            case 5:
                r = alpha - ColorUtils.red(rgb);
                g = alpha - ColorUtils.green(rgb);
                b = alpha - ColorUtils.blue(rgb);
                rgb = ColorUtils.rgb(r < 0 ? 0 : r, g < 0 ? 0 : g, b < 0 ? 0 : b);
                break;
            case 6:
                r = ColorUtils.red(rgb) < alpha ? 0 : 0xFF;
                g = ColorUtils.green(rgb) < alpha ? 0 : 0xFF;
                b = ColorUtils.blue(rgb) < alpha ? 0 : 0xFF;
                rgb = ColorUtils.rgb(r, g, b);
                break;
        }

        // Applied after rel and before invert: each channel's top bit is toggled, so 0x20 becomes
        // 0xA0.
        if ((flags & 0x40) != 0) {
            int r = ColorUtils.red(rgb);
            int g = ColorUtils.green(rgb);
            int b = ColorUtils.blue(rgb);
            r ^= 0x80;
            g ^= 0x80;
            b ^= 0x80;
            rgb = ColorUtils.rgb(r, g, b);
        }

        // invert
        if ((flags & 0x0020) != 0) {
            int r = 255 - ColorUtils.red(rgb);
            int g = 255 - ColorUtils.green(rgb);
            int b = 255 - ColorUtils.blue(rgb);

            rgb = ColorUtils.rgb(r, g, b);
        }
        return rgb;
    }
}
