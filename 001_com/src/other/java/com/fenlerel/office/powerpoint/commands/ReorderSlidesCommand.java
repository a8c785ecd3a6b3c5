/*
 * Applies a permutation of the slides and undoes it with the inverse permutation. setOrder stores
 * the new order, derives the inverse through computeOldOrder, and applies the new order straight
 * away. Only the new order is saved, and load rebuilds the inverse.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;

public class ReorderSlidesCommand extends PowerPointUndoCommand
{
	
	public void setOrder(j slideshow, int[] newOrder)
	{
		_slideShow = slideshow;
		_newOrder = newOrder;
		computeOldOrder();
		
		redoAction();
	}
	
	
	private void computeOldOrder()
	{
		int[] oldOrder = new int[_newOrder.length];
		for (int i = 0; i < _newOrder.length; i++)
		{
			// Inverts the permutation. For a new order of {2,0,1}, oldOrder[2]=0, oldOrder[0]=1
			// and oldOrder[1]=2, which gives {1,2,0}. The input must be a permutation of 0..n-1.
			oldOrder[_newOrder[i]] = i; 
		}
		
		_oldOrder = oldOrder;
	}


	public void clear()
	{
		_slideShow = null;
	}
	
	public void redoAction()
	{
		_slideShow.a(_newOrder, true);
	}

	public void undoAction()
	{
		_slideShow.a(_oldOrder, true);
	}

	@Override
	public int getCommandId() 
	{
		return 1;
	}
	
	@Override
	public void load (j slideshow, RandomAccessFile is)
	{
		try
		{
			_slideShow = slideshow;
			// The record holds no length. The count comes from the current arc() array and must
			// equal the number of entries save wrote.
			int len = _slideShow.arc().length;
			_newOrder = new int[len];
			for (int i = 0; i < len; i++)
			{
				_newOrder[i] = is.readInt();
			}
				
			computeOldOrder();
			redoAction();
		}
		catch (Throwable t)
		{
			doThrow(t);
		}
	}
	
	@Override
	public void save (RandomAccessFile os)
	{
		try
		{
			for (int i = 0; i < _newOrder.length ; i++)
		    {
				os.writeInt(_newOrder[i]);
		    }
		}
		catch (Throwable t)
		{
			doThrow(t);
		}
	}
	
	int[] _oldOrder;
	int[] _newOrder;
	j _slideShow;
	private static <T extends Throwable> void doThrow(Throwable e) throws T { throw (T)e; }
}
