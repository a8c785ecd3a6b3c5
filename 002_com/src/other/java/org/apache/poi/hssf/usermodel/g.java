/*
 * Tracks which values read from a series of FontRecord objects are common to all of them, and can
 * rewrite a record to carry those common values. The first record given to f(FontRecord) stores
 * all its values and marks each as shared; later records clear the mark of any value they disagree
 * with. YE reports whether any mark survives, h builds an altered record from the shared values,
 * and f(RandomAccessFile) and e(RandomAccessFile) load and save the whole state in one matching
 * field order. clear drops the marks so the next record starts over.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.record.FontRecord;

public class g
{
    /**
     * Set once a record has been seen; while false, the next f(FontRecord) stores values instead
     * of comparing them.
     */
    private boolean fxB;
    /**
     * Each boolean mark says one stored value is still shared: fxC for fkF, fxD for _italic, fxF
     * for fxE, ayV for fxG, fxI for fxH, fxK for fxJ, fxM for fxL, fxN for _name.
     */
    public short 	fxH;
    public byte 	fxL;
    public boolean  fxM;
    public boolean  fxD;
    public boolean  fxK;
    public boolean  ayV;
    public boolean  fxI;
    public boolean  fxF;
    public short    fxG;
    public boolean  fxC;
    public short    fkF;
    public boolean  fxN;
    public String   _name;
    public boolean _italic;
    public boolean  fxE;
    public short    fxJ;

    public g()
    {
         fxB     = false;
         fkF     = 0;
         fxC     = false;
        _italic  = false;
        fxD      = false;
         fxE     = false;
         fxF     = false;
         fxG     = 0;
         ayV     = false;
         fxH     = 0;
         fxI     = false;
         fxJ     = 0;
         fxK     = false;
         fxL		= 0;
         fxM     = false;
         _name   = null;
         fxN     = false;
    }

    /**
     * Reads fields in exactly the order e writes them, so the file must be positioned at a block
     * written by e.
     */
    public void f(RandomAccessFile inStr) throws IOException
    {
        fxB     = inStr.readBoolean();
        fkF     = inStr.readShort();
        fxC     = inStr.readBoolean();
        _italic = inStr.readBoolean();
        fxD     = inStr.readBoolean();
        fxE     = inStr.readBoolean();
        fxF     = inStr.readBoolean();
        fxG     = inStr.readShort();
        ayV     = inStr.readBoolean();
        fxH     = inStr.readShort();
        fxI     = inStr.readBoolean();
        fxJ     = inStr.readShort();
        fxK     = inStr.readBoolean();
        fxL		= inStr.readByte();
        fxM	    = inStr.readBoolean();

        // The name fields are reset before reading so that if either read fails they are left
        // false and empty rather than holding older values.
        fxN   = false;
        _name = "";
        fxN   = inStr.readBoolean();
        _name = inStr.readUTF();
    }

    /**
     * Mirrors the read order of f(RandomAccessFile); a field added to one must be added to the
     * other at the same position.
     */
    public void e(RandomAccessFile outStr) throws IOException
    {
        outStr.writeBoolean(fxB);
        outStr.writeShort(fkF);
        outStr.writeBoolean(fxC);
        outStr.writeBoolean(_italic);
        outStr.writeBoolean(fxD);
        outStr.writeBoolean(fxE);
        outStr.writeBoolean(fxF);
        outStr.writeShort(fxG);
        outStr.writeBoolean(ayV);
        outStr.writeShort(fxH);
        outStr.writeBoolean(fxI);
        outStr.writeShort(fxJ);
        outStr.writeBoolean(fxK);
        outStr.writeByte(fxL);
        outStr.writeBoolean(fxM);

        // writeUTF throws on null, so a missing name is written as an empty string with its mark
        // cleared; this also changes the object's own fields.
        if(_name == null)
        {
            fxN   = false;
            _name = "";
        }

        outStr.writeBoolean(fxN);
        outStr.writeUTF(_name);
    }

    /**
     * Does nothing for null; otherwise passes the result of bQZ to f.
     */
    public void c(ab source)
    {
        if(source != null)  f(source.bQZ());
    }

    // Narrows the stored values to those shared by every record seen so far
    public void f(FontRecord fontRecord)
    {
        if(fontRecord != null)
        {
            try
            {
                // Example: a first record stores every value and sets all marks; if a second one
                // matches on bEt but not on isItalic, fxC stays true and fxD becomes false, and a
                // cleared mark is not set again until clear.
                if(!fxB)  g(fontRecord);
                else
                {
                    if(fxC == true)
                    {
                        if(fontRecord.bEt() != fkF)  fxC = false;
                    }

                    if(fxD == true)
                    {
                        if(fontRecord.isItalic() != _italic)  fxD = false;
                    }

                    if(fxF == true)
                    {
                        if(fontRecord.bEv() != fxE)  fxF = false;
                    }

                    if(ayV == true)
                    {
                        if(fontRecord.bEy() != fxG)  ayV = false;
                    }

                    if(fxI == true)
                    {
                        if(fontRecord.bEz() != fxH)  fxI = false;
                    }

                    if(fxK == true)
                    {
                        if(fontRecord.bEA() != fxJ)  fxK = false;
                    }

                    if(fxM == true)
                    {
                        if(fontRecord.bEB() != fxL)  fxM = false;
                    }

                    if(fxN == true)
                    {
                        String name = fontRecord.BD();

                        // A record without a name ends name sharing.
                        if(name == null)  fxN = false;
                        else
                        {
                            if(_name.compareTo(name) != 0)  fxN = false;
                        }
                    }
                }
            }
            catch(Throwable thr)  { thr.printStackTrace(); }
        }
    }

    /**
     * Copies every value from the record and marks them all shared, except the name when the
     * record has none.
     */
    private void g(FontRecord fontRecord)
    {
        fkF     = fontRecord.bEt();
        _italic = fontRecord.isItalic();
        fxE     = fontRecord.bEv();
        fxG     = fontRecord.bEy();
        fxH     = fontRecord.bEz();
        fxJ     = fontRecord.bEA();
        fxL     = fontRecord.bEB();
        _name   = fontRecord.BD();

        fxB = true;
        fxC = true;
        fxD = true;
        fxF = true;
        ayV = true;
        fxI = true;
        fxK = true;
        fxM = true;
        fxN = true;

        if(_name == null)  fxN = false;
    }

    /**
     * True only when a record has been seen and at least one mark is still set; the else-if chain
     * stops at the first set mark.
     */
    public boolean YE()
    {
        boolean hasConst = false;

        if(fxB)
        {
            if(fxC)               hasConst = true;
            else if(fxD)          hasConst = true;
            else if(fxF)          hasConst = true;
            else if(ayV)          hasConst = true;
            else if(fxI)          hasConst = true;
            else if(fxK)          hasConst = true;
            else if(fxM)          hasConst = true;
            else if(fxN)          hasConst = true;
        }

        return hasConst;
    }

    /**
     * Clears only the marks; stored values remain but are ignored, and the next f(FontRecord)
     * overwrites them through g.
     */
    public void clear()
    {
        fxB = false;
        fxC = false;
        fxD = false;
        fxF = false;
        ayV = false;
        fxI = false;
        fxK = false;
        fxM = false;
        fxN = false;
    }

    // Returns a modified copy of the record, or null if nothing differs
    public FontRecord h(FontRecord fontRecord)
    {
        FontRecord retRec = null;

        if(fontRecord != null)
        {
            try
            {
                // Before any record has been seen there are no shared values, so null is returned.
                if(fxB)
                {
                    boolean    differ = false;
                    // rec starts from the given record through d and receives only the shared
                    // values that differ, with every setter applied to rec rather than to the
                    // argument.
                    FontRecord rec    = new FontRecord();
                    rec.d(fontRecord);

                    if(fxC == true)
                    {
                        if(fontRecord.bEt() != fkF)
                        {
                            rec.bT(fkF);
                            differ = true;
                        }
                    }

                    if(fxD == true)
                    {
                        if(fontRecord.isItalic() != _italic)
                        {
                            rec.gu(_italic);
                            differ = true;
                        }
                    }

                    if(fxF == true)
                    {
                        if(fontRecord.bEv() != fxE)
                        {
                            rec.ho(fxE);
                            differ = true;
                        }
                    }

                    if(ayV == true)
                    {
                        if(fontRecord.bEy() != fxG)
                        {
                            rec.bV(fxG);
                            differ = true;
                        }
                    }

                    if(fxI == true)
                    {
                        if(fontRecord.bEz() != fxH)
                        {
                            rec.bW(fxH);
                            differ = true;
                        }
                    }

                    if(fxK == true)
                    {
                        if(fontRecord.bEA() != fxJ)
                        {
                            rec.bX(fxJ);
                            differ = true;
                        }
                    }

                    if(fxM == true)
                    {
                        if(fontRecord.bEB() != fxL)
                        {
                            rec.M(fxL);
                            differ = true;
                        }
                    }

                    if(fxN == true)
                    {
                        String name = fontRecord.BD();

                        // A missing name counts as a difference and receives the stored shared
                        // name.
                        if(name == null)
                        {
                            rec.nZ(_name);
                            differ = true;
                        }
                        else
                        {
                            if(name.compareTo(_name) != 0)
                            {
                                rec.nZ(_name);
                                differ = true;
                            }
                        }
                    }

                    // When every shared value already matches, the built record is dropped and
                    // null is returned.
                    if(differ == true)  retRec = rec;
                }
            }
            catch(Throwable thr)  { thr.printStackTrace(); }
        }

        return retRec;
    }
}
