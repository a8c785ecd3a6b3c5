/*
 * Adds a text shape to a slide through the slide show's Gg call and keeps the created shape, so
 * undoAction can pass it back with the same zero-based slide index. load reads the parent's record
 * and then repeats the insertion.
 */
package com.fenlerel.office.powerpoint.commands;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.w;

public class InsertTextShapeCommand extends ShapeChangeCommand
{
	
	@Override
	public int getCommandId()
	{
		return 12;
	}
	
	public w insertTextShape(int slide, j slideShow)
	{
		_slideShow = slideShow;
		_sheetNo = slide + 1;
		_shape = null;
		
		redoAction();
		// Bound after creation, so the stored index refers to the new shape.
		bindShape(_shape);
		
		return _shape;
	}
	
	public void undoAction()
	{
		_slideShow.a(_sheetNo - 1, _shape);
	}

	public void redoAction()
	{
		_shape = _slideShow.Gg(_sheetNo - 1);
	}
	
	public void clear()
	{
	}
	
	@Override
	public void load(j slideshow, RandomAccessFile is)
	{
	    super.load(slideshow, is);
	    redoAction();
	}
	
	w _shape;

}
