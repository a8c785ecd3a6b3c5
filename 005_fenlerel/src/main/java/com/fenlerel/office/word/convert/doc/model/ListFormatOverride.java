/*
 * Holds one list override: the id of the list it targets, two reserved words, a level count and
 * the override levels. The stream constructor reads only the 16-byte header and sizes
 * overrideLevels, leaving the entries to setOverrideLevel, while the property constructor builds
 * the levels itself. write emits the header and writeLevels the level records, which callers write
 * after all headers.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.util.Arrays;

public class ListFormatOverride
{
    int listId;
    int reserved1;
    int reserved2;
    byte levelCount;
    byte[] unused;
    ListOverrideLevel[] overrideLevels;
    
    /**
     * Reads 4 + 4 + 4 + 1 + 3 = 16 bytes; a count byte of 0x80 or above reads as negative and is
     * clamped to 0 so the array allocation succeeds.
     */
    public ListFormatOverride(PoiDocumentStream os) throws EOFStreamException
    {
        unused = new byte[3];
        
        listId = os.getInt();
        reserved1 = os.getInt();
        reserved2 = os.getInt();
        levelCount = os.readByte();
        if (levelCount < 0)
        {
            levelCount = 0;
        }
        os.read(unused);
        overrideLevels = new ListOverrideLevel[levelCount];
    }
    
    
    /**
     * Property 800 must be present; it supplies the target list id.
     */
    public ListFormatOverride(ElementProperties props, SparseIntArray styleIndexes, Styles styles)
    {
        unused = new byte[3];
        
        IntProperty id = (IntProperty) props.getPropertyIfSet(800);
        assert (id != null);
        listId = id.getValue();
        levelCount = 0;
        overrideLevels =  new ListOverrideLevel[9];
        
        // Levels come from properties 804 to 812 in order and the loop stops at the first gap, so
        // with 804 and 805 set but 806 missing, levelCount is 2 even if 807 exists.
        for (int i = 0; i < 9; i++)
        {
            LvlDefinitionProperty lvlProp = (LvlDefinitionProperty)props.getPropertyIfSet(i + 804);
            
            if (lvlProp == null)
            {
                break;
            }
            
            levelCount++;
            overrideLevels[i] = new ListOverrideLevel(i, lvlProp.getProperties(), styleIndexes,
                    styles);
        }
    }
    
    public int write(OLEOutputStream2 os) throws IOException
    {
        os.writeDword(listId);
        os.writeDword(reserved1);
        os.writeDword(reserved2);
        os.writeByte(levelCount);
        os.write(unused);
        // Header size 4 + 4 + 4 + 1 + 3 = 16; level bytes are counted by writeLevels instead.
        return 16;
    }
    
    public int writeLevels(OLEOutputStream2 os) throws IOException 
    {
        int written = 0;
        
        // Bounded by levelCount rather than the array length, so unused slots of the nine-entry
        // array are never touched.
        for (int i = 0; i < levelCount; i++) 
        {
            written += overrideLevels[i].write(os);
        }
        
        return written;
    }
    
    public int getLevelCount() 
    {
        return levelCount;
    }

    public int getListId() 
    {
        return listId;
    }
    
    public ListOverrideLevel[] getOverrideLevels()
    {
        return overrideLevels;
    }
    
    public void setOverrideLevel(int i, ListOverrideLevel level)
    {
        overrideLevels[i] = level;
    }

    public boolean equals(Object obj)
    {
        if (obj != null)
        {
            ListFormatOverride other = (ListFormatOverride) obj;
            
            if ((other.levelCount == levelCount) &&
                (other.listId == listId) &&
                (other.reserved1 == reserved1) &&
                (other.reserved2 == reserved2) &&
                Arrays.equals(other.unused, unused) &&
                Arrays.equals(other.overrideLevels, overrideLevels))
            {
                return true;
            }
        }

        return false;
    }
}
