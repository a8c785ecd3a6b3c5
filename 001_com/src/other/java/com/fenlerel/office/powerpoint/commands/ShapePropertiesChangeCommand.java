/*
 * Changes the line and fill properties of one shape as an undoable command. Callers bind the shape
 * with setShape, set only the properties they want to change on the new record, then call apply.
 * apply first copies the shape's current values for just those properties into the old record,
 * then writes the new record. undoAction and redoAction each apply one record to the shape found
 * again by position. save stores only the new record, and load rebuilds the old record from the
 * shape as it stands at load time before reapplying.
 */
package com.fenlerel.office.powerpoint.commands;

import android.graphics.Color;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.util.ColorUtil;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ai;

public class ShapePropertiesChangeCommand extends ShapeChangeCommand
{
    /**
     * Holds property values, each with a flag saying whether it takes part. hasFill and hasLine
     * have no flag and are applied every time.
     */
    private static class ShapePropertiesData
    {
        float lineWidth;
        int  lineStyle;
        int  fillColor;
        int  lineColor;
        int  styleIndex;
        boolean hasFill;
        boolean hasLine;
        
        /**
         * A flag is turned on only by its setter, or restored by readState.
         */
        boolean lineWidthSet;
        boolean lineStyleSet;
        boolean fillColorSet;
        boolean lineColorSet;
        boolean styleIndexSet;
        
        public boolean isWidthSet()
        {
            return lineWidthSet;
        }
        
        public boolean isStyleSet()
        {
            return lineStyleSet;
        }
        
        public boolean isFillColorSet()
        {
            return fillColorSet;
        }
        
        public boolean isLineColorSet()
        {
            return lineColorSet;
        }
        
        public boolean isStyleIndexSet()
        {
            return styleIndexSet;
        }
        
        public void setLineWidth(float width)
        {
            lineWidth = width;
            lineWidthSet = true;
        }
        
        public void setLineStyle(int style)
        {
            lineStyle = style;
            lineStyleSet = true;
        }
        
        public void setFillColor(int color)
        {
            fillColor = color;
            fillColorSet = true;
        }

        public void setLineColor(int color)
        {
            lineColor = color;
            lineColorSet = true;
        }

        public void setStyleIndex(int index)
        {
            styleIndex = index;
            styleIndexSet = true;
        }

        public void setHasFill(boolean val)
        {
            hasFill = val;
        }

        public void setHasLine(boolean val)
        {
            hasLine = val;
        }
        
        /**
         * Every value and flag is written, whether set or not, in a fixed order that readState
         * mirrors field for field.
         */
        public void writeState(RandomAccessFile os)
        {
            try
            {
                os.writeFloat(lineWidth);
                os.writeInt(lineStyle);
                os.writeInt(fillColor);
                os.writeInt(lineColor);
                os.writeInt(styleIndex);
                os.writeBoolean(hasFill);
                os.writeBoolean(hasLine);
                os.writeBoolean(lineWidthSet);
                os.writeBoolean(lineStyleSet);
                os.writeBoolean(fillColorSet);
                os.writeBoolean(lineColorSet);
                os.writeBoolean(styleIndexSet);
            }
            catch (Throwable t)
            {
                doThrow(t);
            }            
        }
        
        public void readState(RandomAccessFile is)
        {
            try
            {
                lineWidth = is.readFloat();
                lineStyle = is.readInt();
                fillColor = is.readInt();
                lineColor = is.readInt();
                styleIndex = is.readInt();
                hasFill = is.readBoolean();
                hasLine = is.readBoolean();
                lineWidthSet = is.readBoolean();
                lineStyleSet = is.readBoolean();
                fillColorSet = is.readBoolean();
                lineColorSet = is.readBoolean();
                styleIndexSet = is.readBoolean();
            }
            catch (Throwable t)
            {
                doThrow(t);
            }            
        }
        
        private static <T extends Throwable> void doThrow(Throwable e) throws T { throw (T)e; }
    }
    
    /**
     * Used to read the old values in captureOldData. applyData resolves the shape again through
     * getShape.
     */
    private ai _shape;
    private ShapePropertiesData _newData = new ShapePropertiesData();
    private ShapePropertiesData _oldData = new ShapePropertiesData();
    
    @Override
    public int getCommandId()
    {
        return 15;
    }
    
    public void setShape(ai shape)
    {
        _shape = shape;
        
        bindShape(shape);
    }
    
    public void setLineWidth(float value)
    {
        _newData.setLineWidth(value);
    }
    
    public void setLineStyle(int value)
    {
        _newData.setLineStyle(value);
    }

    public void setFillColor(int value)
    {
        _newData.setFillColor(value);
    }

    /**
     * A line color change also resets the style index to 0, so the old style index is captured too
     * and restored on undo.
     */
    public void setLineColor(int value)
    {
        _newData.setLineColor(value);
        _newData.setStyleIndex(0);
    }
    
    public void setHasFill(boolean val)
    {
        _newData.setHasFill(val);
    }

    public void setHasLine(boolean val)
    {
        _newData.setHasLine(val);
    }

    public void undoAction()
    {
        applyData(_oldData);
    }    

    public void redoAction()
    {
        applyData(_newData);
    }
    
    /**
     * The order matters: the old values must be read before redoAction overwrites them.
     */
    public void apply()
    {
        captureOldData();
        redoAction();
    }
    
    private void captureOldData()
    {
        // Only properties flagged in the new record are captured, so undo leaves every other
        // property alone.
        if (_newData.isWidthSet())
            _oldData.setLineWidth((float)_shape.asB());
        
        if (_newData.isStyleSet())
            _oldData.setLineStyle(_shape.asC());            
        
        if (_newData.isFillColorSet())
        {
            // Colors read from the shape go through ColorUtil.colorOrDefault with Color.BLACK as
            // the default, so the record always holds a plain int.
            int color = ColorUtil.colorOrDefault(_shape.asD(), Color.BLACK);
            _oldData.setFillColor(color);
        }
        
        if (_newData.isLineColorSet())
        {
            int color = ColorUtil.colorOrDefault(_shape.asE(), Color.BLACK);
            _oldData.setLineColor(color);
        }
        
        if (_newData.isStyleIndexSet())
            _oldData.setStyleIndex(_shape.boi().zj());            
        
        // The fill and line switches are captured every time, because applyData writes them every
        // time.
        _oldData.setHasFill(_shape.asA());
        _oldData.setHasLine(_shape.asz());
    }
    
    private void applyData(ShapePropertiesData data)
    {
        // Resolving by position lets the same record apply after load, when _shape came from
        // stored position data.
        ai shape = (ai)getShape();
        
        // hasLine and hasFill default to false, so a caller who never calls setHasLine or
        // setHasFill turns that part off.
        shape.setHasLine(data.hasLine);
        
        if (data.isWidthSet())
            shape.E(data.lineWidth);
            
        if (data.isStyleSet())
            if (data.lineStyle >= 0)
                shape.Ee(data.lineStyle);
        
        if (data.isFillColorSet())
            shape.h(new ColorValue(data.fillColor));
            
        if (data.isLineColorSet())
            shape.i(new ColorValue(data.lineColor));
        
        shape.setHasFill(data.hasFill);

        if (data.isStyleIndexSet())
            shape.boi().ff(data.styleIndex);
        
        shape.bod();
    }
    
    public void clear()
    {
    }
    
    @Override
    public void save(RandomAccessFile os)
    {
        super.save(os);
        // Only the new record is saved, because the old one is rebuilt from the shape on load.
        _newData.writeState(os);
    }
    
    @Override
    public void load(j slideshow, RandomAccessFile is)
    {
        super.load(slideshow, is);
        // _shape must be set before captureOldData reads from it.
        _shape = (ai)getShape();
        _newData.readState(is);
        // The old values therefore come from the shape at load time, captured before the saved
        // change is replayed.
        captureOldData();
        redoAction();
    }
}
