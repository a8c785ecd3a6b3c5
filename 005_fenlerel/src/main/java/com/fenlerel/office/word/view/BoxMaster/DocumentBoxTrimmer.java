/*
 * Deletes a text range from the layout tree rooted at the model's document box. It shortens leaf
 * boxes and iterator lengths and unlinks children that lie wholly inside the range. removeRange
 * holds the model's lock for the whole walk and resets both flags first. The flags report whether
 * any child was unlinked and whether a TableGrid2 was dropped from a PageLayout.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;

public class DocumentBoxTrimmer
{
	private DocumentBoxesModel model;
	public boolean removedAny;
	public boolean removedFieldBox;

	public void removeRange ( DocumentBoxesModel model, int offset, int length )
	{
		synchronized (model)
		{
			this.model = model;
			removedAny = false;
			removedFieldBox = false;
			removeFrom ( this.model._documentBox, offset, length );
			this.model = null;
		}
	}

	private final void removeFrom ( LayoutElement element, int offset, int length )
	{
		LayoutIterator it = element.iteratorAtOffset ( offset );
		if (it == null || !it.hasNext ())
		{
			// Leaf box: just shorten it
			assert element instanceof LayoutBox;
			assert offset + length <= element.length ();

			int newLength = element.length () - length;
			((LayoutBox) element).setLength (newLength);
			return;
		}

		LayoutElement child = it.next ();
		// Offset inside the first affected child. Example: children of length 5, 4 and 6, offset
		// 3, length 10. Two chars leave the first child, the second goes whole, and 4 are cut from
		// the head of the third.
		int childOffset = offset - it.getTextOffset ();
		int childLength = child.length ();
		int deleteCount = childLength - childOffset;

		if (deleteCount > length)
			deleteCount = length;

		if (childOffset > 0)
		{
			removeFrom ( child, childOffset, deleteCount );
			it.adjustLength ( -deleteCount );
			if (!it.hasNext ())
				return;
			child = it.next ();
			childLength = child.length ();
			length -= deleteCount;
		}

		// Drop children that lie completely inside the range
		while (childLength <= length)
		{
			removedFieldBox |= element instanceof PageLayout && child instanceof TableGrid2;
			it.remove ();
			removedAny = true;
			length -= childLength;

			if (!it.hasNext ())
				return;

			child = it.next ();
			childLength = child.length ();
		}

		if (length > 0)
		{
			removeFrom ( child, 0, length );
			it.adjustLength ( -length );
		}
	}
}
