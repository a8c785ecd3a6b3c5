/*
 * Owns a document's text content in temp files: always an original, and an edited copy only when
 * requested. Because the content objects keep their files transient, open must reattach them after
 * deserialization. It must use the same prefix and flag as the constructor.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ITextContent;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class TextContentProvider implements Serializable 
{
	private static final long	serialVersionUID	= 8171013105398445961L;

	ITextContent _original;
	ITextContent _edited;
	
	public TextContentProvider(TempFileManager tempFileManager,String tempFilePrefix,boolean containsEdited) throws IOException
	{
		RandomAccessFile file=tempFileManager.createFile(tempFilePrefix+"txtorig.bin");
		_original=new TextContentBufferedFileImpl(file);
		if(containsEdited)
		{
			file=tempFileManager.createFile(tempFilePrefix+"txtedit.bin");
			_edited=new TextContentBufferedFileImpl(file);
		}
	}
	
	public void open(TempFileManager tempFileManager,String tempFilePrefix,boolean containsEdited) throws TempFilesManagerDeadException, FileNotFoundException
	{
		// Reopens the files under the same names the constructor created.
		RandomAccessFile file=tempFileManager.openFile(tempFilePrefix+"txtorig.bin");
		((TextContentBufferedFileImpl)_original).setFile(file);
		// containsEdited must match the value given at construction, because _edited exists only
		// when it was true then.
		if(containsEdited)
		{
			file=tempFileManager.openFile(tempFilePrefix+"txtedit.bin");
			((TextContentBufferedFileImpl)_edited).setFile(file);
		}
	}
	
	public ITextContent getOriginal()
	{
		return _original;
	}
	public ITextContent getEdited()
	{
		return _edited;
	}
	
	public void flush() throws IOException
	{
		((TextContentBufferedFileImpl)_original).flush();
		// _edited is null when no edited copy was created.
		if(_edited!=null)
			((TextContentBufferedFileImpl)_edited).flush();
	}
}
