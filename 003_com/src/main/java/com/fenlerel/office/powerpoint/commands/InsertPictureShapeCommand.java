/*
 * Inserts a picture shape built from a file on disk into a sheet, and undoes it by passing the
 * inserted shape to the slideshow's a method. The file, its mime type and its size are kept so
 * each redo can rebuild the picture from the same file. save writes them after the base fields as
 * an absolute path, a string and an int. clear deletes the file and nulls the reference, so it
 * must come after any save or redo.
 */
package com.fenlerel.office.powerpoint.commands;

import com.fenlerel.office.powerpoint.FilePicture;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.u;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.d;

public class InsertPictureShapeCommand extends ShapeChangeCommand
{
	File _picture;
	u _shape;
	String _mimeType;
	int _size;

	public w insertPicture(int sheetNo,
								   d slideShow,
								   File picture,
								   String mimeType,
								   int size)
	{
		_slideShow = slideShow;
		_sheetNo = sheetNo + 1;
		_shape = null;
		_mimeType = mimeType;
		_size     = size;
		_picture = picture;
		

		// redo fills _shape and bindShape needs it, so these two calls cannot be swapped.
		redo();
		bindShape(_shape);
		return _shape;
	}

	@Override
    public void load(d slideShow, RandomAccessFile in) throws IOException
	{
		super.load(slideShow, in);
		_picture = new File(in.readUTF());
		_mimeType = in.readUTF();
		_size = in.readInt();

		redo();
	}

	@Override
    public void save(RandomAccessFile out) throws IOException
	{
		super.save(out);
		out.writeUTF(_picture.getAbsolutePath());
		out.writeUTF(_mimeType);
		out.writeInt(_size);
	}

	@Override
    public void clear()
	{
		_shape = null;
		_picture.delete();
		_picture = null;
	}

	@Override
    public void undo()
	{
		_slideShow.a(_sheetNo - 1, _shape);
	}

	@Override
    public void redo()
	{
		// The file must still exist whenever redo runs, including a replay from load.
		FilePicture picture = FilePicture.create(_picture, _mimeType, _size, null);
		_shape = _slideShow.a(_sheetNo - 1, -1, picture);
	}

	@Override
    public int getType()
	{
		return 13;
	}
}
