/*
 * Zip-backed resource with two entry paths: fhl from the constructor and fhm set later through qO.
 * Each path can be extracted to a directory or opened as a stream, and bve opens the relationships
 * part derived from fhl.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.office.io.ZipEntryInputStream;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class c extends a {
    private String fhm;

    public c(ZipFile zipFile, String path) {
        super(zipFile, path);
    }

    /**
     * ag and bvd read this path, so qO must run before either is called.
     */
    public void qO(String path) {
        this.fhm = path;
    }

    public String af(File dstDir) {
        return a(fhl, dstDir);
    }

    public String ag(File dstDir) {
        return a(fhm, dstDir);
    }

    public String bva() {
        return fhl;
    }

    public String bvb() {
        return fhm;
    }

    public InputStream bvc() {
        ZipEntry entry = bkX.getEntry(fhl);
        return new ZipEntryInputStream(bkX, entry);
    }

    public InputStream bvd() {
        ZipEntry entry = bkX.getEntry(fhm);
        return new ZipEntryInputStream(bkX, entry);
    }

    public InputStream bve() {
        String relsPath = bvf();
        ZipEntry relsEntry = bkX.getEntry(relsPath);
        ZipEntryInputStream entryStream = new ZipEntryInputStream(bkX, relsEntry);
        return entryStream;
    }

    // Path of the relationships part: <dir>/_rels/<name>.rels
    public String bvf() {
        // Gives null when fhl lacks a file name or a parent directory, and bve needs a non-null
        // path from here.
        String file = FileUtils.getFileName(fhl);
        if (file != null) {
            String parentDir = FileUtils.getParentPath(fhl);
            return parentDir != null ? FileUtils.joinPath(FileUtils.joinPath(parentDir, "_rels"), file + ".rels") : null;
        } else {
            return null;
        }
    }
}
