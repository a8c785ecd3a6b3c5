/*
 * Loads a workbook from the decrypter's input stream. It first copies that stream into a temporary
 * file, then points the inherited uri at that file and runs the parent load task. Copy progress
 * goes straight to the listener as per-mille of bytes written, and the parent's later reports are
 * remapped into the range above 1000. Every failure ends in listener.onError, and the temporary
 * file is deleted whether the load succeeds or fails.
 */
package com.fenlerel.office.excel.xlsx;

import android.graphics.Bitmap;
import android.net.Uri;

import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DecryptedFileTask extends com.fenlerel.office.excel.xlsx.XlsxLoadTask {
    private OOXMLDecrypter decrypter;

    public DecryptedFileTask(OOXMLDecrypter decrypter, WorkbookLoader.LoaderListener listener, TempFileManager tmpFileMgr, String docName) {
        super(null, listener, tmpFileMgr, docName);
        this.decrypter = decrypter;
    }

    @Override
    public void reportProgress(int progress) {
        // Maps parent progress linearly: 0 becomes 1000, 5000 becomes 5500 and 10000 stays 10000.
        super.reportProgress(progress * 9000 / 10000 + 1000);
    }

    @Override
    public void run()
    {
        FileOutputStream fos = null;
        File tmpFile = null;
        InputStream is = null;
        Bitmap bmp = null;
        try {
            
            try {
            	// The 200x200 bitmap is held for the whole load and recycled afterwards; a failed
            	// allocation is ignored and leaves it null.
            	bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
            } catch(Throwable e) {
            	
            }         
           
            tmpFile = tempFiles.createTempFile();
            fos = new FileOutputStream(tmpFile);

            long totalSize = decrypter.size();
            long transfered = 0;
            final int BUF_SIZE = 1024;

            is = decrypter.getInputStream();
            byte buf[] = new byte[BUF_SIZE];
            int bytesRead = 0;

            while (true) {

                bytesRead = is.read(buf);
                if (bytesRead <= 0) {
                    break;
                }
                fos.write(buf, 0, bytesRead);
                transfered += bytesRead;
                // Per-mille of the decrypter's reported size, so 512 of 2048 bytes gives 250.
                int prog = (int) ((transfered * 1000) / totalSize);
                listener.onProgress(prog);
            }
            is.close();
            is = null;
            fos.close();
            fos = null;
            // The parent was built with a null uri, so uri must be set before super.run().
            uri = Uri.fromFile(tmpFile);
            super.run();
            tmpFile.delete();
            // Nulling the reference stops the finally block from deleting the file a second time.
            tmpFile = null;
            if (bmp != null) {
                bmp.recycle();
            }

        }
        catch (Throwable e)
        {
            // Failures inside super.run() also land here, and the temporary file is still removed
            // in finally.
            if (bmp!=null) bmp.recycle();
            java.lang.System.gc();
            listener.onError(e);
        }
        finally
        {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (Exception e2) {
                	
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                    fos = null;
                } catch (Exception e2) {
                	
                }
            }
            if (tmpFile != null){
                tmpFile.delete();
                tmpFile = null;
            }
        }
    }
}
