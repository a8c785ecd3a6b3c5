/*
 * Lays out and paints a math element that wraps one horizontal container in a frame of lines.
 * measureContent measures the container, applies an optional span style and the element's scaled
 * text size to the canvas, then widens the container's extents by multiples of a spacing unit.
 * drawContent relies on those stored extents and on _spaceBetween to centre the content and to
 * place each edge and strike line, and a boolean property switches each line on or off.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;

public class BorderBox extends MathElement
{
	private static final long serialVersionUID = 1210747327973258304L;

	/**
	 * Transient, so default Java serialization does not restore it; setElements rebinds it from
	 * the element list, which must hold this same object.
	 */
	protected transient HorizontalMathContainer	container;
	/**
	 * Spacing unit set during measuring and used as both the stroke width and the gap size, so
	 * drawContent gives correct results only after measureContent has run.
	 */
	protected transient int						_spaceBetween;

	/**
	 * A null container becomes an empty one, so container is never null after construction, and
	 * _elements holds just that one container.
	 */
	public BorderBox(HorizontalMathContainer container)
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

	/**
	 * Applies the span properties stored in the container property with id MATH_PROP_ID_4 to the
	 * canvas; nothing changes when that property is absent or its span properties are null or
	 * empty.
	 */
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

	/**
	 * True only when the property exists, is a BooleanProperty and holds true; a missing or
	 * differently typed property counts as false.
	 */
	private boolean isFlagSet(int type)
	{
		Property p = getProperty(type);
		return p != null && p instanceof BooleanProperty && ((BooleanProperty) p).getValue();
	}

	@Override
	protected void measureContent(DocumentModel document, DrawingCanvas canvas)
	{
		bottomExtent = 0;
		topExtent = 0;
		ascent = 0;
		descent = 0;
		_width = 0;

		// A non-empty container is measured before the style is applied, so its metrics come from
		// the canvas as it was on entry.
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


		// Read only after the text size has been set from _size.
		_spaceBetween = TextRun.getSpacing(canvas);

		// room for the border lines and the gaps around the content
		_width = container.getWidth() + _spaceBetween * 6;
		// Example with spacing 2 and a container 40 wide, top extent 10 and bottom extent 4: width
		// 40+12=52, topExtent 16, ascent 18, bottomExtent 10, descent 12; ascent and descent each
		// reach one unit past the extents.
		topExtent = container.getTopExtent() + _spaceBetween * 3;
		ascent = topExtent + _spaceBetween;
		bottomExtent = container.getBottomExtent() + _spaceBetween * 3;
		descent = bottomExtent + _spaceBetween;
	}

	@Override
	protected void drawContent(DocumentModel document, DrawingCanvas canvas, float x, float y)
	{
		// Centres the content: with width 52 and content 40 the offset is 6, three spacing units,
		// matching the gap on each side.
		container.draw(document, canvas, x + (_width / 2) - (container.getWidth() / 2), y);

		// The stroke is one spacing unit thick, and each edge line sits half a unit inside the box
		// so the stroke stays within the measured extents; _spaceBetween is an int, so the half
		// rounds down, e.g. 3 gives 1.
		canvas.paint.setStrokeWidth(_spaceBetween);
		canvas.paint.setColor(canvas.getTextPaintStore().getTextColor());

		boolean hideTop = isFlagSet(MathProperties.MATH_PROP_ID_19);
		boolean hideBottom = isFlagSet(MathProperties.MATH_PROP_ID_20);
		boolean hideLeft = isFlagSet(MathProperties.MATH_PROP_ID_21);
		boolean hideRight = isFlagSet(MathProperties.MATH_PROP_ID_22);

		boolean strikeHorizontal = isFlagSet(MathProperties.MATH_PROP_ID_23);
		boolean strikeVertical = isFlagSet(MathProperties.MATH_PROP_ID_24);
		boolean strikeDiagonalDown = isFlagSet(MathProperties.MATH_PROP_ID_26);
		boolean strikeDiagonalUp = isFlagSet(MathProperties.MATH_PROP_ID_25);

		if (!hideTop)
			canvas.drawLine(x, y - topExtent + _spaceBetween / 2, x + _width, y - topExtent + _spaceBetween / 2, canvas.paint);
		if (!hideBottom)
			canvas.drawLine(x, y + bottomExtent - _spaceBetween / 2, x + _width, y + bottomExtent - _spaceBetween / 2, canvas.paint);
		// When the top or bottom line is hidden, the side lines end at the container's own extent
		// instead of the box extent.
		if (!hideLeft)
			canvas.drawLine(x + _spaceBetween / 2, y - (hideTop ? container.getTopExtent() : topExtent), x + _spaceBetween / 2, y
					+ (hideBottom ? container.getBottomExtent() : bottomExtent), canvas.paint);
		if (!hideRight)
			canvas.drawLine(x + _width - _spaceBetween / 2, y - (hideTop ? container.getTopExtent() : topExtent), x + _width - _spaceBetween / 2, y
					+ (hideBottom ? container.getBottomExtent() : bottomExtent), canvas.paint);

		// Both ends sit midway between the top and bottom extents: with topExtent 16 and
		// bottomExtent 10 the line is at y - 16 + 13 = y - 3.
		if (strikeHorizontal)
			canvas.drawLine(x, y - topExtent + (topExtent + bottomExtent) / 2, x + _width, y + bottomExtent - (topExtent + bottomExtent) / 2, canvas.paint);
		if (strikeVertical)
			canvas.drawLine(x + _width / 2 - _spaceBetween / 2, y - (hideTop ? container.getTopExtent() : topExtent), x + _width / 2 - _spaceBetween / 2, y
					+ (hideBottom ? container.getBottomExtent() : bottomExtent), canvas.paint);
		// Runs from lower left to upper right, while the next one runs from upper left to lower
		// right; both are inset half a unit and shortened like the side lines when an edge is
		// hidden.
		if (strikeDiagonalUp)
			canvas.drawLine(x + _spaceBetween / 2, y + (hideBottom ? container.getBottomExtent() : bottomExtent) - _spaceBetween / 2,
					x + _width - _spaceBetween / 2, y - (hideTop ? container.getTopExtent() : topExtent) + _spaceBetween / 2, canvas.paint);

		if (strikeDiagonalDown)
			canvas.drawLine(x + _spaceBetween / 2, y - (hideTop ? container.getTopExtent() : topExtent) + _spaceBetween / 2, x + _width - _spaceBetween / 2, y
					+ (hideBottom ? container.getBottomExtent() : bottomExtent) - _spaceBetween / 2, canvas.paint);

	}

	@Override
	public void increaseSize()
	{
		// Size changes are passed on to the container too, so the content keeps stepping with the
		// frame.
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
		// Requires exactly one element, a HorizontalMathContainer; the asserts check this only
		// when assertions are enabled, and otherwise a wrong type fails at the cast.
		this._elements = elements;
		assert (_elements.size() == 1);
		assert (_elements.get(0) instanceof HorizontalMathContainer);
		container = (HorizontalMathContainer) _elements.get(0);
	}
}
