/*
 * Base class for laid-out math nodes. measure and draw each run the subclass's measureContent or
 * drawContent between canvas.save and canvas.restore and catch any exception, so restore is
 * reached even on failure; a failed measure zeroes the metrics. Drawing is skipped until a measure
 * has completed. Layout metrics and the child list are transient, so after deserialization
 * children must be reattached with setChildren and the element measured again.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class MathElement implements LayoutElement, Serializable {

	private static final long serialVersionUID = -4849530656732545737L;

	protected HashMapElementProperties _properties;

	/**
	 * Size level used to scale fonts; incrementSize and decrementSize keep it between -2 and 2,
	 * while setSize stores any value unchecked.
	 */
	protected int _size = 0;

	/**
	 * Becomes true only when measureContent returns without throwing; draw checks it before
	 * calling drawContent.
	 */
	transient boolean measured;

	/**
	 * Child elements; each subclass gives their order and meaning in its setChildren.
	 */
	protected transient ArrayList<MathElement> _elements;

	protected transient int _width;

	protected transient int descent;

	protected transient int ascent;

	protected transient int upperExtent;

	protected transient int lowerExtent;

	public MathElement() {
		super();

		measured = false;
	}

	public void setProperties(HashMapElementProperties properties) {
		_properties = properties;
	}

	public HashMapElementProperties getProperties() {
		return _properties;
	}

	public Property getProperty(int primaryKey) {
		if (_properties == null)
			return null;

		return _properties.getPropertyIfSet(primaryKey);
	}

	@Override
	public void measure(DocumentModel sourceDocument, PageCanvas canvas) {
		canvas.save(2);
		try {
			measureContent(sourceDocument, canvas);
			measured = true;
		} catch (Exception e) {
			upperExtent = 0;
			lowerExtent = 0;
			descent = 0;
			ascent = 0;
			_width = 0;
			if (DebugFlags.DEBUG)
				e.printStackTrace();
			assert false;
		}
		canvas.restore();
	}

	@Override
	public void draw(DocumentModel sourceDocument,
			PageCanvas canvas, float x, float y) {
		canvas.save(2);
		try {
			if (measured)
				drawContent(sourceDocument, canvas, x, y);
		} catch (Exception e) {
			if (DebugFlags.DEBUG)
				e.printStackTrace();
			assert false;
		}
		canvas.restore();
	}

	protected abstract void measureContent(DocumentModel sourceDocument,
			PageCanvas canvas);

	protected abstract void drawContent(DocumentModel sourceDocument,
			PageCanvas canvas, float x, float y);

	/*********************************************************************
	 * Layout Properties.
	 *********************************************************************/
	@Override
	public int getWidth() {
		return _width;
	}

	@Override
	public int getHeight() {
		// Height is ascent plus descent; the upper and lower extents play no part here.
		return ascent + descent;
	}

	@Override
	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getUpperExtent() {
		return upperExtent;
	}

	public int getLowerExtent() {
		return lowerExtent;
	}

	/**
	 * Calls past the limit are ignored: from 2, an increment leaves 2 and a following decrement
	 * gives 1.
	 */
	public void incrementSize() {
		if (_size < 2)
			++_size;
	}

	public void decrementSize() {
		if (_size > -2)
			--_size;
	}

	public void setSize(int size) {
		_size = size;
	}

	public abstract void setChildren(ArrayList<MathElement> children);

	public ArrayList<MathElement> getElements() {
		return _elements;
	}
}
