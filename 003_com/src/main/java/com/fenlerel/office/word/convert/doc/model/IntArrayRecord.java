/*
 * Adds a list of 32-bit integers to a CountedRecord. The stream constructor lets the superclass
 * read its part first and then reads getLength() ints. write emits the superclass part followed by
 * each value as a dword.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

public class IntArrayRecord extends CountedRecord 
{
    IntArrayList values = new IntArrayList();
    
    public IntArrayRecord()
    {
        
    }
    
    public IntArrayRecord( PoiDocumentStream dataStream, int itemCount ) throws EOFStreamException
    {
        super( dataStream, itemCount );
        
        for ( int i =0; i< getLength(); i++)
        {
            int val = dataStream.getInt();
            values.add( val );
        }
    }
    
    public void setValue( int index, int value )
    {
        assert( index < values.size() );
        values.set(index, value);
    }
    
    @Override
    public int write( OLEOutputStream2 os ) throws IOException
    {
        // Expects exactly one value fewer than there are entries in the inherited indices.
        assert( values.size() == indices.size() -1);
        
        int dwWritten = super.write( os );
        for ( int i =0; i< values.size(); i++)
        {
            os.writeDword( values.get(i) );
        }
        
        // Returns the superclass bytes plus 4 bytes per value.
        return dwWritten + values.size()*4;
    }

	@Override
	public int getDataSize() 
	{
		// Each value occupies four bytes.
		return 4;
	}
	
	public int getValue( int index )
	{
	    return values.get( index );
	}
	
	public void addValue( int value )
	{
	    values.add( value );
	}
}
