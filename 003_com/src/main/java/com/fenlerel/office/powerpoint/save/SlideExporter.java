/*
 * Base for slide exporters: save wraps export in a fixed listener sequence, and subclasses supply
 * only export. listener is never null, since a missing one is replaced by NoOpListener.
 */
package com.fenlerel.office.powerpoint.save;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.exceptions.ExportCanceledException;

import java.io.File;
import java.io.IOException;

import org.apache.poi.hslf.c.d;

public abstract class SlideExporter {

	public interface SaveListener {
		/**
		 * Called before export start.
		 */
		void onStart2();
		/**
		 * Called during export progress 
		 * @param progress
		 */
		void onProgress(int progress);
		/**
		 * Called is export successfully complete. 
		 */
		void onComplete();
		/**
		 * Called if error in export occur.
		 */
		void onError2(Throwable e);
	}
	static class NoOpListener implements SaveListener {
		public void onError2(Throwable e) {
		}
		public void onStart2() {
		}
		public void onProgress(int progress) {
		}
		public void onComplete() {
		}
	}
	
	protected SaveListener listener;
	protected d _slideShow = null;
	protected String outputPath;
	
	public SlideExporter(SaveListener listener, d slideShow, String outputPath ) {
		// The assert is checked only when assertions are enabled.
		assert (slideShow!=null);
		this.listener  = listener;
		if (this.listener==null) {
			this.listener = new NoOpListener();
		}
		this._slideShow = slideShow;
		this.outputPath = outputPath;
	}
	
	/**
	 * A null file is ignored with no callback. Otherwise onStart2, export and onComplete run in
	 * order. Any Throwable, including an Error or one thrown by a listener, skips the remaining
	 * steps, requests a garbage collection and is passed to onError2.
	 */
	public void save(File file) {
		if (file != null) {
			try {
				listener.onStart2();
				export(file);
				listener.onComplete();
			}
			catch(Throwable e) {
				java.lang.System.gc();
			
				listener.onError2(e);
				
			}
		}
	}
	
	protected abstract void export(File outFile) throws OOXMLException, ExportCanceledException, IOException;
	

}
