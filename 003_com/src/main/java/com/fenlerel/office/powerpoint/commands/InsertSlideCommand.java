/*
 * Inserts a slide taken from a master's list of layout slides at a given position, and undoes it
 * by passing that position to jg. The master is saved as its aJX id and found again on load by
 * scanning the slideshow's masters. The layout index and target position are saved as ints, and no
 * base fields are written. insertSlide performs the first insertion, and load and redo repeat it
 * with the stored values.
 */
package com.fenlerel.office.powerpoint.commands;

import com.fenlerel.office.powerpoint.SlideListSource;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.aj;
import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.c.d;

public class InsertSlideCommand extends PowerPointUndoCommand
{
	int _atPos;
	d _slideShow;
	p _master;

	int _layoutPosition;

	int _masterId;
	/** not serializable. */
	SlideListSource _layoutSlidesProvider;

	private void insertLayoutSlide(d slideShow,
								   p master,
								   int pos,
								   int atPos)
	{
		// The list source is built once from the first slideShow and master and reused after that;
		// it is not saved, so a loaded command builds it on its first redo.
		if (_layoutSlidesProvider == null)
		{
			_layoutSlidesProvider = new SlideListSource(slideShow, master);
		}

		// getSlideAt's result is cast to p, so the list must hold p instances.
		slideShow.a(atPos, (p) _layoutSlidesProvider.getSlideAt(pos));
	}

	@Override
    public void load(d slideShow, RandomAccessFile in) throws IOException
	{
		_slideShow = slideShow;
		_masterId = in.readInt();
		_atPos = in.readInt();
		_layoutPosition = in.readInt();

		aj[] masters = _slideShow.getSlideMasters();

		int l = masters.length;
		
		for (int i = 0; i < l; i++)
		{
			p m = masters[i];
			// If no master matches, _master is left as it was (null in a fresh command) and redo
			// passes that on.
			if (m.aJX() == _masterId)
			{
				_master = m;
				break;
			}
		}

		redo();
	}

	public void insertSlide(d slideShow,
							p master,
							int pos,
							int atPos)
	{
		_slideShow = slideShow;
		_master = master;
		// With no master, _masterId keeps its old value, 0 in a fresh command.
		if (_master != null)
		{
			_masterId = _master.aJX();
		}
		_layoutPosition = pos;
		_atPos = atPos;

		insertLayoutSlide(_slideShow, _master, _layoutPosition, _atPos);
	}

	@Override
    public void save(RandomAccessFile out) throws IOException
	{
		out.writeInt(_masterId);
		out.writeInt(_atPos);
		out.writeInt(_layoutPosition);
	}

	@Override
    public void clear()
	{
		_slideShow = null;
	}

	@Override
    public void undo()
	{
		_slideShow.jg(_atPos);
	}

	@Override
    public void redo()
	{
		insertLayoutSlide(_slideShow, _master, _layoutPosition, _atPos);
	}

	@Override
    public int getType()
	{
		return 2;
	}
}
