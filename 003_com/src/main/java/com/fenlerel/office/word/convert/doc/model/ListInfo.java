/*
 * Holds one 16-byte list record (list id, two further ints, a level count and three padding bytes)
 * and its level entries. Reading from a stream gives the record with empty level slots for
 * setLevel to fill. Building from model properties takes the id from key 800 and creates one
 * ListLevelEntry per consecutive level definition. write emits the record and writeLevels emits
 * the entries, and each returns the bytes it wrote.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.util.Arrays;

public class ListInfo 
{
	int listId;
	int nsid;
	int tplc;

	byte levelCount;
	byte [] padding = new byte[3];
	
	ListLevelEntry [] levels;
	
	public ListInfo( PoiDocumentStream dataStream ) throws EOFStreamException
	{
		listId = dataStream.getInt();
		nsid = dataStream.getInt();
		tplc = dataStream.getInt();
		levelCount = dataStream.readByte();
		dataStream.read( padding );
		
		// The array is sized by the stored count, and its slots stay null until setLevel fills
		// them.
		levels = new ListLevelEntry[ levelCount ];
	}
	
	public ListInfo( ElementProperties listProperties, SparseIntArray list2StyleMap, Styles styles )
	{
		IntProperty intProperty = (IntProperty)listProperties.get(800);
		// Key 800 must be present. nsid and tplc stay 0 and the padding stays zero.
		assert( intProperty != null );
		listId = intProperty.getValue();
		
		levelCount = 0;
		levels = new ListLevelEntry[ 9 ];	// maximal number of levels
		// Level definitions sit at keys 804 upward, and the first gap ends the scan. Definitions
		// at 804 and 805 but not 806 give levelCount 2, even if 807 exists.
		for ( int i =0; i< 9; i++)			// get first levelCount levels, where levelCount <= 9
		{
		    LvlDefinitionProperty lvlDefinition = (LvlDefinitionProperty) listProperties.get(i + 804);
			if ( lvlDefinition == null)
			    break;
			
			levelCount++;
			levels[i] = new ListLevelEntry( i, lvlDefinition.getLvlProperties(), list2StyleMap, styles );
		}
	}
	
	public void setLevel( int _index, ListLevelEntry _level )
	{
	    levels[ _index ] = _level;
	}
	
	public int getLevelCount()
	{
	    return levelCount;
	}
	
	public ListLevelEntry [] getLevels()
	{
	    return levels;
	}
	
	public int getListId()
	{
	    return listId;
	}
	
	@Override
	public boolean equals( Object obj )
	{
		boolean retValue = false;
		
		if ( obj != null )
		{
			ListInfo another = (ListInfo) obj;
			if ( another.levelCount == levelCount &&
				 another.listId == listId &&
				 another.nsid == nsid &&
				 another.tplc == tplc &&
				 Arrays.equals( another.padding, padding ) &&
				 Arrays.equals(another.levels, levels) )
			{
				retValue = true;
			}
		}
		
		return retValue;
	}
	
	public int write( OLEOutputStream2 os ) throws IOException
	{
	    os.writeDword(listId);
	    os.writeDword(nsid);
	    os.writeDword(tplc);
	    
	    os.writeByte(levelCount);
	    os.write(padding);
	    
	    // Three ints, the count byte and the padding: 16 bytes.
	    return 3*4 + 1 + padding.length;
	}
	
	public int writeLevels( OLEOutputStream2 os ) throws IOException
	{
	    int dwWritten = 0;
	    
	    // Writes only the first levelCount entries, and each of them must be non-null.
	    for ( int i = 0; i< levelCount; i++)
	        dwWritten += levels[i].write(os);
	    
	    return dwWritten;
	}
}
