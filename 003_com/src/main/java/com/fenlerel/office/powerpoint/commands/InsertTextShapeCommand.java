/*
 * Adds a new text shape to a sheet through AT, and undoes it by passing that shape to the
 * slideshow's a method. The shape is bound after creation so the base class records its sheet and
 * index. Only the base fields are saved, and load replays the insertion.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.d;

public class InsertTextShapeCommand extends ShapeChangeCommand
{
	w _shape;

	public w insertTextShape(int sheetNo,
									 d slideShow)
	{
		_slideShow = slideShow;
		_sheetNo = sheetNo + 1;
		_shape = null;

		redo();
		bindShape(_shape);

		return _shape;
	}

	@Override
    public void load(d slideShow, RandomAccessFile in) throws IOException
	{
		super.load(slideShow, in);

		redo();
	}


	@Override
    public void clear()
	{
	}

	@Override
    public void undo()
	{
		_slideShow.a(_sheetNo - 1, _shape);
	}

	@Override
    public void redo()
	{
		_shape = _slideShow.AT(_sheetNo - 1);
	}

	@Override
    public int getType()
	{
		return 12;
	}
}
