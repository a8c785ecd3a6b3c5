/*
 * Splits one progress listener among weighted segments. Each addWeight returns a segment index.
 * createSegment returns a listener that maps that segment's progress into its share of a total of
 * 1000. The weights for an index and all earlier ones must be added before createSegment, since
 * the offset is summed when the segment is created.
 */
package com.fenlerel.office.powerpoint.progress;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.ProgressListener2;

import java.util.Vector;

public class ProgressSplitter {
	protected ProgressListener2 progressListener;
	Vector<Integer> weights = new Vector<Integer>();
	
	public ProgressSplitter(ProgressListener2 pl) {
		progressListener = pl;
	}
	
	public int addWeight(int w) {
		weights.add(w);
		return weights.size()-1;
	}
	
	public ProgressListener2 createSegment(int index) {
		return new SegmentProgress(index);
	}
	
	/**
	 * Maps the progress of one segment onto the overall progress, reported out of 1000.
	 */
	protected class SegmentProgress implements ProgressListener2 {
		int offset=0, span;
		
		public SegmentProgress(int index) {
			for (int i=0; i<index; ++i)
				offset += weights.get(i);
			
			span = weights.get(index);
		}

		@Override
		public void onProgress(long done, long total) {
			// Example: with weights 200, 500 and 300, segment 1 at 3 of 10 reports 200 + 500*3/10
			// = 350 of 1000. A total of 0 throws ArithmeticException.
			int progress = offset + (int)(span*done/total);
			progressListener.onProgress(progress, 1000);
		}

		@Override
		public void checkCanceled() throws OOXMLCanceledException {
			progressListener.checkCanceled();
		}
		
	}
}
