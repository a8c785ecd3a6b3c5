package com.fenlerel.office.word.documentModel.properties.elementsTree;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * An extended version of {@link ElementsTree} that is able to provide preparations on objects
 * every time they are being read. The preparation is done by a {@link Preparator},
 * which is serialized together with the tree.
 */
public class ElementsTreeWPrepare<T extends  Serializable>
	extends ElementsTree
{
	/**
	 * Prepares elements before they are returned from the tree.
	 */
	public interface Preparator <T>
	{
		/**
		 * Prepares the object prior to returning it from the tree.
		 * @param obj the object to prepare
		 */
		void prepare(T obj);
	}

	private Preparator<T> _preparator;

	public ElementsTreeWPrepare()
	{
		super();
	}

	public ElementsTreeWPrepare(Preparator<T> preparator)
	{
		super();
		_preparator = preparator;
	}

	@Override
	public void readExternal(ObjectInput stream)
		throws IOException, ClassNotFoundException
	{
		super.readExternal(stream);
		// Read after the tree data, in the same order writeExternal writes them.
		_preparator = (Preparator)stream.readObject();
	}

	@Override
	public T elementAt(int pos)
	{
		T obj = (T) super.elementAt(pos);
		// Runs on every lookup, so the same element may be prepared many times.
		if (obj != null)
			_preparator.prepare(obj);
		return obj;
	}

	@Override
	public ElementsTreeIterator<T> listIterator(int pos)
	{
		assert pos >= 0;
		return new PreparingIterator(pos);
	}

	protected class PreparingIterator
		extends TreeIterator
	{
		public PreparingIterator(int pos)
		{
			super(pos);
		}

		@Override
		public T nextElement()
		{
			// Both directions prepare the element, just as elementAt does.
			T elem = (T) super.nextElement();
			if (elem != null)
				_preparator.prepare(elem);
			return elem;
		}

		@Override
		public T next()
		{
			return nextElement();
		}

		@Override
		public T previousElement()
		{
			T elem = (T) super.previousElement();
			if (elem != null)
				_preparator.prepare(elem);
			return elem;
		}

		@Override
		public T previous()
		{
			return previousElement();
		}
	}

	@Override
	public Object get(int pos)
	{
		return elementAt(pos);
	}

	@Override
	public void writeExternal(ObjectOutput stream)
		throws IOException
	{
		super.writeExternal(stream);
		// The preparator must itself be serializable, or writeObject throws.
		stream.writeObject(_preparator);
	}
}
