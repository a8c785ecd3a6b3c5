/*
 * Extends the raw ElementsTree so that each non-null element handed out by getElement, by get or
 * by the iterator from iteratorAt first passes through a Preparator callback. The preparator is
 * serialized after the tree data and read back in the same order. The no-arg constructor, which
 * Externalizable requires, leaves it unset until readExternal restores it.
 */
package com.fenlerel.office.word.documentModel.properties.elementsTree;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class ElementsTreeWPrepare<T extends Serializable> extends ElementsTree
{
	public static interface Preparator<T>
	{
		void prepare(T a);
	}

	private Preparator<T> _preparator;

	protected class PreparingIterator extends TreeIterator
	{
		public PreparingIterator(int offset)
		{
			super(offset);
		}

		public T nextElement()
		{
			T object = (T) super.nextElement();
			if (object != null)
			{
				_preparator.prepare(object);
			}
			return object;
		}

		public T previousElement()
		{
			T object = (T) super.previousElement();
			if (object != null)
			{
				_preparator.prepare(object);
			}
			return object;
		}

		public T next() {
			
			return nextElement();
		}

		
		public T previous() {
			
			return previousElement();
		}
	}

	public T getElement(int offset)
	{
		T object = (T) super.getElement(offset);
		if (object != null)
			_preparator.prepare(object);
		return object;
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		// Has to follow super.readExternal, because writeExternal writes the preparator after the
		// tree.
		_preparator = (ElementsTreeWPrepare.Preparator<T>)input.readObject();
	}

	public ElementsTreeWPrepare()
	{
		super();
	}

	public ElementsTreeWPrepare(ElementsTreeWPrepare.Preparator<T> preparator)
	{
		super();
		_preparator = preparator;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(_preparator);
	}

	public ElementsTreeIterator<T> iteratorAt(int offset)
	{
		assert(offset >= 0);
		return new PreparingIterator(offset);
	}

	public Object get(int offset)
	{
		return getElement(offset);
	}
}
