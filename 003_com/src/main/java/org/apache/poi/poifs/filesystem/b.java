package org.apache.poi.poifs.filesystem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A directory (storage) of an OLE2 compound file, holding documents and further directories.
 */
public class b implements a {

    private final k fileSystem;
    private final String name;
    private final org.apache.poi.hpsf.ClassID classId;
    private final ArrayList<h> entries = new ArrayList<h>();

    b(k fs, String name, org.apache.poi.hpsf.ClassID classId) {
        this.fileSystem = fs;
        this.name = name;
        this.classId = classId;
    }

    void add(h entry) {
        entries.add(entry);
    }

    public String getName() {
        return name;
    }

    public boolean bnm() {
        return true;
    }

    public boolean bns() {
        return false;
    }

    public Iterator<h> aGm() {
        return entries.iterator();
    }

    /** The class id stored with this directory. */
    public org.apache.poi.hpsf.ClassID bnl() {
        return classId;
    }

    /** The entry with the given name; names compare without case, as in the file format. */
    public h nt(String entryName) throws POIFSFileNotFoundException {
        for (h e : entries) {
            if (e.getName().equalsIgnoreCase(entryName))
                return e;
        }
        throw new POIFSFileNotFoundException("no such entry: \"" + entryName + "\"");
    }

    /** Opens the document with the given name. */
    public d ns(String documentName) throws org.apache.poi.poifs.POIFSException {
        h entry = nt(documentName);
        if (!entry.bns())
            throw new POIFSFileNotFoundException("\"" + documentName + "\" is not a document");
        return new d(fileSystem.read((k.DocumentEntry) entry));
    }
}
