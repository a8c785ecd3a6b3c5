/*
 * Lays out a limit-style construct: a limit container drawn on the baseline, with a body container
 * stacked above it when _limUp is set and below it otherwise, both centred horizontally. The
 * constructor puts empty containers in place of nulls, shrinks the body by one size step, and
 * stores body at index 0 and limit at index 1, the order setElements reads back. measureContent
 * measures the non-empty parts, applies the control span style, measures the empty parts, then
 * gets a spacing unit at the scaled font. The gap between the parts is four spacing units.
 * drawContent reuses _width and _spaceBetween, so measure has to come first.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class Lim extends MathElement {
    private static final long serialVersionUID = -2219790806755098872L;
    static final boolean assertionsDisabled = (!Lim.class.desiredAssertionStatus());
    /**
     * Spacing unit from TextRun.getSpacing at this element's scaled font size. The vertical gap
     * between the two parts is four of these and the horizontal padding is two.
     */
    protected transient int _spaceBetween;
    protected boolean _limUp;
    protected transient HorizontalMathContainer limitContainer;
    protected transient HorizontalMathContainer bodyContainer;

    public Lim(boolean limUp, HorizontalMathContainer limitContainer, HorizontalMathContainer bodyContainer) {
        this._limUp = limUp;
        if (limitContainer != null) {
            this.limitContainer = limitContainer;
        } else {
            this.limitContainer = new HorizontalMathContainer();
        }
        if (bodyContainer != null) {
            this.bodyContainer = bodyContainer;
        } else {
            this.bodyContainer = new HorizontalMathContainer();
        }
        // The body is one step smaller than given; decreaseSize stops at -2, so a body already at
        // -2 stays there.
        this.bodyContainer.decreaseSize();
        this._elements = new ArrayList(2);
        this._elements.add(this.bodyContainer);
        this._elements.add(this.limitContainer);
    }

    private void applySpanStyle(DocumentModel model, DrawingCanvas canvas) {
        ContainerProperty containerProp = (ContainerProperty) getProperty(MathProperties.CONTROL_PROPERTIES);
        if (containerProp != null) {
            SpanProperties style = (SpanProperties) containerProp.getProperties();
            if (style != null && !style.isEmpty()) {
                NumberingRenderer.applySpanProperties(model, canvas, style);
            }
        }
    }

    @Override
    protected void measureContent(DocumentModel model, DrawingCanvas canvas) {
        this.bottomExtent = 0;
        this.topExtent = 0;
        this.ascent = 0;
        this.descent = 0;
        this._width = 0;
        if (!this.limitContainer.isEmpty()) {
            this.limitContainer.measure(model, canvas);
        }
        if (!this.bodyContainer.isEmpty()) {
            this.bodyContainer.measure(model, canvas);
        }
        // Empty containers are measured after the control style is applied
        applySpanStyle(model, canvas);
        if (this.limitContainer.isEmpty()) {
            this.limitContainer.measure(model, canvas);
        }
        if (this.bodyContainer.isEmpty()) {
            this.bodyContainer.measure(model, canvas);
        }
        // The canvas font is set to this element's scaled size before the spacing is read; this
        // happens inside the save and restore that MathElement.measure wraps around
        // measureContent.
        float defaultSize = canvas.getTextPaintStore().getTextSize();
        canvas.getTextPaintStore().setTextSize(TextRun.scaleFontSize(this._size, defaultSize));
        this._spaceBetween = TextRun.getSpacing(canvas);
        // Example: a limit 40 wide, a body 30 wide and a spacing of 2 give a width of 40 + 4 = 44.
        this._width = Math.max(this.limitContainer.getWidth(), this.bodyContainer.getWidth()) + (this._spaceBetween * 2);
        if (this._limUp) {
            // Above the baseline come the limit's top extent, the gap and the body's full lower
            // part, then the body's ascent. Example: limit top extent 10, spacing 2, body bottom
            // extent 3, body ascent 7 gives 10 + 8 + 3 + 7 = 28.
            this.ascent = ((this.limitContainer.getTopExtent() + (this._spaceBetween * 4)) + this.bodyContainer.getBottomExtent()) + this.bodyContainer.getAscent();
            this.topExtent = ((this.limitContainer.getTopExtent() + (this._spaceBetween * 4)) + this.bodyContainer.getBottomExtent()) + this.bodyContainer.getTopExtent();
            this.descent = this.limitContainer.getDescent();
            this.bottomExtent = this.limitContainer.getBottomExtent();
            return;
        }
        // Below case: the limit sets the upper metrics, and the body hangs under the limit's
        // bottom extent after the same four-unit gap.
        this.ascent = this.limitContainer.getAscent();
        this.topExtent = this.limitContainer.getTopExtent();
        this.descent = ((this.limitContainer.getBottomExtent() + (this._spaceBetween * 4)) + this.bodyContainer.getTopExtent()) + this.bodyContainer.getDescent();
        this.bottomExtent = ((this.limitContainer.getBottomExtent() + (this._spaceBetween * 4)) + this.bodyContainer.getTopExtent()) + this.bodyContainer.getBottomExtent();
    }

    @Override
    protected void drawContent(DocumentModel model, DrawingCanvas canvas, float x, float y) {
        // Centring uses integer halves: x + _width / 2 - childWidth / 2. Example: _width 44 and
        // limit width 40 give x + 22 - 20 = x + 2.
        this.limitContainer.draw(model, canvas, (x + ((float) (this._width / 2))) - ((float) (this.limitContainer.getWidth() / 2)), y);
        if (this._limUp) {
            // The body's baseline is raised by the limit's top extent, the gap and the body's
            // bottom extent, so the body's lowest point sits one gap above the top of the limit.
            this.bodyContainer.draw(model, canvas, (x + ((float) (this._width / 2))) - ((float) (this.bodyContainer.getWidth() / 2)), y - this.limitContainer.getTopExtent() - this._spaceBetween * 4 - this.bodyContainer.getBottomExtent());
            return;
        }
        // This mirrors the upward case: the body's baseline drops by the limit's bottom extent,
        // the gap and the body's top extent.
        this.bodyContainer.draw(model, canvas, (x + ((float) (this._width / 2))) - ((float) (this.bodyContainer.getWidth() / 2)), this.limitContainer.getBottomExtent() + this._spaceBetween * 4 + y + this.bodyContainer.getTopExtent());
    }

    @Override
    public void increaseSize() {
        super.increaseSize();
        this.limitContainer.increaseSize();
        this.bodyContainer.increaseSize();
    }

    @Override
    public void decreaseSize() {
        super.decreaseSize();
        this.limitContainer.decreaseSize();
        this.bodyContainer.decreaseSize();
    }

    @Override
    public void setElements(ArrayList<MathElement> elements) {
        this._elements = elements;
        // Expects exactly two HorizontalMathContainer elements, body first and limit second. With
        // assertions off the checks are skipped, so a wrong type fails at the cast instead.
        if (assertionsDisabled || this._elements.size() == 2) {
            if (assertionsDisabled || (this._elements.get(0) instanceof HorizontalMathContainer)) {
                if (assertionsDisabled || (this._elements.get(1) instanceof HorizontalMathContainer)) {
                    this.bodyContainer = (HorizontalMathContainer) this._elements.get(0);
                    this.limitContainer = (HorizontalMathContainer) this._elements.get(1);
                    return;
                }
                throw new AssertionError();
            }
            throw new AssertionError();
        }
        throw new AssertionError();
    }
}
