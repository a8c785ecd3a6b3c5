/*
 * Lays out a row of math elements side by side on one shared baseline. measureContent measures
 * every child first, then sums their widths and takes the largest ascent, descent and extents.
 * drawContent places each child at x plus the running total of the earlier widths, so it needs
 * measure to have run. An empty container is measured and drawn as a TextRun of its own size,
 * created on demand. addElement drops that placeholder and records whether every added child is a
 * TextRun, and size steps on the container pass down to each child.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;
import java.util.Iterator;

public class HorizontalMathContainer extends MathElement {
    private static final long serialVersionUID = 8878708838138140490L;
    /**
     * True when assertions are off for this class, so the AssertionError branches below throw only
     * when assertions are on.
     */
    static final boolean assertionsDisabled = (!HorizontalMathContainer.class.desiredAssertionStatus());
    /**
     * Starts true and is ANDed with each added element's type, so it stays true only while every
     * element passed to addElement is a TextRun; elements installed through setElements do not
     * change it.
     */
    protected transient boolean textOnly = true;
    /**
     * Built on the first measure of an empty container and cleared by addElement, so a container
     * that later becomes empty again gets a placeholder with its current size.
     */
    protected transient MathElement placeholderRun = null;
    /**
     * Makes sure the ARG_SIZE step is applied once, because increaseSize and decreaseSize change
     * _size for good and measure may run many times.
     */
    private transient boolean argSizeApplied = false;

    public HorizontalMathContainer() {
        this._elements = new ArrayList();
    }

    @Override
    protected void measureContent(DocumentModel model, DrawingCanvas canvas) {
        this.bottomExtent = 0;
        this.topExtent = 0;
        this.ascent = 0;
        this.descent = 0;
        this._width = 0;
        // ARG_SIZE values from -2 to 2 map to that many size steps; for example -2 calls
        // decreaseSize twice, shrinking this container and every child. Any other value throws
        // when assertions are on and is otherwise ignored.
        IntProperty scrProp = (IntProperty) getProperty(MathProperties.ARG_SIZE);
        int scr = 0;
        if (scrProp != null && !this.argSizeApplied) {
            scr = scrProp.getValue();
            this.argSizeApplied = true;
        }
        switch (scr) {
            case 0:
                break;
            case -2:
                decreaseSize();
                decreaseSize();
                break;
            case -1:
                decreaseSize();
                break;
            case 1:
                increaseSize();
                break;
            case 2:
                increaseSize();
                increaseSize();
                break;
            default:
                if (!assertionsDisabled) {
                    throw new AssertionError();
                }
                break;
        }
        // Every child is measured before any is read, because the totals below need the final
        // child sizes.
        Iterator<MathElement> iterator = iterator();
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                iterator.next().measure(model, canvas);
            }
            iterator = iterator();
            while (iterator.hasNext()) {
                MathElement element = iterator.next();
                // Example: children 10 and 15 wide with ascents 8 and 12 give a width of 25 and an
                // ascent of 12.
                this._width += element.getWidth();
                this.ascent = Math.max(element.getAscent(), this.ascent);
                this.descent = Math.max(element.getDescent(), this.descent);
                this.topExtent = Math.max(element.getTopExtent(), this.topExtent);
                this.bottomExtent = Math.max(element.getBottomExtent(), this.bottomExtent);
            }
            return;
        } else {
            // An empty container is measured as an empty text run of the same size
            if (this.placeholderRun == null) {
                this.placeholderRun = new TextRun();
                // The placeholder takes the container's size when it is created. increaseSize and
                // decreaseSize walk only _elements, so later size steps do not reach it.
                this.placeholderRun.setSize(this._size);
            }
            this.placeholderRun.measure(model, canvas);
            this._width = this.placeholderRun.getWidth();
            this.ascent = this.placeholderRun.getAscent();
            this.descent = this.placeholderRun.getDescent();
            this.topExtent = this.placeholderRun.getTopExtent();
            this.bottomExtent = this.placeholderRun.getBottomExtent();
        }
    }

    @Override
    protected void drawContent(DocumentModel model, DrawingCanvas canvas, float x, float y) {
        Iterator<MathElement> iterator = iterator();
        if (iterator.hasNext()) {
            // Int running x offset: each child starts where the sum of the widths before it ends.
            int width = 0;
            while (iterator.hasNext()) {
                MathElement element = iterator.next();
                element.draw(model, canvas, ((float) width) + x, y);
                width += element.getWidth();
            }
            return;
        }
        // Holds only if measure ran while the container was empty, because that is where the
        // placeholder is created.
        assert this.placeholderRun != null;
        this.placeholderRun.draw(model, canvas, x, y);
    }

    public void addElement(MathElement element) {
        this.placeholderRun = null;
        this.textOnly &= element instanceof TextRun;
        this._elements.add(element);
    }

    @Override
    public void increaseSize() {
        super.increaseSize();
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            ((MathElement) iterator.next()).increaseSize();
        }
    }

    @Override
    public void decreaseSize() {
        super.decreaseSize();
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            ((MathElement) iterator.next()).decreaseSize();
        }
    }

    public boolean isTextOnly() {
        return this.textOnly;
    }

    public boolean isEmpty() {
        return !iterator().hasNext();
    }

    public Iterator<MathElement> iterator() {
        return this._elements.iterator();
    }

    @Override
    public void setElements(ArrayList<MathElement> elements) {
        // Replaces the list as given and leaves textOnly and placeholderRun as they were.
        this._elements = elements;
    }
}
