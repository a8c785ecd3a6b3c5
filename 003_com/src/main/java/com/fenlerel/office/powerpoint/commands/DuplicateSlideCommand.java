/*
 * Duplicates the slide at a zero-based index, and the copy goes at the next index. duplicateSlide
 * keeps the new slide, along with the persist atom and record index read at that position. undo
 * removes index pos + 1, and redo reinserts the same objects there. Only the source index is
 * saved, and load repeats the duplication.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.record.bw;

public class DuplicateSlideCommand extends PowerPointUndoCommand 
{
	d _slideShow;
	int _pos;
	
	ai _newSlide;
	bw _newPersistAtom;
	int _newHslfRecIdx;

	public void duplicateSlide(d slideShow, int slideNo)
	{
		_slideShow = slideShow;
		_pos = slideNo;
		
		_newSlide = slideShow.AY(slideNo);
		// For example, duplicating index 1 puts the copy at index 2, and the copy gets the value
		// 3.
		_newSlide.ci(slideNo + 2);
		
		_newPersistAtom = slideShow.AZ(slideNo + 1);
		_newHslfRecIdx = slideShow.Ba(slideNo + 1);
	}

	@Override
	public void load(d slideShow, RandomAccessFile is) throws IOException 
	{
		duplicateSlide(slideShow, is.readInt());		
	}

	@Override
	public void save(RandomAccessFile out) throws IOException 
	{
		out.writeInt(_pos);
	}
	
	@Override
	public void clear() 
	{
		_slideShow = null;
		_newSlide = null;
		_newPersistAtom = null;
	}

	@Override
	public void undo() 
	{
		_slideShow.jg(_pos + 1);
	}

	@Override
	public void redo() 
	{
		_slideShow.a(_pos + 1, _newSlide, _newPersistAtom, _newHslfRecIdx);
	}
	
	@Override
	public int getType() 
	{
		return 8;
	}
}
