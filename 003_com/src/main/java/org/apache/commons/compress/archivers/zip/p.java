package org.apache.commons.compress.archivers.zip;

/**
 * An entry of an archive opened by v, with the name decoded in the archive's encoding. It keeps
 * the entry it was read as, which v needs to open the entry's data.
 */
public class p extends ZipArchiveEntry
{
    final ZipArchiveEntry source;

    p(ZipArchiveEntry source) throws java.util.zip.ZipException
    {
        super(source);
        this.source = source;
    }

    /**
     * The entry's general purpose flags.
     */
    public a aGh()
    {
        return new a(getGeneralPurposeBit());
    }

    /**
     * The name as stored in the archive, before decoding.
     */
    public byte[] aGg()
    {
        return source.getRawName();
    }

    /**
     * The extra field with the given header id, or null.
     */
    public ZipExtraField c(ZipShort headerId)
    {
        return getExtraField(headerId);
    }

    /**
     * The flags of an entry's general purpose bit field that the file list reads.
     */
    public static final class a
    {
        private final GeneralPurposeBit bits;

        a(GeneralPurposeBit bits)
        {
            this.bits = bits;
        }

        /**
         * Whether the name is stored in UTF-8.
         */
        public boolean aFU()
        {
            return bits.usesUTF8ForNames();
        }

        public boolean usesEncryption()
        {
            return bits.usesEncryption();
        }
    }
}
