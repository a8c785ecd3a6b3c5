/*
 * Holds an entry's AES extra field. Parsing reads flags, a format byte that selects key and salt
 * sizes, a method value and any trailing bytes. getCentralDirectoryData writes the same layout
 * back with the letters 'A' and 'E' at bytes 2 and 3. b uses getKeySize and getSaltLength to
 * derive keys and read the salt. Local and central data are identical.
 */
package org.apache.commons.compress.archivers.zip;

import com.fenlerel.office.exceptions.FileCorruptedException;

import org.apache.poi.util.LittleEndian;

class c implements ZipExtraField
{
    public static final ZipShort HEADER_ID      = new ZipShort(0x9901);
    private static final ZipShort  BASE_LENGTH = new ZipShort(7);

    private int     flags, format;
    private int     method;
    private byte[]  extraData;

    /**
     * ExtraFieldUtils makes registered fields through their public constructor.
     */
    public c()
    {
    }

    /**
     * Shift binds looser than minus, so this is ((format - 1) << 6) + 128: formats 1, 2 and 3 give
     * 128, 192 and 256 bits.
     */
    int getKeySize()
    {
        return (format - 1 << 6) + 128;
    }

    int getMethod()
    {
        return method;
    }

    /**
     * Same shape: formats 1, 2 and 3 give 8, 12 and 16 salt bytes.
     */
    int getSaltLength()
    {
        return (format - 1 << 2) + 8;
    }

    @Override
    public byte[] getLocalFileDataData()
    {
        return getCentralDirectoryData();
    }

    @Override
    public ZipShort getLocalFileDataLength()
    {
        return getCentralDirectoryLength();
    }

    @Override
    public byte[] getCentralDirectoryData()
    {
        // Sized as BASE_LENGTH (7) plus any extraData, which is copied from byte 7 on.
        byte[]  buffer = new byte[
                getCentralDirectoryLength().getValue()];

        LittleEndian.a(buffer, (short) flags);
        buffer[2] = 'A';
        buffer[3] = 'E';
        buffer[4] = (byte) format;
        LittleEndian.a(buffer, 5, (short) method);
        if (extraData != null)
        {
            System.arraycopy(extraData,
                             0,
                             buffer,
                             BASE_LENGTH.getValue(),
                             extraData.length);
        }

        return buffer;
    }

    @Override
    public ZipShort getCentralDirectoryLength()
    {
        return extraData == null
                ? BASE_LENGTH
                : new ZipShort(BASE_LENGTH.getValue() + extraData.length);
    }

    @Override
    public ZipShort getHeaderId()
    {
        return HEADER_ID;
    }

    @Override
    public void parseFromCentralDirectoryData(byte[] buffer,
                                              int offset,
                                              int length)
    {
        parseFromLocalFileData(buffer, offset, length);
    }

    @Override
    public void parseFromLocalFileData(byte[] buffer,
                                       int offset,
                                       int length)
    {

        // Fewer than 7 bytes can't hold flags, the two letters, format and method.
        if (length < 7)
        {
            throw new FileCorruptedException();
        }

        flags  = LittleEndian.O(buffer, offset);
        format = buffer[offset + 4] & 0xff;

        // Accepting only formats 1 to 3 keeps getKeySize within 128 to 256 bits and getSaltLength
        // within 8 to 16 bytes.
        if (format < 1 || 3 < format)
        {
            throw new FileCorruptedException();
        }

        method = LittleEndian.O(buffer, offset + 5);
        length -= BASE_LENGTH.getValue();

        // With exactly 7 bytes, extraData is not assigned here.
        if (length > 0)
        {
            extraData = new byte[length];
            System.arraycopy(buffer, offset + BASE_LENGTH.getValue(), extraData, 0, length);
        }
    }
}
