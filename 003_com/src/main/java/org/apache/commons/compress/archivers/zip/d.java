/*
 * Reads and writes a Unix-style extra field holding file mode, user id, group id and symbolic link
 * target, guarded by a CRC32. The serialized layout is a 4-byte CRC followed by mode (2 bytes),
 * link length (4), user id (2), group id (2) and the link bytes, so its length is 14 plus the
 * link's byte count. Every mode stored through setMode, which setDirectory and parsing both call,
 * gets type bits chosen from the current link and directory state. Local and central data are the
 * same bytes.
 */
package org.apache.commons.compress.archivers.zip;

import java.util.zip.CRC32;
import java.util.zip.ZipException;

public class d implements Cloneable, ZipExtraField {

    /**
     *  Extra field id number for file mode.
     */
    private static final ZipShort HEADER_ID = new ZipShort(0x756E);

    /**
     * File mode
     */
    private int mode = 0;

    /**
     * Current user id
     */
    private int userId = 0;

    /**
     * Current group id
     */
    private int groupId = 0;

    /**
     * Target of symbolic link
     */
    private String link = "";

    /**
     * Is the entry a directory or not
     */
    private boolean directory = false;

    /**
     * CRC used in serialization
     */
    private CRC32 crc = new CRC32();

    /**
     * The actual data to put into the local file data
     * and the central directory.
     */
    @Override
    public byte[] getLocalFileDataData() {
        return getCentralDirectoryData();
    }

    @Override
    public ZipShort getLocalFileDataLength() {
        return getCentralDirectoryLength();
    }

    /**
     * The actual data to put into the central directory, but
     * without the header id and length.
     */
    @Override
    public byte[] getCentralDirectoryData() {
        // data excludes the leading CRC: for link "ab" the total is 16 bytes and data is 12.
        // getBytes uses the platform default charset here and in getCentralDirectoryLength, so the
        // sizes agree.
        byte[] data = new byte[getCentralDirectoryLength().getValue() - 4];
        byte[] linkLocalName;

        // Mode
        System.arraycopy(ZipShort.getBytes(getMode()), 0, data, 0, 2);

        // Link name length
        linkLocalName = getLinkName().getBytes();
        System.arraycopy(ZipLong.getBytes(linkLocalName.length), 0, data, 2, 4);

        // User ID
        System.arraycopy(ZipShort.getBytes(getUserId()), 0, data, 6, 2);

        // Group ID
        System.arraycopy(ZipShort.getBytes(getGroupId()), 0, data, 8, 2);

        // Link target
        System.arraycopy(linkLocalName, 0, data, 10, linkLocalName.length);

        // crc
        crc.reset();
        // The crc field is reused across calls, so it is reset before each checksum.
        crc.update(data);
        long c = crc.getValue();

        // Convert the rest to data with CRC.
        byte[] result = new byte[data.length + 4];

        System.arraycopy(ZipLong.getBytes(c), 0, result, 0, 4);
        System.arraycopy(data, 0, result, 4, data.length);

        return result;
    }

    @Override
    public ZipShort getCentralDirectoryLength() {
        return new ZipShort(14+getLinkName().getBytes().length);
    }

    @Override
    public ZipShort getHeaderId() {
        return HEADER_ID;
    }

    @Override
    public void parseFromLocalFileData(byte[] data, int offset, int length)
        throws ZipException {
        if (length < 14) {
            throw new ZipException("The length is too short, only "
                                  + length + " bytes, expected at least 14");
        }
        // The CRC covers everything after the first 4 bytes; a mismatch throws before any field is
        // changed.
        long givenChecksum = ZipLong.getValue(data, offset);
        byte[] tmp = new byte[length-4];

        System.arraycopy(data, offset+4, tmp, 0, length-4);
        crc.reset();
        crc.update(tmp);
        long realChecksum = crc.getValue();

        if (givenChecksum != realChecksum) {
            throw new ZipException("bad CRC checksum "
                                  + Long.toHexString(givenChecksum)
                                  + " instead of "
                                  + Long.toHexString(realChecksum));
        }

        // Mode
        int newMode = ZipShort.getValue(tmp, 0);

        long linkArrayLength = ZipLong.getValue(tmp, 2);
        // The link length must fit in what follows the 10-byte fixed part; with length 16, tmp
        // holds 12 bytes and at most 2 link bytes.
        if (linkArrayLength < 0 || linkArrayLength > tmp.length - 10) {
            throw new ZipException("Bad symbolic link name length "
                                  + linkArrayLength + " in ASI extra field");
        }
        byte[] linkArray = new byte[(int) linkArrayLength];

        // User ID
        userId = ZipShort.getValue(tmp, 6);

        // Group ID
        groupId = ZipShort.getValue(tmp, 8);

        // Link target
        if (linkArray.length == 0) {
            link = "";
        } else {
            System.arraycopy(tmp, 10, linkArray, 0, linkArray.length);
            link = new String(linkArray);
        }

        // link is assigned first so getMode(int) sees the new link when choosing type bits;
        // setDirectory reapplies bits to the old mode, then setMode replaces it with newMode.
        setDirectory((newMode & 0x4000) != 0);
        setMode(newMode);
    }

    @Override
    public void parseFromCentralDirectoryData(byte[] buffer, int offset,
                                              int length)
        throws ZipException {
        parseFromLocalFileData(buffer, offset, length);
    }

    @Override
    public Object clone() {
        try {
            d ze = (d) super.clone();
            // A fresh CRC32 keeps the clone from sharing the checksum object; other fields come
            // from the shallow Object.clone copy.
            ze.crc = new CRC32();
            return ze;
        } catch (CloneNotSupportedException cnfe) {
            // impossible
            throw new RuntimeException(cnfe);
        }

    }

    /**
     * Passing the current mode through setMode again recomputes its type bits for the new flag.
     */
    public void setDirectory(boolean dir) {
        directory = dir;
        //set mode again to adjust dir bits
        setMode(mode);
    }

    public int getGroupId() {
        return groupId;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Type bits are 0xA000 for a link, else 0x4000 for a directory, else 0x8000; any old type bits
     * are masked off by 07777. A directory without link and mode 0755 gives 0x41ED.
     */
    protected int getMode(int mode) {
        int type = 0x8000; //file bit
        if (isLink()) {
            type = 0xA000;
        } else if (isDirectory()) {
            type = 0x4000;
        }
        return type | (mode & 07777);
    }

    public int getUserId() {
        return userId;
    }

    public String getLinkName() {
        return link;
    }

    /**
     * A link never counts as a directory, even with the flag set.
     */
    public boolean isDirectory() {
        return directory && !isLink();
    }

    /**
     * An empty link name means the entry is not a link.
     */
    public boolean isLink() {
        return getLinkName().length() != 0;
    }

    public void setMode(int mode) {
        this.mode = getMode(mode);
    }
}
