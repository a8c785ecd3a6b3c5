/*
 * Inserts a picture file as a new shape on a slide and keeps what is needed to insert it again:
 * the file, its MIME type and its size. insertPicture and load both create the shape through
 * redoAction. undoAction passes that shape back to the slide show with the zero-based slide index.
 */
package com.fenlerel.office.powerpoint.commands;

import com.fenlerel.office.powerpoint.PictureImage;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.u;
import org.apache.poi.hslf.model.w;

public class InsertPictureShapeCommand extends ShapeChangeCommand
{
	
	@Override
	public int getCommandId()
	{
		return 13;
	}
	
	public w insertPicture(int slide, j slideShow, File picture, String mimeType, int size)
	{
		_slideShow = slideShow;
		// _sheetNo is kept one-based, and every slide-show call subtracts one.
		_sheetNo = slide + 1;
		_shape = null;
		
		_mimeType = mimeType;
		_size = size;
		_picture = picture;
		
		redoAction();
		// Binding has to follow redoAction, since it needs the newly created shape and its parent.
		bindShape(_shape);
		
		return _shape;
	}
	
	public void undoAction()
	{
		_slideShow.a(_sheetNo - 1, _shape);
	}

	public void redoAction()
	{
		PictureImage pi = PictureImage.create(_picture, _mimeType, _size, null);
		
		u pshape = _slideShow.a(_sheetNo - 1, -1, pi);
		_shape = pshape;
	}
	
	public void clear()
	{
		_shape = null;
		// The picture file is deleted from disk and the reference is dropped, so save and
		// redoAction must not run after clear.
		_picture.delete();
		_picture = null;
	}
	
	@Override
	public void save (RandomAccessFile os)
	{
		try
		{
		    super.save(os);
		    // Only the path is stored, so the file must still exist when load rebuilds the picture
		    // from it.
		    os.writeUTF(_picture.getAbsolutePath());
		    os.writeUTF(_mimeType);
		    os.writeInt(_size);
		}
		catch (Throwable t)
		{
			doThrow(t);
		}
	}
	
	@Override
	public void load(j slideshow, RandomAccessFile is)
	{
		try
		{
		    super.load(slideshow, is);
		    _picture = new File(is.readUTF());
		    _mimeType = is.readUTF();
		    _size = is.readInt();
		    // load replays the insertion at once, which leaves _shape holding the re-created
		    // shape.
		    redoAction();
		}
		catch (Throwable t)
		{
			doThrow(t);
		}
	}
	
	u _shape;
	File _picture;
	String _mimeType;
	int _size;
	private static <T extends Throwable> void doThrow(Throwable e) throws T { throw (T)e; }
}
