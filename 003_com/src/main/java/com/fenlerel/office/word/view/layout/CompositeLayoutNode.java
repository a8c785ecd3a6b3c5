/*
 * Holds child layout nodes in a list of blocks, where each block caches the summed length and
 * height of its nodes; the node itself keeps totals for length and height and a lazily computed
 * widest child. cursorAtOffset and seekPosition walk the blocks and then the nodes to find the
 * node at a character offset or a pixel height, and return a BlockCursor placed just before it.
 * The cursor crosses block boundaries as it moves, and each of its edits keeps the block sums, the
 * node totals and its own stamps in step. On insert, a block that already holds 100 or more nodes
 * is split, or a new block is added, before the new node goes in. Every read or change of shared
 * state holds this node's monitor.
 */
package com.fenlerel.office.word.view.layout;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;

/**
 * A layout node whose children are kept in a list of blocks; a block is split
 * once it holds 100 nodes.
 */
public class CompositeLayoutNode extends LayoutNode
{

	/**
	 * Run of consecutive children; spanLength and _height must equal the sums over nodes so that
	 * seeking can skip a whole block at once.
	 */
	protected static class Block
	{
		com.fenlerel.list.SplittableList<LayoutNode>	nodes		= new com.fenlerel.list.SplittableList<LayoutNode>();
		int					spanLength	= 0;
		int					_height		= 0;
	}

	/**
	 * Cursor over the children of the enclosing node. It keeps this invariant: _blocksIterator
	 * sits just before currentBlock, so its next() would return currentBlock; nodeIterator walks
	 * currentBlock; and offset and yOffset are the summed length and height of every node before
	 * the cursor.
	 */
	public class BlockCursor implements NodeIterator
	{

		/**
		 * Start offsets of the node last returned, or -1 after an edit, when getOffset and
		 * getYOffset throw.
		 */
		protected int	currentOffset	= -1;
		protected int	currentYOffset	= -1;
		protected LayoutNode	currentNode		= null;
		/**
		 * Size of the node last passed going forward; zeroed after a backward move, so remove and
		 * replace only pull offset back when the node lies before the cursor.
		 */
		protected int			lastLength		= 0;
		protected int			lastHeight		= 0;
		protected boolean		lastMovedForward;
		protected ListIterator<Block>	_blocksIterator;
		protected Block					currentBlock;
		protected ListIterator<LayoutNode>	nodeIterator;
		protected int							offset;
		protected int							yOffset;
		/**
		 * Copies of the node totals that this cursor's own edits keep in step; a mismatch means
		 * the totals were changed some other way.
		 */
		protected int							heightStamp;
		protected int							lengthStamp;

		protected BlockCursor(ListIterator<Block> blocksIterator,
				Block currentBlock, ListIterator<LayoutNode> bottomIterator,
				int yOffset, int offset)
		{
			synchronized (CompositeLayoutNode.this)
			{
				// The caller's iterator has just returned currentBlock, so stepping back once puts
				// it before that block, as the invariant needs.
				blocksIterator.previous();
				_blocksIterator = blocksIterator;
				this.currentBlock = currentBlock;
				nodeIterator = bottomIterator;
				this.offset = offset;
				this.yOffset = yOffset;
				this.currentOffset = this.offset;
				this.currentYOffset = this.yOffset;
				heightStamp = totalHeight;
				lengthStamp = spanLength;
			}
		}

		/**
		 * Sums the lengths and heights of nb's nodes into its cached fields.
		 */
		private void recomputeBlock(Block nb)
		{
			ListIterator<LayoutNode> it = nb.nodes.listIterator();
			int length = 0;
			int height = 0;
			while (it.hasNext())
			{
				LayoutNode n = it.next();
				height += n.height();
				length += n.length();
			}
			nb._height = height;
			nb.spanLength = length;
		}

		public void add(LayoutNode o)
		{
			insert(o);
		}

		private void checkHeightStamp()
		{
			if (heightStamp != totalHeight)
			{
				throw new ConcurrentModificationException();
			}
		}

		private void checkLengthStamp()
		{
			if (lengthStamp != spanLength)
			{
				throw new ConcurrentModificationException();
			}
		}

		/**
		 * Takes the list that splitAt returns at the cursor position as the nodes of a new block
		 * inserted right after currentBlock, subtracts their sums from currentBlock, and continues
		 * at the start of the new block. The cursor's offsets do not change, because no node moves
		 * across the cursor.
		 */
		private void splitBlock()
		{
			Block nb = new Block();
			com.fenlerel.list.SplittableList<LayoutNode> list = currentBlock.nodes
					.splitAt(nodeIterator);
			nb.nodes = list;
			recomputeBlock(nb);
			currentBlock._height -= nb._height;
			currentBlock.spanLength -= nb.spanLength;
			// next() passes currentBlock, add places nb after it, and previous() steps back before
			// nb, which restores the invariant with nb as the current block.
			_blocksIterator.next();
			_blocksIterator.add(nb);
			_blocksIterator.previous();
            currentBlock = nb;
            nodeIterator = list.listIterator();

		}

		/**
		 * Throws ConcurrentModificationException when the total length no longer matches this
		 * cursor's stamp.
		 */
		public int getOffset()
		{
			checkLengthStamp();
			if (currentOffset < 0)
			{
				throw new IllegalStateException();
			}
			return currentOffset;
		}

        public int getYOffset()
        {
            checkHeightStamp();
            if (currentYOffset < 0)
            {
                throw new IllegalStateException();
            }
            return currentYOffset;
        }
        
		/**
		 * Returns the following node without moving, but it leaves lastMovedForward false and
		 * currentNode set to that node, so a later remove or replaceNode acts on the peeked node.
		 */
		public LayoutNode peek()
		{
			synchronized (CompositeLayoutNode.this)
			{
				nextNode();
				return previousNode();
			}
		}

        /**
         * Opens a new cursor by searching from the start for this cursor's offset; the search
         * passes over zero-length nodes at that offset, so the new cursor sits before the first
         * node there that has a nonzero length.
         */
        public NodeIterator cursorHere()
        {
            return cursorAtOffset(offset);
        }

		public boolean hasNext()
		{
			synchronized (CompositeLayoutNode.this)
			{
				boolean done = true;
				// The current block is used up, so step over it, check whether another block
				// follows, and step back to keep the invariant.
				if (!nodeIterator.hasNext())
				{
					_blocksIterator.next();
					done = _blocksIterator.hasNext();
					_blocksIterator.previous();
				}
				return done;
			}
		}

		public boolean hasPrevious()
		{
			synchronized (CompositeLayoutNode.this)
			{
				// False only at the start of the first block.
				boolean done = nodeIterator.hasPrevious();
				if (!done)
				{
					done = _blocksIterator.hasPrevious();
				}
				return done;
			}
		}

		public LayoutNode next()
		{
			return nextNode();
		}

		public LayoutNode nextNode()
		{
			synchronized (CompositeLayoutNode.this)
			{
				if (!nodeIterator.hasNext())
				{
					// Steps over currentBlock and takes the following block, then steps back so
					// the iterator sits before the new current block.
					_blocksIterator.next();
					currentBlock = _blocksIterator.next();
					_blocksIterator.previous();
					nodeIterator = currentBlock.nodes.listIterator();
				}
				// Records the start of the node about to be returned; for example, an offset of 10
				// and a node of length 5 give currentOffset 10 and offset 15.
				currentOffset = offset;
				currentYOffset = yOffset;
				LayoutNode next = nodeIterator.next();
				int n = next.length();
				int h = next.height();
				offset += n;
				yOffset += h;
				this.lastHeight = h;
				lastLength = n;
				currentNode = next;
				lastMovedForward = true;
				return next;
			}
		}

		public int nextIndex()
		{
			throw new UnsupportedOperationException();
		}

		public LayoutNode previous()
		{
			return previousNode();
		}

		public LayoutNode previousNode()
		{
			synchronized (CompositeLayoutNode.this)
			{
				// At the start of a block, move to the end of the previous block; _blocksIterator
				// then sits before that block, as the invariant needs.
				if (!nodeIterator.hasPrevious())
				{
					currentBlock = _blocksIterator.previous();
					nodeIterator = currentBlock.nodes.listIteratorAtEnd();
				}
				LayoutNode prev = nodeIterator.previous();
				offset -= prev.length();
				yOffset -= prev.height();
				// Going backward, the returned node starts exactly at the new offset, and it lies
				// after the cursor, so lastLength and lastHeight are cleared.
				currentOffset = offset;
				currentYOffset = yOffset;
				lastHeight = 0;
				lastLength = 0;
				currentNode = prev;
				lastMovedForward = false;
				return prev;
			}
		}

		public int previousIndex()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Removes the node last returned and subtracts its size from the block, the totals and
		 * this cursor's stamps, so this cursor still passes its stamp checks.
		 */
		public void remove()
		{
			synchronized (CompositeLayoutNode.this)
			{
				if (currentNode == null)
				{
					throw new IllegalStateException();
				}
				nodeIterator.remove();
				offset -= lastLength;
				yOffset -= lastHeight;
				lastLength = 0;
				lastHeight = 0;
				currentOffset = -1;
				currentYOffset = -1;
				int delta;
				delta = currentNode.length();
				currentBlock.spanLength -= delta;
				spanLength -= delta;
				lengthStamp -= delta;
				delta = currentNode.height();
				currentBlock._height -= delta;
				totalHeight -= delta;
				// The removed node may have been the widest, so the width is recomputed on the
				// next width() call.
				cachedWidth = -1;
				heightStamp -= delta;
				currentNode = null;
				// An emptied block is dropped unless it is the only one; the cursor moves to the
				// start of the following block or, failing that, to the end of the preceding
				// block. Offsets are unchanged, because the empty block added nothing to them.
				if (currentBlock.nodes.size() == 0 && blocks.size() > 1)
				{
					_blocksIterator.next();
					_blocksIterator.remove();
					if (_blocksIterator.hasNext())
					{
						currentBlock = _blocksIterator.next();
						_blocksIterator.previous();
						nodeIterator = currentBlock.nodes.listIterator();
					}
					else
					{
						currentBlock = _blocksIterator.previous();
						nodeIterator = currentBlock.nodes.listIteratorAtEnd();
					}
				}
			}
		}

		public void replaceNode(LayoutNode node)
		{
			synchronized (CompositeLayoutNode.this)
			{
				if (currentNode == null)
				{
					throw new IllegalStateException();
				}
				nodeIterator.set(node);
				offset -= lastLength;
				yOffset -= lastHeight;
				// Only a node passed going forward lies before the cursor; for example, offset 15
				// after a node of length 5, replaced by one of length 8, becomes 18.
				if (lastMovedForward)
				{
					offset += node.length();
					yOffset += node.height();
				}
				lastLength = 0;
				lastHeight = 0;
				currentOffset = -1;
				currentYOffset = -1;
				int delta = node.length() - currentNode.length();
				currentBlock.spanLength += delta;
				spanLength += delta;
				lengthStamp += delta;
				delta = node.height() - currentNode.height();
				currentBlock._height += delta;
				totalHeight += delta;
				heightStamp += delta;
				cachedWidth = -1;
				currentNode = null;
			}
		}

		public void set(LayoutNode o)
		{
			replaceNode(o);
		}

		/**
		 * The caller has already changed the height of the node last returned by change; this adds
		 * that delta to the block, the total and the stamp. A nonzero multilineChange also resets
		 * the cached width.
		 */
		public void adjustHeight(int multilineChange, int change)
		{
			synchronized (CompositeLayoutNode.this)
			{
				if (currentNode == null)
				{
					throw new IllegalStateException();
				}
				if (lastMovedForward)
				{
					yOffset += change;
				}
				lastLength = 0;
				lastHeight = 0;
				currentOffset = -1;
				currentYOffset = -1;
				currentBlock._height += change;
				totalHeight += change;
				heightStamp += change;
				if (multilineChange != 0)
				{
					cachedWidth = -1;
				}
				currentNode = null;
			}
		}

		/**
		 * Adds a length change of the node last returned to the block, the total and the stamp;
		 * offset moves only when that node lies before the cursor.
		 */
		public void adjustLength(int change)
		{
			synchronized (CompositeLayoutNode.this)
			{
				if (currentNode == null)
				{
					throw new IllegalStateException();
				}

				if (lastMovedForward)
				{
					offset += change;
				}

				lastLength = 0;
				lastHeight = 0;
				currentOffset = -1;
				currentYOffset = -1;
				currentBlock.spanLength += change;
				spanLength += change;
				lengthStamp += change;
				currentNode = null;
			}
		}

		/**
		 * Inserts before the cursor and leaves the cursor after the new node; currentNode is
		 * cleared, so remove or replaceNode cannot follow until the cursor moves again.
		 */
		public void insert(LayoutNode newNode)
		{
			synchronized (CompositeLayoutNode.this)
			{
				// At the start of a block that is not the first, the insert goes to the end of the
				// previous block instead.
				if (hasPrevious() && !nodeIterator.hasPrevious())
				{
					currentBlock = _blocksIterator.previous();
					nodeIterator = currentBlock.nodes.listIteratorAtEnd();
				}
				Block nb = currentBlock;
				if (nb.nodes.size() >= 100)
				{
					// This case arises only at the start of the first block: a new empty block is
					// added in front of it and the node goes there. Anywhere else, the full block
					// is split at the cursor.
					if (!nodeIterator.hasPrevious())
					{
						nb = new Block();
						_blocksIterator.add(nb);
						_blocksIterator.previous();
						currentBlock = nb;
						nodeIterator = nb.nodes.listIterator();
					}
					else
						splitBlock();
					nb = currentBlock;
				}
				nodeIterator.add(newNode);
				int l = newNode.length();
				int h = newNode.height();
				nb.spanLength += l;
				nb._height += h;
				offset += l;
				yOffset += h;
				currentOffset = -1;
				currentYOffset = -1;
				currentNode = null;
				totalHeight += h;
				// A width of -1 stays unknown until the next full scan; a known width can only
				// grow by an insert.
				if (cachedWidth >= 0)
				{
					cachedWidth = Math.max(cachedWidth, newNode.width());
				}
				spanLength += l;
				lengthStamp += l;
				heightStamp += h;
			}
		}

	}

	/**
	 * Starts with one empty block; the seek methods rely on at least one block being present.
	 */
	public CompositeLayoutNode()
	{
		blocks.add(new Block());
	}

	@Override
	public int getKind()
	{
		return 1;
	}

	/**
	 * Sums of length and height over all children; each cursor edit changes them, and the stamp
	 * checks compare against them.
	 */
	protected int	spanLength;
	protected int	totalHeight;
	
	/**
	 * Widest child width, or -1 when it must be recomputed by scanning all children.
	 */
	protected int	cachedWidth;


	protected List<Block>	blocks			= new com.fenlerel.list.SplittableList<Block>();


	private void computeWidth()
	{
		cachedWidth = 0;
		for (Block b : blocks)
		{
			for (LayoutNode n : b.nodes)
				cachedWidth = Math.max(cachedWidth, n.width());
		}
	}

	/**
	 * The fourth argument is the pixel offset and the fifth is the character offset, in the order
	 * that BlockCursor's constructor takes them. Subclasses override this to return their own
	 * cursor type.
	 */
	protected BlockCursor createCursor(ListIterator<Block> blocksIterator,
			Block currentBlocK, ListIterator<LayoutNode> nodesIterator,
			int offset, int offsetFromEnd)
	{
		return new BlockCursor(blocksIterator, currentBlocK, nodesIterator,
				offset, offsetFromEnd);
	}


	/**
	 * Empties each block, then resets to a single empty block with zero totals and an unknown
	 * width.
	 */
	@Override
	protected synchronized void clear()
	{
		{
			ListIterator<Block> it = blocks.listIterator();
			while (it.hasNext())
			{
				it.next().nodes.clear();
			}
		}
		blocks.clear();
		blocks.add(new Block());
		spanLength = 0;
		totalHeight = 0;
		cachedWidth = -1;
	}

	@Override
	public NodeIterator seek(int relpos, int pixel)
	{
		return seekPosition(relpos, pixel);
	}

	/**
	 * Returns a cursor before the child whose height range contains pixel. For example, with
	 * blocks of height 30 and 40, where the second holds nodes of height 15 and 25, pixel 50
	 * passes the first block (h=30) and the 15 node (h=45), and stops before the 25 node.
	 */
	public synchronized BlockCursor seekPosition(int relpos, int pixel)
	{
		LayoutNode n = null;
		int h = 0;
		int o = 0;

		ListIterator<Block> blocksIterator = blocks.listIterator();
		boolean done = false;
		Block nb = null;
		while (!done && blocksIterator.hasNext())
		{
			nb = blocksIterator.next();
			if (h + nb._height > pixel)
			{
				done = true;
			}
			else
			{
				h += nb._height;
				o += nb.spanLength;
			}
		}
		// When pixel lies past the total height, the last block is searched after its sums are
		// taken back out.
		if (!done)
		{
			h -= nb._height;
			o -= nb.spanLength;
		}
		{
			ListIterator<LayoutNode> it = nb.nodes.listIterator();
			done = false;
			int nodeHeight = 0;
			while (!done && it.hasNext())
			{
				n = it.next();
				nodeHeight = n.height();
				if (h + nodeHeight > pixel)
				{
					done = true;
				}
				else
				{
					h += nodeHeight;
					o += n.length();
				}
			}
			// Past the last node, back out its sums, so the cursor ends before the last node; in
			// the example, pixel 100 gives h=45.
			if (!done && n != null)
			{
				h -= nodeHeight;
				o -= n.length();
			}
			if (n != null)
			{
				// Steps back over the node just read, so the cursor is before it; a block with no
				// nodes leaves the cursor at its start with both offsets 0.
				it.previous();
			}
			return createCursor(blocksIterator, nb, it, h, o);
		}
	}

	public synchronized int height()
	{
		return totalHeight;
	}

	/**
	 * Returns the length of the node
	 */
	public synchronized int length()
	{
		return spanLength;
	}

	@Override
	public NodeIterator cursorAt(int pos)
	{
		return cursorAtOffset(pos);
	}

	/**
	 * Returns a cursor before the first child whose length range contains pos; the last block is
	 * always taken if no earlier block contains pos. If no node contains pos, the cursor ends
	 * after the last node of that block; for example, pos equal to length() gives a cursor at the
	 * very end.
	 */
	public synchronized BlockCursor cursorAtOffset(int pos)
	{
		LayoutNode n = null;
		int o = 0;
		int h = 0;
		ListIterator<Block> blocksIterator = blocks.listIterator();
		boolean done = false;
		Block nb = null;
		while (!done && blocksIterator.hasNext())
		{
			nb = blocksIterator.next();
			// A pos on the boundary between blocks belongs to the later block, because the test is
			// strict.
			if (o + nb.spanLength > pos)
			{
				done = true;
			}
			else
			{
				if (!blocksIterator.hasNext())
				{
					done = true;
				}
				else
				{
					h += nb._height;
					o += nb.spanLength;
				}
			}
		}
		ListIterator<LayoutNode> it = nb.nodes.listIterator();
		done = false;
		while (!done && it.hasNext())
		{
			n = it.next();
			int l = n.length();
			if (o + l > pos)
			{
				done = true;
				it.previous();
			}
			else
			{
				h += n.height();
				o += l;
			}
		}
		return createCursor(blocksIterator, nb, it, h, o);
	}

	/**
	 * Scans all children only when the cached value was reset to -1.
	 */
	@Override
	public synchronized int width()
	{
		if (cachedWidth < 0)
		{
			computeWidth();
		}
		return cachedWidth;
	}
}
