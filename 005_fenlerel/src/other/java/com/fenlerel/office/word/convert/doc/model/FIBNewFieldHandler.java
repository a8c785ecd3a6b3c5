/*
 * Holds a variable-length array of shorts whose length depends on the Word version and writes it
 * as a short count followed by the values. FileInformationBlock reads the count and the first
 * value to tell the version.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class FIBNewFieldHandler implements Serializable
{
    private static final long serialVersionUID = -2677000239337637813L;
    
    short [ ] _newFields;

    /**
     * The lengths are 0 for word97, 2 for word2000, word2002 and word2003, and 8 for word2007; any
     * other value, null included, leaves the array null.
     */
    public FIBNewFieldHandler(FIBAbstractType.WordVersion aVer)
    {
        if (aVer == FIBAbstractType.WordVersion.word97)
            _newFields = new short [0];
        else if (aVer == FIBAbstractType.WordVersion.word2000 || aVer == FIBAbstractType.WordVersion.word2002)
            _newFields = new short [2];
        else if (aVer == FIBAbstractType.WordVersion.word2003)
            _newFields = new short [2];
        else if (aVer == FIBAbstractType.WordVersion.word2007)
            _newFields = new short [8];
        else
            assert(false);
    }

    public FIBNewFieldHandler(DocumentStream dataStream)
    {
        // The count read here sets the array length; FileInformationBlock.read treats a count of
        // zero as word97.
        short cswNew = dataStream.getShort();
        _newFields = new short [cswNew];

        for (int i = 0; i < cswNew; ++i)
        {
            _newFields[i] = dataStream.getShort();
        }
    }

    void write(OLEOutputStream2 stream)
    {
        stream.writeShort((short)_newFields.length);

        for (int i = 0; i < _newFields.length; ++i)
        {
            stream.writeShort(_newFields[i]);
        }
    }

    public short getShort(int index)
    {
        return _newFields[index];
    }

    /**
     * Writes 268 into slot 0, the value FileInformationBlock.read maps to word2003; the array must
     * have at least one slot.
     */
    public void fillDefaults()
      {
        _newFields[0]=(short)268;
      }
    public int getCount()
    {
        return _newFields.length;
    }
}
