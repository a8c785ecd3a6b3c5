/*
 * Tracks the document range whose boxes are valid, the height of that range, and whether it spans
 * the whole document. updateWrap reads the range from the model and then measures it through
 * computeHeight; containsOffset tests an offset against the half-open range from start to end.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.view.Base.LayoutResult;

public class WrapZone {
	
	public WrapZone(){}
	
	protected  int _startOffset = 0; 
    protected int endOffset = 0;
    protected int _height = 0;
    
    /**
     * True when the range starts at 0 and ends at the model's document length.
     */
    boolean wholeZone = true;
    
    public int getHeight()
    {
        return _height;
    }
    
    public int getStartOffset() 
    {
        return _startOffset;
    }

    public int getEndOffset() 
    {
        return endOffset;
    }
    
    public boolean isWholeZone()
    {
        return wholeZone;
    }
    
    public void computeHeight(DocumentBoxesModel model)
    {
        _height = model.getRangeHeight(_startOffset, endOffset);
    }

    /**
     * Takes the model's valid range and measures its height. If NotValidBoxException is caught,
     * the zone becomes empty; any other exception restores start, end, height and wholeZone to
     * their previous values.
     */
    public void updateWrap(DocumentBoxesModel model) {
        assert (model != null);

        LayoutResult wrap = new LayoutResult();
        model.fillValidRange(wrap);
        int oldStart = _startOffset;
        int oldEnd = endOffset;
        int oldHeight = _height;
        boolean oldWholeZone = wholeZone;
            
        _startOffset = wrap.getStart();
        endOffset = wrap.getEnd();
        wholeZone = (_startOffset == 0 && endOffset == model._documentLengthInTree);
        
        if (DebugFlags.DEBUG) 
        	Log.w("TB DEBUG","_wholeZoneWraped "+wholeZone);
        
        try {
            // keeps the NotValidBoxException handler reachable
            if (false)
                throw new NotValidBoxException();
            computeHeight(model);
        } catch (NotValidBoxException ex) {
            if (DebugFlags.DEBUG)
                ex.printStackTrace();
            _startOffset = 0;
            endOffset = 0;
            _height = 0;
        } catch (Exception e) {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            _startOffset = oldStart;
            endOffset = oldEnd;
            _height = oldHeight;
            wholeZone = oldWholeZone;
        }
    }

    public boolean containsOffset(int offset) {
        // With start 10 and end 20, offset 20 lies outside the zone.
        return offset >= _startOffset && offset < endOffset;
    }

}
