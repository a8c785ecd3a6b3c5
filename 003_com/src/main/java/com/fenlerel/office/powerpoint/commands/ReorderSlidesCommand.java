/*
 * Reorders slides by handing a permutation to the slideshow's a method, and undoes it by handing
 * over the inverse permutation. The new order is saved as bare ints with no length. load reads as
 * many ints as the slideshow currently has slides, so that count must match at load time. Both
 * entry points compute the inverse before calling redo.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.c.d;

public class ReorderSlidesCommand extends PowerPointUndoCommand
{
	int[] _oldOrder;
	int[] _newOrder;

	d _slideShow;

	/**
	 * Inverts the permutation: newOrder {2, 0, 1} sets oldOrder[2]=0, oldOrder[0]=1 and
	 * oldOrder[1]=2, giving {1, 2, 0}. newOrder must hold each index from 0 to length-1 once; a
	 * value out of range throws, and a repeated value leaves some entry at 0.
	 */
	private void computeOldOrder()
	{
		int[] newOrder = _newOrder;
		int[] oldOrder = new int[newOrder.length];
		int l = newOrder.length;
		
		for (int i = 0; i < l; i++)
		{
			oldOrder[newOrder[i]] = i;
		}
		_oldOrder = oldOrder;
	}

	@Override
    public void load(d slideShow, RandomAccessFile in) throws IOException
	{
		_slideShow = slideShow;
		int slidesCount = slideShow.SF().length;
		_newOrder = new int[slidesCount];

		int i;

		for (i = 0; i < slidesCount; i++)
		{
			_newOrder[i] = in.readInt();
		}

		computeOldOrder();
		redo();
	}


	public void reorderSlides(d slideShow, int[] newOrder)
	{
		_slideShow = slideShow;
		// The caller's array is kept, not copied, so later changes to it change what redo and save
		// use.
		_newOrder = newOrder;
		computeOldOrder();
		redo();
	}

	@Override
    public void save(RandomAccessFile out) throws IOException
	{
		int[] newOrder = _newOrder;
		int l = newOrder.length;
		
		for (int i = 0; i < l; i++)
		{
			out.writeInt(newOrder[i]);
		}
	}

	@Override
    public void clear()
	{
		_slideShow = null;
	}

	@Override
    public void undo()
	{
		_slideShow.a(_oldOrder, true);
	}

	@Override
    public void redo()
	{
		_slideShow.a(_newOrder, true);
	}

	@Override
    public int getType()
	{
		return 1;
	}
}
