/*
 * Runs the viewer's saveFile for one target file and mode on a new background thread, so the
 * caller returns at once; launch is the only way to create and start one.
 */
package com.fenlerel.office.powerpoint.save;

import com.fenlerel.office.powerpoint.PowerPointViewer;

import java.io.File;

public class SaveThread extends java.lang.Thread
{	
    private PowerPointViewer viewer;
    private int mode;
	private File _file = null;
	
	 private SaveThread( PowerPointViewer _viewer, File targetFile, int _mode, boolean dummy ) 
	 {
	 	viewer = _viewer;
	 	_file = targetFile;
	 	mode = _mode;
	 }
				 
	public static void launch( PowerPointViewer _viewer, File targetFile, int _mode ) {
		new SaveThread( _viewer, targetFile, _mode, true ).start();
	}
	
	@Override
	public void run()
	{
		if ( viewer != null ) 
		{
			try {
				   viewer.saveFile (_file, mode);
			    } catch( Throwable x ) {
			    	// Any failure, errors included, is dropped after a garbage-collection request,
			    	// so the caller gets no report.
			    	System.gc();
			    }		    
        }
	}

}
