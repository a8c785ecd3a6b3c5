/*
 * Stores serializable elements keyed by integer document offsets in two levels: a Root vector of
 * leaves, and Node leaves that split once they hold 512 elements. A lookup binary-searches the
 * root by each leaf's last global offset, then searches the chosen leaf with the local offset from
 * toLocalOffset; toGlobalOffset converts back. insertSpan, removeSpan and inserts below the last
 * stored offset bump _changeCount, and TreeIterator checks it to detect modification. The
 * externalized form is each leaf's root key, its size and its key/element pairs.
 */
package com.fenlerel.office.word.documentModel.properties.elementsTree;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public class ElementsTree<T extends Serializable> implements IElementsTree, Externalizable
{
	private static final long serialVersionUID = 5109354346102899578L;
	/**
	 * readExternal replaces this root with a freshly read one; the public constructor seeds it
	 * with one empty head leaf.
	 */
	protected Root<T> _root;
	/**
	 * Modification counter compared by TreeIterator; externalization neither writes nor reads it.
	 */
	protected int _changeCount;

	// Leaf holding elements; keys are offsets relative to the end of the previous leaf.
	protected static class Node<T extends Serializable> extends SortedVector<T>
	{
		private static final long serialVersionUID = -3406592172252283699L;

		public Node()
		{
			super();
		}

		protected Node(int capacity)
		{
			super(capacity);
		}

		protected int getCapacity()
		{
			// Root.insertElement treats a leaf as full at 512 elements, and leaf arrays grow in
			// multiples of this.
			return 512;
		}

		/**
		 * Splits a full leaf at its midpoint, moves the upper half into the empty rhs and inserts
		 * key/value on whichever side its position falls. Keys moved to rhs are rebased by
		 * subtracting the key of the last element kept here, because rhs keys are relative to this
		 * leaf's end. Example: with 512 elements, 256 stay and 256 move, and offset is _keys[255];
		 * a key found at index 300 goes into rhs at index 44 as key - offset.
		 */
		public void splitInsert(int key, T value, Node<T> rhs)
		{
			assert(_count > 1);
			int index = findIndex(key);
			int lhsCount = _count >> 1;
			int rhsCount = _count - lhsCount;
			int offset = _keys[lhsCount - 1];
			if (index < lhsCount)
			{
				// Opens rhsCount slots in rhs before its arrays are written directly.
				rhs.shiftCount(0, rhsCount);
				for (int i = 0; i < rhsCount; ++i)
					rhs._keys[i] = _keys[lhsCount + i] - offset;
				System.arraycopy(_values, lhsCount, rhs._values, 0, rhsCount);
				// Truncates this leaf to its lower half before opening the slot for the insert, so
				// the leaf stays within its current arrays.
				removeRange(lhsCount, _count);

				shiftCount(index, 1);
				_keys[index] = key;
				_values[index] = value;
			}
			else
			{
				// Position of the new entry inside rhs; rhs gets one extra slot for it.
				int rhsIndex = index - lhsCount;
				rhs.shiftCount(0, rhsCount + 1);
				for (int i = 0; i < rhsIndex; ++i)
					rhs._keys[i] = _keys[lhsCount + i] - offset;
				System.arraycopy(_values, lhsCount, rhs._values, 0, rhsIndex);
				rhs._keys[rhsIndex] = key - offset;
				rhs._values[rhsIndex] = value;
				for (int i = rhsIndex; i < rhsCount; ++i)
					rhs._keys[i + 1] = _keys[lhsCount + i] - offset;
				// The values from index on follow the inserted one; _count - index equals rhsCount
				// - rhsIndex.
				System.arraycopy(_values, index, rhs._values, rhsIndex + 1, _count - index);
				removeRange(lhsCount, _count);
			}
		}
	}

	// Top level; each key is the global offset of the last element of its leaf.
	protected static class Root<T extends Serializable> extends SortedVector<Node<T>>
	{
		private static final long serialVersionUID = -4198727218589353036L;
		public Root()
		{
			super();
			Node<T> head = new Node<T>();
			// The sentinel key stops the first insert from counting as a mid-range insert in
			// insertObject. The first offset put into the head leaf overwrites it.
			_keys[0] = Integer.MIN_VALUE;
			_values[0] = head;
			_count = 1;
		}

		/**
		 * Used by readExternal: it allocates room for the leaf count rounded up to a multiple of
		 * 64 but adds no head leaf, so the caller appends every leaf.
		 */
		protected Root(int capacity)
		{
			super(capacity);
		}

		protected int getCapacity()
		{
			return 64;
		}

		/**
		 * Leaf 0 stores global offsets; leaf i>0 stores offsets relative to the root key of leaf
		 * i-1. Example: if leaf 0 ends at 900, global 950 in leaf 1 is stored as 50.
		 */
		public int toLocalOffset(int index, int offset)
		{
			return (index > 0) ? (offset - _keys[index - 1]) : offset;
		}

		public int toGlobalOffset(int index, int offset)
		{
			return (index > 0) ? (offset + _keys[index - 1]) : offset;
		}

		/**
		 * Picks the leaf by root search and clamps an offset past the last root key into the last
		 * leaf. A leaf with room, or one already holding the key (a replacement), takes the
		 * element directly. A full leaf gets a new leaf appended after it when the offset is past
		 * every stored one; otherwise it is split.
		 */
		public void insertElement(T value, int offset)
		{
			assert(_count > 0);
			int index = findIndex(offset);
			if (index == _count)
				--index;
			Node<T> node = getValue(index);
			int localOffset = toLocalOffset(index, offset);
			if ((node.getSize() < 512) || node.containsKey(localOffset))
			{
				node.put(localOffset, value);
				// Raises the leaf's root key when the new element became its last one.
				if (offset > _keys[index])
					_keys[index] = offset;
			}
			else
			{
				int lastKey = getLastKey();
				int nextIndex = index + 1;
				Node<T> rhs = new Node<T>();
				// An append past the end starts a new leaf instead of splitting, so the full leaf
				// stays full.
				if (offset > lastKey)
				{
					assert(nextIndex == _count);
					// Opens a root slot for the new leaf; _count is stored only after the slot's
					// value and key are set.
					int count = shiftElements(nextIndex, 1);
					rhs.append(toLocalOffset(nextIndex, offset), value);
					_values[nextIndex] = rhs;
					_keys[nextIndex] = toGlobalOffset(nextIndex, rhs.getLastKey());
					_count = count;
				}
				else
				{
					// Reserves the root slot for rhs before splitting; if splitInsert throws, the
					// slot is removed again and the root keeps its prior shape.
					shiftCount(nextIndex, 1);
					try
					{
						node.splitInsert(localOffset, value, rhs);
					}
					catch (Error e)
					{
						shiftCount(nextIndex + 1, -1);
						throw e;
					}
					catch (RuntimeException e)
					{
						shiftCount(nextIndex + 1, -1);
						throw e;
					}
					// Must run before the next key update, because toGlobalOffset(nextIndex, ...)
					// adds _keys[index] to rhs's local last key.
					_keys[index] = toGlobalOffset(index, node.getLastKey());
					_values[nextIndex] = rhs;
					_keys[nextIndex] = toGlobalOffset(nextIndex, rhs.getLastKey());
				}
			}
		}

		/**
		 * Removes the elements between the positions findIndex gives for oldStart and oldEnd. When
		 * insert is true, the keys from there on are then lowered by delta = oldEnd - oldStart;
		 * when it is false, the remaining elements keep their global offsets.
		 */
		public void adjustRange(int oldStart, int oldEnd, boolean insert)
		{
			assert(oldStart <= oldEnd);
			int delta = oldEnd - oldStart;
			int index = findIndex(oldStart);
			int indexNext = findIndex(oldEnd);
			if (index == indexNext)
			{
				// index == _count means the span lies past the last leaf, so nothing is removed.
				if (index < _count)
				{
					Node<T> node = getValue(index);
					int start = node.findIndex(toLocalOffset(index, oldStart));
					int end = node.findIndex(toLocalOffset(index, oldEnd));
					assert(end < node.getSize());
					assert(start <= end);
					node.removeRange(start, end);
					if (insert)
					{
						node.contractKeys(start, delta);
						// Lowering root keys from index onward also moves every later leaf, since
						// their element keys are relative to the preceding root key.
						contractKeys(index, delta);
					}
				}
			}
			else
			{
				assert(index < indexNext);
				assert(index < _count);
				Node<T> node = getValue(index);
				int start = node.findIndex(toLocalOffset(index, oldStart));
				assert(start < node.getSize());
				// Computed before any change, because the next step may rewrite _keys[index],
				// which can be this leaf's base.
				int indexNextOffset = toGlobalOffset(indexNext, 0);
				// A first leaf that keeps some elements survives, trimmed and with its root key
				// reset; otherwise it is among the whole leaves dropped by the removeRange below.
				if (start > 0)
				{
					node.removeRange(start, node.getSize());
					_keys[index] = toGlobalOffset(index, node.getLastKey());
					++index;
				}
				if (indexNext < _count)
				{
					Node<T> nodeNext = getValue(indexNext);
					int end = nodeNext.findIndex(oldEnd - indexNextOffset);
					assert(end < nodeNext.getSize());
					// nextDelta is how far this leaf's base drops once the leaves before it are
					// removed; adding it rebases the local keys so their global offsets stay the
					// same, and insert also subtracts delta. Example: old base 1000 and new base
					// 400 give nextDelta 600, so local 30 (global 1030) becomes 630, which is
					// global 1030 on base 400.
					int nextDelta = indexNextOffset - toGlobalOffset(index, 0);
					nodeNext.removeRange(0, end);
					if (insert)
						nodeNext.addToKeys(0, nextDelta - delta);
					else
						nodeNext.shiftKeys(0, nextDelta);
				}
				else if (index == 0)
				{
					node.removeRange(0, node.getSize());
					_keys[0] = Integer.MIN_VALUE;
					++index;
				}
				// Drops the whole leaves from index up to indexNext.
				removeRange(index, indexNext);
				if (insert)
					contractKeys(index, delta);
			}
			// Each leaf's root key must equal its last element's global offset.
			assert((index == _count) || (toGlobalOffset(index, getValue(index).getLastKey()) == _keys[index]));
		}
	}

	public ElementsTree()
	{
		_root = new Root<T>();
	}

	/**
	 * Returns the global offset of the element the leaf search lands on for offset, or -1 when
	 * offset is past the last leaf's root key.
	 */
	public int getRunStart(int offset)
	{
		int result = -1;
		assert(offset >= 0);
		int index = _root.findIndex(offset);
		if (index < _root.getSize())
		{
			Node<T> node = _root.getValue(index);
			assert(node != null);
			int key = node.findIndex(_root.toLocalOffset(index, offset));
			assert(key < node.getSize());
			key = node.getKey(key);
			result = _root.toGlobalOffset(index, key);
		}
		return result;
	}

	public ElementsTreeIterator<T> iteratorAt(int offset)
	{
		assert(offset >= 0);
		return new TreeIterator(offset);
	}

	/**
	 * Only inserts below the current last offset bump the counter; appends past it and replacement
	 * of the last element leave open iterators valid.
	 */
	public void insertObject(T obj, int offset)
	{
		assert(obj != null);
		assert(offset >= 0);
		if (offset < _root.getLastKey())
			++_changeCount;
		_root.insertElement(obj, offset);
	}

	/**
	 * Returns null when offset is past the last leaf, or when findElement finds nothing in the
	 * leaf.
	 */
	public T getElement(int offset)
	{
		assert(offset >= 0);
		T object = null;
		int index = _root.findIndex(offset);
		if (index < _root.getSize())
			object = _root.getValue(index).findElement(_root.toLocalOffset(index, offset));
		return object;
	}

	/**
	 * Adds delta to the keys from the located element onward in its leaf and to the root keys from
	 * that leaf onward, which moves every later element by delta. It does not bump _changeCount.
	 */
	public void shiftAt(int offset, int delta)
	{
		assert(offset >= 0);
		assert(delta >= 0);
		int index = _root.findIndex(offset);
		if (index < _root.getSize())
		{
			Node<T> node = _root.getValue(index);
			assert(node != null);
			int key = node.findIndex(_root.toLocalOffset(index, offset));
			assert(key < node.getSize());
			node.shiftKeys(key, delta);
			_root.shiftKeys(index, delta);
		}
	}

	/**
	 * Counts the elements between the positions findIndex gives for start and limit. Within one
	 * leaf this is the index difference; across leaves it is the tail of the first leaf, plus
	 * every leaf between, plus the head of the limit leaf. Example: index 500 of a 512-element
	 * leaf, then one full leaf, then index 3 gives 12 + 512 + 3 = 527.
	 */
	public int countRange(int start, int limit)
	{
		assert(start >= 0);
		assert(limit >= start);
		int n;
		int index = _root.findIndex(start);
		if (index >= _root.getSize())
			n = 0;
		else
		{
			Node<T> node = _root.getValue(index);
			assert(node != null);
			int indexLimit = _root.findIndex(limit);
			if (indexLimit == index)
				n = node.findIndex(_root.toLocalOffset(index, limit)) - node.findIndex(_root.toLocalOffset(index, start));
			else
			{
				n = node.getSize() - node.findIndex(_root.toLocalOffset(index, start));
				for (int i = index + 1; i < indexLimit; ++i)
					n += _root.getValue(i).getSize();
				// A limit past the last leaf adds nothing further.
				if (indexLimit < _root.getSize())
				{
					Node<T> nodeLimit = _root.getValue(indexLimit);
					assert(nodeLimit != null);
					n += nodeLimit.findIndex(_root.toLocalOffset(indexLimit, limit));
				}
			}
		}
		return n;
	}

	/**
	 * Reads what writeExternal writes; the new root replaces _root only after the whole stream is
	 * read, so a failed read leaves the tree unchanged.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		int n = input.readInt();
		Root<T> root = new Root<T>(n);
		for (int i = 0; i < n; ++i)
		{
			int key = input.readInt();
			int m = input.readInt();
			Node<T> child = new Node<T>(m);
			for (int j = 0; j < m; ++j)
			{
				int roffset = input.readInt();
				@SuppressWarnings(value = { "unchecked" })
				T data = (T)input.readObject();
				child.append(roffset, data);
			}
			root.append(key, child);
		}
		_root = root;
	}

	/**
	 * Element keys are written as stored, so the keys of every leaf after the first stay relative.
	 */
	public void writeExternal(ObjectOutput output) throws IOException
	{
		int n = _root.getSize();
		output.writeInt(n);
		for (int i = 0; i < n; ++i)
		{
			int key = _root.getKey(i);
			output.writeInt(key);
			Node<T> child = _root.getValue(i);
			int m = child.getSize();
			output.writeInt(m);
			for (int j = 0; j < m; ++j)
			{
				output.writeInt(child.getKey(j));
				output.writeObject(child.getValue(j));
			}
		}
	}

	/**
	 * Checks only leaf 0, which the constructor creates empty.
	 */
	public boolean isEmpty()
	{
		return _root.getValue(0).getSize() == 0;
	}

	/**
	 * Cursor made of a leaf index and a position in that leaf, with the tree's change count
	 * captured at creation. Navigation calls throw ConcurrentModificationException once that count
	 * changes, and every mutation method throws UnsupportedOperationException.
	 */
	protected class TreeIterator implements ElementsTreeIterator<T>
	{
		private int _changeCount = ElementsTree.this._changeCount;
		private int nodeIndex;
		private int nodeOffset;

		/**
		 * Starts at the element findIndex lands on for the offset; past the end, nodeIndex equals
		 * the leaf count and hasNext is false.
		 */
		public TreeIterator(int index)
		{
			nodeIndex = _root.findIndex(index);
			if (nodeIndex < _root.getSize())
			{
				Node<T> node = _root.getValue(nodeIndex);
				nodeOffset = node.findIndex(_root.toLocalOffset(nodeIndex, index));
				assert(nodeOffset < node.getSize());
			}
		}

		protected final void checkValidity()
		{
			if (_changeCount != ElementsTree.this._changeCount)
				throw new java.util.ConcurrentModificationException();
		}

		public int currentPosition()
		{
			checkValidity();
			if (nodeIndex >= _root.getSize())
				throw new java.util.NoSuchElementException();
			int key = _root.getValue(nodeIndex).getKey(nodeOffset);
			return _root.toGlobalOffset(nodeIndex, key);
		}

		public boolean hasNext()
		{
			checkValidity();
			return nodeIndex < _root.getSize();
		}

		public boolean hasPrevious()
		{
			checkValidity();
			// From the start of a later leaf, a previous element is reported only when leaf 0 is
			// non-empty.
			return nodeOffset > 0 || nodeIndex > 0 && _root.getValue(0).getSize() > 0;
		}

		public T nextElement()
		{
			checkValidity();
			if (nodeIndex >= _root.getSize())
				throw new java.util.NoSuchElementException();
			Node<T> node = _root.getValue(nodeIndex);
			T object = node.getValue(nodeOffset);
			++nodeOffset;
			// Moving past a leaf's last element steps to the next leaf; after the last leaf,
			// nodeIndex equals the leaf count.
			if (nodeOffset == node.getSize())
			{
				++nodeIndex;
				nodeOffset = 0;
			}
			return object;
		}

		public T previousElement()
		{
			checkValidity();
			T object;
			if (nodeOffset > 0)
			{
				--nodeOffset;
				object = _root.getValue(nodeIndex).getValue(nodeOffset);
			}
			else if (nodeIndex > 0)
			{
				--nodeIndex;
				Node<T> node = _root.getValue(nodeIndex);
				assert(node.getSize() > 0);
				nodeOffset = node.getSize() - 1;
				object = node.getValue(nodeOffset);
			}
			else
				throw new java.util.NoSuchElementException();
			return object;
		}

		public int nextIndex() 
		{
			throw new UnsupportedOperationException();
		}

		public int previousIndex() 
		{
			throw new UnsupportedOperationException();
		}

		public void add(T arg0) 
		{
			addElement(arg0);
		}

		public void addElement(T arg0)
		{
			throw new UnsupportedOperationException();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		public void set(T arg0)
		{
			setElement(arg0);
		}

		public void setElement(T arg0)
		{
			throw new UnsupportedOperationException();
		}

		public T next()
		{
			return nextElement();
		}

		public T previous()
		{
			return previousElement();
		}

	}

	/**
	 * Returns the global offset of the element before the one located for offset. That is the
	 * previous element in the same leaf, or else the previous leaf's root key, which equals its
	 * last element's global offset; -1 if there is none.
	 */
	public int getPreviousRunStart(int offset)
	{
		int result;
		assert(offset >= 0);
		int i = _root.findIndex(offset);
		if (i < _root.getSize())
		{
			Node<T> node = _root.getValue(i);
			assert(node != null);
			int j = node.findIndex(_root.toLocalOffset(i, offset));
			assert(j < node.getSize());
			if (j > 0)
			{
				int key = node.getKey(j - 1);
				return _root.toGlobalOffset(i, key);
			}
		}
		if ((i > 0) && (_root.getValue(i - 1).getSize() > 0))
			result = _root.getKey(i - 1);
		else
			result = -1;
		return result;
	}

	/**
	 * Unchecked cast: a value that is not a T is stored as is.
	 */
	public void insertAt(Object value, int position)
	{
		insertObject((T)value, position);
	}

	public Object get(int offset)
	{
		return getElement(offset);
	}

	/**
	 * Both span edits bump the counter, so open iterators become invalid.
	 */
	public void insertSpan(int start, int limit)
	{
		assert(start >= 0);
		assert(limit >= start);
		++_changeCount;
		_root.adjustRange(start, limit, true);
	}

	public void removeSpan(int start, int limit)
	{
		assert(start >= 0);
		assert(limit >= start);
		++_changeCount;
		_root.adjustRange(start, limit, false);
	}

	@Override
	public String toString()
	{
		return _root.toString();
	}
}
