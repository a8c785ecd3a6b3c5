/*
 * Base class for commands on a single shape, which locate the shape by position rather than by
 * reference, so load can find it again from stored numbers. bindShape records whether the parent
 * is an aj, the sheet number and, for slides, the shape's index. getShape and getShapeAt turn
 * these back into a shape, and save and load persist the same fields.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ag;
import org.apache.poi.hslf.model.aj;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.r;
import org.apache.poi.hslf.model.w;

public abstract class ShapeChangeCommand extends PowerPointUndoCommand
{
	protected void bindShape(w shape)
	{
		ag parent = shape.auB();
   		
		if (parent instanceof aj)
		{
		    _isSlideShape = true;
		    
			aj slide = (aj)shape.auB();
			_sheetNo =  slide.zf();
	    	
			// _shapeId becomes the shape's index in slide.bop(), matched by identity. If the shape
			// is not found, it ends equal to the array length.
			_shapeId = 0;
			for (w slideShape : slide.bop())
			{
				if (shape == slideShape)
					break;
				_shapeId++;
			}			
		}
		else
		{
		    _isSlideShape = false;
		    // For other parents only the sheet number from boJ() is kept, and _shapeId keeps its
		    // earlier value.
		    _sheetNo = parent.boJ();
		}
		
		_slideShow = parent.arb();
	}
	
	protected int getShapeId()
	{
		return _shapeId;
	}
	
	protected at getTextShape()
	{
		return (at)getShape();
	}
	
	protected w getShape()
	{
	    if (!_isSlideShape)
	    {
	        // For non-slide shapes, the first non-null r in bwj() whose boJ() equals _sheetNo
	        // supplies its first bnF() entry. With assertions disabled, a missing match returns
	        // null.
	        r[] notes = _slideShow.bwj();
	        for (int i = 0; i < notes.length; i++)
	        {
	            r note = notes[i];
	            if (note != null && note.boJ() == _sheetNo)
	                return note.bnF()[0];
	        }
	        
	        assert(false);
	        return null;
	    }
	    
	    // arc() is indexed with _sheetNo - 1, and the shape list with the stored index.
	    return _slideShow.arc()[_sheetNo - 1].bop()[_shapeId];
	}
	
	protected w getShapeAt(int id)
	{
	    w res = null;
	    if (_isSlideShape)
	    {
	        w[] shapes = _slideShow.arc()[_sheetNo - 1].bop();
	        // An out-of-range id, or any non-slide shape, yields null when assertions are
	        // disabled.
	        if (id >= 0 && id < shapes.length)
	            res = shapes[id];
	        else
	            assert(false);
	    }
	    else
	    {
	        assert(false);
	    }
	    
	    return res;
	}

	@Override
	public void save (RandomAccessFile os)
	{
		try
		{
		    // The leading boolean tells load whether a shape index follows. The field order must
		    // match load.
		    if (_isSlideShape)
		    {
			    os.writeBoolean(true);
			    os.writeInt(_sheetNo);
			    os.writeInt(_shapeId);
		    }
		    else
		    {
			    os.writeBoolean(false);
			    os.writeInt(_sheetNo);
		    }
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
			_slideShow = slideshow;
			_isSlideShape = is.readBoolean();
         	if (_isSlideShape)
         	{
			    _sheetNo = is.readInt();
			    _shapeId = is.readInt();
         	}
         	else
         	{
         	    _sheetNo = is.readInt();
         	}
		}
		catch (Throwable t)
		{
			doThrow(t);
		}
	}
	
	protected j _slideShow;
	protected int _sheetNo;
	protected int _shapeId;
	private boolean _isSlideShape;
	/**
	 * Rethrows checked exceptions unchecked through an unchecked generic cast.
	 */
	private static <T extends Throwable> void doThrow(Throwable e) throws T { throw (T)e; }
}
