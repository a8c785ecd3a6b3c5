/*
 * Collects the font attributes shared by a set of FontRecords and can then apply them to another
 * font. Each attribute has a value field and a flag that stays true only while every font merged
 * so far agreed on that value. f merges one font and seeds from it on the first call; b merges the
 * font held by an x. bhY reports whether any attribute is still shared, h builds an adjusted copy
 * of a font, and c and e save and restore the whole state through a RandomAccessFile.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.record.FontRecord;

public class c
{
    /**
     * Starts unseeded, with every flag false, numbers 0 and no name; the first merge replaces all
     * of them.
     */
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

    /**
     * Copies every value from the first font and marks each attribute as shared. A font without a
     * name clears the name flag at once, so the name never counts as shared.
     */
    private void g(FontRecord font)
    {
        euk = font.aYQ();
        _italic = font.isItalic();
        eFb = font.aYS();
        eFd = font.getColorPaletteIndex();
        eFe = font.getBoldWeight();
        eFg = font.getSuperSubScript();
        eFi = font.aYY();
        _name = font.oQ();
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
     * True only after at least one merge and while at least one attribute flag is still set; the
     * value fields are not read. Example: two fonts that differ in every attribute leave all flags
     * false, so this returns false.
     */
    public boolean bhY()
    {
        boolean agrees = false;
        if(eEY)
        {
            if(eEZ)
            {
                agrees = true;
            } else
            if(eFa)
            {
                agrees = true;
            } else
            if(eFc)
            {
                agrees = true;
            } else
            if(NR)
            {
                agrees = true;
            } else
            if(eFf)
            {
                agrees = true;
            } else
            if(eFh)
            {
                agrees = true;
            } else
            if(eFj)
            {
                agrees = true;
            } else
            if(eFk)
            {
                agrees = true;
            }
        }
        return agrees;
    }

    /**
     * Writes eEY and then each value followed by its flag, ending with the name flag and the name.
     * e reads them back in exactly this order, so the two methods must change together.
     */
    public void c(RandomAccessFile file)
        throws IOException
    {
        file.writeBoolean(eEY);
        file.writeShort(euk);
        file.writeBoolean(eEZ);
        file.writeBoolean(_italic);
        file.writeBoolean(eFa);
        file.writeBoolean(eFb);
        file.writeBoolean(eFc);
        file.writeShort(eFd);
        file.writeBoolean(NR);
        file.writeShort(eFe);
        file.writeBoolean(eFf);
        file.writeShort(eFg);
        file.writeBoolean(eFh);
        file.writeByte(eFi);
        file.writeBoolean(eFj);
        // writeUTF cannot accept null, so a missing name becomes "" and its flag is cleared. This
        // changes the object's own state, not only the output.
        if(_name == null)
        {
            eFk = false;
            _name = "";
        }
        file.writeBoolean(eFk);
        file.writeUTF(_name);
    }

    /**
     * Only the flags are reset and the values stay. With eEY false, the next f call reseeds
     * everything through g, so the old values are never used.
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
     * Reads fields in the order c writes them. A read past the end throws EOFException, and the
     * fields read before that point are already replaced.
     */
    public void e(RandomAccessFile file)
        throws IOException
    {
        eEY = file.readBoolean();
        euk = file.readShort();
        eEZ = file.readBoolean();
        _italic = file.readBoolean();
        eFa = file.readBoolean();
        eFb = file.readBoolean();
        eFc = file.readBoolean();
        eFd = file.readShort();
        NR = file.readBoolean();
        eFe = file.readShort();
        eFf = file.readBoolean();
        eFg = file.readShort();
        eFh = file.readBoolean();
        eFi = file.readByte();
        eFj = file.readBoolean();
        eFk = false;
        _name = "";
        eFk = file.readBoolean();
        _name = file.readUTF();
    }

    /**
     * Merging only ever clears flags, so once an attribute disagrees it stays unshared until clear
     * is called. Example: merging a bold weight of 700 after one of 400 clears eFf and leaves eFe
     * at 400.
     */
    public void f(FontRecord font)
    {
        if(font != null)
        {
            try
            {
                if(!eEY)
                {
                    g(font);
                } else
                {
                    if(eEZ)
                    {
                        if(font.aYQ() != euk)
                        {
                            eEZ = false;
                        }
                    }
                    if(eFa)
                    {
                        if(font.isItalic() != _italic)
                        {
                            eFa = false;
                        }
                    }
                    if(eFc)
                    {
                        if(font.aYS() != eFb)
                        {
                            eFc = false;
                        }
                    }
                    if(NR)
                    {
                        if(font.getColorPaletteIndex() != eFd)
                        {
                            NR = false;
                        }
                    }
                    if(eFf)
                    {
                        if(font.getBoldWeight() != eFe)
                        {
                            eFf = false;
                        }
                    }
                    if(eFh)
                    {
                        if(font.getSuperSubScript() != eFg)
                        {
                            eFh = false;
                        }
                    }
                    if(eFj)
                    {
                        if(font.aYY() != eFi)
                        {
                            eFj = false;
                        }
                    }
                    if(eFk)
                    {
                        // A font without a name clears the name flag instead of being compared.
                        String fontName = font.oQ();
                        if(fontName == null)
                        {
                            eFk = false;
                        } else
                        if(_name.compareTo(fontName) != 0)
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
     * Returns null when font is null, nothing has been seeded, no shared attribute differs, or an
     * exception occurs. Otherwise it returns a copy carrying each shared value that differed.
     */
    public FontRecord h(FontRecord font)
    {
        FontRecord result = null;
        if(font != null)
        {
            try
            {
                if(eEY)
                {
                    boolean changed = false;
                    FontRecord copy = new FontRecord();
                    // The copy starts as a duplicate of font, so attributes that are not shared
                    // keep the font's own values.
                    copy.d(font);
                    if(eEZ && font.aYQ() != euk)
                    {
                        copy.bS(euk);
                        changed = true;
                    }
                    if(eFa && font.isItalic() != _italic)
                    {
                        copy.fr(_italic);
                        changed = true;
                    }

                    if(eFc && font.aYS() != eFb)
                    {
                        copy.gd(eFb);
                        changed = true;
                    }
                    if(NR && font.getColorPaletteIndex() != eFd)
                    {
                        copy.bU(eFd);
                        changed = true;
                    }
                    if(eFf && font.getBoldWeight() != eFe)
                    {
                        copy.bV(eFe);
                        changed = true;
                    }
                    if(eFh && font.getSuperSubScript() != eFg)
                    {
                        copy.bW(eFg);
                        changed = true;
                    }
                    if(eFj && font.aYY() != eFi)
                    {
                        copy.G(eFi);
                        changed = true;
                    }
                    if(eFk)
                    {
                        String fontName = font.oQ();
                        // A null name on the input counts as different. Example: with a stored
                        // shared name and an input whose name is null, the copy receives the
                        // stored name.
                        if(fontName == null || fontName.compareTo(_name) != 0)
                        {
                            copy.kq(_name);
                            changed = true;
                        }
                    }
                    // Returning null instead of an unchanged copy shows that font already matched
                    // every shared attribute.
                    if(changed)
                    {
                        result = copy;
                    }
                }
            }
            catch(Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }
        return result;
    }

    /**
     * eEY marks that a font has been merged. The other fields form value and flag pairs: euk with
     * eEZ, _italic with eFa, eFb with eFc, eFd with NR, eFe with eFf, eFg with eFh, eFi with eFj,
     * and _name with eFk.
     */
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
