package org.apache.commons.compress.archivers.zip;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

public abstract class AbstractUnicodeExtraField
    implements ZipExtraField
{

    protected AbstractUnicodeExtraField() {
    }

    /**
     * Assemble as unicode extension from the name/comment and
     * encoding of the original zip entry.
     *
     * @param text     The file name or comment.
     * @param bytes    The encoded filename or comment in the zip
     *                 file.
     * @param off      The offset of the encoded filename or comment in
     *                 <code>bytes</code>.
     * @param len      The length of the encoded filename or comment in
     *                 <code>bytes</code>.
     */
    protected AbstractUnicodeExtraField(String text, byte[] bytes, int off,
                                        int len) {
        // The CRC covers the name or comment exactly as encoded in the entry, so a reader can tell
        // whether this field still matches it.
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, off, len);
        nameCRC32 = crc32.getValue();

        try {
            unicodeName = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms always support UTF-8, so this is not reached in practice.
            throw new RuntimeException("FATAL: UTF-8 encoding not supported.", e);
        }
    }

    /** The CRC32 checksum of the filename or comment as
     *encoded in the central directory of the zip file. */
    private long nameCRC32;

    /** The UTF-8 encoded name. */
    private byte[] unicodeName;

    /** The content of the extra field. */
    private byte[] ecs;


    /**
     * Build the data from the encoded name.
     */
    private void assembleData() {
        // Layout is version byte 1, then the 4-byte CRC, then the UTF-8 bytes, so a 3-byte name
        // gives 8 bytes. With no name set, ecs stays null.
        if (unicodeName == null) {
            return;
        }

        ecs = new byte[5 + unicodeName.length];
        //version 1
        ecs[0] = 0x01;
        System.arraycopy(ZipLong.getBytes(nameCRC32), 0, ecs, 1, 4);
        System.arraycopy(unicodeName, 0, ecs, 5, unicodeName.length);
    }

    /**
     * Get the CRC32 checksum of the original filename or comment.
     *
     * @return  The CRC32 checksum of the original filename or comment.
     */
    public long getNameCRC32() { return nameCRC32; }

    /**
     * Get the name of this extra field.
     *
     * @return  The UTF-8 encoded name.
     */
    public byte[] getUnicodeName() { return unicodeName; }

    /**
     * Get the local file data.
     *
     * @return  The local file data.
     */
    @Override
    public byte[] getLocalFileDataData() {
        // Built on first use and cached; parsing clears the cache.
        if (ecs == null) {
            assembleData();
        }
        return ecs;
    }


    @Override
    public ZipShort getLocalFileDataLength() {
        if (ecs == null) {
            assembleData();
        }
        return new ZipShort(ecs.length);
    }

    /**
     * Get the central directory data.
     *
     * @return  The central directory data.
     */
    @Override
    public byte[] getCentralDirectoryData() {
        // Both headers carry the same bytes.
        return getLocalFileDataData();
    }

    /**
     * Get the central directory length
     *
     * @return The central directory length
     */
    @Override
    public ZipShort getCentralDirectoryLength() {
        return getLocalFileDataLength();
    }

    @Override
    public void parseFromLocalFileData(byte[] data, int offset, int length)
        throws ZipException {

        // Five bytes are the version and the CRC; exactly five means an empty name.
        if (length < 5) {
            throw new ZipException("UniCode path extra data must have at least"
                                   + " 5 bytes.");
        }

        byte version = data[offset];
        if (version != 0x01) {
            throw new ZipException("Unsupported version [" + version
                                   + "] for UniCode path extra data.");
        }

        nameCRC32 = ZipLong.getValue(data, offset + 1);
        unicodeName = new byte[length - 5];
        System.arraycopy(data, offset + 5, unicodeName, 0,
                         length - 5);
        // Forces the next getter to rebuild the data from the parsed values.
        ecs = null;
    }

    @Override
    public void parseFromCentralDirectoryData(byte[] data, int offset,
                                              int length)
        throws ZipException
    {
        parseFromLocalFileData(data, offset, length);

    }

}
