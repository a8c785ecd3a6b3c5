/*
 * Holds one level of a list override: a start value, a flag byte and an optional full ListLevel.
 * The flag byte packs the level index in its low four bits, a start-override bit at 0x10 and a
 * format-override bit at 0x20. The format bit decides whether a ListLevel record follows, both
 * when reading and when writing. toProperties turns the record back into level properties for the
 * model.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.util.Arrays;

public class ListOverrideLevel
{
    private static BitField levelMask = BitFieldFactory
            .getInstance(0x000F);
    private static BitField startOverrideFlag = BitFieldFactory
            .getInstance(0x0010);
    private static BitField formatOverrideFlag = BitFieldFactory
            .getInstance(0x0020);
    int startAt;
    byte flags;
    byte[] unused = new byte[3];
    
    ListLevel level;
    
    /**
     * With properties, the level index goes in the low four bits and the format bit is always set,
     * so a ListLevel is always built; for lvl 2 with property 901 present, flags become 0x02 |
     * 0x10 | 0x20 = 0x32. With null properties only startAt is set to 1 and flags stay 0, so no
     * level record is written.
     */
    public ListOverrideLevel(int lvl, ElementProperties props, SparseIntArray styleIndexes, Styles styles)
    {
        if (props != null)
        {
            IntProperty startAtProp = (IntProperty)props.getPropertyIfSet(901);
        
            if (startAtProp != null)
            {
                startAt = startAtProp.getValue();
                flags = startOverrideFlag.setByteBoolean(flags, true);
            }
            else
            {
                startAt = 1;
            }
            
            flags = (byte)levelMask.setValue(flags, lvl);
            flags = formatOverrideFlag.setByteBoolean(flags, true);
            level = new ListLevel(lvl, props, styleIndexes,styles);
        }
        else
        {
            startAt = 1;
        }
    }
    
    /**
     * Reads 4 + 1 + 3 = 8 bytes, then a ListLevel only when the format bit is set.
     */
    public ListOverrideLevel(PoiDocumentStream os) throws EOFStreamException
    {
        startAt = os.getInt();
        flags = os.readByte();
        os.read(unused);
        
        if (formatOverrideFlag.LV(flags) > 0)
        {
            level = new ListLevel(os);
        }
    }
    
    public int write(OLEOutputStream2 os) throws IOException
    {
        int written = 0;
        
        os.writeDword(startAt);
        os.writeByte(flags);
        // Counts the four bytes of startAt and the flag byte.
        written += 5;
        os.write(unused);
        written += unused.length;
        
        if (formatOverrideFlag.LV(flags) > 0)
        {
            assert(level != null);
            written += level.write(os);
        }
        
        return written;
    }
    
    public boolean equals(Object obj)
    {
        if (obj != null)
        {
            ListOverrideLevel other = (ListOverrideLevel) obj;

            // Two null levels pass this check; otherwise the levels must match before the scalar
            // fields are compared.
            if (((level == null) && (other.level != null)) ||
                ((level != null) && !level.equals(other.level)))
            {
                return false;
            }
            
            if ((other.startAt == startAt) && (other.flags == flags) &&
                Arrays.equals(other.unused, unused))
            {
                return true;
            }
        }

        return false;
    }

    public LvlProperties toProperties(ConverterContext context)
    {
        LvlProperties props;
        
        if (level != null)
        {
            props = level.toLvlProperties(context);
        }
        else
        {
            props = new LvlProperties();
        }
        
        // The start value is reported only when the start-override bit was set, so the default
        // startAt of 1 is not added.
        if (startOverrideFlag.LV(flags) != 0)
        {
            props.putProperty(901, IntProperty.create(startAt));
        }
     
        return props;
    }
}
