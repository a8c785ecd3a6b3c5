package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import com.fenlerel.tempFiles.TempFileManager2;

/**
 * Table with named entries, optional cell bounds and a byte range in a backing file. Entry ids are
 * unique within the table; table ids are kept by ar.
 */
public class ap {

    /** Holds data of table entries. */
    protected static class a {

        protected int _id = 0;

        protected int fBJ = 0;

        protected String _name = "";

        protected String fBK = "";

        protected k fBL = null;

        protected org.apache.poi.hssf.record.formula.at[] flu = null;

        protected org.apache.poi.hssf.record.formula.at[] fBM = null;

        protected String fBN = null;
    }


    private org.apache.poi.hssf.b.b bKw = null;

    private String _name = "";

    private String fBB = "";

    private aq fBC = aq.fBO;

    private a[] fBD = null;

    private boolean fBE = false;

    private boolean fBF = false;

    private boolean fBG = false;

    private int fBH = 0;

    protected RandomAccessFile cJi = null;

    /**
     * Start offset of the stored data. It is -1 while no file is set.
     */
    protected long fyY = -1;

    /**
     * End offset of the stored data. P advances it by each write, so the range is [fyY, fyZ).
     */
    protected long fyZ = -1;

    /** Table id. */
    protected int _id = 0;

    /** Highest entry id assigned so far. */
    private int fBI = 0;


    public ap() {

    }


    /**
     * Sets the bounds of the table to a rectangle defined by the specified corner coordinates.
     */
    public void E(int firstCol, int firstRow, int lastCol, int lastRow) {

        // The arguments are passed rows first, but this method takes columns first.
        this.bKw = new org.apache.poi.hssf.b.b(firstRow, lastRow, firstCol, lastCol);
    }


    /** Returns the entry with the specified id, or null. */
    private a Lu(int id) {

        a searchedEntry = null;
        if (fBD == null) {
            return null;
        }

        int end = fBD.length;
        for (int i = 0; i < end; i++) {
            a entry = fBD[i];
            if (entry != null && entry._id == id) {
                searchedEntry = entry;
                break;
            }
        }

        return searchedEntry;
    }


    /** Returns the position of the entry with the specified id, or 0 if there is none. */
    private int Lv(int id) {

        int index = 0;
        if (fBD == null) {
            return index;
        }

        int end = fBD.length;
        for (int i = 0; i < end; i++) {
            a entry = fBD[i];
            if (entry != null && entry._id == id) {
                index = i;
                break;
            }
        }

        return index;
    }


    /** Returns the id of the entry with the specified name, or -1. */
    public int rV(String name) {

        int id = -1;
        if (name == null) {
            return id;
        }

        try {
            if (fBD == null) {
                return id;
            }

            int end = fBD.length;
            for (int i = 0; i < end; i++) {
                a entry = fBD[i];
                if (entry != null) {
                    // The match is exact and case-sensitive, and the first matching entry wins. A
                    // null entry name makes compareTo throw; the catch below then leaves -1.
                    if (entry._name.compareTo(name) == 0) {
                        id = entry._id;
                        break;
                    }
                }
            }

        } catch (Throwable th) {
            // noop
        }

        return id;
    }


    /**
     * Adds a new entry to the table. A non-positive or already used id is replaced
     * by the next free one.
     */
    public void L(int id, String name) {

        // Example: with ids up to 4 in use, L(2, ..) on an existing 2 and L(0, ..) both get 5.
        // L(9, ..) on an unused 9 keeps 9 and raises fBI to 9.
        a existingEntry = Lu(id);
        int entryId = id;
        if (entryId <= 0) {
            entryId = fBI + 1;
        }

        if (existingEntry != null) {
            entryId = fBI + 1;
        }

        a newEntry = new a();
        newEntry._id = entryId;
        newEntry._name = name;

        // append
        a(newEntry);
    }


    /**
     * Grows the array by one slot and copies it on each append. Entry order is insertion order,
     * and Lv/Lw report positions in this order.
     */
    private void a(a entry) {

        if (entry == null) {
            return;
        }

        // Keeping fBI at the highest id ever added makes fBI + 1 always a free id.
        if (entry._id > fBI) {
            fBI = entry._id;
        }

        if (fBD == null) {
            fBD = new a[1];
            fBD[0] = entry;

        } else {
            int end = fBD.length;
            a[] newEntries = new a[end + 1];
            for (int i = 0; i < end; i++) {
                newEntries[i] = fBD[i];
            }

            newEntries[end] = entry;
            fBD = newEntries;
        }
    }


    /** Returns the entry's position, offset by the start of the table bounds when they are set. */
    public int Lw(int id) {

        int index = Lv(id);
        if (index < 0) {
            index = 0;
        }

        // Example: an entry at position 2 with bounds starting at column 3 gives 5. Without bounds
        // it gives 2.
        return bKw == null ? index : (index + this.bKw.bCd());
    }


    /**
     * Sets the file in which this table is stored.
     */
    public void a(RandomAccessFile file) throws IOException {

        // The range starts empty at the current file pointer. Passing null resets both offsets to
        // -1, so bPb() reports false.
        if (file != null) {
            this.cJi = file;
            this.fyY = file.getFilePointer();
            this.fyZ = fyY;

        } else {
            this.cJi = null;
            this.fyY = -1;
            this.fyZ = -1;
        }
    }


    /**
     * Stores the specified bytes to the backing file.
     */
    public void P(byte[] bytes, int off, int len) throws IOException {

        // Without a file nothing is written and the range does not grow. Data must be written
        // contiguously from fyY for the offsets to stay valid.
        if (cJi != null) {
            cJi.write(bytes, off, len);
            this.fyZ += len;
        }
    }


    /** Copies the stored table data from the temporary file to the stream. */
    public void b(OutputStream outStream, TempFileManager2 tempFileManager) throws IOException {

        if (outStream == null) {
            return;
        }

        if (fyY < 0) {
            return;
        }

        // A read or write failure is passed on to the caller; the file is closed in any case.
        try {
            // ...open the backing file
            if (cJi != null) {
                cJi.close();
                cJi = null;
            }
            this.cJi = tempFileManager.openFile("tables.bin");
            if (cJi != null) {
                cJi.seek(fyY);

                // ...transfer data to the OutputStream
                int toRead;
                byte[] bytes = new byte[2000];
                // Copies in chunks of at most 2000 bytes. Example: range 100..4500 is read as
                // 2000, 2000 and 400.
                for (long totalRead = fyY; totalRead < fyZ; totalRead += toRead) {
                    if (2000 > fyZ - totalRead) {
                        toRead = (int) (fyZ - totalRead);
                    } else {
                        toRead = 2000;
                    }

                    cJi.readFully(bytes, 0, toRead);
                    outStream.write(bytes, 0, toRead);
                }

                // Afterwards cJi is null, so later P calls write nothing.
                cJi.close();
                cJi = null;
            }

        } finally {
            if (cJi != null) {
                try {
                    cJi.close();
                } catch (IOException e) {
                    // noop
                }
                cJi = null;
            }
        }
    }


    /** Checks whether the table has a stored data range. */
    public boolean bPb() {

        // Also true when a file was set but nothing was written (start equals end).
        return !(fyY < 0 || this.fyZ < 0);
    }


    /**
     * Returns the ID of the table.
     */
    public int bSn() {

        return _id;
    }


    public void Lx(int id) {

        this._id = id;
    }


    /**
     * Sets the name of the table.
     */
    public void setName(String name) {

        this._name = name;
    }


    /**
     * Returns the name of the table.
     */
    public String getName() {

        return _name;
    }


    public void rW(String comment) {

        this.fBB = comment;
    }


    public void iY(boolean state) {

        this.fBE = state;
    }


    public void iZ(boolean locked) {

        this.fBF = locked;
    }


    public void rX(String name) {

        // Replaces the shared default aq.fBO instead of renaming it, so other tables keep the
        // default.
        this.fBC = new aq();
        fBC.setName(name);
    }


    /**
     * Determines whether the table bounds contain the cell coordinates.
     *
     * @return true if the bounds are set and contain the cell coordinates
     */
    public boolean gC(int row, int col) {

        // gD takes row before column, the same order as this method.
        return bKw == null ? false : bKw.gD(row, col);
    }


    /**
     * Returns the bounding area of the table as cell range.
     */
    public org.apache.poi.hssf.b.b bwT() {

        return bKw;
    }


    public boolean bSo() {

        return fBE;
    }


    public boolean bSp() {

        return fBF;
    }

}
