package com.fenlerel.office.excel.export.xlsx;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

public class BinaryWorkbookWriter {
	
	private at _workbook;
	private ZipPackageStream zipOutput;	
	
	public BinaryWorkbookWriter(ZipPackageStream outputStream, at workbook) {
		zipOutput = outputStream;
		_workbook = workbook;
    }
	
	// Copy content of saved Part into output stream
	public void write() {
		if (_workbook == null || zipOutput == null)
			return;
		
		// The file is copied from its current position in 8000-byte chunks. Read and write errors
		// are rethrown as unchecked exceptions, and the file is always closed afterwards.
		final RandomAccessFile raf = _workbook.bTc();			
		if (raf != null) {
			try {
				byte[] bytes = new byte[8000];
				int read = raf.read(bytes);
				while (read > 0) {
					zipOutput.write(bytes, 0, read);
					read = raf.read(bytes);
				}
			} catch (Throwable e) {
				throw new RuntimeException(e);
			} finally {
				try {
					raf.close();
				} catch (Throwable e) {}				
			}
		}
	}

}
