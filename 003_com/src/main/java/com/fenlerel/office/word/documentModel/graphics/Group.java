package com.fenlerel.office.word.documentModel.graphics;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Groups child elements inside a single shape; the child list is transient and is not written
 * during serialization.
 */
public class Group extends Shape implements Iterable<Element>
{
	private static final long serialVersionUID = -3172055162710174736L;

	protected transient ArrayList<Element> _elements = new ArrayList<Element>();


	public Group()
	{
	}


	/**
	 * Counts direct children plus everything inside nested groups, with each nested group counted
	 * as well. For example, [A, G[B, C]] gives 2 + 2 = 4.
	 */
	public int countElements()
	{
		int count = _elements.size();
		for (int i = 0; i < _elements.size(); i++)
		{
			Element element = _elements.get(i);

			if (element instanceof Group)
				count += ((Group)element).countElements();
		}
		return count;
	}

	public void addElement(Element element)
	{
		_elements.add(element);
	}
	@Override
	public void clearPath()
	{
		int size = _elements.size();
		for (int i = 0; i < size; i++)
			((Shape) _elements.get(i)).clearPath();
	}
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The child list is copied, but the children themselves are shared between the original
		// and the clone.
		Group cl = (Group)super.clone();

		if (_elements != null)
			cl._elements = (ArrayList<Element>)_elements.clone();
		else
			cl._elements = null;

		return cl;
	}

	public Iterator<Element> iterator()
	{
		return _elements.iterator();
	}
	public void setElements(ArrayList<Element> elements)
	{
		this._elements = elements;
	}
}
