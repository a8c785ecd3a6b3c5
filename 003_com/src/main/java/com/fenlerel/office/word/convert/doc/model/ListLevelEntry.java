/*
 * Holds one level entry: a start value, a flag byte, three reserved bytes, and an optional
 * ListLevel. When the format-present flag is set, that ListLevel follows directly in the stream.
 * The model constructor derives the flags from level properties and the stream constructor reads
 * them back. buildProperties turns the entry into LvlProperties for the converter, and write
 * mirrors the stream layout so a written entry reads back the same way.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.io.IOException;
import java.util.Arrays;

public class ListLevelEntry 
{
	/**
	 * Flag layout: bits 0–3 hold the level number, bit 4 the start override, and bit 5 means a
	 * level format follows.
	 */
	private static BitField levelNumberMask = BitFieldFactory.getInstance( 0x0f );
	private static BitField startOverrideMask = BitFieldFactory.getInstance( 0x10 );
	private static BitField formatPresentMask = BitFieldFactory.getInstance( 0x20 );
	
	int startAt;
	byte flags;
	byte[] reserved = new byte[3];
	
	ListLevel level;
	
	/**
	 * With null properties the entry keeps flags 0, start 1 and no level, so write emits only its
	 * 8 fixed bytes.
	 */
	public ListLevelEntry( int _numberLevel, ElementProperties lvlDefinition, SparseIntArray list2StyleMap, Styles styles )
	{
	    if ( lvlDefinition != null )
	    {
	        // A start value from key 901 also sets the override flag; otherwise the start is 1 and
	        // the flag stays clear. For example, level 2 with key 901 gives flags 0x02 | 0x10 |
	        // 0x20 = 0x32.
	        IntProperty intProperty = (IntProperty)lvlDefinition.get(901);
	        if ( intProperty != null)
	        {
	            startAt = intProperty.getValue();
	            flags = startOverrideMask.setByteBoolean(flags, true);
	        }
	        else
	            startAt = 1;
	        
	        flags = (byte)levelNumberMask.setValue(flags,  _numberLevel);
	        flags = formatPresentMask.setByteBoolean(flags, true);
	        level = new ListLevel(_numberLevel, lvlDefinition, list2StyleMap, styles );
	    }
	    else
	        startAt = 1;
	}
	
	public ListLevelEntry( PoiDocumentStream dataStream ) throws EOFStreamException
	{
	    startAt = dataStream.getInt();
	    flags = dataStream.readByte();
	    dataStream.read(reserved);
	    
	    // The level record is read immediately after the 8 fixed bytes, and only when the
	    // format-present bit is set.
	    if ( formatPresentMask.Gl(flags) > 0 )
	        level = new ListLevel( dataStream );
	}
	
	public LvlProperties buildProperties( ConverterContext context ) throws EOFStreamException
	{
		LvlProperties lvlProperties = null;
		
		if ( level != null )
			lvlProperties = level.toLvlProperties( context );
		else
			lvlProperties = new LvlProperties();
		
		// The start value is added only when the override bit is set; otherwise the level's own
		// properties are left as they are.
		if ( startOverrideMask.Gl(flags) != 0 )
		    lvlProperties.put(901, IntProperty.fromInt(startAt) );
		
		return lvlProperties;
	}
	
	@Override
	public boolean equals( Object obj )
	{
		boolean retValue = false;
		
		if ( obj != null )
		{
			ListLevelEntry another = (ListLevelEntry) obj;
			// The levels match when both are null or when they are equal; any non-null argument is
			// cast to ListLevelEntry.
			if ( level != null ? level.equals( another.level ) : another.level == null)
			{
				if (  another.startAt == startAt &&
					  another.flags == flags )
				{
					if ( Arrays.equals(another.reserved, reserved) )
						retValue = true;
				}
			}
		}
		
		return retValue;
	}
	
	public int write( OLEOutputStream2 os ) throws IOException
	{
	    os.writeDword(startAt);
	    os.writeByte(flags);
	    os.write(reserved);
	    
	    int dwWritten = 4 + 1 + reserved.length;
	    
	    // A level must exist whenever the format-present bit is set, and its byte count is added
	    // to the 8 fixed bytes.
	    if ( formatPresentMask.Gl(flags) > 0)
	    {
	        assert(level != null);
	        dwWritten += level.write( os );
	    }
	    
	    return dwWritten;
	}
}
