package org.apache.commons.compress.archivers.zip;

/**
 * The Info-ZIP Unicode path extra field: the entry's name in UTF-8 beside the name in the
 * archive's own encoding.
 */
public class l extends AbstractUnicodeExtraField
{
    public static final ZipShort ecV = new ZipShort(0x7075);

    public l()
    {
    }

    @Override
    public ZipShort getHeaderId()
    {
        return ecV;
    }
}
