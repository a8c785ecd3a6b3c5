/*
 * Splits one overall progress report into weighted segments that all feed a single shared listener
 * on a fixed scale of 1000. Register every segment with addSegment before calling createSegment. A
 * Segment reads segmentSizes when it is built: its start offset is the sum of all earlier sizes,
 * and its length is its own size. A segment's local progress maps into its slice of that scale, so
 * the bar reaches 1000 only if the sizes add up to 1000.
 */
package com.fenlerel.office.powerpoint.progress;

import com.fenlerel.office.OOXML.ProgressListener2;

import java.util.Vector;

public class SegmentedProgress
{
    protected class Segment implements ProgressListener2
    {
        int startOffset = 0;
        int segmentLength;
        
        public Segment (int segmentIndex)
        {
            for (int i = 0; i < segmentIndex; ++i)
                startOffset += segmentSizes.get (i);
            
            segmentLength = segmentSizes.get (segmentIndex);
        }

        @Override
        public void onStart ()
        {
            listener.onStart();
        }

        @Override
        public void setProgress (long position, long total)
        {
            // The multiplication is done in long before the cast. Example: with sizes 300 and 700,
            // the second segment at position 50 of 100 gives 300 + 700*50/100 = 650. A total of
            // zero throws ArithmeticException.
            int globalPosition = startOffset + (int) (segmentLength * position / total);
            listener.setProgress (globalPosition, 1000);
        }
        
    }
    
    protected ProgressListener2 listener;
    Vector <Integer> segmentSizes = new Vector <Integer> ();
    
    public SegmentedProgress (ProgressListener2 listener)
    {
        this.listener = listener;
    }
    
    public int addSegment (int relativeSegmentSize)
    {
        segmentSizes.add (relativeSegmentSize);
        return segmentSizes.size () - 1;
    }
    
    public ProgressListener2 createSegment (int segmentIndex)
    {
        return new Segment (segmentIndex);
    }
}
