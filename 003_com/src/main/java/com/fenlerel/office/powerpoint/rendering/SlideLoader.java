/*
 * Loads a slide show from an open file and a password on the loader thread. doLoad builds the
 * slide show in a single constructor call. A password failure is rethrown unchanged, and any other
 * runtime exception is wrapped as a corrupt-file exception that carries only its message.
 */
package com.fenlerel.office.powerpoint.rendering;

import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.RandomAccessFile;

import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;

public class SlideLoader extends AbstractSlideLoader
{
	d _slideShow;
	String password;
	RandomAccessFile file;
	TempFileManager tempFiles;

	public SlideLoader(RandomAccessFile file, String password, TempFileManager tempFiles, DocumentLoadListener listener)
	{
		super(listener);

		this.file = file;
		this.password = password;
		this.tempFiles = tempFiles;
	}

	@Override
	public d getSlideShow()
	{
		return _slideShow;
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
	}

	@Override
	public void doLoad()
	{
		try
		{
			_slideShow = new d(file, password, tempFiles, true);
		}
		catch (PasswordInvalidException e)
		{
			throw(e);
		}
		catch (RuntimeException e)
		{
			throw(new CorruptPowerPointFileException(e.getMessage()));
		}
	}
}
