/*
 * Lays out a base expression with a smaller limit expression stacked above it (when limUp is true)
 * or below it, both centered in one shared width. Measuring runs in a fixed order: non-empty
 * children first, then this element's span properties are applied to the canvas, then empty
 * children, so only empty placeholders are measured with that styling. The font is then scaled to
 * this element's size level to derive the spacing used for the width and the vertical gap.
 * drawContent reuses the extents and _spaceBetween stored by the last measure, so measure has to
 * run first.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.SpanPropertyUtils;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.ArrayList;

public class Lim extends MathElement {

	private static final long serialVersionUID = -2219790806755098872L;

	/**
	 * True places the limit above the base; false places it below.
	 */
	protected boolean _limUp;

	protected transient HorizontalMathContainer baseContainer;

	protected transient HorizontalMathContainer limitContainer;

	/**
	 * Spacing unit taken from the scaled font in measureContent; horizontal padding is twice this
	 * and the vertical gap between base and limit is four times this.
	 */
	protected transient int _spaceBetween;

	public Lim(boolean limUp, HorizontalMathContainer baseContainer,
			HorizontalMathContainer limitContainer) {
		super();

		_limUp = limUp;

		// A null argument is replaced by a new empty container, so measuring and drawing can call
		// both containers without null checks.
		if (baseContainer != null)
			this.baseContainer = baseContainer;
		else
			this.baseContainer = new HorizontalMathContainer();

		if (limitContainer != null)
			this.limitContainer = limitContainer;
		else
			this.limitContainer = new HorizontalMathContainer();

		// the limit is drawn one size level smaller than the base
		this.limitContainer.decrementSize();

		// Children are stored limit first, base second; setChildren reads them back in this same
		// order.
		_elements = new ArrayList<MathElement>(2);
		_elements.add(this.limitContainer);
		_elements.add(this.baseContainer);
	}

	@Override
	protected void measureContent(DocumentModel sourceDocument,
			PageCanvas canvas) {
		upperExtent = 0;
		lowerExtent = 0;
		ascent = 0;
		descent = 0;
		_width = 0;

		if (!baseContainer.isEmpty())
			baseContainer.measure(sourceDocument, canvas);
		if (!limitContainer.isEmpty())
			limitContainer.measure(sourceDocument, canvas);

		/*
		 * The span properties are applied only after the non-empty containers
		 * have been measured.
		 */
		applySpanProperties(sourceDocument, canvas);

		/*
		 * Empty containers are measured with the span properties applied.
		 */
		if (baseContainer.isEmpty())
			baseContainer.measure(sourceDocument, canvas);
		if (limitContainer.isEmpty())
			limitContainer.measure(sourceDocument, canvas);

		/*
		 * Scale the font size to this element's size level.
		 */
		float fontSize = canvas.getTextPaint().getFontSize();
		fontSize = TextRun.getScaledFontSize(_size, fontSize);
		canvas.getTextPaint().setFontSize(fontSize);

		_spaceBetween = TextRun.getSpacing(canvas);

		// Example: base width 40, limit width 30 and spacing 2 give 40 + 2 * 2 = 44.
		_width = Math.max(baseContainer.getWidth(), limitContainer.getWidth())
				+ 2 * _spaceBetween;

		// Example with the limit above: base upper extent 10, spacing 2, limit lower extent 3 and
		// limit ascent 8 give ascent 10 + 8 + 3 + 8 = 29; drawContent puts the limit baseline 10 +
		// 8 + 3 = 21 above the base baseline, which matches.
		if (_limUp) {
			// extra space between base and limit
			ascent = baseContainer.getUpperExtent() + (4 * _spaceBetween)
					+ limitContainer.getLowerExtent()
					+ limitContainer.getAscent();
			upperExtent = baseContainer.getUpperExtent() + (4 * _spaceBetween)
					+ limitContainer.getLowerExtent()
					+ limitContainer.getUpperExtent();
			descent = baseContainer.getDescent();
			lowerExtent = baseContainer.getLowerExtent();
		} else {
			ascent = baseContainer.getAscent();
			upperExtent = baseContainer.getUpperExtent();
			// extra space between base and limit
			descent = baseContainer.getLowerExtent()
					+ (4 * _spaceBetween)
					+ limitContainer.getUpperExtent()
					+ limitContainer.getDescent();
			lowerExtent = baseContainer.getLowerExtent()
					+ (4 * _spaceBetween)
					+ limitContainer.getUpperExtent()
					+ limitContainer.getLowerExtent();
		}
	}

	@Override
	protected void drawContent(DocumentModel sourceDocument,
			PageCanvas canvas, float x, float y) {
		// Both children are centered in _width: with width 44 a base of width 40 starts at x + 2
		// and a limit of width 30 at x + 7. The limit baseline is offset from the base baseline by
		// the base extent on that side, four spacings and the limit's own extent facing the base,
		// the same sums used for ascent or descent in measureContent.
		baseContainer.draw(sourceDocument, canvas, x + (_width / 2)
				- (baseContainer.getWidth() / 2), y);
		// extra space between base and limit
		if (_limUp)
			limitContainer.draw(sourceDocument, canvas, x + (_width / 2)
					- (limitContainer.getWidth() / 2),
					y
							- baseContainer.getUpperExtent()
							- (4 * _spaceBetween)
							- limitContainer.getLowerExtent());
		else
			limitContainer.draw(sourceDocument, canvas, x + (_width / 2)
					- (limitContainer.getWidth() / 2), y
					+ baseContainer.getLowerExtent()
					+ (4 * _spaceBetween)
					+ limitContainer.getUpperExtent());
	}

	/**
	 * Changes the canvas only when the span property exists and holds a non-empty set; otherwise
	 * the canvas is left as it is.
	 */
	private void applySpanProperties(DocumentModel sourceDocument,
			PageCanvas canvas) {
		ContainerProperty cp = (ContainerProperty) getProperty(MathProperties.spanProperties);
		if (cp != null) {
			SpanProperties spanProperties = (SpanProperties) cp.getProperties();

			if (spanProperties == null || spanProperties.isEmpty())
				return;

			SpanPropertyUtils.applySpanPropertiesNoDefault(sourceDocument,
					canvas, spanProperties);
		}
	}

	/**
	 * Size changes go to both children too, so the limit stays one level below the base unless the
	 * clamp at either end of the range stops one of them.
	 */
	@Override
	public void incrementSize() {
		super.incrementSize();

		baseContainer.incrementSize();
		limitContainer.incrementSize();
	}

	@Override
	public void decrementSize() {
		super.decrementSize();

		baseContainer.decrementSize();
		limitContainer.decrementSize();
	}

	/**
	 * Expects exactly two HorizontalMathContainer children, limit first and base second, as the
	 * constructor stores them; the checks are assertions only and do not run when assertions are
	 * disabled.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setChildren(ArrayList<MathElement> children) {
		_elements = (ArrayList) children;

		assert _elements.size() == 2;
		assert _elements.get(0) instanceof HorizontalMathContainer;
		assert _elements.get(1) instanceof HorizontalMathContainer;

		limitContainer = (HorizontalMathContainer) _elements.get(0);
		baseContainer = (HorizontalMathContainer) _elements.get(1);
	}
}
