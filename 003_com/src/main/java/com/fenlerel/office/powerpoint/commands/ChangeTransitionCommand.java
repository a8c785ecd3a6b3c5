/*
 * Records a change to one slide's transition effect and direction so that it can be undone, redone
 * and saved. The first call to setTransition reads the old pair from the slide show, and every
 * call applies the new pair. undo and redo reapply the old or new pair through the same slide-show
 * call. save and load handle the five ints in one fixed order, so the two methods must stay in
 * step.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.c.d;

public class ChangeTransitionCommand extends PowerPointUndoCommand 
{
	d _slideShow;
	int _slideIndex;
	int _oldTransitionEffect;
	int _oldTransitionDirection;
	int _transitionEffect;
	int _transitionDirection;
		
	/**
	 * True when the effect or the direction differs from the values captured before the first
	 * change.
	 */
	public boolean hasChanged() 
	{
		return _oldTransitionDirection != _transitionDirection ||
			_oldTransitionEffect != _transitionEffect;
	}
	
	/**
	 * Only the first call records the old values and the target. Each call records its effect and
	 * direction, so redo applies the last call's.
	 */
	public void setTransition(d slideShow, int slideIndex, int transitionEffect, int transitionDirection)
	{
		if (_slideShow == null)
		{
			_slideShow = slideShow;
			_slideIndex = slideIndex;
			_oldTransitionDirection = _slideShow.AW(slideIndex);
			_oldTransitionEffect = _slideShow.AV(slideIndex);
		}
		_transitionEffect = transitionEffect;
		_transitionDirection = transitionDirection;
		
		// Later calls must name the slide recorded by the first call, because undo restores only
		// that slide.
		assert(_slideIndex == slideIndex);
		_slideShow.X(slideIndex, transitionEffect, transitionDirection);
	}
	
	@Override
	public void load(d slideShow, RandomAccessFile is)
			throws IOException 
	{
		// Only the indices and values come from the stream, and the caller supplies the slide
		// show.
		_slideShow = slideShow;
		_slideIndex = is.readInt();
		_oldTransitionEffect = is.readInt();
		_oldTransitionDirection = is.readInt();
		_transitionEffect = is.readInt();
		_transitionDirection = is.readInt();
	}

	@Override
	public void save(RandomAccessFile out) throws IOException 
	{
		out.writeInt(_slideIndex);
		out.writeInt(_oldTransitionEffect);
		out.writeInt(_oldTransitionDirection);
		out.writeInt(_transitionEffect);
		out.writeInt(_transitionDirection);
	}
	
	@Override
	public void clear() 
	{
		_slideShow = null;
	}

	@Override
	public void undo()
	{
		_slideShow.X(_slideIndex, _oldTransitionEffect, _oldTransitionDirection);
	}

	@Override
	public void redo() 
	{
		_slideShow.X(_slideIndex, _transitionEffect, _transitionDirection);
	}

	@Override
	public int getType() 
	{
		return 14;
	}
}
