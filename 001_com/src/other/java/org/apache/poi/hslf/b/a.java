/*
 * Wraps one entry of an open zip archive, named by fhl, and either copies it into a file in a
 * chosen directory or hands out a stream over it. The shared helper a is also used by c for its
 * second entry path.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.office.io.ZipEntryInputStream;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class a {
    ZipFile bkX;
    String fhl;

    public a(ZipFile zipFile, String path) {
        this.bkX = zipFile;
        this.fhl = path;
    }

    public String ae(File dstDir) {
        return a(fhl, dstDir);
    }

    /**
     * Opens the target first, so a bad directory returns null without reading the archive; the
     * file takes the entry's file name and replaces any existing file, and both streams are closed
     * in finally whether the copy succeeds or not.
     */
    protected String a(String entryPath, File dir) {
        String name = FileUtils.getFileName(entryPath);
        String filePath = FileUtils.joinPath(dir.getAbsolutePath(), name);
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        ZipEntry entry = bkX.getEntry(entryPath);
        ZipEntryInputStream zipStream = new ZipEntryInputStream(bkX, entry);
        try {
            FileUtils.copy(zipStream, stream);
            return filePath;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        } finally {
            try {
                zipStream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
            try {
                stream.close();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public InputStream getData() {
        ZipEntry entry = bkX.getEntry(fhl);
        return new ZipEntryInputStream(bkX, entry);
    }

    public String getPath() {
        return fhl;
    }
}
