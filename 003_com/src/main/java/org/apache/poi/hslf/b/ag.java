/*
 * Holds per-shape overrides that sit on top of a parent j. Each getter returns the local value
 * when one is set and otherwise asks the parent. Frame attributes are stored in a SparseArray
 * under keys from eA(slideIndex, anim), and T, ev and c read them back. Rectangles are cached by
 * letter range, shape id and clip flag. An animator, clip path and text layout are created lazily
 * and held in the inner holder eis. aIG restores the override fields to their defaults and empties
 * every stored frame.
 */
package org.apache.poi.hslf.b;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.Layout;
import android.util.SparseArray;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode;
import com.fenlerel.office.powerpoint.timingtree.ClipPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ag implements h {
    /**
     * Captured from the parent once, in the constructor. aIF hands back this same reference.
     */
    private RectF cpq;
    private RectF eiA;
    private boolean eiD;
    private j eit;

    /**
     * Frame store keyed by eA. It is created on the first b(...) call, so until then ev returns
     * null and T defers to the parent.
     */
    private SparseArray<aq> eiB;
    private b eis = new b();

    /**
     * eiu is searched by Z and filled by c(short, int). eiv is searched by aa. aIG clears both
     * lists.
     */
    private List<org.apache.poi.a.s> eiu;
    private List<org.apache.poi.a.s> eiv;
    private RectF eiy;
    private RectF eiz;
    private Matrix bnz;
    private Float eiC;
    private Float eiE = 1.0f;
    private Float eiF = 1.0f;
    private ArgbColor eiG;
    /**
     * -1 means unset, and getShapeFlags then defers to the parent.
     */
    private int eiw = -1;
    private Float eiH;
    private Float eiI;

    /**
     * Stays UNSET until eO runs. While UNSET, aIz asks the parent.
     */
    private org.apache.poi.hslf.d.b eix = org.apache.poi.hslf.d.b.UNSET;

    /**
     * Cache of rectangles keyed by letter range, shape id and clip flag. It is created on first
     * access.
     */
    private Map<a, RectF> eir;

    public ag(j parent) {
        this.eit = parent;
        this.cpq = this.eit.aIF();
    }

    private void F(List props) {
        // Sorts the list in place by aHn, ascending.
        Collections.sort(props, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                org.apache.poi.a.s s1 = (org.apache.poi.a.s) obj1;
                org.apache.poi.a.s s2 = (org.apache.poi.a.s) obj2;
                return Short.valueOf(s1.aHn()).compareTo(s2.aHn());
            }
        });
    }

    /**
     * Linear scan that returns the first entry whose aHn equals id. A null list or no match gives
     * null, which makes the callers fall back to the parent.
     */
    private org.apache.poi.a.s a(List<?> props, final short id) {
        if (props != null) {
            for(Object item : props) {
                org.apache.poi.a.s prop = (org.apache.poi.a.s) item;
                if(prop.aHn() == id)
                    return prop;
            }
        }
        return null;
    }

    /**
     * Gets or creates the frame for the key, then records oldValue under type in that frame.
     */
    private void a(int slideIndex, int anim, int type, Object oldValue, SparseArray<aq> frames)  {
        int key = eA(slideIndex, anim);
        aq frame = frames.get(key);
        if(frame == null) {
            frame = new aq();
            frames.put(key, frame);
        }
        frame.setAttribute(type, oldValue);
    }

    /**
     * Removes at most one entry, the first whose aHm equals id. Lookup and sorting compare aHn
     * instead.
     */
    private void a(List props, short id, int value) {
        org.apache.poi.a.s item;
        Iterator it = props.iterator();
        while(it.hasNext()) {
            item = (org.apache.poi.a.s) it.next();
            if(item.aHm() == id) {
                it.remove();
                break;
            }
        }
        // A value of -1 only deletes. For example, c(id, -1) drops the override so that Z(id)
        // reaches the parent again.
        if(value != -1) {
            item = new org.apache.poi.a.aa(id, value);
            props.add(item);
            F(props);
        }
    }

    private j aKh() {
        return eit;
    }

    private ap aKi() {
        ap animator = null;
        // An animator exists only when the parent is an at. Otherwise a(ctx) and b(ctx) return
        // null.
        if (aKh() instanceof at) {
            at shape = (at) aKh();
            // Built once with scale 1.0f and reused on every later call, including after aIG.
            if (eis.eiN == null) {
                eis.eiN = new ap(shape, shape.Vy().aJX(), 1.0f);
            }
            animator = eis.eiN;
        }
        return animator;
    }

    /**
     * Empties each frame but keeps its entry, so after a reset ev still returns the now-empty
     * frame.
     */
    private void aKj() {
        if (eiB != null) {
            for(int i = 0; i < eiB.size(); i++)
                eiB.valueAt(i).clear();
        }
    }

    /**
     * Equal to slideIndex * 16383 + anim, so keys are distinct while anim stays in 0..16382.
     * Example: slide 2, anim 5 gives 32768 + 5 - 2 = 32771.
     */
    public static int eA(int slideIndex, int anim) {
        return slideIndex * 16384 + anim - slideIndex;
    }

    @Override
    public Object T(int slideIndex, int anim, int type) {
        aq frame = ev(slideIndex, anim);
        // If the key has no frame, the parent is cast to k and asked. If a frame exists but lacks
        // this type, its own result is returned with no fallback.
        return frame == null ?
                ((k)aKh()).T(slideIndex, anim, type)
                : frame.getAttribute(type);
    }

    @Override
    public org.apache.poi.a.s Z(final short id) {
        org.apache.poi.a.s p = a(eiu, id);
        return p == null ? aKh().Z(id) : p;
    }

    @Override
    public RectF a(AbstractBehaviorNode.ShapeInfo si, at shape, boolean clip) {
        // Reuses eA with the start and end letters as the pair.
        int key = eA(si.startLetter, si.endLetter);
        int shapeid = shape.aHs();
        a pk = new a(key, shapeid, clip);
        // The map is created even on a read, so a lookup before any store just returns null.
        if (eir == null) {
            eir = new HashMap<a, RectF>();
        }
        return eir.get(pk);
    }

    @Override
    public Layout a(AnimationContext ctx) {
        // The layout is computed once and then served from eis.eiM, so later changes to the
        // shape's bounds do not rebuild it.
        Layout layout = null;
        if (eis.eiM != null)
            layout = eis.eiM;
        else {
            ap animator = aKi();
            if (animator != null) {
                at shape = (at) aKh();
                RectF bounds = shape.aLt();
                // A value of 2 from aLm turns wrapping off. Any other value wraps.
                boolean textWrap = shape.aLm() != 2;
                // eis.eiN is the same animator that aKi just returned.
                eis.eiM = eis.eiN.a(bounds, textWrap, ctx, null);
                layout = eis.eiM;
            }
        }
        return layout;

    }

    @Override
    public void a(AbstractBehaviorNode.ShapeInfo si, at shape, boolean clip, RectF rect) {
        int key = eA(si.startLetter, si.endLetter);
        int shapeid = shape.aHs();
        a pk = new a(key, shapeid, clip);
        if (eir == null) {
            eir = new HashMap<a, RectF>();
        }
        eir.put(pk, rect);
    }

    @Override
    public void a(Float scale) {
        eiE = scale;
    }

    @Override
    public RectF aIA() {
        // Hands out a copy of eiy, whereas aIB returns eiz itself.
        return eiy == null ? aKh().aIA() : new RectF(eiy);
    }

    @Override
    public RectF aIB() {
        return eiz == null ? aKh().aIB() : eiz;
    }

    @Override
    public boolean aIC() {
        // True from the first aID call until nf discards the clip path.
        return eis.eiL != null;
    }

    @Override
    public ClipPath aID() {
        if (eis.eiL == null)
            eis.eiL = new ClipPath();
        return eis.eiL;
    }

    @Override
    public boolean aIE() {
        return bnz != null;
    }

    @Override
    public RectF aIF() {
        return cpq;
    }

    @Override
    public void aIG() {
        if (eiu != null)
            eiu.clear();
        if (eiv != null)
            eiv.clear();
        eiw = -1;
        eix = org.apache.poi.hslf.d.b.UNSET;
        eiD = false;
        eiy = null;
        eiz = null;
        eiA = null;
        aKj();
        bnz = null;
        eiC = null;
        eiE = 1.0f;
        eiF = 1.0f;
        eiG = null;
        eiH = null;
        eiI = null;
        ap animator = aKi();
        // Also strips animation spans from the animator's aKL text, when that text exists.
        if (animator != null && animator.aKL() != null) {
            animator.aKL().removeAnimationSpans();
        }
    }

    @Override
    public Float aIH() {
        return eiE;
    }

    @Override
    public Float aII() {
        return eiF;
    }

    @Override
    public boolean aIJ() {
        return eiH != null;
    }

    @Override
    public boolean aIK() {
        return eiI != null;
    }

    @Override
    public Float aIL() {
        // Returns 0 when unset. Use aIJ to tell an unset value from a real 0.
        return eiH == null ? 0.0f : eiH;
    }

    @Override
    public Float aIM() {
        return eiI == null ? 0.0f : eiI;
    }

    @Override
    public ArgbColor aIN() {
        return eiG;
    }

    @Override
    public int getShapeFlags() {
        return eiw != -1 ? eiw : aKh().getShapeFlags();
    }

    @Override
    public boolean aIz() {
        // isSet tells whether eix holds a value; UNSET is the state restored on reset.
        return eix.isSet() ? eix.isTrue() : aKh().aIz();
    }

    @Override
    public org.apache.poi.a.s aa(final short id) {
        org.apache.poi.a.s p = a(eiv, id);
        return p == null ? aKh().aa(id) : p;
    }

    @Override
    public ScaledSpannableBuilder b(AnimationContext ctx) {
        ap animator = aKi();
        return animator == null ? null : animator.b(ctx);
    }

    @Override
    public void b(int slideIndex, int anim, int type, Object oldValue) {
        if (eiB == null) {
            eiB = new SparseArray<aq>();
        }
        a(slideIndex, anim, type, oldValue, eiB);
    }

    @Override
    public void b(Float scale) {
        eiF = scale;
    }

    @Override
    public void c(Float value) {
        eiH = value;
    }

    @Override
    public void c(boolean val, int slideIndex, int anim) {
        // Records only the first value. If T already finds a value for type 14 in this frame or
        // the parent, nothing is stored. That value must be a Boolean or the cast fails.
        Boolean b = (Boolean) T(slideIndex, anim, 14);
        if (b == null) {
            b(slideIndex, anim, 14, val);
        }
    }

    @Override
    public void c(final short id, final int value) {
        if (eiu == null)
            eiu = new ArrayList<org.apache.poi.a.s>();
        a(eiu, id, value);
    }

    @Override
    public void ch(boolean enabled) {
        // Takes effect once after construction or after aIG. Later calls are ignored until aIG
        // clears eiD.
        if (!eiD) {
            eiD = true;
            eO(enabled);
        }
    }

    /**
     * Lazily created objects. nf and aIG do not reset the animator or the layout.
     */
    private static class b {
        public ap eiN = null;
        public ClipPath eiL;
        public Layout eiM;
    }

    @Override
    public void d(Float value) {
        eiI = value;
    }

    @Override
    public void eO(boolean value) {
        this.eix = org.apache.poi.hslf.d.b.fy(value);
    }

    @Override
    public aq ev(int slideIndex, int anim) {
        aq result;
        // Gives null both when no store exists yet and when the key has no frame.
        if (eiB == null)
            result = null;
        else {
            int key = eA(slideIndex, anim);
            result = eiB.get(key);
        }
        return result;
    }

    @Override
    public void g(ArgbColor fillColor) {
        this.eiG = fillColor;
    }

    @Override
    public float getAlpha() {
        // Returns 0 when unset. hasAlpha tells the two cases apart.
        return eiC == null ? 0.0f : eiC;
    }

    @Override
    public Matrix getMatrix() {
        // Calling getMatrix creates the matrix, which makes aIE return true from then on.
        if (bnz == null) {
            bnz = new Matrix();
        }
        return bnz;
    }

    @Override
    public boolean hasAlpha() {
        return eiC != null;
    }

    @Override
    public void nf() {
        // After this, aIC returns false and the next aID call builds a fresh ClipPath.
        eis.eiL = null;
    }

    @Override
    public void setAlpha(float f) {
        this.eiC = f;
    }

    @Override
    public void w(RectF bounds) {
        this.eiy = bounds;
    }

    @Override
    public void x(RectF bounds) {
        this.eiz = bounds;
    }

    /**
     * Cache key compared on all three fields. eir relies on equals and hashCode agreeing.
     */
    private static class a {
        private int eiK;
        private int _shapeId;
        private boolean dPd;

        public a(int groupKey, int shapeId, boolean animated) {
            this.eiK = groupKey;
            this._shapeId = shapeId;
            this.dPd = animated;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = true;
            if (this != obj) {
                result = false;
                if (obj != null && getClass() == obj.getClass()) {
                    a other = (a) obj;
                    result = dPd == other.dPd &&
                             eiK == other.eiK &&
                             _shapeId == other._shapeId;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Booleans map to 1231 or 1237, the same values Boolean.hashCode uses. For example,
            // (true, 7, 3) gives 31 * (31 * 1262 + 7) + 3 = 1213012.
            return ((31 * (31 * (31 + (dPd ? 1231 : 1237)) + eiK)) + _shapeId);
        }
    }
}
