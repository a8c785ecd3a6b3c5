package com.fenlerel.office.powerpoint.save.ole;

import com.fenlerel.olewriter.FontFormatting;
import com.fenlerel.olewriter.OleStream;
import com.fenlerel.olewriter.OleWriter;

import com.fenlerel.office.powerpoint.save.SlideSaver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.d;
import org.apache.poi.poifs.filesystem.h;
import org.apache.poi.poifs.filesystem.k;

public class OleSaver extends SlideSaver 
{
	public OleSaver( ProgressListener2 _listener, j slideShow, String sourcePath ) 
	{
		super( _listener, slideShow, sourcePath );
	}

	public static class ProgressStream extends OutputStream implements FontFormatting {
		private OleStream target = null;
		private int totalBytes = 0;
		private int _pos = 0; // increased with each written byte
		private int lastReported = 0;
		private int reportStep = 0;
		private int baseOffset = 0; // base position in percentage
		private int scale = 0; // the effect of the current stream to the total progress percentage
		private ProgressListener2 listener = null;
		private boolean suspended = false;

		protected ProgressStream(ProgressListener2 _listener) {
			listener = _listener;
		}
		public void setTarget( OleStream _target ) {
			target = _target;
		}

		private void reportProgress() {
			if ( !suspended && listener != null && totalBytes != 0 ) {
				if ( _pos - lastReported >= reportStep ) {
					int perc = baseOffset + ( _pos * scale / totalBytes );
					listener.onProgress( perc );
					lastReported = _pos;
				}
			}
		}

		// Starts a new progress range of percentagesNum percent, covering maxBytes written bytes
		public void setRange(int maxBytes, int percentagesNum) {
			totalBytes = maxBytes;
			baseOffset += scale;
			scale = percentagesNum;
			reportStep = ( totalBytes + percentagesNum - 1 ) / percentagesNum;
		}

		@Override
		public void close() throws IOException
		{
			if ( target != null ) {
				target.close();
				suspended = true;
			}
		}

		public void resume() {
			if ( target != null ) {
				target.resume();
				suspended = false;
			}
		}

		public void pause( int offset ) {
			if ( target != null ) {
				target.pause( offset );
				suspended = true;
			}
		}

		@Override
		public void write(byte[] b) throws IOException
		{
			if ( target != null ) {
				target.write( b );
				_pos += b.length;
				reportProgress();
			}
		}

		@Override
		public void write(int b) throws IOException {
			if ( target != null ) {
				target.write( b );
				_pos++;
				reportProgress();
			}
		}

		@Override
		public void write(byte[] b, int offset, int len) throws IOException
		{
			if ( target != null ) {
				target.write( b, offset, len );
				_pos += len;
				reportProgress();
			}
		}
	}

	@Override
	protected void writeFile( File target ) throws IOException
	{
		OleWriter oleWriter = new OleWriter( target );

		try {
			copyStreams( oleWriter );
			writeDocumentStreams( oleWriter );
		} finally {
			oleWriter.close();
		}
	}
	
	private boolean isSystemStream( String name ) {
		return ( name == null  ||
				name.compareTo( "Current User" ) == 0 ||
				name.compareTo( "PowerPoint Document" ) == 0 ||
				name.compareTo( "Pictures" ) == 0 ||
				name.compareTo( "\u0005SummaryInformation" ) == 0 ||
				name.compareTo( "\u0005DocumentSummaryInformation" ) == 0
		 );
	}

	private void copyStreams( OleWriter oleWriter ) 
		 {
			 if ( sourcePath == null ) {
				 return;
			 }

			 RandomAccessFile file = null;
			 try {
				 file = new RandomAccessFile( sourcePath, "r" );
				 k fs = new k( file );
				 b root = fs.KI();
				 h entry;
				 Iterator iter = root.bkz();
				 ArrayList itStack = new ArrayList(); // we will use two lists,
				 ArrayList dirStack = new ArrayList(); // instead of a stack of structures or some class

				 byte buf[] = new byte[4000];

				 while( iter.hasNext() ) {
					 entry = (h) iter.next();
					 if( entry.bTM() ) {
						 b dir = (b) entry;
						 String dirName = dir.getName();
						 oleWriter.createDirectory( dirName );
						 oleWriter.enterDirectory( dirName );

						 itStack.add( iter ); // push iter
						 dirStack.add( dir ); // push dir

						 // start iterating inside the new folder
						 iter = dir.bkz();
					 } else if ( entry.bTS() ) {
						 // top-level system streams are written anew, everything else is copied
						 String itemName = entry.getName();
						 int parentStreamCount = itStack.size();
						 if ( parentStreamCount != 0 || !isSystemStream( itemName ) ) {
							 OleStream outStream = 
								 oleWriter.createStream( itemName );
							b topParent = ( parentStreamCount > 0 ? (b) dirStack.get( parentStreamCount-1 ) : root );
							 d inStream = topParent.sn( itemName );
							 while ( inStream.available() > 0 ){
								 int bytesRead = inStream.read( buf );
								 if ( bytesRead > 0 ) {
									 outStream.write( buf, 0, bytesRead );
								 } else {
									 break; // something went wrong while reading bytes
								 }
							 }

							 outStream.close();
							 inStream.close();
						 }
					 }

					 while( !iter.hasNext() && dirStack.size() != 0 ) {
						 int dirDepth = dirStack.size();
						 iter = (Iterator) itStack.get( dirDepth-1 );
						 itStack.remove( dirDepth-1 );
						 dirDepth--;
						 dirStack.remove( dirDepth );

						 oleWriter.goBack();
					 }
				 }
			 } catch( Throwable x ) {
				 System.gc();
			 } finally {
				 if ( file != null ) {
					 try {
						 file.close();
					 } catch ( IOException x ) {
					 }
				 }
			 }
		 }

	 private void writeDocumentStreams( OleWriter oleWriter ) throws IOException
	 {
		 OleStream olStream = null;
		 try{
			 ProgressStream olPSout = new ProgressStream( listener );
			 _slideShow.bph();
			 if ( _slideShow.bkT() ) {
				 olStream = oleWriter.createStream( "\u0005SummaryInformation" );
				 _slideShow.k( olStream );
				 olStream.close();
			 }
			    if ( _slideShow.bkU() ) {
				   olStream = oleWriter.createStream( "\u0005DocumentSummaryInformation" );
				   _slideShow.l( olStream );
				   olStream.close();
				}
				if (_slideShow.bvt())
				{
				   olStream = oleWriter.createStream( "Pictures" );
				   olPSout.setTarget( olStream );
				   _slideShow.d( olPSout );
				   olStream.close();
					
				} else {
				   // No pictures stream: skip over the progress share reserved for it.
				   olPSout.setRange( 0, 50 );
				}
				   olStream = oleWriter.createStream( "PowerPoint Document" );
				   olPSout.setTarget( olStream );		   
				   Hashtable<Integer, Integer> colorHash = _slideShow.a( olPSout );
				   olStream.close();
				   olStream = oleWriter.createStream( "Current User" );

				   _slideShow.a( olStream, colorHash );
				   olStream.close();
				   olStream = null;
			 if( null != listener )
				 listener.onProgress( 100 );
		 } 
		 finally
		 {		
			 if ( olStream != null ) {
				 try {
					 olStream.close();
				 } catch ( IOException x ) {	
				 }			 		 
			}		
		}
	}
}
