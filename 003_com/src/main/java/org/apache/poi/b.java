package org.apache.poi;

/**
 * Base of a document kept in an OLE2 file system: the directory that holds its streams and the
 * file system they are read from (both null for a document made in memory).
 */
public abstract class b
{
    /** The file system the document was read from. */
    protected org.apache.poi.poifs.filesystem.k eeH;
    /** The directory holding the document's streams. */
    protected org.apache.poi.poifs.filesystem.b eeI;

    protected b(org.apache.poi.poifs.filesystem.b directory, org.apache.poi.poifs.filesystem.k fileSystem)
    {
        eeI = directory;
        eeH = fileSystem;
    }
}
