/*
 * Inserts a slide built from one of a master's layout slides at a given position. insertSlide and
 * redoAction both go through applyLayout. It takes the layout slide from a SlideCollection that is
 * built once, then hands that slide to the slide show with the target position. The saved record
 * holds only the master's boJ() value, the position and the layout index. load finds the master
 * again by matching boJ() across the slide show's masters, then replays the insertion.
 */
package com.fenlerel.office.powerpoint.commands;

import com.fenlerel.office.powerpoint.SlideCollection;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ak;
import org.apache.poi.hslf.model.p;

public class InsertSlideCommand extends PowerPointUndoCommand
{	
	public void insertSlide(j slideShow, p master, int layoutPos, int pos)
	{
		_slideShow = slideShow;
		_master = master;
		// With a null master, _masterId keeps its default of 0.
		if (_master != null)
		    _masterId = _master.boJ();
		_layoutPosition = layoutPos;
		_atPos = pos;
		
		applyLayout(_slideShow, _master, _layoutPosition, _atPos);
	}
	
	private void applyLayout(j slideShow, p master, int layoutPos, int pos)
	{
		// The collection is created on first use and then reused, so later calls keep the slide
		// show and master passed the first time.
		if (_layoutSlidesProvider == null)
			_layoutSlidesProvider = new SlideCollection(slideShow, master);

        slideShow.a(pos, _layoutSlidesProvider.getSlideAt(layoutPos));
	}
	
	public void clear()
	{	    
	    _slideShow = null;
	}
	
	public void redoAction()
	{
	    applyLayout(_slideShow, _master, _layoutPosition, _atPos);
	}

	public void undoAction()
	{
	    _slideShow.nt(_atPos);
	}
	
	@Override
	public int getCommandId()
	{
		return 2;
	}
	
	@Override
	public void load(j slideshow, RandomAccessFile is)
	{
		try
		{
		    _slideShow = slideshow;
		    // Values are read in the order save writes them: master id, position, layout index.
		    _masterId = is.readInt();
		    _atPos = is.readInt();
		    _layoutPosition = is.readInt();
		    
		    ak[] masters = _slideShow.bwm();
		    int len = masters.length;
		    // If no master matches, _master keeps its previous value, which is null on a fresh
		    // command.
		    for (int i = 0; i < len; i++)
		    {
		    	p m = masters[i];
		    	if (m.boJ() == _masterId)
		    	{
		    		_master = m;
		    		break;
		    	}
		    }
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
		    os.writeInt(_masterId);
		    os.writeInt(_atPos);
		    os.writeInt(_layoutPosition);
		}
		catch (Throwable t)
		{
			doThrow(t);
		}
	}
	
	j _slideShow;
	p _master;
	int _masterId;
	int _layoutPosition;
	int _atPos;
	SlideCollection _layoutSlidesProvider;
	private static <T extends Throwable> void doThrow(Throwable e) throws T { throw (T)e; }
	
}
