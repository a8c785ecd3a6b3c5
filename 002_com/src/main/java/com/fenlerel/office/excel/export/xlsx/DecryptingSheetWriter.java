/*
 * Exports the workbook in two passes: the superclass writes the plain package to a temporary file,
 * then encryptFile copies that file through an EncryptingOutputStream into the destination and
 * keeps the stream's decrypter. While the superclass runs, this object acts as its listener, so
 * setProgress squeezes that stage into 0 to 90. copyWithProgress reports 90 to 100 straight to the
 * saved delegate, and begin, end and error calls pass through unchanged.
 */
package com.fenlerel.office.excel.export.xlsx;

import com.fenlerel.office.OOXML.crypt.EncryptingOutputStream;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.excel.export.WorkbookExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.at;

public class DecryptingSheetWriter extends XlsxExporter
	implements WorkbookExporter.ProgressListener2
{
	/**
	 * The listener that writeFile replaced with this object; every forwarded callback goes here.
	 */
	protected WorkbookExporter.ProgressListener2 delegate;
	
	private OOXMLDecrypter decrypter;
	
	protected DecryptingSheetWriter(WorkbookExporter.ProgressListener2 listener, at workbook, String name, int parts)
	{
		super(listener, workbook, name, parts);
	}

	@Override
	protected void writeFile(File destination)
	{
		File temp = null;
		try
		{
			temp = _workbook.bSS().createTempFile();
			// Order matters: assigning listener first would make delegate point to this object,
			// and every forwarded callback would call itself.
			delegate = listener;
			listener = this;
			super.writeFile(temp);
			encryptFile(temp, destination);
		}
		finally
		{
			// The plain temporary copy is removed whether encryption succeeded or threw.
			if (temp != null)
				temp.delete();
		}
	}
	
	private void encryptFile(File source, File destination)
	{
		try
		{
			FileInputStream input = null;
			EncryptingOutputStream output = null;
			try
			{
				input = new FileInputStream(source);
				output = EncryptingOutputStream.create(_workbook.aRq(), destination, null);
				int length = (int)source.length();
				copyWithProgress(input, length, output);
				output.close();
				// Read only after a successful close, so the stored decrypter is not updated when
				// any step above fails.
				decrypter = output.getDecrypter();
			}
			catch (Throwable error)
			{
				if (input != null)
				{
					try { input.close(); } catch (IOException e) {}
				}
				if (output != null)
				{
					try { output.close(); } catch (IOException e) {}
				}
				throw error;
			}
			if (input != null)
			{
				try { input.close(); } catch (IOException e) {}
			}
		}
		catch (Throwable error)
		{
			throw sneakyThrow(error);
		}
	}
	
	public OOXMLDecrypter getDecrypter()
	{
		return decrypter;
	}

	// The copy step reports progress from 90 to 100.
	private void copyWithProgress(InputStream input, int length, OutputStream output) throws IOException
	{
		// stage1 is the byte count at which the next tenth is reached; e.g. with length 5000, a
		// first read of 1024 gives i = 2, progress 92, and the next threshold becomes 1500.
		int stage1 = length / 10;
		int read;
		int sum = 0;
		byte[] buffer = new byte[1024];
		while (true)
		{
			read = input.read(buffer);
			if (read > 0)
			{
				output.write(buffer, 0, read);
				sum += read;
				if (sum >= stage1)
				{
					int i = sum * 10 / length;
					stage1 = (i + 1) * length / 10;
					delegate.setProgress(90 + i);
				}
			}
			else break;
		}
		delegate.setProgress(100);
	}
	
	@Override
	public void onError(Throwable error)
	{
		delegate.onError(error);
	}

	@Override
	public void endWork()
	{
		delegate.endWork();
	}

	// Writing the temporary file covers the first 90 percent.
	@Override
	public void setProgress(int value)
	{
		// E.g. 50 becomes 45 and 100 becomes 90; the cap keeps inputs above 100 from passing 90.
		value = value * 9 / 10;
		if (value > 90)
			value = 90;
		delegate.setProgress(value);
	}

	@Override
	public void beginWork()
	{
		delegate.beginWork();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
