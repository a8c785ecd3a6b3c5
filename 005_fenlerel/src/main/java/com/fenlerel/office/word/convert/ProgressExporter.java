/*
 * Tracks staged export progress in thousandths: advanceProgress reports the current stage's end
 * and opens a stage ending at newEnd, and updateProgress maps value of max into that span,
 * reporting only rises.
 */
package com.fenlerel.office.word.convert;

public abstract class ProgressExporter extends ExporterBase
{
    protected int startProgress;
    protected int lastProgress;
    protected int endProgress;

    protected void advanceProgress(int newEnd)
    {
        startProgress = endProgress;
        lastProgress = endProgress;
        setProgress(lastProgress);
        endProgress = newEnd;
    }

    protected void updateProgress(long value, long max)
    {
        if (max != 0)
        {
            int progress = (int)(startProgress + (endProgress - startProgress)*value/max);
            // Holds full completion back to 999, so 4 of 4 in stage 800 to 1000 reports 999.
            if (progress == 1000)
                progress--;
            if (progress > lastProgress)
            {
                lastProgress = progress;
                setProgress(lastProgress);
            }
        }
    }
}
