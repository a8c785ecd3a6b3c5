/*
 * Lays out a base with a superscript, a subscript or both, chosen by _type: 0 superscript only, 1
 * subscript only, 2 both after the base, 3 both before the base. measureContent must run first. It
 * measures the children and stores the spacing, the two vertical offsets, the width and the
 * combined extents. drawContent places the children from those stored values. Each offset first
 * puts a script's baseline at the base's top or bottom extent and is then clamped to keep a
 * minimum gap from the base baseline.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class Script extends MathElement {
    private static final long serialVersionUID = -7428362332197408926L;

    protected transient HorizontalMathContainer base;

    protected transient HorizontalMathContainer superscript;

    protected transient HorizontalMathContainer subscript;

    /**
     * Italic flag of the canvas after the base style is applied; when set, the gap between the
     * base and one script is left out, because the italic width already includes the slope.
     */
    protected boolean _italic;

    /**
     * _subscritpYOffset is the negated distance from the base baseline down to the subscript's top
     * edge; _superscritpYOffset is the height of the superscript's bottom edge above the base
     * baseline.
     */
    protected int _subscritpYOffset;
    protected int _superscritpYOffset;
    /**
     * Spacing from TextRun.getSpacing under the script's style, never below 1; one unit is added
     * on each side of the whole element.
     */
    protected int _spaceBetween;

    protected int _type;

    /**
     * Null scripts stay null and are null-checked later; scripts that are given are shrunk one
     * size step.
     */
    public Script(int type, HorizontalMathContainer base, HorizontalMathContainer superscript, HorizontalMathContainer subscript) {
        if (base != null)
            this.base = base;
        else
            this.base = new HorizontalMathContainer();

        this.superscript = superscript;
        if (this.superscript != null)
            this.superscript.decreaseSize();

        this.subscript = subscript;
        if (this.subscript != null)
            this.subscript.decreaseSize();

        this._type = type;

        // Holds the base first, then the scripts the type uses; setElements expects the same
        // order. Any other type keeps only the base.
        this._elements = new ArrayList<MathElement>(3);
        this._elements.add(this.base);

        switch (this._type){
            case 0:
                this._elements.add(this.superscript);
                break;

            case 1:
                this._elements.add(this.subscript);
                break;

            case 2:
            case 3:
                this._elements.add( this.superscript);
                this._elements.add( this.subscript);
                break;
        }
    }

    /**
     * Applies span properties only when present and non-empty; unlike the text style, it does not
     * set bold, italic or size.
     */
    private void applyBaseStyle(DocumentModel documentModel, DrawingCanvas canvas) {
        ContainerProperty prop;

        prop = (ContainerProperty)this.getProperty(MathProperties.SPAN_PROPERTIES);
        if (prop != null) {
            SpanProperties props = (SpanProperties)prop.getProperties();
            if (props != null && !props.isEmpty())
                NumberingRenderer.applySpanProperties(documentModel, canvas, props);
        }

    }

    @Override
    protected void measureContent(DocumentModel documentModel, DrawingCanvas canvas) {

        this.bottomExtent = 0;
        this.topExtent = 0;
        this.ascent = 0;
        this.descent = 0;
        this._width = 0;

        int baseW_temp =0;
        int superW_temp =0;
        int subW_temp =0;

        //measure base, superscript and subscript
        if (!this.base.isEmpty()) {
            this.base.measure(documentModel, canvas);
            baseW_temp = this.base.getWidth();
        }

        // Non-empty children are measured before the base style is applied; empty ones are
        // measured after it, so their placeholders take the script's style.
        if (this.superscript != null) {
            if (!this.superscript.isEmpty())
                this.superscript.measure(documentModel, canvas);
            superW_temp = this.superscript.getWidth();
        }

        if (this.subscript != null){
             if (!this.subscript.isEmpty())
                 this.subscript.measure(documentModel, canvas);
                subW_temp = this.subscript.getWidth();
            }

        //applyBaseStyle
        applyBaseStyle(documentModel, canvas);

        //read the italic flag of the base style
        this._italic = canvas.getTextPaintStore().isItalic();
        //measure superscript and subscript applying the script style
        if (this.superscript != null && this.superscript.isEmpty()) {
            this.superscript.measure(documentModel, canvas);
            superW_temp = this.superscript.getWidth();
        }

        if (this.subscript != null && this.subscript.isEmpty()) {
            this.subscript.measure(documentModel, canvas);
            subW_temp = this.subscript.getWidth();
        }
        //measure the base applying the base style
        if (this.base.isEmpty()) {
            this.base.measure(documentModel, canvas);
            baseW_temp = this.base.getWidth();
        }
        // Read after the base style is applied, so the spacing scales with the script's font size.
        this._spaceBetween = TextRun.getSpacing(canvas);

        if (this._type == 0) {
            assert (this.superscript != null);
            // Base, gap and superscript, plus one spacing on each side; e.g. spacing 2, base 30,
            // superscript 12 gives 30 + 12 + 2 + 4 = 48.
            this._width = baseW_temp + superW_temp + _spaceBetween;
            this._width += _spaceBetween * 2;

            // The raw offset puts the superscript baseline at the base's top edge; the clamp keeps
            // its bottom at least a tenth of the base's top extent, rounded up, above the base
            // baseline. E.g. base top 3 and superscript bottom 5 give a raw -2, which becomes 1.
            this._superscritpYOffset = (this.base.getTopExtent() - this.superscript.getBottomExtent());
            if (this._superscritpYOffset < (int) (0.1f * this.base.getTopExtent() + 0.999))
                this._superscritpYOffset = (int) (0.1f * this.base.getTopExtent() + 0.999);

            // Ascent and top extent take the larger of the base and the raised superscript, whose
            // top lies its top extent plus bottom extent plus offset above the baseline.
            this.ascent = Math.max(this.base.getAscent(), this.superscript.getAscent() + this.superscript.getBottomExtent() + this._superscritpYOffset);
            this.topExtent = Math.max(this.base.getTopExtent(), this.superscript.getTopExtent() + this.superscript.getBottomExtent() + this._superscritpYOffset);

            this.descent = this.base.getDescent();
            this.bottomExtent = this.base.getBottomExtent();

        } else if (this._type == 1) {
            assert (this.subscript != null);
            // Without italic, the gap between the base and the subscript is added.
            this._width = baseW_temp + subW_temp;
            //If from baseW is an italic the last measured width character includes italic slope.
            if (!this._italic)
                this._width += _spaceBetween;
            this._width += _spaceBetween * 2;

            // The raw offset puts the subscript baseline at the base's bottom edge; the clamp
            // keeps the subscript's top at least a tenth of the base descent, rounded up, below
            // the base baseline. E.g. base bottom 5, subscript top 8, base descent 6: raw 3
            // becomes -1, so the subscript's top is 1 below the baseline and its baseline 9 below.
            this._subscritpYOffset = -(this.base.getBottomExtent() - this.subscript.getTopExtent());
            if (this._subscritpYOffset > -(int) (0.1f * this.base.getDescent() + 0.999))
                this._subscritpYOffset = -(int) (0.1f * this.base.getDescent() + 0.999);

            this.ascent = this.base.getAscent();
            this.topExtent = this.base.getTopExtent();

            // Descent and bottom extent cover the lowered subscript: its top extent plus its
            // descent or bottom extent, minus the negative offset; with the numbers above and a
            // subscript descent of 3 that is 8 + 3 + 1 = 12.
            this.descent = Math.max(this.base.getDescent(), this.subscript.getTopExtent() + this.subscript.getDescent() - this._subscritpYOffset);
            this.bottomExtent = Math.max(this.base.getBottomExtent(), this.subscript.getTopExtent() + this.subscript.getBottomExtent() - this._subscritpYOffset);

        } else if (this._type == 2) {
            assert (this.superscript != null);
            assert (this.subscript != null);
            // Both scripts start at the same x, so the width takes the wider one; only the
            // subscript drops its gap for italic.
            this._width = baseW_temp +
                            Math.max(
                                    superW_temp + _spaceBetween,
                                    !this._italic ? subW_temp + _spaceBetween : subW_temp);

            this._width += _spaceBetween * 2;

            this._superscritpYOffset =
                    this.base.getTopExtent()
                            - this.superscript.getBottomExtent();
            // Unlike type 0, the minimum superscript clearance here is based on the base ascent.
            if (this._superscritpYOffset < (int) (0.1f * this.base.getAscent() + 0.999))
                this._superscritpYOffset = (int) (0.1f * this.base.getAscent() + 0.999);

            this._subscritpYOffset = -(this.base.getBottomExtent() - this.subscript.getTopExtent());
            if (this._subscritpYOffset > -(int) (0.1f * this.base.getDescent() + 0.999))
                this._subscritpYOffset = -(int) (0.1f * this.base.getDescent() + 0.999);

            this.ascent = Math.max(this.base.getAscent(), this.superscript.getAscent() + this.superscript.getBottomExtent() + this._superscritpYOffset);
            this.topExtent = Math.max(this.base.getTopExtent(), this.superscript.getTopExtent() + this.superscript.getBottomExtent() + this._superscritpYOffset);

            this.descent = Math.max(this.base.getDescent(), this.subscript.getTopExtent() + this.subscript.getDescent() - this._subscritpYOffset);
            this.bottomExtent = Math.max(this.base.getBottomExtent(), this.subscript.getTopExtent() + this.subscript.getBottomExtent() - this._subscritpYOffset);

        } else {
            assert (this.superscript != null);
            assert (this.subscript != null);
            // Here the superscript drops its gap for italic while the subscript always keeps it.
            this._width = baseW_temp +
                    Math.max(
                            !this._italic ? superW_temp + _spaceBetween : superW_temp,
                            subW_temp + _spaceBetween);

            this._width += _spaceBetween * 2;

            this._superscritpYOffset =
                    this.base.getTopExtent()
                            - this.superscript.getBottomExtent();
            if (this._superscritpYOffset < (int) (0.1f * this.base.getAscent() + 0.999))
                this._superscritpYOffset = (int) (0.1f * this.base.getAscent() + 0.999);

            this._subscritpYOffset = -(this.base.getBottomExtent() - this.subscript.getTopExtent());
            if (this._subscritpYOffset > -(int) (0.1f * this.base.getDescent() + 0.999))
                this._subscritpYOffset = -(int) (0.1f * this.base.getDescent() + 0.999);

            this.ascent = Math.max(this.base.getAscent(), this.superscript.getAscent() + this.superscript.getBottomExtent() + this._superscritpYOffset);
            this.topExtent = Math.max(this.base.getTopExtent(), this.superscript.getTopExtent() + this.superscript.getBottomExtent() + this._superscritpYOffset);

            this.descent = Math.max(this.base.getDescent(), this.subscript.getTopExtent() + this.subscript.getDescent() - this._subscritpYOffset);
            this.bottomExtent = Math.max(this.base.getBottomExtent(), this.subscript.getTopExtent() + this.subscript.getBottomExtent() - this._subscritpYOffset);

        }

    }

    @Override
    protected void drawContent(DocumentModel documentModel, DrawingCanvas canvas, float x, float y) {
        // Leading spacing reserved in the width; all placements below are relative to the shifted
        // x.
        int nleft = _spaceBetween;
        x = x + nleft;

        if (this._type == 0) {
            this.base.draw(documentModel, canvas, x, y);
            // y minus the offset minus the bottom extent puts the superscript's bottom edge at the
            // offset height above the base baseline.
            this.superscript.draw(
                    documentModel,
                    canvas,
                    x + this.base.getWidth() + nleft,
                    y - this._superscritpYOffset - this.superscript.getBottomExtent());
        } else if (this._type == 1) {
            // The gap is added only when neither the measured style nor the canvas at draw time is
            // italic.
            int italicFix = canvas.getTextPaintStore().isItalic()?0: nleft;

            this.base.draw(documentModel, canvas, x, y);
            // y minus the negative offset plus the top extent places the subscript's top at the
            // distance set in measureContent.
            this.subscript.draw(
                    documentModel,
                    canvas,
                    x + this.base.getWidth() + (!this._italic ? italicFix : 0),
                    y - this._subscritpYOffset + this.subscript.getTopExtent());
        } else if (this._type == 2) {
            this.base.draw(documentModel, canvas, x, y);
            this.superscript.draw(documentModel,
                    canvas,
                    x + this.base.getWidth() + nleft,
                    y - this._superscritpYOffset - this.superscript.getBottomExtent());

            int italicFix = canvas.getTextPaintStore().isItalic()?0: nleft;
            this.subscript.draw(documentModel,
                    canvas,
                    x + this.base.getWidth() + (!this._italic ? italicFix : 0),
                    y - this._subscritpYOffset + this.subscript.getTopExtent());
        } else {

            // Pre-scripts are right-aligned against a shared border, and the base starts at it.
            // E.g. spacing 2, subscript 10, superscript 8, not italic: widths 12 and 10 and border
            // 12, so the subscript starts at x, the superscript at x + 2 and the base at x + 12.
            int subscriptW_temp = nleft + this.subscript.getWidth();
            int superscriptW_temp = this.superscript.getWidth();
            //If from baseW is an italic the last measured width character includes italic slope.
            //so we don't need to add the space between here.
            if (!this._italic)
                superscriptW_temp += nleft;
            int border = Math.max(subscriptW_temp, superscriptW_temp);

            this.subscript.draw(documentModel,
                    canvas,
                    x + border - subscriptW_temp,
                    y - this._subscritpYOffset + this.subscript.getTopExtent());
            this.superscript.draw(documentModel,
                    canvas,
                    x + border - superscriptW_temp,
                    y - this._superscritpYOffset - this.superscript.getBottomExtent());

            this.base.draw(documentModel,
                    canvas,
                    x + border,
                    y);

        }
    }

    /**
     * Null scripts are skipped; the scripts keep their one-step gap below the base.
     */
    @Override
    public void increaseSize() {
        super.increaseSize();
        this.base.increaseSize();
        if (this.subscript != null)
            this.subscript.increaseSize();
        if (this.superscript != null)
            this.superscript.increaseSize();
    }

    @Override
    public void decreaseSize() {
        super.decreaseSize();
        this.base.decreaseSize();
        if (this.subscript != null)
            this.subscript.decreaseSize();
        if (this.superscript != null)
            this.superscript.decreaseSize();
    }

    /**
     * _type must already be set, as the constructor does, since it decides which index becomes
     * which script; the asserts only run with assertions enabled.
     */
    @Override
    public void setElements(ArrayList<MathElement> elements) {
        this._elements = elements;
        assert(this._elements.size() >= 1);

        assert(this._elements.get(0) instanceof HorizontalMathContainer);
        this.base = (HorizontalMathContainer)this._elements.get(0);

        switch (this._type){
            case 0:
                assert(this._elements.size() == 2);
                assert(this._elements.get(1) instanceof HorizontalMathContainer);
                this.superscript = (HorizontalMathContainer)this._elements.get(1);
                break;
            case 1:
                assert(this._elements.size() == 2);
                assert(this._elements.get(1) instanceof HorizontalMathContainer);
                this.subscript = (HorizontalMathContainer)this._elements.get(1);
                break;
            case 2:
            case 3:
                assert(this._elements.size() == 3);
                assert(this._elements.get(1) instanceof HorizontalMathContainer);
                assert(this._elements.get(2) instanceof HorizontalMathContainer);
                this.superscript = (HorizontalMathContainer)this._elements.get(1);
                this.subscript = (HorizontalMathContainer)this._elements.get(2);
                break;
        }
    }
}
