/*
 * Runs PowerPointViewer.saveAs for one file and page index on a newly started thread, so startSave
 * returns at once. Any Throwable from saveAs is caught and only a garbage collection is requested.
 * A null viewer makes run do nothing.
 */
package com.fenlerel.office.powerpoint.save;

import com.fenlerel.office.powerpoint.PowerPointViewer;

import java.io.File;

public class SlideSaveThread extends Thread
{
    private File _file = null;
	private int pageIndex;
    private PowerPointViewer viewer;


    private SlideSaveThread(PowerPointViewer viewer, File file,int pageIndex, boolean beginNewSorting)
    { 
        this.viewer = viewer;
        _file = file;
        this.pageIndex = pageIndex;
    }

    public static void startSave(PowerPointViewer viewer, File file,  int pageIndex)
    {
        SlideSaveThread thread = new SlideSaveThread(viewer, file, pageIndex,true);
        thread.start();
    }

    public void run()
    {
        if (viewer != null)
        {
        	try {
        		viewer.saveAs(_file,this.pageIndex);
        	} catch (Throwable e) {
                java.lang.System.gc();
            }
        }
    }
}
