/*
 * Writes a workbook as an OLE compound file in two steps: writeContainer fills in the entries
 * around the workbook, and writeWorkbook adds the workbook stream. In mode 0 with a source path,
 * the container copies the source file's entries; otherwise it holds two property-set streams.
 * Without a password, the workbook serializes straight into its stream. With one, it first goes to
 * a temporary file, and encryptRecords reads it back record by record, inserts a header record and
 * encrypts bodies into the real stream. In that case updateProgress scales progress to 0 to 60,
 * and encryptRecords reports 60 to 100.
 */
package com.fenlerel.office.excel.chart.biff;

import com.fenlerel.office.crypto.EncryptionData;
import com.fenlerel.office.crypto.PasswordVerifier;
import com.fenlerel.office.excel.export.FileExporter;
import com.fenlerel.olewriter.OleFileWriter;
import com.fenlerel.olewriter.OleOutputStream;
import com.fenlerel.olewriter.PropertySection;
import com.fenlerel.olewriter.PropertySetStream;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.d;
import org.apache.poi.poifs.filesystem.h;
import org.apache.poi.poifs.filesystem.k;
import org.apache.poi.util.LittleEndian;

public class XlsExporter extends FileExporter
{
    /**
     * Supplies the temporary file for the plain records; it is required only when the workbook has
     * a password.
     */
    protected TempFileManager2 tempFiles;
    /**
     * Set from the workbook in writeWorkbook; null means no encryption, and updateProgress and
     * encryptRecords read it afterwards.
     */
    protected String _password;
    public static int counter = 0;

    public XlsExporter(ProgressListener2 listener,
            at workbook, String sourcePath, int mode, TempFileManager2 tempFiles)
    {
        super(listener, workbook, sourcePath, mode);
        this.tempFiles = tempFiles;
    }

    @Override
    protected void writeFile(File file)
    {
        OleFileWriter ofs = new OleFileWriter(file);
        
        // The container is written before the workbook stream. writeContainer reports its own
        // failures to the listener and its result is not checked, so the workbook is written
        // either way.
        writeContainer(ofs);
        
        writeWorkbook(ofs);
        
        ofs.close();
    }
    
    /**
     * Writes two property-set streams, each with one section of fixed properties; nothing here
     * depends on the workbook.
     */
    private void writeSummaryStreams(OleFileWriter ofs)
    {
        {
            PropertySetStream _sumStream = new PropertySetStream();
            PropertySection _sumProps = new PropertySection();
          
            _sumStream.setName("");
            _sumStream.setOsVersion(131078);
        
            _sumProps.setShort(1, (short)1252);
            _sumProps.setBoolean(11, false);
            _sumProps.setEmpty(12);
            _sumProps.setVector(13, null);
            _sumProps.setString(15, null);
            _sumProps.setBoolean(16, false);
            _sumProps.setBoolean(19, false);
            _sumProps.setBoolean(22, false);
            _sumProps.setInt(23, 786432);
            _sumStream.addSection(_sumProps, new byte[]{});
            _sumStream.writeTo(ofs);
        }
        {
            PropertySetStream _sumStream = new PropertySetStream();
            PropertySection _sumProps = new PropertySection();
           
            _sumStream.setName("");
            _sumStream.setOsVersion(131078);
            _sumProps.setShort(1, (short)1252);
            _sumProps.setString(4, "Sample Spreadsheet App");
            _sumProps.setString(8, "Sample Spreadsheet App");
            // One clock reading serves both time properties, so they hold the same value.
            long time = System.currentTimeMillis();
            _sumProps.setTime(12, time);
            _sumProps.setTime(13, time);
            _sumProps.setString(18, "Microsoft Excel");
            _sumProps.setInt(19, 0);

            _sumStream.addSection(_sumProps, new byte[]{});
            _sumStream.writeTo(ofs);
        }
    }
    
    private void writeWorkbook(OleFileWriter ofs)
    {
    	File tmpFile = null;
        OutputStream wos = null;
    	
	    byte[] copyBuf = null;
        try 
        {
            // A non-null password sends the serialized records to a temporary file instead of the
            // output stream.
            _password = _workbook.aRq();
            if (_password != null)
            {
                assert(tempFiles != null);
                tmpFile = tempFiles.createFile("");
                wos = new RandomAccessOutputStream(tmpFile);
            }
            else
            {
               wos = ofs.createStream(at.fCw[0]);
            }
            
            // Tries buffer sizes from 740160 bytes down to 16448, requesting garbage collection
            // before each try and falling back when allocation throws. Even the smallest size
            // holds a record in encryptRecords, which needs 4 header bytes plus at most 8224 body
            // bytes, 8228 in all. A failure of the last allocation is not caught here and reaches
            // the outer catch.
            try
            {
                System.gc();
                System.gc();
                copyBuf = new byte[740160];
                System.gc();
            }
            catch(Throwable e)
            {
                try
                {
                    System.gc();
                    System.gc();
                    copyBuf = new byte[328960];
                }
                catch(Throwable e1)
                {
                    try
                    {
                        System.gc();
                        System.gc();
                        copyBuf = new byte[246720];
                    }
                    catch(Throwable e2)
                    {
                        try
                        {
                            System.gc();
                            System.gc();
                            copyBuf = new byte[164480];
                        }
                        catch(Throwable e3)
                        {
                            System.gc();
                            System.gc();
                            copyBuf = new byte[16448];
                        }                            
                    }
                }
            }

            // Serializes the workbook records into wos, sharing copyBuf and handing this exporter
            // along.
            _workbook.a(wos, 0, copyBuf, this);
            wos.close();
            // already closed, so the cleanup below leaves it alone
            wos = null;
            
            if (_password != null)
            {
            	// The real workbook stream gets the same name as on the unencrypted path and
            	// receives the encrypted copy of tmpFile.
            	wos = ofs.createStream(at.fCw[0]);
            	encryptRecords(tmpFile, wos, copyBuf);
            	wos.close();
            	wos = null;
            }
        }
        catch(Throwable ex)
        {
            // Any failure leaves unchanged after the finally block has run, checked exceptions
            // included.
            throw rethrow(ex);
        }
        finally
        {
            // wos is still set here only when a step failed before it was closed. The temporary
            // file is deleted whenever a manager was given, also when there was no password.
            System.gc();
            System.gc();
            if (wos != null)
            {
                try
                {
                    wos.close();
                }
                catch (IOException ioex){}            
            }
            if (tempFiles != null)
            {
                tempFiles.deleteFile("");
            }
        }
    }
    
    /**
     * Copies the records of srcFile into mos; each record is a little-endian 2-byte type and a
     * 2-byte length, followed by the body. passwordVerifier.skip or encrypt is called over every
     * output byte in order, the inserted record included. Headers and plain bodies are skipped,
     * and other bodies are encrypted in place in copyBuf before writing.
     */
    private void encryptRecords(File srcFile, OutputStream mos, byte[] copyBuf)
    {
        FileInputStream tmp = null;
        try
        {
            try
            {
                EncryptionData data = new EncryptionData();
                PasswordVerifier passwordVerifier = new PasswordVerifier(_password, data, true);
                
                int current = 0;
                int total = 0;
                int readPosition = 0;
            	 
                tmp = new FileInputStream(srcFile);
                boolean firstProcessed = false;
                int srcLen = (int)srcFile.length();
                
                // The total adds the 58 inserted bytes to the file length: 10000 bytes give 10058,
                // so current reaches total when the last record is written.
                total = srcLen+ (4+6+16) + 16 + 16;
                
                // The loop ends when fewer than 4 header bytes remain.
                while (tmp.read(copyBuf, 0, 4) == 4)
                { 
                    int streamType = LittleEndian.getShort(copyBuf);
                    int len = LittleEndian.getShort(copyBuf, 2);
                    
                    // A body of at most 8224 bytes fits in copyBuf after the 4 header bytes.
                    assert(len <= 8224);
                    
                    if (!firstProcessed)
                    {
                        // before the first record not of type 2057, insert a 58 byte record of type 47 with the encryption header
                        switch (streamType)
                        {
                            case 2057:
                                break;
                            default:
                                // The 58 inserted bytes are passed to skip, keeping the skip and
                                // encrypt calls in step with the output offset.
                                passwordVerifier.skip(58);
                                LittleEndian.putShort(copyBuf, (short) 47);
                                LittleEndian.putShort(copyBuf, 2, (short) 54);
                                data.writeHeader(copyBuf, 4);
                                
                                mos.write(copyBuf, 0, 58);
                                readPosition += 58;
                                current += 58;
                                firstProcessed = true;
                                break;
                        }
                    }
                    
                    // Reads the body right after the header slot, so copyBuf holds the whole
                    // record from index 0.
                    int read = tmp.read(copyBuf, 4, len);
                    assert(read == len);
                    
    
                    //process record
                    LittleEndian.putShort(copyBuf, (short) streamType);
                    // With the line above, writes type and length back into copyBuf[0..3], which
                    // the inserted record overwrote; for other records this rewrites the same
                    // values.
                    LittleEndian.putShort(copyBuf, 2, (short) len);
                    
                    passwordVerifier.skip(4);
                    if (firstProcessed)
                    {
                        switch (streamType)
                        {
                            // Type 133 keeps its first 4 body bytes plain and encrypts the rest
                            // from index 8; a stored offset of 1000 becomes 1058.
                            case 133:
                                // shift the stored stream offset by the inserted 58 bytes
                                LittleEndian.putInt(copyBuf, 4, LittleEndian.getInt(copyBuf, 4)+(54+4));
                                passwordVerifier.skip(4);
                                passwordVerifier.encrypt(copyBuf, 8, len-4);
                                break;
                            // Bodies of these types are written unencrypted.
                            case 225:
                            case 312:
                            case 404:
                            case 405:
                            case 406:
                            case 2057:
                                passwordVerifier.skip(len);
                                break;
                            default:
                                passwordVerifier.encrypt(copyBuf, 4, len);
                                break;
                       }
                    }
                    else
                    {
                        // Records of type 2057 met before the insertion stay entirely plain.
                        passwordVerifier.skip(len);
                    }    
                    //write record to file
                    len+=4;
                    mos.write(copyBuf, 0, len);
                    current += len;
                    readPosition += len;
                    // Progress is reported about every 8 KiB of output; readPosition counts bytes
                    // since the last report.
                    if (readPosition >= 8*1024)
                    {
                    	readPosition = 0;
                        // Maps output to 60 through 100: 5029 of 10058 bytes gives 60 + 20 = 80.
                        int per = 60+40*current/total;
                        listener.setProgress(per);
                    }
                }
                
                listener.setProgress(100);
                tmp.close();
            }
            finally
            {
                if (tmp != null)
                {
                    try
                    {
                        tmp.close();
                    }
                    catch (IOException ioex){}
                }
            }
        }
        catch(Throwable ex)
        {
            throw rethrow(ex);
        }
    }

	public void updateProgress(int per)
	{
		// With a password, serializing covers 0 to 60 percent, so 50 becomes 30.
		per = _password == null ? per : per*60/100;
		listener.setProgress(per);
	}    
	
    /**
     * Returns true when the container entries were written; any failure goes to listener.onError
     * and gives false.
     */
    private boolean writeContainer(OleFileWriter ofs)
    {
        boolean result = false;
        if (mode == 0 && sourcePath != null)
        {
            //using container structure: copies every entry of the source file except the workbook stream
            try
            {
                RandomAccessFile srcFILE = new RandomAccessFile(sourcePath, "");
                k poiFileSystem = new k(srcFILE);
                b root = poiFileSystem.KI();
                
                String rootEntryName = at.l(root); 
                Iterator entries = root.bkz();
                
                // tmpDirs stacks the iterators of the enclosing directories and tmpEntries the
                // matching directory entries, so the loop walks the tree depth first without
                // recursion.
                ArrayList tmpDirs = new ArrayList();
                ArrayList tmpEntries = new ArrayList();
                h entry;
                byte[] buff = new byte[4000];
                int read = 0;
                while (entries.hasNext())
                {
                    entry = (h) entries.next();
                    String entryName;
                    
                    if (entry.bTM())
                    {
                        // A directory is created and entered in the output, the current iterator
                        // is pushed, and the directory's children are walked next.
                        entryName = ((b)entry).getName();
                        ofs.createDirectory(entryName);
                        ofs.enterDirectory(entryName);
                        tmpDirs.add(entries);
                        tmpEntries.add((b)entry);
                        entries = ((b)entry).bkz();
                    }
                    else if (entry.bTS())
                    {
                        entryName = entry.getName();
                        // Only at top level is a stream named rootEntryName left out; a stream
                        // with that name inside a directory is copied.
                        if (tmpDirs.size() != 0 || entryName.compareTo(rootEntryName) != 0)
                        {
                            OleOutputStream os = ofs.createStream(entryName);
                            d is;
                            int size = tmpEntries.size();
                            // Streams are opened from the innermost directory on the stack, or
                            // from root at top level.
                            if (size > 0)
                            {
                                is = ((b)tmpEntries.get(size-1)).sn(entryName);
                            }
                            else
                            {
                                is = root.sn(entryName);
                            }
                            
                            // Copies in chunks of up to 4000 bytes.
                            while (is.available() > 0 && (read = is.read(buff)) > 0)
                            {
                                os.write(buff, 0, read);
                            }
                            os.close();
                            is.close();
                        }
                    }
                    // When a level runs out, levels are popped, with goBack for each, until an
                    // iterator with entries left is found. Two exhausted nested levels mean two
                    // pops and two goBack calls. With the stack empty and root exhausted, the
                    // outer loop ends.
                    if (!entries.hasNext())
                    {
                        int size = tmpDirs.size(); 
                        while (size > 0)
                        {
                            entries = (Iterator) tmpDirs.get(size-1);
                            tmpDirs.remove(size-1);
                            tmpEntries.remove(--size);
                            ofs.goBack();
                            size = tmpDirs.size();
                            if (entries.hasNext())
                            {
                                break;
                            }
                        }
                    }
                }
                result = true;
            }
            catch (Throwable ioex)
            {
                // The failure is reported but not thrown, so writeFile goes on to the workbook
                // stream.
                System.gc();
                listener.onError(ioex);
            }
        }
        else
        {
            try
            {
               writeSummaryStreams(ofs);
               result = true;
            }
            catch(Throwable ioex)
            {
                System.gc();
                listener.onError(ioex);
            }
        }
        
        return result;
    }

    // Throws the given exception unchanged, also when it is a checked one.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
