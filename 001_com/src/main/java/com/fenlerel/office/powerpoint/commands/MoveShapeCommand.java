/*
 * Records a shape move so it can be undone, redone and saved. moveShape binds the shape's current
 * index, lets ShapeMover return the shape's new index, and keeps that index. Undo and redo both
 * look the shape up by one index and pass it to the slide show with the other.
 */
package com.fenlerel.office.powerpoint.commands;

import com.fenlerel.office.powerpoint.ShapeMover;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.d;

public class MoveShapeCommand extends ShapeChangeCommand
{

    public void moveShape(w shape, ai slide, ShapeMover.MoveType moveType)
    {
        // This must run before the move, because bindShape stores the shape's index in the slide's
        // shape list at the moment it is called.
        bindShape(shape);
        _newId = ShapeMover.moveShape(shape, slide, moveType);
        
        _slideShow.b(shape);
    }
    
    public void undo()
    {
        // Undo takes the shape from its moved index and passes it with the index recorded before
        // the move. Redo does the reverse.
        w shape = getShapeAt(_newId);

        _slideShow.a(_sheetNo - 1, shape);
        _slideShow.a(_sheetNo - 1, shape, getShapeId());
        
        _slideShow.b(shape);
    }

    public void redo()
    {                
        w shape = getShape();

        _slideShow.a(_sheetNo - 1, shape);
        _slideShow.a(_sheetNo - 1, shape, _newId);
        
        _slideShow.b(shape);
    }
    
    public void clear()
    {
        
    }
    
    @Override
    public void save (RandomAccessFile os)
    {
        try
        {
            super.save(os);
            
            // The new index is written after the parent's fields, so load reads it back in the
            // same order.
            os.writeInt(_newId);
        }
        catch (Throwable t)
        {
            doThrow(t);
        }
    }
    
    @Override
    public void load(d slideshow, RandomAccessFile is)
    {
        try
        {
            super.load(slideshow, is);

            _newId = is.readInt();
        }
        catch (Throwable t)
        {
            doThrow(t);
        }
    }    
    
    @Override
    public int getType()
    {
        return 18;
    }
    
    /**
     * This stays -1 until moveShape or load sets it.
     */
    private int _newId = -1;
    /**
     * Rethrows any Throwable without declaring it, through an unchecked generic cast, so save and
     * load need no throws clause.
     */
    private static <T extends Throwable> void doThrow(Throwable e) throws T { throw (T)e; }
}
