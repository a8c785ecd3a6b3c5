/*
 * Builds the records for a cell note shape. The constructor creates a NoteRecord from the note and
 * shape id. It then edits the ObjRecord returned by bwM, calling hf(false) on each
 * CommonObjectDataSubRecord and inserting a NoteStructureSubRecord right after the last one. The
 * overriding a(aj, q) lets the superclass fill the property records, removes a fixed set of
 * property ids and writes its own values for them.
 */
package org.apache.poi.hssf.a;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.a.aa;
import org.apache.poi.a.s;
import org.apache.poi.hssf.record.CommonObjectDataSubRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NoteStructureSubRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.t;

public class b extends p
{
    private NoteRecord fil;

    public b( t cellNote , int shapeId )
    {
        super( cellNote , shapeId );

        fil = a( cellNote , shapeId );

        ObjRecord record = bwM();
        List<Record> subRecords = record.bGJ();
        int numRecords = 0;
        CommonObjectDataSubRecord data;
        for ( int i = 0 ; i < subRecords.size() ; i++ )
        {
            Object o = subRecords.get( i );
            if ( o instanceof CommonObjectDataSubRecord )
            {
                data = (CommonObjectDataSubRecord) o;
                data.hf( false );

                // numRecords ends at the index of the last matching sub-record. If none matches it
                // stays 0, and the insert goes to position 1.
                numRecords = i;
            }
        }

        numRecords++;
        record.c( numRecords , new NoteStructureSubRecord() );
    }

    private NoteRecord a( t cell , int shapeId )
    {
        NoteRecord note = new NoteRecord();
        note.aA( cell.bBd() );

        note.ck( (short) cell.getRow() );

        // The flag is 0x2 when the note is visible and 0 otherwise; the row and shape id are
        // narrowed to short.
        note.aB( (short) ( cell.isVisible() ? (short) 0x2 : 0x0 ) );
        note.cl( (short) ( shapeId ) );

        String text = cell.ajQ();
        // A null note text is replaced by "" so ju never receives null.
        if ( text == null )
        {
            text = "";
        }
        note.ju( text );
        return note;
    }

    @Override
    protected int a( aj shape , org.apache.poi.a.q records )
    {
        super.a( shape , records );
        // Entries are removed through the iterator so the list can be changed while it is being
        // walked.
        Iterator iterator = records.blz().iterator();
        while ( iterator.hasNext() )
        {
            s record = (s) iterator.next();
            // drop the properties that are written again below
            switch ( record.blC() )
            {
                case 0x0081:
                case 0x0082:
                case 0x0083:
                case 0x0084:
                case 0x0183:
                case 0x01C0:
                case 0x03BF:
                {
                    iterator.remove();
                    break;
                }
            }
        }
        boolean isVisible = ( (t) shape ).isVisible();
        // Visible shapes get 0x000A0000 and hidden ones get 0x000A0002.
        int flags = ( isVisible ) ? 0x000A0000 : 0X000A0002;
        records.a( new aa( (short) 0x03BF , flags ) );

        records.a( new aa( (short) 0x023F , 0x00030003 ) );
        records.a( new aa( (short) 0x0201 , 0x00000000 ) );

        records.blA();

        // The returned count is taken after the removals, the three additions and the blA call.
        return records.blz().size();
    }

    public NoteRecord bwN()
    {
        return fil;
    }
}
