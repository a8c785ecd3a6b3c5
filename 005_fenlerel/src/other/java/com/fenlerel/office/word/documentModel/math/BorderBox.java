/*
 * Draws a rectangular frame around one horizontal math container, with optional strike lines
 * through it. Measuring pads the container by three line thicknesses on each side and one more
 * thickness for ascent and descent. Drawing centres the container and then strokes each edge and
 * strike line, using the thickness found while measuring. Boolean math properties choose which
 * lines appear. Measurement must run before drawing, because drawing reads the extents and
 * `_spaceBetween` that measurement sets.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.SpanPropertyUtils;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.ArrayList;

public class BorderBox extends MathElement
{
	/**
	 * True when assertions are disabled for this class, so the child checks in setChildren run
	 * only when assertions are enabled.
	 */
	static final boolean assertionsDisabled = !BorderBox.class
			.desiredAssertionStatus();
	private static final long serialVersionUID = 1210747327973258304L;

	/**
	 * The single child, also held as the only entry of `_elements`; setChildren keeps the two in
	 * sync.
	 */
	protected transient HorizontalMathContainer _container;

	@Override
	protected void measureContent(DocumentModel dm, PageCanvas canvas)
	{
		// Reset so that stale metrics from an earlier layout never leak into this pass.
		lowerExtent = upperExtent = ascent = descent = _width = 0;

		// A non-empty container is measured before the container span properties go onto the
		// canvas. An empty one is measured after them, so its placeholder takes the container's
		// formatting.
		if (!_container.isEmpty())
			_container.measure(dm, canvas);

		// apply container span properties
		applyContainerSpanProperties(dm, canvas);

		// measure empty contents with the applied span properties
		if (_container.isEmpty())
			_container.measure(dm, canvas);

		// The layer's text size is set to this element's size before the line thickness is read
		// from the canvas.
		float pixelsPerUnit = canvas.getLayer().getPixelsPerUnit();
		canvas.getLayer().setTextSize(TextRun.computeTextSize(_size,
				pixelsPerUnit));

		// compute space
		_spaceBetween = TextRun.getLineThickness(canvas);
		// With container width 20, upper 10, lower 4 and a thickness of 2, this gives width 32,
		// upperExtent 16, ascent 18, lowerExtent 10 and descent 12.
		_width = _container.getWidth() + 6 * _spaceBetween;
		upperExtent = _container.getUpperExtent() + 3 * _spaceBetween;
		ascent = upperExtent + _spaceBetween;
		lowerExtent = _container.getLowerExtent() + 3 * _spaceBetween;
		descent = lowerExtent + _spaceBetween;
	}

	// width of space between container and extents
	protected transient int _spaceBetween;

	@Override
	protected void drawContent(DocumentModel dm, PageCanvas canvas, float x,
			float y)
	{
		// The container is centred horizontally: with width 32 and a container width of 20, it
		// starts at x+6.
		_container.draw(dm, canvas, x + _width / 2
				- _container.getWidth() / 2, y);

		// extents
		canvas.pen.setStrokeWidth(_spaceBetween);
		canvas.pen
				.setColor(canvas.getLayer().getColor());

		// get flags
		boolean top_hide = hasFlag(MathProperties.borderBoxHideTop);
		// A flag counts only if its property is a BooleanProperty set to true. Hide flags suppress
		// an edge, and strike flags add a line.
		boolean bottom_hide = hasFlag(MathProperties.borderBoxHideBottom);
		boolean left_hide = hasFlag(MathProperties.borderBoxHideLeft);
		boolean right_hide = hasFlag(MathProperties.borderBoxHideRight);
		boolean horizontal_center_hide = hasFlag(MathProperties.borderBoxStrikeHorizontal);
		boolean vertical_center_hide = hasFlag(MathProperties.borderBoxStrikeVertical);
		boolean diagonal_down_hide = hasFlag(MathProperties.borderBoxStrikeTopLeftToBottomRight);
		boolean diagonal_up_hide = hasFlag(MathProperties.borderBoxStrikeBottomLeftToTopRight);

		// draw
		if (!top_hide)
		{
			// The offset of half a thickness keeps the whole stroke inside the box: with
			// upperExtent 16 and thickness 2, the line sits at y-15.
			canvas.drawLine(x, y - upperExtent
					+ _spaceBetween / 2, x + _width, y - upperExtent
					+ _spaceBetween / 2, canvas.pen);
		}
		if (!bottom_hide)
		{
			canvas.drawLine(x, y + lowerExtent
					- _spaceBetween / 2, x + _width, y + lowerExtent
					- _spaceBetween / 2, canvas.pen);
		}
		// If the top or bottom edge is hidden, the side line stops at the container's own extent
		// instead of the outer box edge.
		if (!left_hide)
		{
			canvas.drawLine(
					x + _spaceBetween / 2,
					y
							- (top_hide ? _container.getUpperExtent()
									: upperExtent),
					x + _spaceBetween / 2,
					y
							+ (bottom_hide ? _container.getLowerExtent()
									: lowerExtent), canvas.pen);
		}
		if (!right_hide)
		{
			canvas
					.drawLine(
							x + _width - _spaceBetween / 2,
							y
									- (top_hide ? _container
											.getUpperExtent() : upperExtent),
							x + _width - _spaceBetween / 2,
							y
									+ (bottom_hide ? _container
											.getLowerExtent() : lowerExtent),
							canvas.pen);
		}
		if (horizontal_center_hide)
		{
			// Both ends resolve to the vertical middle of the box. With upper 16 and lower 10,
			// each is y-16+13 = y-3.
			canvas.drawLine(x, y - upperExtent + (upperExtent + lowerExtent) / 2, x + _width, y + lowerExtent - (upperExtent + lowerExtent) / 2,
					canvas.pen);
		}
		if (vertical_center_hide)
		{
			canvas
					.drawLine(
							x + _width / 2 - _spaceBetween / 2,
							y
									- (top_hide ? _container
											.getUpperExtent() : upperExtent),
							x + _width / 2 - _spaceBetween / 2,
							y
									+ (bottom_hide ? _container
											.getLowerExtent() : lowerExtent),
							canvas.pen);
		}
		if (diagonal_up_hide)
		{
			// Runs from bottom-left to top-right, inset by half a thickness at both ends.
			canvas
					.drawLine(
							x + _spaceBetween / 2,
							y
									+ (bottom_hide ? _container
											.getLowerExtent() : lowerExtent)
									- _spaceBetween / 2,
							x + _width - _spaceBetween / 2,
							y
									- (top_hide ? _container
											.getUpperExtent() : upperExtent)
									+ _spaceBetween / 2, canvas.pen);
		}
		if (diagonal_down_hide)
		{
			canvas
					.drawLine(
							x + _spaceBetween / 2,
							y
									- (top_hide ? _container
											.getUpperExtent() : upperExtent)
									+ _spaceBetween / 2,
							x + _width - _spaceBetween / 2,
							y
									+ (bottom_hide ? _container
											.getLowerExtent() : lowerExtent)
									- _spaceBetween / 2, canvas.pen);
		}
	}

	private void applyContainerSpanProperties(DocumentModel dm,
			PageCanvas canvas)
	{
		// get container properties
		ContainerProperty cpropContainer = (ContainerProperty) getProperty(MathProperties.containerSpanProperties);
		if (cpropContainer == null)
			return;

		// get span properties
		SpanProperties container_span_properties = (SpanProperties) cpropContainer
				.getProperties();
		if (container_span_properties == null)
			return;

		// if the container span properties are empty, do nothing
		if (container_span_properties.isEmpty())
			return;

		// apply container span properties
		SpanPropertyUtils.applySpanPropertiesNoDefault(dm, canvas,
				container_span_properties);
	}

	public BorderBox(HorizontalMathContainer container)
	{
		super();

		if (container != null)
			this._container = container;
		else
			this._container = new HorizontalMathContainer();

		// add elements
		_elements = new ArrayList<MathElement>(1);
		_elements.add(this._container);
	}

	@Override
	public void incrementSize()
	{
		super.incrementSize();
		_container.incrementSize();
	}

	@Override
	public void decrementSize()
	{
		super.decrementSize();
		_container.decrementSize();
	}

	/**
	 * Absent, non-boolean or false properties all yield false.
	 */
	private boolean hasFlag(int propId)
	{
		Property prop = getProperty(propId);
		return !(prop == null || !(prop instanceof BooleanProperty) || !((BooleanProperty) prop)
				.getValue());
	}

	@Override
	public void setChildren(ArrayList<MathElement> children)
	{
		_elements = children;
		// Requires exactly one child of type HorizontalMathContainer. With assertions off, a wrong
		// type fails at the cast and an empty list fails at get(0).
		if (!assertionsDisabled && _elements.size() != 1)
			throw new AssertionError();
		if (!assertionsDisabled
				&& !(_elements.get(0) instanceof HorizontalMathContainer))
			throw new AssertionError();

		// copy references and typecast
		this._container = (HorizontalMathContainer) _elements.get(0);
	}
}
