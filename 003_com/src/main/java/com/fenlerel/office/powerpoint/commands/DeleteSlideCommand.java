/*
 * Deletes the slide at a zero-based index as a command that can be undone. Before deleting,
 * deleteSlide keeps the slide, its persist atom and its record index, so undo can reinsert all
 * three at the same position, and redo deletes it again. Only the index is saved, so load replays
 * the deletion against the given slide show.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.record.bw;

public class DeleteSlideCommand extends PowerPointUndoCommand 
{
	d _slideShow;
	int _deletedHslfRecIdx;
	bw _deletedPersistAtom;
	ai _deletedSlide;
	int _atIdx;
	
	public void deleteSlide(d slideShow, int at)
	{
		_slideShow = slideShow;
		_atIdx = at;
		
		// All three values must be read before jg removes the slide.
		_deletedSlide = slideShow.SF()[at];
		_deletedPersistAtom = slideShow.AZ(at);
		_deletedHslfRecIdx = slideShow.Ba(at);
		
		slideShow.jg(at);
	}
	
	@Override
	public void load(d slideShow, RandomAccessFile is) throws IOException
	{
		deleteSlide(slideShow, is.readInt());
	}

	@Override
	public void save(RandomAccessFile out) throws IOException 
	{
		out.writeInt(_atIdx);
	}
	
	@Override
	public void clear() 
	{
		_slideShow = null;
		_deletedSlide = null;
		_deletedPersistAtom = null;
	}

	@Override
	public void undo() 
	{
		_slideShow.a(_atIdx, 
			_deletedSlide, 
			_deletedPersistAtom, 
			_deletedHslfRecIdx);
	}

	@Override
	public void redo() 
	{
		_slideShow.jg(_atIdx);
	}

	@Override
	public int getType() 
	{
		return 7;
	}
}
