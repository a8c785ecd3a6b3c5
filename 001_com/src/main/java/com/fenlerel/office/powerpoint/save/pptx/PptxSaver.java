/*
 * Saves a slide show as an OOXML package in stages: writeFile runs a PptxExportContext with the
 * export type and keeps it and its decrypter. writePackage then builds the package from that
 * context, and finish ends the export. Both do nothing until writeFile has run.
 */
package com.fenlerel.office.powerpoint.save.pptx;

import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.powerpoint.save.SlideSaver;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.File;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.cache.j;

public class PptxSaver extends SlideSaver {
	int _type;
	TempFileManager2 tempFiles; 
	
	public PptxSaver( ProgressListener2 listener, j slideShow, String sourcePath, int type, TempFileManager2 tempFiles ) {
		super( listener, slideShow, sourcePath );
		this.tempFiles = tempFiles;
		_type = type;
	}
	
	private PptxExportContext slideWriter;
	private OOXMLDecrypter decrypter;

	@Override
	protected void writeFile( File target ) {
		slideWriter = new PptxExportContext( _slideShow, target, tempFiles );

		slideWriter.write( listener, _type );
		// Read after write, so getDecrypter returns null until a save has run.
		decrypter = slideWriter.getDecrypter();
	}

	public OOXMLDecrypter getDecrypter() {
		return decrypter;
	}

	public void writePackage( File file ) {
		PptxExportContext writer = slideWriter;

	   try{
		   if ( writer != null ) {							
				File part2 = slideWriter.getIntermediateFile();					 
				// Without an intermediate file, the given file itself is opened as the zip source.
				ZipFile zf2 = ( part2 != null ) ? new ZipFile( part2 ) : new ZipFile( file );					
				slideWriter.writePackage( zf2 );					 
			}
		  } catch( Throwable x ) { 
				System.gc();
				// As in save, failures are passed to the listener rather than thrown.
				listener.showError( x );
		  } 
	}

	public void finish() {
		if ( slideWriter != null ) {
			try {
			   slideWriter.finish();
			} catch( Throwable x ) { 
				System.gc();
				listener.showError( x );
			}
		}
	}

}
