/*
 * Base class for savers: save wraps the subclass's writeFile between the onStart and onComplete
 * callbacks, and sends any Throwable to showError after a garbage-collection request. A null
 * listener is replaced by a no-op one, so subclasses can call the listener without null checks.
 */
package com.fenlerel.office.powerpoint.save;

import java.io.File;
import java.io.IOException;

import org.apache.poi.hslf.cache.j;

abstract public class SlideSaver {
	public interface ProgressListener2 {
		abstract void onStart();
		abstract void onComplete();
		abstract void onProgress( int perc );
		abstract void showError( Throwable x );
	}
	
	/**
	 * Null object pattern to prevent null pointer exceptions
	 */
	static class NoOpListener implements ProgressListener2 {
		@Override
		public void onComplete() {
		}
		@Override
		public void onProgress(int perc) {
		}
		@Override
		public void showError(Throwable x) {
		}
		@Override
		public void onStart() {
		}
	}
	
	protected ProgressListener2 listener;
	
	protected j _slideShow = null;
	protected String sourcePath;
	
	public SlideSaver( ProgressListener2 _listener, j slideShow, String sourcePath ) {
		assert slideShow != null;
		listener = _listener;
		if ( listener == null ) {
			listener = new NoOpListener();
		}
		_slideShow = slideShow;
		this.sourcePath = sourcePath;
	}

	public void save( File target ) {
		// A null target writes nothing and fires no callbacks.
		if ( target != null ) {
			try {
				listener.onStart();
				writeFile( target );
				// Reached only if writeFile returns normally, so onComplete and showError never
				// both fire for one save.
				listener.onComplete();
			} catch ( Throwable x ) {
				System.gc();
				listener.showError( x );
			}
		}
	}
	
	abstract protected void writeFile( File target ) throws IOException;
}
