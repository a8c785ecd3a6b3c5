package org.apache.poi.hslf.b;

import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.exceptions.HSLFException;
import org.apache.poi.hslf.record.OutlineTextRefAtom;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordTypes;
import org.apache.poi.hslf.record.TextRulerAtom;
import org.apache.poi.hslf.record.av;

/**
 * A shape with text. The text records live in the shape's client text box (id -4083), or, in
 * files of older programs, in the slide list, which the text box then refers to by index. Text
 * properties such as margins, wrapping and anchoring are shape properties.
 */
public class at extends ah implements k {

    private static final short TEXT_BOX = -4083;

    /**
     * The text, read on first use.
     */
    protected ar ejF;
    private ao ejG;
    private int ejH = -1;
    private int ejI = -1;
    private int ejJ = -1;
    private int ejK = -1;
    private boolean ejL;
    private ap ejM;

    protected at(org.apache.poi.a.k container, w parent) {
        super(container, parent);
    }

    public at(w parent) {
        this(parent, parent != null);
    }

    public at(w parent, boolean isChild) {
        super(null, parent);
        this.ehW = eP(isChild);
    }

    /**
     * Sets up a text made for this shape; subclasses give it their defaults.
     */
    protected void a(ar text) {
    }

    private org.apache.poi.a.i aLi(boolean create) {
        org.apache.poi.a.w record = w.a(this.ehW, TEXT_BOX);
        if (record != null && !(record instanceof org.apache.poi.a.i)) {
            org.apache.poi.a.i box = new org.apache.poi.a.i();
            box.a(record.aGA(), 0, new org.apache.poi.a.a());
            this.ehW.a(TEXT_BOX, box);
            record = box;
        }
        if (record == null && create) {
            org.apache.poi.a.i box = new org.apache.poi.a.i();
            box.X(TEXT_BOX);
            box.W((short) 0x000F);
            this.ehW.b(box);
            record = box;
        }
        return (org.apache.poi.a.i) record;
    }

    /**
     * The text of the shape, or null when it has none.
     */
    public ar getTextRun() {
        if (this.ejF == null) {
            org.apache.poi.a.i box = aLi(false);
            if (box != null && box.aGQ().length > 0) {
                byte[] data = box.aGQ();
                Record[] records = Record.findChildRecords(data, 0, data.length);
                if (records.length > 0 && records[0] instanceof OutlineTextRefAtom && Vy() instanceof as) {
                    Record[] outline = ((as) Vy()).yL(((OutlineTextRefAtom) records[0]).getTextIndex());
                    if (outline != null) {
                        records = outline;
                    }
                }
                if (records.length > 0) {
                    this.ejF = new ar(records);
                    this.ejF.e(this);
                    this.ejF.g(Vy());
                }
            }
        }
        return this.ejF;
    }

    /**
     * Gives the shape a new empty text, with the shape's defaults when defaults is set.
     */
    public ar eY(boolean defaults) {
        ar text = new ar();
        text.g(Vy());
        this.ejF = text;
        text.e(this);
        if (defaults) {
            a(text);
        }
        aLf();
        return text;
    }

    /**
     * Writes the text records back into the text box. The painter laid out from the old text is
     * dropped, so the next draw shows the new text.
     */
    public void aLb() throws IOException {
        this.ejM = null;
        this.ejL = false;
        if (this.ejF != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Record record : this.ejF.aKP()) {
                record.writeOut(out);
            }
            aLi(true).O(out.toByteArray());
        }
    }

    void aLf() {
        try {
            aLb();
        } catch (IOException e) {
            throw new HSLFException(e);
        }
    }

    @Override
    public void aKs() {
        super.aKs();
        aLf();
    }

    @Override
    protected void f(af sheet) {
        if (this.ejF != null) {
            this.ejF.g(sheet);
        }
        sheet.c(this);
    }

    public String getText() {
        ar text = getTextRun();
        return text == null ? "" : text.getText();
    }

    public void setText(String text) {
        ar run = getTextRun();
        if (run == null) {
            run = eY(false);
        }
        run.setText(text);
    }

    /**
     * The placeholder atom of the shape, or null when it is no placeholder.
     */
    public av aLs() {
        Record record = yY(RecordTypes.OEPlaceholderAtom.typeID);
        return record instanceof av ? (av) record : null;
    }

    /**
     * The id of the shape.
     */
    public int aLg() {
        return sf();
    }

    /**
     * The shape property table.
     */
    public org.apache.poi.a.q aLe() {
        return (org.apache.poi.a.q) w.a(this.ehW, -4085);
    }

    public TextRulerAtom aLo() {
        ar text = getTextRun();
        Record ruler = text == null ? null : text.zj(RecordTypes.TextRulerAtom.typeID);
        return ruler instanceof TextRulerAtom ? (TextRulerAtom) ruler : null;
    }

    /**
     * The wrapping: 0 in the shape, 2 none.
     */
    public int aLm() {
        return e((short) 133, 0);
    }

    public void zm(int wrap) {
        d((short) 133, wrap);
    }

    /**
     * The text anchoring: 0 top, 1 middle, 2 bottom, 3 top centered, 4 middle centered, 5 bottom
     * centered.
     */
    public int getVerticalAlignment() {
        return e((short) 135, 0);
    }

    public void yP(int anchor) {
        d((short) 135, anchor);
    }

    /**
     * The alignment of the first paragraph: 0 left, 1 center, 2 right.
     */
    public int aJV() {
        ar text = getTextRun();
        return text == null ? 0 : text.aKR()[0].ahF();
    }

    public void yQ(int alignment) {
        ar text = getTextRun();
        if (text != null) {
            for (org.apache.poi.hslf.c.c run : text.aKR()) {
                run.oS(alignment);
            }
        }
    }

    /**
     * The text margins in points.
     */
    public float getInsetLeft() {
        return e((short) 129, 91440) / 12700f;
    }

    public float getInsetTop() {
        return e((short) 130, 45720) / 12700f;
    }

    public float getInsetRight() {
        return e((short) 131, 91440) / 12700f;
    }

    public float getInsetBottom() {
        return e((short) 132, 45720) / 12700f;
    }

    /**
     * Sets the text margins, in EMU.
     */
    public void zj(int left) {
        d((short) 129, left);
    }

    public void zl(int top) {
        d((short) 130, top);
    }

    public void zk(int right) {
        d((short) 131, right);
    }

    public void zi(int bottom) {
        d((short) 132, bottom);
    }

    /**
     * The box the text is laid out in: the bounds less the margins.
     */
    public RectF aLt() {
        RectF bounds = TK();
        bounds.left += getInsetLeft();
        bounds.top += getInsetTop();
        bounds.right -= getInsetRight();
        bounds.bottom -= getInsetBottom();
        return bounds;
    }

    /**
     * The font scale of the text made to fit (stored plus 10), or -1.
     */
    public int sq() {
        return this.ejH;
    }

    public void dH(int scale) {
        this.ejH = scale;
    }

    /**
     * The line spacing reduction of the text made to fit, or -1.
     */
    public int getSpacingStep() {
        return this.ejI;
    }

    public void dI(int step) {
        this.ejI = step;
    }

    /**
     * The start and end of the found text, or -1.
     */
    public int aKZ() {
        return this.ejJ;
    }

    public void zg(int start) {
        this.ejJ = start;
    }

    public int aLa() {
        return this.ejK;
    }

    public void zh(int end) {
        this.ejK = end;
    }

    /**
     * Reports a change of the characters start to end to the slide show.
     */
    public void eD(int start, int end) {
        if (Vy() != null && Vy().SE() != null) {
            Vy().SE().h(this, start, end);
        }
    }

    /**
     * True unless the shape is locked against text editing.
     */
    public boolean arT() {
        return !c((short) 125, false);
    }

    public ao aLu() {
        return this.ejG;
    }

    public void a(ao tracker) {
        this.ejG = tracker;
    }

    /**
     * The animation layer of the shape, made on first use.
     */
    public h aLh() {
        aJB();
        j layer = aJC();
        return layer instanceof h ? (h) layer : new ag(this);
    }

    /**
     * Marks the characters start to end as shown (or not yet shown) by a text animation.
     */
    public void c(boolean animated, int start, int end) {
        aLh().c(animated, start, end);
    }

    /**
     * True while the text is drawn from the animation layer's copy.
     */
    public boolean isSharedText() {
        return aJD();
    }

    public void setLayoutCached(boolean cached) {
        this.ejL = cached;
    }

    public boolean isLayoutCached() {
        return this.ejL;
    }

    @Override
    public Object T(int slideIndex, int anim, int type) {
        return null;
    }

    /**
     * Puts a hyperlink on the characters start to end.
     */
    public void a(g link, int start, int end) {
        ar text = getTextRun();
        if (text != null) {
            text.a(link, start, end);
        }
    }

    public void a(org.apache.poi.hslf.c.c run, org.apache.poi.hslf.record.ah bullet) {
        run.a(bullet);
    }

    @Override
    public void aJd() {
        this.ejM = null;
        this.ejL = false;
        super.aJd();
    }

    /**
     * Draws the shape, then its text. An export draws with a painter of its own: the screen's
     * keeps the text that it built, with an empty placeholder's hint, which a page does not show.
     */
    @Override
    public void a(ShapeRenderer renderer) {
        super.a(renderer);
        if (getTextRun() != null) {
            ap painter = this.ejM;
            if (painter == null || renderer.exportCanvas != null) {
                painter = new ap(this, Vy() == null ? 0 : Vy().aJX(), renderer.scale);
                this.ejM = renderer.exportCanvas == null ? painter : this.ejM;
            }
            painter.draw(renderer);
        }
    }
}
