/*
 * Builds a j from an open RandomAccessFile, a password and a TempFileManager2 when load is called,
 * and hands it out through getSlideShow, which returns null until load has succeeded; isDeferred
 * answers false.
 */
package com.fenlerel.office.powerpoint.drawing;

import com.fenlerel.office.documentLoader.LoaderListener;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;

public class FileSlideShowLoader extends SlideShowLoader
{

	public FileSlideShowLoader(RandomAccessFile file, String password, TempFileManager2 tempFiles, LoaderListener callback)
	{
		super(callback);
		this.file = file;
		_password = password;
		this.tempFiles = tempFiles;
	}
	
	/**
	 * @return the _slideShow
	 */
	@Override
	public j getSlideShow()
	{
		return _slideShow;
	}

	public void load()
	{
		try
		{
			_slideShow = new j(file, _password, tempFiles, true);
		} 
		catch (PasswordInvalidException e) 
		{
			// Caught ahead of the RuntimeException handler and rethrown unchanged, so a wrong
			// password is not reported as a corrupt file.
			throw e;
		}
		catch (RuntimeException e)
		{
			// TODO: MEMORY: new RuntimeException(e) or 'throw e;'?
			CorruptPowerPointFileException e2 = new CorruptPowerPointFileException(e.getMessage());
			// Only the message of the original exception is kept.
			throw e2;
		}
	}
	
	@Override
	public boolean isDeferred()
	{
		return false;
	}

	j _slideShow;
	RandomAccessFile file;
	String _password;
	TempFileManager2 tempFiles;
}
