/*
 * Walks a layout tree through a stack of LayoutIterator objects, the outermost at index 0 and the
 * innermost last. truncateToOffset pushes and pops on the caller's list in place. visitBackward
 * works on a new list of relocated iterators, so the caller's list itself is not changed. Both
 * read the last entry first, so the list must not be empty.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;

import java.util.ArrayList;
import java.util.List;

public class BoxListUtils
{
	/**
	 * Descends to the leaf holding offset and returns where that leaf starts, counted from the
	 * innermost iterator's starting position. Earlier children are skipped and their lengths
	 * summed. The list then ends at the iterator whose next element is that leaf.
	 */
	public static int truncateToOffset ( List<LayoutIterator> boxes, int offset )
	{
		int size = boxes.size () - 1;
		int charPos = 0;
		LayoutIterator it = boxes.get (size);

		while (true)
		{
			if (it.hasNext ())
			{
				LayoutElement next = it.peek ();
				int nextLength = next.length ();
				if (charPos + nextLength <= offset)
				{
					charPos += nextLength;
					next = it.next ();
				}
				else
				{
					// Descend into the child that contains the offset
					LayoutIterator next2 = next.iteratorAtOffset (offset - charPos);
					if (next2 != null)
					{
						boxes.add (next2);
						size += 1;
						next = next2.peek ();
						charPos += next2.getTextOffset ();
						it = next2;
					}
					else
						break;
				}
			}
			else
			{
				boxes.remove (size);
				size -= 1;
				if (size >= 0)
				{
					it = boxes.get (size);
					// The finished container was already counted through its children, so it is
					// skipped without adding its length.
					it.next ();
				}
				else
					break;
			}
		}
		return charPos;
	}

	public static List<LayoutIterator> copyBoxes ( List<LayoutIterator> boxes )
	{
		int size = boxes.size ();
		List<LayoutIterator> result = new ArrayList<LayoutIterator> ( size );
		for (int i = 0; i < size; i++)
		{
			LayoutIterator it = boxes.get (i).relocate ();
			result.add (it);
		}
		return result;
	}

	public interface Visitor
	{
		int visit ( LayoutBox box );
	}

	/**
	 * Hands leaf boxes to the visitor from last to first, descending into containers, until the
	 * visitor returns 0 or the tree is exhausted.
	 */
	public static void visitBackward ( List<LayoutIterator> parents, Visitor visitor )
	{
		List<LayoutIterator> boxes = copyBoxes ( parents );
		int size = boxes.size () - 1;
		LayoutIterator it = boxes.get (size);

		while (true)
		{
			if (it.hasPrevious ())
			{
				LayoutElement element = it.previous ();
				if (element instanceof LayoutBox)
				{
					int result = visitor.visit ( (LayoutBox) element );
					if (result == 0)
						break;
				}
				else
				{
					// Descend into the last child of a container
					LayoutIterator child = element.iteratorAtOffset (element.length () - 1);
					if (child != null)
					{
						// next() puts the child iterator after the last child, so the following
						// previous() returns that child.
						child.next ();
						boxes.add (child);
						size += 1;
						it = child;
					}
				}
			}
			else
			{
				boxes.remove (size);
				size -= 1;
				if (size >= 0)
				{
					it = boxes.get (size);
				}
				else
					break;
			}
		}
	}
}
