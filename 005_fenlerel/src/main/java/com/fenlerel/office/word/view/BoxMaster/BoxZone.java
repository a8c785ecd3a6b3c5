/*
 * Tracks the offset range and height of the part of the document the box tree currently holds as
 * valid. updateRange reads the range from the tree, flags whether it spans the whole document,
 * then measures its height. A NotValidBoxException empties the zone, while any other exception
 * restores the previous range and height.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.view.Base.BlockLayout;

public class BoxZone
{
    protected int _startOffset = 0;
    protected int endOffset = 0;
    protected int _height = 0;
    boolean wholeZoneWrapped = true;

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

    /**
     * The end offset is inclusive here: start 10 and end 19 give a length of 10.
     */
    public int getLength()
    {
        return endOffset - _startOffset + 1;
    }

    public void updateHeight(DocumentBoxesModel wTree)
    {
        _height = wTree.getRangeHeight(_startOffset, endOffset);
    }

    public void updateRange(DocumentBoxesModel wTree)
    {
        assert wTree != null;
        BlockLayout range = new BlockLayout();

        wTree.setValidRange(range);

        int oldStartOffset = _startOffset;
        int oldEndOffset = endOffset;
        int oldHeight = _height;

        _startOffset = range.getStart();
        endOffset = range.getEnd();
        // True only when the range starts at 0 and ends exactly at the tree's document length.
        wholeZoneWrapped = _startOffset == 0 && endOffset == wTree._documentLengthInTree;
        if (DebugFlags.DEBUG)
            Log.w("TB DEBUG", "_wholeZoneWraped " + wholeZoneWrapped);

        try
        {
            updateHeight(wTree);
        }
        catch (NotValidBoxException e)
        {
            // the range is not valid, reset the zone
            if (DebugFlags.DEBUG)
                e.printStackTrace();

            _startOffset = 0;
            endOffset = 0;
            _height = 0;
        }
        catch (Exception e)
        {

            if (DebugFlags.DEBUG)
                e.printStackTrace();

            _startOffset = oldStartOffset;
            endOffset = oldEndOffset;
            _height = oldHeight;

        }
    }

    /**
     * Half-open test: with start 10 and end 19, offset 19 returns false.
     */
    public boolean containsOffset(int offset)
    {
        return offset >= _startOffset && offset < endOffset;
    }

    public boolean isWholeZoneWrapped()
    {
        return wholeZoneWrapped;
    }

}
