package com.fenlerel.office.word.documentModel.properties.elementsTree;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * An ordered collection of elements indexed by numerical keys, stored as a two-level tree:
 * - Root (level 1) - a {@link SortedVector} of nodes, each keyed by the absolute key of its last element.
 * - Node (level 2) - a {@link SortedVector} of elements, keyed relative to the last key of the preceding node.
 * <p></p>
 * A node that already holds 512 elements is split in two when a new key has to be inserted into it.
 * <p></p>
 * Inside the implementation, the concept of <i>relative keys</i> is widely used: the key of an element
 * is stored relative to the node that contains it, so shifting all the keys after some position only
 * touches a single node and the root.
 * <p></p>
 * There is a special subclass {@link ElementsTreeWPrepare} that allows to preprocess internal objects each time they're being read from the tree.
 *
 * @see ElementsTreeWPrepare
 */
public class ElementsTree<T extends Serializable>
	implements IElementsTree, Externalizable
{

	/**
	 * Root keys are absolute last keys of their nodes; a node's elements are keyed relative to the
	 * root key of the node before it.
	 */
	private static final long serialVersionUID = 5109354346102899578L;

	/**
	 * This utility class implements first-level nodes.
	 */
	protected static class Root<T extends Serializable>
		extends SortedVector<ElementsTree.Node<T>>
	{
		private static final long serialVersionUID = -4198727218589353036L;

		/**
		 * Constructs an empty root with a starting node.
		 */
		public Root()
		{
			Node<T> nd = new Node<T>();
			// This key is below every position, so the first insert lands in node 0 through the
			// last-node fallback and then raises this key to its own position.
			_keys[0] = Integer.MIN_VALUE; // accept any key
			_values[0] = nd;
			_count = 1;
		}

		protected Root(int capacity)
		{
			super(capacity);
		}

		@Override
		protected int blockSize()
		{
			return 64;
		}

		/**
		 * Converts an absolute key into a key relative to the given node.
		 */
		public int toRelative(int node, int num)
		{
			// Node 0 stores absolute keys; node n stores keys relative to the root key of node
			// n-1. E.g. root keys [100, 250]: absolute key 130 sits in node 1 as 30.
			return (node > 0) ? num - _keys[node - 1] : num;
		}

		/**
		 * Converts a key relative to the given node into an absolute key.
		 */
		public int toAbsolute(int node, int rel)
		{
			return (node > 0) ? rel + _keys[node - 1] : rel;
		}

		/**
		 * Inserts an element to a node with a specified index.
		 * Splits the node if it is full.
		 *
		 * @param value the element.
		 * @param pos   the tree-level position.
		 */
		public void insertElement(T value, int pos)
		{
			assert (_count > 0);
			int idx = indexFor(pos);
			// This fallback is the only way the tree's last key grows; the root key update after
			// put() then extends the node's range.
			if (idx == _count) // the position is after the last key: use the last node
				idx--;
			Node<T> node = valueAt(idx);
			int num = toRelative(idx, pos);
			// Only a new key grows a node, so replacing an existing key never splits a node, even
			// a full one.
			if (node.getSize() >= 512 && !node.containsKey(num)) {
				//there is no more space in the node; need rebalancing
				// the last key of the whole tree
				int lastKey = lastKey(),
						newNode = idx + 1;
				Node<T> nd = new Node<T>();
				// Appending past the last key opens a fresh node instead of splitting, so the full
				// node stays full.
				if (pos > lastKey) { // append a new node
					assert newNode == _count;
					// _count is set only once the new slot holds its node and key.
					// toRelative(newNode, ...) reads the old last key, e.g. last key 1000 and pos
					// 1010 store 10.
					int newCount = moveTail(newNode, 1);
					nd.append(toRelative(newNode, pos), value);
					_values[newNode] = nd;
					_keys[newNode] = toAbsolute(newNode, nd.lastKey());
					_count = newCount; // don't use resize() here!
				} else { // Add a new after idx; split the old node
					// Opens a root slot at newNode before splitting; if the split throws, the slot
					// is closed again before rethrowing.
					resize(newNode, 1);
					try {
						node.splitInto(num, value, nd);
					} catch (Error e) { // clean up
						resize(newNode + 1, -1);
						throw e;
					} catch (RuntimeException e) {
						resize(newNode + 1, -1);
						throw e;
					}
					// Must run before the next two lines: nd's keys are relative to this node's
					// new last key, which toAbsolute(newNode, ...) reads from _keys[idx].
					_keys[idx] = toAbsolute(idx, node.lastKey());
					_values[newNode] = nd;
					_keys[newNode] = toAbsolute(newNode, nd.lastKey());
				}
			} else {
				node.put(num, value);
				if (pos > _keys[idx]) // extend the key range of the node
					_keys[idx] = pos;
			}
		}

		/**
		 * Removes the elements in the range [from, to).
		 * If <code>shrink</code> is set, the keys after the range are moved down by the range length.
		 */
		public void spliceRange(int from, int to, boolean shrink)
		{
			// Keys are range ends: an element keyed k covers positions up to k. So only keys in
			// [from, to) are removed, and the element keyed exactly `to` survives.
			assert (from <= to);
			int nfrom,
					nto,
					len = to - from;

			nfrom = indexFor(from);
			nto = indexFor(to);
			// Equal indices also occur when both ends lie past the last key (nfrom == _count);
			// nothing is stored there, so nothing is removed.
			if (nfrom == nto) { // The range is inside a specific node
				if (nfrom < _count) {
					Node<T> nd = valueAt(nfrom);
					int rfrom = nd.indexFor(toRelative(nfrom, from)), // indices within the node
							rto = nd.indexFor(toRelative(nfrom, to));
					assert (rto < nd.getSize());
					assert (rfrom <= rto);
					nd.removeRange(rfrom, rto); // excluding rto
					if (shrink) { // affect the range size
						// Elements after the range move down by len, then so do this node's root
						// key and all later ones. Later nodes' relative keys stay valid because
						// their bases move with them.
						nd.shrinkKeys(rfrom, len);
						shrinkKeys(nfrom, len);
					}
				}
			} else {
				assert (nfrom < nto);
				assert (nfrom < _count);
				Node<T> nd = valueAt(nfrom);
				// from here we remove the tail of the node
				int rfrom = nd.indexFor(toRelative(nfrom, from));
				assert (rfrom < nd.getSize());
				// absolute key base of the node containing 'to'
				int nstart = toAbsolute(nto, 0);

				if (rfrom > 0) { // there are some elements in the node before 'from'
					nd.removeRange(rfrom, nd.getSize());
					_keys[nfrom] = toAbsolute(nfrom, nd.lastKey());
					// The kept head means this node survives removeRange below; with rfrom == 0
					// the whole node lies in the range and is dropped.
					nfrom++;
				}
				if (nto < _count) { // there is a node containing 'to'
					nd = valueAt(nto);
					int rto = nd.indexFor(to - nstart);
					assert (rto < nd.getSize());
					// After removeRange this node sits at index nfrom with base toAbsolute(nfrom,
					// 0); shift rebases its keys onto that base. E.g. root keys [200, 280],
					// deleteRange(100, 250), node 0 trimmed to last key 50: shift 150, len 150,
					// relative key 80 stays 80, now absolute 130.
					int shift = nstart - toAbsolute(nfrom, 0);
					nd.removeRange(0, rto);
					if (shrink)
						nd.addToKeys(0, shift - len);
					else
						nd.shiftKeysFrom(0, shift); // rebase the remaining keys
				} else if (nfrom == 0) { // everything is removed; keep the 0-th node as an empty one
					// The root must keep node 0, since isEmpty() and hasPrevious() read
					// valueAt(0).
					nd = valueAt(0);
					nd.removeRange(0, nd.getSize());
					// Restores the constructor's starting key, so the next insert lands in node 0
					// again.
					_keys[0] = Integer.MIN_VALUE;
					nfrom++;
				}
				// Drops the nodes that lie wholly inside the range; the node holding `to`, if any,
				// moves down to index nfrom.
				removeRange(nfrom, nto);
				if (shrink)
					shrinkKeys(nfrom, len);
			}
			// Invariant: each root key equals the absolute last key of its node.
			assert (nfrom == _count
					|| toAbsolute(nfrom, valueAt(nfrom).lastKey()) == _keys[nfrom]);
		}
	}

	/**
	 * This utility class implements second-level nodes, keyed relative to the node.
	 */
	protected static class Node<T extends Serializable>
		extends SortedVector<T>
	{

		private static final long serialVersionUID = -3406592172252283699L;


		/**
		 * Constructs an empty second-level node.
		 */
		public Node() {}

		protected Node(int capacity)
		{
			super(capacity);
		}

		/**
		 * Splits the node and adds an element to the proper one of the two halves.
		 *
		 * @param pos   the position at which to add
		 * @param value the element itself (should preserve invariants)
		 * @param nn    the second-level node to move to.
		 */
		@SuppressWarnings("unchecked")
		public void splitInto(int pos, T value, Node<T> nn)
		{
			// Splits at the middle, e.g. 512 elements keep 256 here and move 256 to nn, plus the
			// new one on the side idx falls. Keys moved to nn become relative to pk, this node's
			// last remaining key.
			assert (_count > 1);
			int idx = indexFor(pos),
					sz = _count >> 1,
					rs = _count - sz,
					pk = _keys[sz - 1]; // delta for remaining keys

			if (idx < sz) {
				nn.resize(0, rs); // do not append anything, we'll overwrite some part soon
				for (int i = 0; i < rs; i++)
					nn._keys[i] = _keys[sz + i] - pk;
				System.arraycopy(_values, sz, nn._values, 0, rs);
				removeRange(sz, _count);
				// idx < sz, so the new key falls before pk and this node's last key stays pk.
				resize(idx, 1); // make room for 'value'
				_keys[idx] = pos;
				_values[idx] = value;
			} else {
				int i,
						m = idx - sz;
				nn.resize(0, rs + 1); // do not append anything, we'll overwrite some part soon
				for (i = 0; i < m; i++)
					nn._keys[i] = _keys[sz + i] - pk;
				System.arraycopy(_values, sz, nn._values, 0, m);
				// The new key goes between the moved elements before idx and those from idx on.
				nn._keys[m] = pos - pk;
				nn._values[m] = value;
				for (i = m; i < rs; i++)
					nn._keys[i + 1] = _keys[sz + i] - pk;
				System.arraycopy(_values, idx, nn._values, m + 1, _count - idx);

				removeRange(sz, _count);
			}
		}

		@Override
		protected int blockSize()
		{
			return 512;
		}
	}


	/**
	 * The root node of the tree.
	 */
	protected Root<T> _root;

	/**
	 * Number of changing operations.
	 * Iterators compare it with their own copy to detect concurrent modifications.
	 */
	protected int _changeCount;

	/**
	 * Constructs an empty array.
	 */
	public ElementsTree()
	{
		_root = new Root<T>();
	}

	/**
	 * An unparametrized version of {@link #insertAt}.
	 * @param value the value to insert.
	 * @param position the position to insert at.
	 */
	@Override
	public void insert(Object value, int position)
	{
		insertAt((T)value, position);
	}

	public void insertAt(T value, int position)
	{
		assert (value != null);
		assert (position >= 0);

		// Inserting at or past the last key leaves the change count alone, so open iterators
		// survive appends and replacement of the last element. On an empty tree lastKey() is
		// Integer.MIN_VALUE.
		if (position < _root.lastKey())
			_changeCount++; // don't change anything for appending at the very end
		_root.insertElement(value, position);
	}

	/**
	 * Deletes the range of elements from the tree.
	 * After that, any elements in the removed range are considered no longer valid
	 * and shall not be used.
	 *
	 * @param from position
	 * @param to   position, not including this value
	 */
	@Override
	public void deleteRange(int from, int to)
	{
		assert (from >= 0);
		assert (to >= from);
		_changeCount++;
		_root.spliceRange(from, to, true);
	}

	/**
	 * Clears any elements in a given range, yet preserving the size of the range.
	 *
	 * @param from position
	 * @param to   position, not including this value
	 */
	@Override
	public void clearRange(int from, int to)
	{
		assert (from >= 0);
		assert (to >= from);
		_changeCount++;
		_root.spliceRange(from, to, false);
	}


	/**
	 * Shifts all the items in the tree from a specified position
	 * with the value <code>delta</code>.
	 *
	 * @param pos   the position to start shift from.
	 * @param delta the amount to shift to.
	 */
	@Override
	public void shiftFrom(int pos, int delta)
	{
		assert (pos >= 0);
		assert (delta >= 0);
		int idx = _root.indexFor(pos);
		if (idx < _root.getSize()) {
			Node<T> nd = _root.valueAt(idx);
			assert nd != null;
			int elemIdx = nd.indexFor(_root.toRelative(idx, pos));
			assert (elemIdx < nd.getSize());
			// Shifts the rest of this node and then the root keys from idx on; later nodes move
			// with their bases. A pos past the last key changes nothing.
			nd.shiftKeysFrom(elemIdx, delta);
			_root.shiftKeysFrom(idx, delta);
		}
	}

	/**
	 * Counts the number of elements in the given range.
	 *
	 * @param from start position
	 * @param to   end position, not included in the range
	 * @return the number of elements with keys from `from` (including) up to `to` (excluding).
	 */
	@Override
	public int countRange(int from, int to)
	{
		assert (from >= 0);
		assert (to >= from);
		int idx = _root.indexFor(from), // find the node for the first element in the range
				ret = 0;
		if (idx >= _root.getSize())
			return ret; // not found
		Node<T> nd = _root.valueAt(idx);
		assert nd != null;
		int fi = _root.indexFor(to);
		// Both ends lie in one node, so the difference of two indexFor() results counts keys in
		// [from, to). E.g. keys [10, 20, 30], from 15, to 30: 2 - 1 = 1.
		if (fi == idx) {
			return (nd.indexFor(_root.toRelative(idx, to))
					- nd.indexFor(_root.toRelative(idx, from)));
		}
		ret = nd.getSize() - nd.indexFor(_root.toRelative(idx, from));
		for (int i = idx + 1; i < fi; i++)
			ret += _root.valueAt(i).getSize();
		// fi == getSize() means `to` lies past the last key, so the nodes after idx were already
		// counted whole.
		if (fi < _root.getSize()) {
			nd = _root.valueAt(fi);
			assert nd != null;
			ret += nd.indexFor(_root.toRelative(fi, to));
		}
		return ret;
	}

	/**
	 * Checks whether this tree does not contain any elements.
	 *
	 * @return true if there are no elements in the tree.
	 */
	@Override
	public boolean isEmpty()
	{
		// Only node 0 can ever be empty, so its size decides.
		return _root.valueAt(0).getSize() == 0;
	}

	// java.io.Externalizable

	@Override
	public void readExternal(ObjectInput stream)
		throws IOException, ClassNotFoundException
	{

		// Read root size first, so we can allocate
		// everything at once
		int rootSize = stream.readInt();
		// Root(int) adds no starting node; writeExternal always writes at least node 0.
		Root<T> theRoot = new Root<T>(rootSize);

		for (int i = 0; i < rootSize; i++) {
			// Per node the stream holds the root key, the element count, then count (key, element)
			// pairs, in writeExternal's order.
			int nodeKey = stream.readInt();
			int nodeSize = stream.readInt();
			// Capacity is allocated up front because append() does no bounds check.
			Node<T> node = new Node<T>(nodeSize);

			for (int j = 0; j < nodeSize; j++) {
				node.append(stream.readInt(), (T)stream.readObject());
			}
			theRoot.append(nodeKey, node);
		}

		// _root is replaced only after the whole stream is read, so a failing read leaves the old
		// tree in place.
		_root = theRoot;
	}

	@Override
	public void writeExternal(ObjectOutput stream)
		throws IOException
	{
		int size = _root.getSize();
		stream.writeInt(size);
		for (int i = 0; i < size; i++) {
			stream.writeInt(_root.keyAt(i));
			Node<T> node = _root.valueAt(i);
			int nodeSize = node.getSize();
			stream.writeInt(nodeSize);
			for (int j = 0; j < nodeSize; j++) {
				stream.writeInt(node.keyAt(j));
				stream.writeObject(node.valueAt(j));
			}
		}
	}

	/**
	 * Returns the element covering the given position.
	 *
	 * @param pos the position
	 * @return the first element whose key is not less than `pos`, or <code>null</code> if there is none.
	 */
	public T elementAt(int pos)
	{
		assert (pos >= 0);
		int idx = _root.indexFor(pos);
		// Past the last key no element covers pos, hence null.
		return (idx < _root.getSize())
				? _root.valueAt(idx).getByKey(_root.toRelative(idx, pos))
				: null;
	}

	/**
	 * Returns the key of the first element whose key is not less than this position.
	 *
	 * @param pos absolute position to start from.
	 * @return the absolute key, or -1 if there is no such element.
	 */
	@Override
	public int startOf(int pos)
	{
		assert (pos >= 0);
		int idx = _root.indexFor(pos),
				ret;
		if (idx < _root.getSize()) {
			Node<T> nd = _root.valueAt(idx);
			assert nd != null;
			int elemIdx = nd.indexFor(_root.toRelative(idx, pos));
			assert (elemIdx < nd.getSize());
			ret = _root.toAbsolute(idx, nd.keyAt(elemIdx));
		} else
			ret = -1;
		return ret;
	}

	@Override
	public ElementsTreeIterator<T> listIterator(int pos)
	{
		assert pos >= 0;
		return new TreeIterator(pos);
	}

	/**
	 * Returns the key of the element before the one covering this position.
	 *
	 * @param pos absolute position to start from.
	 * @return the absolute key, or -1 if there is no such element.
	 */
	@Override
	public int prevOf(int pos)
	{
		assert (pos >= 0);
		int idx = _root.indexFor(pos),
				ret = -1;
		if (idx < _root.getSize()) {
			Node<T> nd = _root.valueAt(idx);
			assert nd != null;
			int elemIdx = nd.indexFor(_root.toRelative(idx, pos));
			assert (elemIdx < nd.getSize());
			if (elemIdx > 0) { // there are some items before
				int key = nd.keyAt(elemIdx - 1);
				return _root.toAbsolute(idx, key);
			}
		}
		// With elemIdx 0 or pos past the last key, the predecessor is node idx-1's last element,
		// whose absolute key is that node's root key. An empty node 0 gives -1.
		if (idx > 0 && _root.valueAt(idx - 1).getSize() > 0)
			ret = _root.keyAt(idx - 1);
		return ret;
	}

	/**
	 * An auxiliary and simplified method to get an element by its position.
	 * Same as {@link #elementAt}.
	 * @param pos a position in the tree.
	 * @return the element at the position.
	 */
	@Override
	public Object get(int pos)
	{
		return elementAt(pos);
	}

	@Override
	public String toString()
	{
		return _root.toString();
	}

	protected class TreeIterator
		implements ElementsTreeIterator<T>
	{

		private int nodeIndex; // a node index
		private int valueIndex; // the index within a node
		private int _changeCount;

		public TreeIterator(int pos)
		{
			super();
			// Snapshot of the tree's change count at creation; every access compares against it.
			_changeCount = ElementsTree.this._changeCount;
			nodeIndex = _root.indexFor(pos);
			// A pos past the last key leaves nodeIndex == getSize(), so hasNext() is false at
			// once.
			if (nodeIndex < _root.getSize()) {
				Node<T> nd = _root.valueAt(nodeIndex);
				// there should be elements at nodeIndex, since we have nd
				valueIndex = nd.indexFor(_root.toRelative(nodeIndex, pos));
				assert (valueIndex < nd.getSize());
			}
		}

		@Override
		public void add(T e)
		{
			addElement(e);
		}

		@Override
		public int nextPosition()
		{
			checkValidity();
			if (nodeIndex >= _root.getSize())
				throw new NoSuchElementException();
			// Reads the upcoming key without advancing.
			return _root.toAbsolute(nodeIndex, _root.valueAt(nodeIndex).keyAt(valueIndex));
		}

		public T nextElement()
		{
			checkValidity();
			if (nodeIndex >= _root.getSize())
				throw new NoSuchElementException();
			Node<T> nd = _root.valueAt(nodeIndex);
			T ret = nd.valueAt(valueIndex);
			valueIndex++;
			// Moving on as soon as a node is used up keeps hasNext() a plain nodeIndex check.
			if (valueIndex == nd.getSize()) {
				nodeIndex++;
				valueIndex = 0;
			}
			return ret;
		}


		public T previousElement()
		{
			checkValidity();
			T ret;
			if (valueIndex > 0) {
				valueIndex--;
				ret = _root.valueAt(nodeIndex).valueAt(valueIndex);
			} else if (nodeIndex > 0) {
				nodeIndex--;
				Node<T> nd = _root.valueAt(nodeIndex);
				assert nd.getSize() > 0; // no empty nodes?
				valueIndex = nd.getSize() - 1;
				ret = nd.valueAt(valueIndex);
			} else
				throw new NoSuchElementException();
			return ret;
		}

		protected final void checkValidity()
		{
			if (_changeCount != ElementsTree.this._changeCount)
				throw new ConcurrentModificationException();
		}

		@Override
		public boolean hasNext()
		{
			checkValidity();
			return nodeIndex < _root.getSize();
			// there is no need to check valueIndex, since all nodes except for 0 is never empty
		}

		@Override
		public boolean hasPrevious()
		{
			checkValidity();
			// With valueIndex 0, an earlier element exists unless node 0, the only node that can
			// be empty, is empty.
			return (valueIndex > 0 || nodeIndex > 0 && _root.valueAt(0).getSize() > 0);
		}

		public void addElement(T e)
		{
			throw new UnsupportedOperationException();
		}

		public void setElement(T elem)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public T next()
		{
			return nextElement();
		}

		@Override
		public int nextIndex()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public T previous()
		{
			return previousElement();
		}

		@Override
		public int previousIndex()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void set(T o)
		{
			setElement(o);
		}
	}
}
