package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.record.FontRecord;

/**
 * Collects the font attributes that every FontRecord passed to f shares. eEY records whether any
 * record has been taken in yet. Each value field pairs with a boolean that stays true only while
 * all records agree on that value.
 */
public class c
{
    public c()
    {
        euk = 0;
        eEZ = false;
        _italic = false;
        eFa = false;
        eFb = false;
        eFc = false;
        eFd = 0;
        NR = false;
        eFe = 0;
        eFf = false;
        eFg = 0;
        eFh = false;
        eFi = 0;
        eFj = false;
        _name = null;
        eFk = false;
        eEY = false;
    }

    private void g(FontRecord fontrecord)
    {
        // The first record seeds every value. All agreement flags start true, except the name flag
        // when the name is null.
        euk = fontrecord.aYQ();
        _italic = fontrecord.isItalic();
        eFb = fontrecord.aYS();
        eFd = fontrecord.aYV();
        eFe = fontrecord.aYW();
        eFg = fontrecord.aYX();
        eFi = fontrecord.aYY();
        _name = fontrecord.oQ();
        eEY = true;
        eEZ = true;
        eFa = true;
        eFc = true;
        NR = true;
        eFf = true;
        eFh = true;
        eFj = true;
        eFk = true;
        if(_name == null)
        {
            eFk = false;
        }
    }

    public void b(x fontinfo)
    {
        if(fontinfo != null)
        {
            f(fontinfo.bkN());
        }
    }

    /**
     * True only after at least one record has been taken in and at least one attribute still
     * agrees across all of them.
     */
    public boolean bhY()
    {
        boolean flag = false;
        if(eEY)
        {
            if(eEZ)
            {
                flag = true;
            } else
            if(eFa)
            {
                flag = true;
            } else
            if(eFc)
            {
                flag = true;
            } else
            if(NR)
            {
                flag = true;
            } else
            if(eFf)
            {
                flag = true;
            } else
            if(eFh)
            {
                flag = true;
            } else
            if(eFj)
            {
                flag = true;
            } else
            if(eFk)
            {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * The write order must match e field for field. eFi is written as a single byte.
     */
    public void c(RandomAccessFile randomaccessfile)
        throws IOException
    {
        randomaccessfile.writeBoolean(eEY);
        randomaccessfile.writeShort(euk);
        randomaccessfile.writeBoolean(eEZ);
        randomaccessfile.writeBoolean(_italic);
        randomaccessfile.writeBoolean(eFa);
        randomaccessfile.writeBoolean(eFb);
        randomaccessfile.writeBoolean(eFc);
        randomaccessfile.writeShort(eFd);
        randomaccessfile.writeBoolean(NR);
        randomaccessfile.writeShort(eFe);
        randomaccessfile.writeBoolean(eFf);
        randomaccessfile.writeShort(eFg);
        randomaccessfile.writeBoolean(eFh);
        randomaccessfile.writeByte(eFi);
        randomaccessfile.writeBoolean(eFj);
        // A null name is written as an empty string with its flag cleared, which also changes this
        // object's own state.
        if(_name == null)
        {
            eFk = false;
            _name = "";
        }
        randomaccessfile.writeBoolean(eFk);
        // writeUTF fails with UTFDataFormatException when the encoded name exceeds 65535 bytes.
        randomaccessfile.writeUTF(_name);
    }

    /**
     * Only the flags are reset; the stored values remain but are ignored. With eEY false, the next
     * f call reseeds everything.
     */
    public void clear()
    {
        eEY = false;
        eEZ = false;
        eFa = false;
        eFc = false;
        NR = false;
        eFf = false;
        eFh = false;
        eFj = false;
        eFk = false;
    }

    /**
     * Reads in exactly the order c writes. The eFk and _name assignments just before the reads are
     * always overwritten.
     */
    public void e(RandomAccessFile randomaccessfile)
        throws IOException
    {
        eEY = randomaccessfile.readBoolean();
        euk = randomaccessfile.readShort();
        eEZ = randomaccessfile.readBoolean();
        _italic = randomaccessfile.readBoolean();
        eFa = randomaccessfile.readBoolean();
        eFb = randomaccessfile.readBoolean();
        eFc = randomaccessfile.readBoolean();
        eFd = randomaccessfile.readShort();
        NR = randomaccessfile.readBoolean();
        eFe = randomaccessfile.readShort();
        eFf = randomaccessfile.readBoolean();
        eFg = randomaccessfile.readShort();
        eFh = randomaccessfile.readBoolean();
        eFi = randomaccessfile.readByte();
        eFj = randomaccessfile.readBoolean();
        eFk = false;
        _name = "";
        eFk = randomaccessfile.readBoolean();
        _name = randomaccessfile.readUTF();
    }

    /**
     * After the first record, flags only move from true to false until clear is called. A null
     * record is ignored.
     */
    public void f(FontRecord fontrecord)
    {
        if(fontrecord != null)
        {
            try
            {
                if(!eEY)
                {
                    g(fontrecord);
                } else
                {
                    if(eEZ)
                    {
                        if(fontrecord.aYQ() != euk)
                        {
                            eEZ = false;
                        }
                    }
                    if(eFa)
                    {
                        if(fontrecord.isItalic() != _italic)
                        {
                            eFa = false;
                        }
                    }
                    if(eFc)
                    {
                        if(fontrecord.aYS() != eFb)
                        {
                            eFc = false;
                        }
                    }
                    if(NR)
                    {
                        if(fontrecord.aYV() != eFd)
                        {
                            NR = false;
                        }
                    }
                    if(eFf)
                    {
                        if(fontrecord.aYW() != eFe)
                        {
                            eFf = false;
                        }
                    }
                    if(eFh)
                    {
                        if(fontrecord.aYX() != eFg)
                        {
                            eFh = false;
                        }
                    }
                    if(eFj)
                    {
                        if(fontrecord.aYY() != eFi)
                        {
                            eFj = false;
                        }
                    }
                    if(eFk)
                    {
                        String s = fontrecord.oQ();
                        if(s == null)
                        {
                            eFk = false;
                        } else
                        if(_name.compareTo(s) != 0)
                        {
                            eFk = false;
                        }
                    }
                }
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Returns a modified copy of the argument only when some agreed attribute differs. It returns
     * null when nothing differs, nothing has been collected, or the argument is null. The argument
     * is left as it is.
     */
    public FontRecord h(FontRecord fontrecord)
    {
        FontRecord fontrecord1 = null;
        if(fontrecord != null)
        {
            try
            {
                if(eEY)
                {
                    boolean flag = false;
                    FontRecord fontrecord2 = new FontRecord();
                    fontrecord2.d(fontrecord);
                    if(eEZ && fontrecord.aYQ() != euk)
                    {
                        fontrecord2.bS(euk);
                        flag = true;
                    }
                    if(eFa && fontrecord.isItalic() != _italic)
                    {
                        fontrecord2.fr(_italic);
                        flag = true;
                    }

                    if(eFc && fontrecord.aYS() != eFb)
                    {
                        fontrecord2.gd(eFb);
                        flag = true;
                    }
                    if(NR && fontrecord.aYV() != eFd)
                    {
                        fontrecord2.bU(eFd);
                        flag = true;
                    }
                    if(eFf && fontrecord.aYW() != eFe)
                    {
                        fontrecord2.bV(eFe);
                        flag = true;
                    }
                    if(eFh && fontrecord.aYX() != eFg)
                    {
                        fontrecord2.bW(eFg);
                        flag = true;
                    }
                    if(eFj && fontrecord.aYY() != eFi)
                    {
                        fontrecord2.G(eFi);
                        flag = true;
                    }
                    if(eFk)
                    {
                        String s = fontrecord.oQ();
                        // A null name on the input counts as different, so the collected name is
                        // applied.
                        if(s == null || s.compareTo(_name) != 0)
                        {
                            fontrecord2.kq(_name);
                            flag = true;
                        }
                    }
                    if(flag)
                    {
                        fontrecord1 = fontrecord2;
                    }
                }
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }
        return fontrecord1;
    }

    private boolean eEY;
    public short euk;
    public boolean eEZ;
    public boolean _italic;
    public boolean eFa;
    public boolean eFb;
    public boolean eFc;
    public short eFd;
    public boolean NR;
    public short eFe;
    public boolean eFf;
    public short eFg;
    public boolean eFh;
    public byte eFi;
    public boolean eFj;
    public String _name;
    public boolean eFk;
}
