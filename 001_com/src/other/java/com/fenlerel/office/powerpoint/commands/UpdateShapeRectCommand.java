/*
 * Sets a shape's bounds and rotation as an undoable command. updateRect binds the shape, stores
 * the old and new rectangle and rotation, and applies the new pair. undoAction and redoAction find
 * the shape again by position and apply one pair. save keeps only the new pair, and load reads the
 * old pair from the shape before replaying.
 */
package com.fenlerel.office.powerpoint.commands;

import android.graphics.RectF;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.w;

public class UpdateShapeRectCommand extends ShapeChangeCommand
{
    
    @Override
    public int getCommandId()
    {
        return 10;
    }    
    
    public void updateRect(w shape, RectF newRect, int rotation)
    {
        bindShape(shape);
        
        _newRotation = rotation;
        // getRotation() is shifted left 16 bits, which multiplies it by 65536 (90 becomes
        // 5898240), before it is stored and later passed to DQ. The rotation argument goes to DQ
        // unchanged.
        _oldRotation = shape.getRotation() << 16;
        
        // Both rectangles are copied through the RectF constructor, so later changes to the
        // shape's rectangle or to the caller's newRect do not alter the stored values.
        _oldSize = new RectF(shape.asn());
        _newSize = new RectF(newRect);
        
        // Unlike undoAction and redoAction, this path does not call boc().
        shape.DQ(_newRotation);
        shape.x(_newSize);
    }
    
    public void undoAction()
    {
        w shape = getShape();
        
        shape.DQ(_oldRotation);
        shape.x(_oldSize);
        shape.boc();
    }

    public void redoAction()
    {
        w shape = getShape();
        
        shape.DQ(_newRotation);
        shape.x(_newSize);
        shape.boc();
    }
    
    public void clear()
    {
    }
    
    /**
     * Writes top, bottom, left, right, which is not RectF's usual left, top, right, bottom order,
     * so readRect must read in the same order.
     */
    private void writeRect(RandomAccessFile os, RectF rect) throws IOException
    {
        os.writeFloat(rect.top);
        os.writeFloat(rect.bottom);
        os.writeFloat(rect.left);
        os.writeFloat(rect.right);
    }

    private void readRect(RandomAccessFile is, RectF rect) throws IOException
    {
        rect.top = is.readFloat();
        rect.bottom = is.readFloat();
        rect.left = is.readFloat();
        rect.right = is.readFloat();
    }
    
    @Override
    public void save(RandomAccessFile os)
    {
        try
        {
            super.save(os);
            
            writeRect(os, _newSize);
            os.writeInt(_newRotation);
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
            
            _newSize = new RectF();
            readRect(is, _newSize);
            // Rotation follows the rectangle, just as save writes it.
            _newRotation = is.readInt();
            
            // The old values are taken from the shape before redoAction applies the saved change.
            _oldSize = getShape().aso();
            _oldRotation = getShape().getRotation() << 16;
            
            redoAction();
        }
        catch (Throwable t)
        {
            doThrow(t);
        }
    }

    RectF _oldSize;
    RectF _newSize;
    int _oldRotation;
    int _newRotation;
    private static <T extends Throwable> void doThrow(Throwable e) throws T { throw (T)e; }
}
