package com.fenlerel.office.excel.chart3;

import com.fenlerel.office.OOXML.crypt.EncryptingOutputStream;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.excel.export.ExportJob.ExportListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.an;

/**
 * Exports the workbook to a temp file through the base exporter, then encrypts that file into the
 * real output. This object stands in as the listener, so progress from both stages reaches the
 * caller on one 0–100 scale.
 */
public class EncryptedWorkbookWriter extends ArchiveExporter implements ExportListener
{
	// The actual listener to notify about progress.
	protected ExportListener progressListener;
	// The decrypter which will open the output file.
	private OOXMLDecrypter decrypter;
	
	/**
	 * Creates a new EncryptedWorkbookWriter for the specified workbook.
	 * @param listener
	 * @param workbook
	 * @param outputFile
	 * @param mode
	 */
	protected EncryptedWorkbookWriter(ExportListener listener, an workbook, String outputFile, int mode)
	{
		super(listener, workbook, outputFile, mode);
	}
	
	/**
	 * Copies the plaintext from the given input file and writes the ciphertext
	 * to the given output file.
	 * @param inFile
	 * @param outFile
	 * @throws IOException
	 */
	private void encryptFile(File inFile, File outFile) throws IOException
	{
		FileInputStream in = null;
		EncryptingOutputStream out = null;

		try
		{
			in = new FileInputStream(inFile);
			// The ciphertext goes straight to outFile. The plaintext stays only in the interim
			// file, which export() deletes.
			out = EncryptingOutputStream.createEncrypter(_workbook.apz(), outFile, null);
			// The interim file's length is the total against which the 90–100% steps are measured.
			copyWithProgress(in, (int)inFile.length(), out);
			// Close before asking for a decrypter so all ciphertext is written first. If anything
			// before this throws, decrypter stays null.
			out.close();
			decrypter = out.toDecrypter();
			// Already closed.
			out = null;
		}
		finally
		{
			// Close errors are ignored so they never replace an exception already thrown from the
			// try block.
			try { if (in != null) in.close(); } catch (IOException x) { /* Ignored. */ };
			try { if (out != null) out.close(); } catch (IOException x) { /* Ignored. */ };
		}
	}
	
	/**
	 * Copies the plaintext from the given input stream to the given output stream
	 * while also notifying the progress listener about progress.
	 * @param in
	 * @param maxLength
	 * @param out
	 * @throws IOException
	 */
	private void copyWithProgress(InputStream in, int maxLength, OutputStream out) throws IOException
	{
		byte[] buff = new byte[1024];
		int n, totalRead = 0;
		// The first report fires once a tenth of maxLength has been copied.
		int next = maxLength / 10;
		while ((n = in.read(buff)) > 0)
		{
			out.write(buff, 0, n);
			totalRead += n;
			if (totalRead >= next)
			{
				// For example, with maxLength 5000 and 1024 bytes read, perc is 2, 92 is reported,
				// and the next threshold becomes 1500. Because of integer division, perc is 0–10
				// when the stream yields no more than maxLength bytes.
				int perc = 10 * totalRead / maxLength;
				next = maxLength * (perc + 1) / 10;
				progressListener.onPageProgress(90 + perc);
			}
		}
		
		// 100 is always sent after the copy, even for an empty input.
		progressListener.onPageProgress(100);
	}
	
	/**
	 * Returns a reference to a decrypter which can decrypt the encrypted output
	 * of this exporter. Do not call this method until onFinish event was
	 * received, otherwise null will be returned.
	 * @return
	 */
	public OOXMLDecrypter getDecrypter()
	{
		// This stays null until encryptFile has closed the encrypted stream.
		return decrypter;
	}

	//=================== ExportListener ===================
	
	@Override
	public void onPageProgress(int percent)
	{
		// Progress is divided into two parts - one for the exporting, and one
		// for the encryption. The export process will be mapped into [0 - 90]%,
		// and the encryption process will be mapped into [90 - 100].
		percent = 9 * percent / 10;
		// The clamp keeps export progress out of the encryption band. An input of 100 maps to
		// exactly 90, and anything above 100 is capped there.
		if (percent > 90) percent = 90;
		progressListener.onPageProgress(percent);
	}

	@Override
	protected void doExport(File outFile) throws IOException
	{
		File interimFile = null;
		try
		{
			// Create a temp file.
			interimFile = _workbook.bmz().createTempFile();
			// Export data to the interim file.
			progressListener = listener;
			// The original listener must be saved before it is replaced. In the other order
			// progressListener would point at this object, and every callback would call itself
			// forever.
			listener = this;	// Make sure we get notified about progress.
			// The base exporter writes plaintext to the interim file and reports progress back
			// through this object.
			super.doExport(interimFile);
			// Encrypt the interim file into the final output file.
			encryptFile(interimFile, outFile);
		}
		finally
		{
			// The interim file is removed whether export or encryption succeeded or threw.
			if (interimFile != null)
				interimFile.delete();
		}
	}

	@Override
	public void onError(Throwable e)
	{
		// Lifecycle events pass straight to the caller's listener without any scaling.
		progressListener.onError(e);
	}

	@Override
	public void onStartBusy()
	{
		progressListener.onStartBusy();
	}

	@Override
	public void onEndBusy()
	{
		progressListener.onEndBusy();
	}
}
