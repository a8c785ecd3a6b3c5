/*
 * Holds one list's fixed 28-byte record (list id, template code, nine 16-bit level start entries,
 * two flag bytes) together with the list's levels. One constructor builds it from model list
 * properties, mapping each level's start through list2styleMap. The other reads the record from a
 * stream and leaves the level slots for setLevel to fill. write emits the fixed record and
 * writeLevels emits the levels separately, and every slot below getLevelCount() needs a level
 * before writeLevels runs.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.io.IOException;
import java.util.Arrays;

public class ListDefinition 
{
	/**
	 * Bit 0 of flags: when set the list has one level, otherwise nine.
	 */
	private static BitField singleLevelFlag = BitFieldFactory.getInstance( 0x01 );
	
	private int listId;
	private int templateCode;
	private byte flags, flags2;
	/**
	 * Always nine entries, whatever the level count.
	 */
	private short[] levelStarts;
	
	ListLevel [] levels;
	
	public ListDefinition( int docpListId, ElementProperties listProperties, SparseIntArray list2styleMap, Styles styles )
	{
	    listId = docpListId;
	    // Both the id and the template code take the same model id.
	    templateCode = docpListId;
	    
	    flags = 0;
	    flags2 = 0;
	    
	    levelStarts = new short[ 9 ];
	    levels = new ListLevel[9];
	    
	    // Key 801 equal to 0 marks the list single-level; an absent key or any other value keeps
	    // nine levels.
	    IntProperty intProperty = (IntProperty)listProperties.get(801);
	    if ( intProperty != null )
	    {
	        if ( intProperty.getValue() == 0 )
	            flags = singleLevelFlag.setByteBoolean(flags, true);
	    }
    
	    // For a single-level list only index 0 is filled, so levelStarts entries 1–8 stay 0 rather
	    // than 0xfff.
	    for ( int i =0; i< getLevelCount(); i++)
	    {
	        levelStarts[i] = 0xfff;
	        LvlDefinitionProperty lvlDefinition = (LvlDefinitionProperty) listProperties.get(ListProperties.levelIds[i]);
	        if ( lvlDefinition != null)
	        {
	            LvlProperties lvlProperties = lvlDefinition.getLvlProperties();
	            intProperty = (IntProperty) lvlProperties.get(904);
	            if ( intProperty != null)
	            {
	                int presentationStart = intProperty.getValue();
	                // Looks up the level's start value (key 904) in list2styleMap, getting 0xfff
	                // on a miss; the assert requires a mapping to exist.
	                int destSxaStart = list2styleMap.get(presentationStart, 0xfff );
	                
	                assert( destSxaStart != 0xfff );
	                
	                levelStarts[i] = (short)destSxaStart;
	            }
	            
	            levels[i] = new ListLevel( i, lvlDefinition.getLvlProperties(), list2styleMap, styles );
	        }
	        else
	        {
	            // A level without a definition still gets a ListLevel built from empty properties,
	            // so writeLevels finds every slot filled.
	            levels[i] = new ListLevel( i, new LvlProperties(), list2styleMap, styles );
	        }
	    }	
	}
	
	public ListDefinition( PoiDocumentStream dataStream ) throws EOFStreamException
	{
	    listId = dataStream.getInt();
	    templateCode = dataStream.getInt();
	    
	    levelStarts = new short[ 9 ];
	    // Reads the 28 bytes in the same order write emits them.
	    for ( int i =0; i< 9; i++)
	        levelStarts[i] = dataStream.getShort();
	    
	    flags = dataStream.readByte();
	    flags2= dataStream.readByte();
	    
	    // The level slots are left null here; the caller fills them through setLevel.
	    if ( singleLevelFlag.Gl(flags) > 0 )
	        levels = new ListLevel[1];
	    else
	        levels = new ListLevel[9];
	}
	
	public void setLevel( int _index, ListLevel _level )
	{
	    levels[_index] = _level;
	}
	
	public int getLevelCount()
	{
	    return singleLevelFlag.Gl(flags) > 0 ? 1 : 9;
	}
	
	public ListLevel [] getLevels()
	{
	    return levels;
	}
	
	public boolean isSingleLevel()
	{
	    return singleLevelFlag.Gl(flags) > 0;
	}
	
	public int getListId()
	{
	    return listId;
	}
	
	@Override
	public boolean equals( Object obj )
	{
	    // Compares every field, with levels compared element by element through ListLevel.equals;
	    // any non-null argument is cast to ListDefinition.
	    boolean retValue = false;
	    
	    if ( obj != null )
	    {
	        ListDefinition listDef = (ListDefinition) obj;
	        
	        if ( listDef.flags == flags && 
	             Arrays.equals(listDef.levels, levels) &&
	             listDef.listId == listId &&
	             listDef.flags2 == flags2 &&
	             listDef.templateCode == templateCode &&
	             Arrays.equals(listDef.levelStarts, levelStarts))
	        {
	            retValue = true;
	        }
	    }
	    
	    return retValue;
	}
	
	public int write( OLEOutputStream2 os ) throws IOException
	{
	    os.writeDword(listId);
	    os.writeDword(templateCode);
	    
	    for ( int i =0; i< 9; i++)
	        os.writeShort(levelStarts[i]);
	    
	    os.writeByte(flags);
	    os.writeByte(flags2);
	    
	    // Fixed size: two ints, nine shorts and two flag bytes, 28 bytes in total.
	    return 4+4+9*2+1+1;
	}
	
	public void writeLevels( OLEOutputStream2 os ) throws IOException
	{
	    // Writes only getLevelCount() levels, so a single-level list emits one level.
	    for ( int i =0; i< getLevelCount(); i++)
	    {
	        ListLevel level = levels[i];
	        level.write( os );
	    }
	}
	
	public int getLevelStart( int _index )
	{
        // Returns the stored short as is; 0xfff marks a level without a mapped start.
        return levelStarts[ _index ];
	}
}
