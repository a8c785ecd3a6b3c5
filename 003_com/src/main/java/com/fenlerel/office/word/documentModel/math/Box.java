/*
 * Lays out and paints a math element that holds one horizontal container with no decoration of its
 * own. It measures the container in the same order as the bordered variant, applying an optional
 * span style and the scaled text size to the canvas. It then copies the container's width and
 * extents unchanged, so drawing just paints the container at the given origin.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class Box extends MathElement
{
	private static final long serialVersionUID = -5669801146611809387L;

	protected transient HorizontalMathContainer	container;

	/**
	 * A null container is replaced by an empty one, and _elements holds only that container, so
	 * the field and the list share one object.
	 */
	public Box(HorizontalMathContainer container)
	{
		super();
		if (container != null)
		{
			this.container = container;
		}
		else
		{
			this.container = new HorizontalMathContainer();
		}

		_elements = new ArrayList<MathElement>(1);
		_elements.add(this.container);
	}

	private void applyStyle(DocumentModel document, DrawingCanvas canvas)
	{
		ContainerProperty containerProp = (ContainerProperty) getProperty(MathProperties.MATH_PROP_ID_4);
		if (containerProp != null)
		{
			SpanProperties sp = (SpanProperties) containerProp.getProperties();
			if (sp != null && !sp.isEmpty())
				NumberingRenderer.applySpanProperties(document, canvas, sp);
		}
	}

	@Override
	protected void measureContent(DocumentModel document, DrawingCanvas canvas)
	{
		bottomExtent = 0;
		topExtent = 0;
		ascent = 0;
		descent = 0;
		_width = 0;

		if (!container.isEmpty())
		{
			container.measure(document, canvas);
		}

		applyStyle(document, canvas);

		// if it's empty after applying style we have to measure it.
		if (container.isEmpty())
		{
			container.measure(document, canvas);
		}

		float factor = canvas.getTextPaintStore().getTextSize();
		canvas.getTextPaintStore().setTextSize(TextRun.scaleFontSize(_size, factor));

		// Metrics are copied rather than padded, so this element takes exactly the space of its
		// content.
		_width = container.getWidth();
		ascent = container.getAscent();
		topExtent = container.getTopExtent();
		descent = container.getDescent();
		bottomExtent = container.getBottomExtent();
	}

	@Override
	protected void drawContent(DocumentModel document, DrawingCanvas canvas, float x, float y)
	{
		container.draw(document, canvas, x, y);
	}

	@Override
	public void increaseSize()
	{
		// Forwarded so the content's size follows this element's size.
		super.increaseSize();
		container.increaseSize();
	}

	@Override
	public void decreaseSize()
	{
		super.decreaseSize();
		container.decreaseSize();
	}

	@Override
	public void setElements(ArrayList<MathElement> elements)
	{
		// Expects a one-element list holding a HorizontalMathContainer; the transient container
		// field is rebound here from that list.
		this._elements = elements;
		assert (_elements.size() == 1);
		assert (_elements.get(0) instanceof HorizontalMathContainer);
		container = (HorizontalMathContainer) _elements.get(0);
	}
}
