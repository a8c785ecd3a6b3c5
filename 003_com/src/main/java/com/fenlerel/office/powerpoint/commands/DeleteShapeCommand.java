/*
 * Takes one shape out of a sheet as a command that can be undone. removeShape and load both bind
 * the target and then call redo, which looks up the shape and passes it to the slide show with the
 * zero-based sheet index. undo passes the same shape back together with its shape id.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.d;

public class DeleteShapeCommand extends ShapeChangeCommand
{
	w _shape;

	@Override
	public void load(d slideShow, RandomAccessFile is)
			throws IOException
	{
		super.load(slideShow, is);

		redo();
	}

	@Override
	public void clear()
	{
	}
	
	public void removeShape(w shape)
	{
		bindShape(shape);
		
		redo();
	}

	@Override
	public void undo()
	{
		_slideShow.a(_sheetNo - 1, _shape, getShapeId());
	}

	@Override
	public void redo()
	{
		_shape = getShape();
		_slideShow.a(_sheetNo - 1, _shape);
	}

	@Override
	public int getType()
	{
		return 11;
	}
}
