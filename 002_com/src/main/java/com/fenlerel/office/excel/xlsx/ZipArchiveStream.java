/*
 * Serves one entry of a zip archive at a time as an InputStream. openArchive loads all entry
 * descriptors into a list sorted by name. openEntry finds an entry by binary search and opens it,
 * and the read methods pull bytes from it while counting them. Progress is mapped onto the
 * listener's range in proportion to the entry's declared size, and read errors come back as end of
 * stream rather than as an IOException.
 */
package com.fenlerel.office.excel.xlsx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipArchiveStream extends InputStream {
    /**
     * Range and position that reportProgress moves forward; BaseXmlParser implements it.
     */
    public interface ProgressRange {
        int getPosition();
        int getRangeEnd();
        int getRangeStart();
        void setPosition(int progress);
    }
    
    protected String zipPath;
    protected ZipFile zipFile = null;
    protected ArrayList<java.util.zip.ZipEntry> entries;
    protected InputStream entryStream = null;
    protected ProgressRange progressListener = null;
    /**
     * Taken from ZipEntry.getSize, which is -1 when unknown; progress is then not reported,
     * because of the check for a positive size.
     */
    protected long entrySize = 0;
    protected long entryBytesRead = 0;
    public void setProgressListener(ProgressRange range) {
        progressListener = range;
    }
    /**
     * Position is start plus (end-start)*read/size, computed in long so the product cannot
     * overflow an int. For a range of 100..600 with 2000 of 8000 bytes read, that gives
     * 100+500*2000/8000 = 225. The position only ever moves forward, and an empty range reports
     * nothing.
     */
    protected void reportProgress() {
        if (progressListener != null && entrySize > 0) {
            int r0 = progressListener.getRangeStart();
            int rn = progressListener.getRangeEnd();
            if (rn > r0) {
                int pos = progressListener.getPosition();
                int newPos = r0 + (int)(((long)(rn-r0)*entryBytesRead)/entrySize);
                if (newPos > pos)
                    progressListener.setPosition(newPos);
            }
        }
    }
    protected void finalize() {
        closeEntry();
        try {
            zipFile.close();
        } catch (IOException e) {
        }
    }
    /**
     * Closes any earlier archive and its open entry first. A RuntimeException while listing
     * entries stops the listing and keeps those read so far; an archive that cannot be opened
     * throws IOException.
     */
    public void openArchive(String path) throws IOException{
        java.util.Enumeration<? extends java.util.zip.ZipEntry> zit;
        
        zipPath = path;
        if (zipFile != null) {
            closeEntry();
            zipFile.close();
        }
        zipFile = new java.util.zip.ZipFile(zipPath);
        entries = new ArrayList<ZipEntry>();
        zit = zipFile.entries();
        while (zit.hasMoreElements()) {
            try {
                addEntry(zit.nextElement());
            } catch (RuntimeException e) {
                break;
            }
        }
    }
    /**
     * Inserts before the first entry with a greater name, keeping the list sorted for findEntry;
     * equal names go after existing ones.
     */
    protected void addEntry(java.util.zip.ZipEntry entry) {
        if (entry != null) {
            int i;
            boolean added;
            int n = entries.size();
            if (n > 0) {
                added = false;
                String ename = entry.getName();
                String ce;
                for (i=0; i<n; ++i) {
                    ce = entries.get(i).getName();
                    if (ename.compareTo(ce) < 0) {
                        entries.add(i, entry);
                        added = true;
                        break;
                    } 
                }
                if (! added) {
                    entries.add(n, entry);
                }
            } else
                entries.add(entry);
        }
    }
    /**
     * entries must already be filled by openArchive. lo and hi move to cur rather than past it, so
     * once they are adjacent both ends are checked and the loop ends. For [a, b, c], looking up
     * "c" moves lo to 1, then matches at hi. Returns null when the name is absent.
     */
    protected java.util.zip.ZipEntry findEntry(String name) {
        java.util.zip.ZipEntry ze = null;
        if (name != null) {
            int n = entries.size();
            if (n > 0) {
                int hi = n-1;
                int lo = 0;
                int cur = lo;
                boolean found = false;
                do {
                    cur = (lo+hi)/2;
                    ze = entries.get(cur);
                    int cat = name.compareTo(ze.getName());
                    if (cat < 0)
                        hi = cur;
                    else if (cat > 0)
                        lo = cur;
                    else {
                        found = true;
                        break;
                    }
                    if (hi - lo == 1) {
                        ze = entries.get(lo);
                        int ca = name.compareTo(ze.getName());
                        if (ca == 0) {
                            found = true;
                            break;
                        } else {
                            ze = entries.get(hi);
                            int cb = name.compareTo(ze.getName());
                            if (cb == 0) {
                                found = true;
                                break;
                            } 
                        }
                        cur = lo;
                        break;
                    }
                } while (lo < hi);
                if (! found) {
                    ze = null;
                }
            }
        }
        return ze;
    }
    public void closeEntry() {
        // Does nothing when no entry is open.
        if (entryStream != null) {
            try {
                entryStream.close();
            } catch (IOException e) {
            }
            entryStream = null;
            entrySize = 0;
        }
    }
    public boolean openEntry(String name) {
        java.util.zip.ZipEntry ze;
        boolean opened = false;
        
        // The current entry is closed first, so a failed open leaves nothing open and reads return
        // -1.
        closeEntry();
        ze = findEntry(name);
        // A name with a leading slash is retried without it, so "/xl/workbook.xml" finds
        // "xl/workbook.xml".
        if (ze == null && name != null && name.length() > 1
            && name.charAt(0) == '/') {
            ze = findEntry(name.substring(1)); //start at position 1
        }
        if (ze != null) {
            entrySize = ze.getSize();
            entryBytesRead = 0;
            try {
                entryStream = zipFile.getInputStream(ze);
                opened = true;
            } catch (Throwable e) {
                entryStream = null;
            }
        }
        return opened;
    }
    /**
     * A read error is reported as end of stream (-1) rather than thrown.
     */
    public int readEntry(byte[] buf, int num) {
        // Returns 0 without reading when buf is null, num is not positive or no entry is open;
        // otherwise progress is reported after each read.
        int nb = 0;
        if (buf != null && num > 0 && entryStream != null) {
            try {
                nb = entryStream.read(buf, 0, num);
           } catch (IOException e) {
                nb = -1;
           }
           if (nb > 0)
               entryBytesRead += nb;
           reportProgress();
        }
        return nb;
    }

    @Override
    public int read() {
        int b = -1;
        if (entryStream != null) {
            try {
                b = entryStream.read();
                if (b >= 0) {
                    entryBytesRead += 1;
                    reportProgress();
                }
                       } catch (IOException e) {
                b = -1;
           }
        }
        return b;
    }

    @Override
    public int read(byte[] buffer) {
        int nb = -1;
        if (buffer != null && entryStream != null) {
            nb = readEntry(buffer, buffer.length);
        }
        return nb;
    }

    @Override
    public synchronized void reset() {
    }

    @Override
    public long skip(long n) {
        long ns = 0;
        if (entryStream != null) {
            try {
                ns = entryStream.skip(n);
            } catch (IOException e) {
            }
            entryBytesRead += ns;
        }
        return ns;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readlimit) {
    }

    
}
