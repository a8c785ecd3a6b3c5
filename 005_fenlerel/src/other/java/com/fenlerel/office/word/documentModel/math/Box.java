/*
 * Wraps one horizontal math container and adds no visible decoration or padding. The box takes the
 * container's width, ascent, descent and extents as its own. Drawing hands the same origin
 * straight to the container. Before an empty container is measured, the container span properties
 * are applied to the canvas, so its placeholder reflects that formatting.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.SpanPropertyUtils;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.ArrayList;

public class Box extends MathElement
{
	static final boolean assertionsDisabled = !Box.class
			.desiredAssertionStatus();

	private static final long serialVersionUID = -5669801146611809387L;

	protected transient HorizontalMathContainer _container;

	@Override
	protected void measureContent(DocumentModel dm, PageCanvas canvas)
	{
		lowerExtent = upperExtent = ascent = descent = _width = 0;

		// A non-empty container is measured first. An empty one is measured only after the span
		// properties are applied, so its size depends on them.
		if (!_container.isEmpty())
			_container.measure(dm, canvas);

		// apply container span properties
		applyContainerSpanProperties(dm, canvas);

		// measure empty contents with the applied span properties
		if (_container.isEmpty())
			_container.measure(dm, canvas);

		// Restores this element's own text size on the layer after the container and the span
		// properties may have changed it.
		float pixelsPerUnit = canvas.getLayer().getPixelsPerUnit();
		canvas.getLayer().setTextSize(TextRun.computeTextSize(_size,
				pixelsPerUnit));

		// take the metrics of the contents
		_width = _container.getWidth();
		// Ascent and descent are copied instead of derived, so the box lines up exactly with its
		// contents.
		ascent = _container.getAscent();
		upperExtent = _container.getUpperExtent();
		descent = _container.getDescent();
		lowerExtent = _container.getLowerExtent();
	}

	@Override
	protected void drawContent(DocumentModel dm, PageCanvas canvas, float x,
			float y)
	{
		_container.draw(dm, canvas, x, y);
	}

	private void applyContainerSpanProperties(DocumentModel dm,
			PageCanvas canvas)
	{
		// get container properties
		ContainerProperty cpropContainer = (ContainerProperty) getProperty(MathProperties.containerSpanProperties);
		if (cpropContainer == null)
			return;

		// get span properties
		SpanProperties spanProps = (SpanProperties) cpropContainer
				.getProperties();
		if (spanProps == null)
			return;

		// if the container span properties are empty, do nothing
		if (spanProps.isEmpty())
			return;

		// apply container span properties
		SpanPropertyUtils.applySpanPropertiesNoDefault(dm, canvas, spanProps);
	}

	public Box(HorizontalMathContainer container)
	{
		super();

		// A null argument yields an empty container, so `_container` is never null after
		// construction.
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
		// Size changes are passed on to the container so its contents scale with the box.
		super.incrementSize();
		_container.incrementSize();
	}

	@Override
	public void decrementSize()
	{
		super.decrementSize();
		_container.decrementSize();
	}

	@Override
	public void setChildren(ArrayList<MathElement> children)
	{
		_elements = children;
		// Only enforced with assertions enabled. Otherwise a non-container child fails at the cast
		// below.
		if (!assertionsDisabled && _elements.size() != 1)
			throw new AssertionError();
		if (!assertionsDisabled
				&& !(_elements.get(0) instanceof HorizontalMathContainer))
			throw new AssertionError();

		// copy references and typecast
		this._container = (HorizontalMathContainer) _elements.get(0);
	}
}
