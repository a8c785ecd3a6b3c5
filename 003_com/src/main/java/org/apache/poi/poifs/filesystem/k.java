/*
 * Parses an OLE2 compound file held in a RandomAccessFile into a tree of entries, and reads
 * document bytes on request. The constructor reads the 512-byte header and gathers the FAT sector
 * numbers from the header and the DIFAT chain. It then loads the FAT, the mini FAT, the directory
 * entries and the root entry's mini stream, and links the entries into b nodes and DocumentEntry
 * leaves. Those tables stay in fields that readChain, readMiniChain and read use later, and the
 * file is read again for each document, so read needs a fully constructed object and an open file.
 */
package org.apache.poi.poifs.filesystem;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.util.LittleEndian;

/**
 * Reads an OLE2 compound file from a random access file: the header, the sector allocation
 * tables (FAT, DIFAT, mini FAT) and the directory tree. Documents are read when they are opened.
 */
public class k {

    private static final long SIGNATURE = 0xE11AB1A1E011CFD0L;
    /**
     * Chain markers in the FAT; readChain stops on either of them, and on any other negative
     * value.
     */
    private static final int END_OF_CHAIN = -2;
    private static final int FREE_SECT = -1;

    private final RandomAccessFile file;
    private int sectorSize;
    private int miniSectorSize;
    private int miniStreamCutoff;
    /**
     * fat[s] is the sector that follows s in its chain; each FAT sector adds sectorSize/4 entries,
     * 128 for 512-byte sectors.
     */
    private int[] fat;
    private int[] miniFat;
    /** The root entry's stream holds the mini sectors. */
    private byte[] miniStream;
    private b root;

    public k(RandomAccessFile raf) throws POIFSException {
        file = raf;
        try {
            raf.seek(0);
            byte[] header = new byte[512];
            raf.readFully(header);
            if (LittleEndian.getLong(header, 0) != SIGNATURE)
                throw new POIFSException("Not an OLE2 compound file");
            // Sizes are stored as powers of two: a shift of 9 gives 512-byte sectors, and a mini
            // shift of 6 gives 64-byte mini sectors.
            sectorSize = 1 << LittleEndian.getUShort(header, 30);
            miniSectorSize = 1 << LittleEndian.getUShort(header, 32);
            int fatSectors = LittleEndian.getInt(header, 44);
            int firstDirSector = LittleEndian.getInt(header, 48);
            miniStreamCutoff = LittleEndian.getInt(header, 56);
            int firstMiniFatSector = LittleEndian.getInt(header, 60);
            int firstDifatSector = LittleEndian.getInt(header, 68);
            int difatSectors = LittleEndian.getInt(header, 72);

            // the sector numbers of the FAT: 109 in the header, the rest in the DIFAT chain
            ArrayList<Integer> fatSectorList = new ArrayList<Integer>();
            // Negative slots are skipped and the list stops at fatSectors entries, so unused
            // header slots add nothing.
            for (int i = 0; i < 109 && fatSectorList.size() < fatSectors; i++) {
                int s = LittleEndian.getInt(header, 76 + i * 4);
                if (s >= 0)
                    fatSectorList.add(s);
            }
            int difat = firstDifatSector;
            // Each DIFAT sector holds sectorSize/4 - 1 FAT sector numbers and, in its last four
            // bytes, the next DIFAT sector: 127 numbers for 512-byte sectors.
            int perDifat = sectorSize / 4 - 1;
            // The walk ends after difatSectors sectors or at a negative next pointer, whichever
            // comes first.
            for (int n = 0; n < difatSectors && difat >= 0; n++) {
                byte[] data = readSector(difat);
                for (int i = 0; i < perDifat && fatSectorList.size() < fatSectors; i++) {
                    int s = LittleEndian.getInt(data, i * 4);
                    if (s >= 0)
                        fatSectorList.add(s);
                }
                difat = LittleEndian.getInt(data, perDifat * 4);
            }
            int perSector = sectorSize / 4;
            // Example: 2 FAT sectors of 512 bytes give 256 entries, covering sectors 0 to 255.
            fat = new int[fatSectorList.size() * perSector];
            for (int n = 0; n < fatSectorList.size(); n++) {
                byte[] data = readSector(fatSectorList.get(n));
                for (int i = 0; i < perSector; i++)
                    fat[n * perSector + i] = LittleEndian.getInt(data, i * 4);
            }

            // The whole mini FAT chain is read (size -1); a negative start sector means no mini
            // FAT and an empty table.
            byte[] miniFatData = firstMiniFatSector >= 0 ? readChain(firstMiniFatSector, -1) : new byte[0];
            miniFat = new int[miniFatData.length / 4];
            for (int i = 0; i < miniFat.length; i++)
                miniFat[i] = LittleEndian.getInt(miniFatData, i * 4);

            byte[] dir = readChain(firstDirSector, -1);
            // Directory entries are 128 bytes each, four per 512-byte sector.
            int count = dir.length / 128;
            Entry[] entries = new Entry[count];
            for (int i = 0; i < count; i++)
                entries[i] = new Entry(dir, i * 128);
            // Entry 0 must be the root (type 5); its child index is where the tree of top-level
            // entries starts.
            if (count == 0 || entries[0].type != 5)
                throw new POIFSException("The compound file has no root entry");
            Entry rootEntry = entries[0];
            // The mini stream is the root's big-sector chain cut to the root's size; readMiniChain
            // copies out of it.
            miniStream = rootEntry.start >= 0 && rootEntry.size > 0
                    ? readChain(rootEntry.start, rootEntry.size) : new byte[0];
            root = new b(this, rootEntry.name, new org.apache.poi.hpsf.ClassID(dir, 80));
            addChildren(root, entries, rootEntry.child, 0);
        } catch (POIFSException e) {
            throw e;
        } catch (IOException e) {
            throw new POIFSException("Cannot read the compound file", e);
        } catch (RuntimeException e) {
            throw new POIFSException("Broken compound file", e);
        }
    }

    /** The root directory. */
    public b sY() {
        return root;
    }

    /** Adds the entries of the red-black tree below index to the directory, in tree order. */
    private void addChildren(b dir, Entry[] entries, int index, int depth) throws POIFSException {
        // A negative sibling or child index, or one past the table, means there is no entry there.
        if (index < 0 || index >= entries.length)
            return;
        // A depth beyond the number of entries means some index repeats along the path, so the
        // walk stops instead of recursing forever.
        if (depth > entries.length)
            throw new POIFSException("Directory tree has a loop");
        Entry e = entries[index];
        // Left subtree, then this entry, then right subtree: an in-order walk, so the children are
        // added in the tree's sort order.
        addChildren(dir, entries, e.left, depth + 1);
        // Type 1 is a storage, recursed into through its child; type 2 is a stream. Other types
        // are not added, but their siblings still are.
        if (e.type == 1) {
            b child = new b(this, e.name, e.clsid);
            dir.add(child);
            addChildren(child, entries, e.child, depth + 1);
        } else if (e.type == 2) {
            dir.add(new DocumentEntry(e.name, e.start, e.size));
        }
        addChildren(dir, entries, e.right, depth + 1);
    }

    private byte[] readSector(int sector) throws IOException {
        byte[] data = new byte[sectorSize];
        // The header takes the first sector slot, so sector n starts at (n+1)*sectorSize: with
        // 512-byte sectors, sector 0 is at byte 512.
        long pos = (long) (sector + 1) * sectorSize;
        file.seek(pos);
        int n = 0;
        while (n < sectorSize) {
            int r = file.read(data, n, sectorSize - n);
            // A short file ends the loop; the rest of the buffer stays zero.
            if (r <= 0)
                break;
            n += r;
        }
        return data;
    }

    /** Reads a chain of big sectors; size -1 reads the whole chain. */
    private byte[] readChain(int start, long size) throws IOException {
        ArrayList<byte[]> parts = new ArrayList<byte[]>();
        int s = start;
        int guard = 0;
        // Any negative value ends the chain, END_OF_CHAIN and FREE_SECT included.
        while (s != END_OF_CHAIN && s != FREE_SECT && s >= 0) {
            parts.add(readSector(s));
            // The sector just read is kept. A number outside the FAT, or more steps than there are
            // FAT entries (a loop), ends the walk.
            if (s >= fat.length || ++guard > fat.length)
                break;
            s = fat[s];
        }
        int total = parts.size() * sectorSize;
        // Example: size 1000 over two 512-byte sectors gives total 1024 and length 1000, so the
        // second copy takes 488 bytes.
        int length = size < 0 ? total : (int) Math.min(size, total);
        byte[] out = new byte[length];
        for (int i = 0; i < parts.size() && i * sectorSize < length; i++)
            System.arraycopy(parts.get(i), 0, out, i * sectorSize, Math.min(sectorSize, length - i * sectorSize));
        return out;
    }

    private byte[] readMiniChain(int start, int size) {
        byte[] out = new byte[size];
        int s = start;
        int pos = 0;
        int guard = 0;
        // The loop stops when size bytes are copied, when the mini sector number is out of range,
        // or when the step count passes the mini FAT length, which guards against loops.
        while (pos < size && s >= 0 && s < miniFat.length + 1 && guard++ <= miniFat.length) {
            // Mini sector s starts at s*miniSectorSize in the mini stream: sector 3 of 64-byte
            // mini sectors starts at byte 192.
            int off = s * miniSectorSize;
            int n = Math.min(miniSectorSize, size - pos);
            // A mini sector past the end of the mini stream stops the copy; the unread bytes of
            // out stay zero.
            if (off + n > miniStream.length)
                break;
            System.arraycopy(miniStream, off, out, pos, n);
            pos += n;
            // A sector with no mini FAT slot is treated as the end of the chain.
            s = s < miniFat.length ? miniFat[s] : END_OF_CHAIN;
        }
        return out;
    }

    /** The bytes of a document. */
    byte[] read(DocumentEntry entry) throws POIFSException {
        try {
            // Documents smaller than the header's cutoff live in the mini stream: with a cutoff of
            // 4096, a 4095-byte document goes through the mini FAT and a 4096-byte one through the
            // FAT.
            if (entry.size < miniStreamCutoff)
                return readMiniChain(entry.start, (int) entry.size);
            return readChain(entry.start, entry.size);
        } catch (IOException e) {
            throw new POIFSException("Cannot read " + entry.getName(), e);
        }
    }

    /** One 128-byte directory entry. */
    private static class Entry {
        final String name;
        final int type;
        final int left;
        final int right;
        final int child;
        final int start;
        final long size;
        final org.apache.poi.hpsf.ClassID clsid;

        Entry(byte[] dir, int off) {
            // The stored name length counts bytes including a two-byte terminator, and i + 2 <
            // nameLength drops it: a length of 12 yields five UTF-16 characters. Names are capped
            // at 64 bytes.
            int nameLength = LittleEndian.getUShort(dir, off + 64);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i + 2 < nameLength && i < 64; i += 2)
                sb.append((char) LittleEndian.getUShort(dir, off + i));
            name = sb.toString();
            type = dir[off + 66];
            left = LittleEndian.getInt(dir, off + 68);
            right = LittleEndian.getInt(dir, off + 72);
            child = LittleEndian.getInt(dir, off + 76);
            clsid = new org.apache.poi.hpsf.ClassID(dir, off + 80);
            start = LittleEndian.getInt(dir, off + 116);
            size = LittleEndian.getUInt(dir, off + 120);
        }
    }

    /** A document (stream) entry. */
    static class DocumentEntry implements h {
        private final String name;
        /**
         * First sector of the document's chain, in the mini stream or in the file depending on
         * size; k.read decides which.
         */
        final int start;
        final long size;

        DocumentEntry(String name, int start, long size) {
            this.name = name;
            this.start = start;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public boolean bnm() {
            return false;
        }

        public boolean bns() {
            return true;
        }
    }
}
