/*
 * Adds a new shape of a given type to a sheet, and undoes it by passing that shape to the
 * slideshow's a method. insertAutoShape stores the arguments, creates the shape through redo, then
 * binds it so the base class can find it again by sheet and index. The shape type is written
 * before the base fields and read back first.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.AutoShape;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.d;

public class InsertAutoShapeCommand extends ShapeChangeCommand
{
	w _shape;
	int _shapeType;

	/**
	 * redo runs before bindShape and receives sheetNo itself: 0 is stored as 1 and passed as 0.
	 */
	public w insertAutoShape(int sheetNo, d slideShow,
									 int shapeType)
	{
		_slideShow = slideShow;
		_sheetNo = sheetNo + 1;
		_shape = null;
		_shapeType = shapeType;

		redo();

		bindShape(_shape);

		return _shape;
	}


	@Override
    public void load(d slideShow, RandomAccessFile in) throws IOException
	{
		// Read before super.load to match save, which writes it before the base fields.
		_shapeType = in.readInt();

		super.load(slideShow, in);
		redo();
	}

	@Override
    public void save(RandomAccessFile out) throws IOException
	{
		out.writeInt(_shapeType);

		super.save(out);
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
		// Each redo makes a fresh shape and replaces _shape, so undo acts on the shape from the
		// latest redo.
		AutoShape shape = _slideShow.eJ(_sheetNo - 1, _shapeType);

		shape.ca(true);
		shape.zm(0);
		_shape = shape;
	}

	@Override
    public int getType()
	{
		return 16;
	}
}
