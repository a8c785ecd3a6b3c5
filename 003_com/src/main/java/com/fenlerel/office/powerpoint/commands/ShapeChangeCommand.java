/*
 * Base for commands that act on one shape. It identifies the shape by position rather than holding
 * a reference, so the shape can be found again after the document is reloaded. bindShape derives a
 * flag, a sheet number and, when the parent is an ai, the shape's index in that parent; getShape
 * resolves these back to a shape. save and load persist them as a boolean, an int and, only in the
 * ai case, a second int.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.r;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.d;

public abstract class ShapeChangeCommand extends PowerPointUndoCommand
{
	private boolean _isSlideShape;
	protected d _slideShow;
	protected int _sheetNo;
	private int _shapeId;

	protected w getShape()
	{
		w retVal = null;

		// Other shapes are found by scanning aRj() for the entry whose aJX() equals _sheetNo and
		// taking the first element of its aIZ(); null entries are skipped.
		if (!_isSlideShape)
		{
			r[] notes = _slideShow.aRj();

			int l = notes.length;
			
			for (int i = 0; i < l; i++)
			{
				r n = notes[i];

				if (n != null && n.aJX() == _sheetNo)
				{
					retVal = n.aIZ()[0];
					break;
				}
			}

			assert(retVal != null);
		}
		else
		{
			// _sheetNo is 1-based here, since SF() is indexed with _sheetNo - 1.
			retVal = _slideShow.SF()[_sheetNo - 1].aJE()[_shapeId];
		}

		return retVal;
	}

	protected at getTextShape()
	{
		return (at) getShape();
	}

	@Override
    public void load(d slideShow, RandomAccessFile in) throws IOException
	{
		_slideShow = slideShow;

		_isSlideShape = in.readBoolean();
		if (_isSlideShape)
		{
			_sheetNo = in.readInt();
			_shapeId = in.readInt();
		}
		else
		{
			_sheetNo = in.readInt();
		}
	}

	@Override
    public void save(RandomAccessFile out) throws IOException
	{
		if (_isSlideShape)
		{
			out.writeBoolean(true);
			out.writeInt(_sheetNo);
			out.writeInt(_shapeId);
		}
		else
		{
			out.writeBoolean(false);
			out.writeInt(_sheetNo);
		}
	}

	protected void bindShape(w shape)
	{
		af parent = shape.Vy();

		if (parent instanceof ai)
		{
			_isSlideShape = true;
			ai g = (ai) shape.Vy();
			_sheetNo = g.jQ();
			_shapeId = 0;

			w[] shapes = g.aJE();

			int l = shapes.length;

			// _shapeId counts the shapes before the match; if the shape is absent, it ends equal
			// to shapes.length.
			for (int i = 0; i < l; i++)
			{
				if (shape == shapes[i])
				{
					break;
				}
				_shapeId++;
			}
		}
		else
		{
			_isSlideShape = false;
			_sheetNo = parent.aJX();
		}

		// _slideShow is taken from the parent, replacing any value a subclass set before the call.
		_slideShow = parent.SE();
	}

	protected int getShapeId()
	{
		return _shapeId;
	}

	/**
	 * The shape at this index of the bound slide.
	 */
	protected w getShapeAt(int index)
	{
		return _slideShow.SF()[_sheetNo - 1].aJE()[index];
	}
}
