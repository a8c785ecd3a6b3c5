package com.fenlerel.office.word.convert.doc.types;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.Serializable;

/**
 * The fixed 32-byte start of the File Information Block (FibBase): the file's identification, its
 * version numbers and the flags that say how the document is stored (which table stream,
 * encryption or obfuscation).
 */
public abstract class FIBAbstractType implements Serializable
{
    private static final long serialVersionUID = 2851382346470524736L;

    public enum WordVersion
    {
        word97, word2000, word2002, word2003, word2007
    }

    private static final int F_COMPLEX = 0x0004;
    private static final int F_ENCRYPTED = 0x0100;
    private static final int F_WHICH_TBL_STM = 0x0200;
    private static final int F_EXT_CHAR = 0x1000;
    private static final int F_OBFUSCATED = 0x8000;

    protected short wIdent;
    protected short nFib;
    protected short unused;
    protected short lid;
    protected short pnNext;
    protected short flags;
    protected short nFibBack;
    /**
     * For an encrypted file the size of the encryption header at the start of the table stream;
     * for an obfuscated one the XOR key.
     */
    protected int lKey;
    protected byte envr;
    protected byte flags2;
    protected short reserved3;
    protected short reserved4;
    protected int reserved5;
    protected int reserved6;

    public void read(PoiDocumentStream stream) throws EOFStreamException
    {
        wIdent = stream.getShort();
        nFib = stream.getShort();
        unused = stream.getShort();
        lid = stream.getShort();
        pnNext = stream.getShort();
        flags = stream.getShort();
        nFibBack = stream.getShort();
        lKey = stream.getInt();
        envr = stream.readByte();
        flags2 = stream.readByte();
        reserved3 = stream.getShort();
        reserved4 = stream.getShort();
        reserved5 = stream.getInt();
        reserved6 = stream.getInt();
    }

    public void write(OLEOutputStream2 stream) throws IOException
    {
        stream.writeShort(wIdent);
        stream.writeShort(nFib);
        stream.writeShort(unused);
        stream.writeShort(lid);
        stream.writeShort(pnNext);
        stream.writeShort(flags);
        stream.writeShort(nFibBack);
        stream.writeDword(lKey);
        stream.writeByte(envr);
        stream.writeByte(flags2);
        stream.writeShort(reserved3);
        stream.writeShort(reserved4);
        stream.writeDword(reserved5);
        stream.writeDword(reserved6);
    }

    public int getSize()
    {
        return 32;
    }

    /**
     * A Word 97 identification (nFib 0x00C1, US English), text in the 1Table stream, extended
     * characters.
     */
    public void setDefaults()
    {
        wIdent = (short) 0xA5EC;
        nFib = 0x00C1;
        nFibBack = 0x00BF;
        lid = 0x0409;
        flags = (short) (F_WHICH_TBL_STM | F_EXT_CHAR);
    }

    public boolean isEncrypted()
    {
        return (flags & F_ENCRYPTED) != 0;
    }

    public void setEncrypted(boolean encrypted)
    {
        flags = (short) (encrypted ? flags | F_ENCRYPTED : flags & ~F_ENCRYPTED);
    }

    public boolean isObfuscated()
    {
        return (flags & F_OBFUSCATED) != 0;
    }

    /**
     * Whether the tables are in the 1Table stream (else 0Table).
     */
    public boolean isTable1Stream()
    {
        return (flags & F_WHICH_TBL_STM) != 0;
    }

    public boolean isComplex()
    {
        return (flags & F_COMPLEX) != 0;
    }

    public int getKeyLength()
    {
        return lKey;
    }

    public void setEncryptionHeaderSize(int size)
    {
        lKey = size;
    }

    /**
     * Obfuscated (XOR) files are not read; only the RC4 encryption is.
     */
    public boolean usesUnsupportedEncryption()
    {
        return isEncrypted() && isObfuscated();
    }
}
