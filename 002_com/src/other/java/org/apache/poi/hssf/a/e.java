/*
 * Holds the hyperlinks of a sheet in a list that is created on the first add. Each hyperlink is a
 * cell range with an address, a label and a type. Links can be removed by index or by identity,
 * and fr finds the link that covers a cell, searching from the newest link. aj shifts row bounds
 * and ak shifts column bounds when rows or columns are moved by offset. The nested class works out
 * the link type from the address text when it is built.
 */
package org.apache.poi.hssf.a;

import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.at;

public class e
{
    /**
     * Stays null until the first non-null link is added, and every reader treats null as an empty
     * list.
     */
    protected ArrayList<a> fin = null;

    // -------------------------------------------------------------------------

    public e()
    {
    }

    // -------------------------------------------------------------------------

    public void d( final a link )
    {
        if ( link == null )
        {
            return;
        }
        if ( fin == null )
        {
            fin = new ArrayList<a>();
        }

        fin.add( link );
    }

    // -------------------------------------------------------------------------

    public void Gt( int idx )
    {
        // A negative or too large index is ignored rather than thrown.
        if ( fin == null || idx < 0 || idx >= fin.size() )
        {
            return;
        }
        fin.remove( idx );
    }

    // -------------------------------------------------------------------------

    public void e( a h )
    {
        if ( fin == null || h == null )
        {
            return;
        }

        int count = fin.size();
        for ( int i = 0 ; i < count ; ++i )
        {
            a item = fin.get( i );
            // The match uses identity (==), not equals, and only the first occurrence is removed.
            if ( item == h )
            {
                fin.remove( i );
                break;
            }
        }
    }

    // -------------------------------------------------------------------------

    public int bwR()
    {
        return fin == null ? 0 : fin.size();
    }

    // -------------------------------------------------------------------------

    /**
     * checks if there are hyperlinks that do not point to a cell of the workbook
     * 
     * @return boolean
     */
    public boolean bwS()
    {
        if ( fin != null )
        {
            int count = fin.size();
            for ( int i = 0 ; i < count ; ++i )
            {
                a hyperlink2 = fin.get( i );
                if ( hyperlink2 != null )
                {
                    // Types 0 (web) and 1 (file) both count, and null entries are skipped.
                    if ( hyperlink2._type != 2 )
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // -------------------------------------------------------------------------

    public a Gu( int index )
    {
        return (a) ( ( fin == null || index < 0 || index >= fin.size() ) ? null : fin.get( index ) );
    }

    // -------------------------------------------------------------------------

    public a fr( final int col , final int row )
    {
        if ( fin == null )
        {
            return null;
        }

        // Searching from the end means the most recently added link wins when ranges overlap;
        // ranges for which isNegative is true never match.
        for ( int i = fin.size() - 1 ; i >= 0 ; --i )
        {
            a item = fin.get( i );
            if ( item != null && !item.bKw.isNegative() && item.bKw.gD( col , row ) )
            {
                return item;
            }
        }

        return null;
    }

    // -------------------------------------------------------------------------

    public void aj( int first , int last , int offset )
    {
        if ( fin == null )
        {
            return;
        }

        int count = fin.size();
        for ( int i = 0 ; i < count ; ++i )
        {
            a item = fin.get( i );
            if ( item == null )
            {
                // Null entries are purged during the scan, and i and count are stepped back so the
                // element that moves down into slot i is not skipped.
                fin.remove( i );
                --count;
                --i;
                continue;
            }

            org.apache.poi.hssf.b.b range = item.bKw;
            // Ranges for which bTs() is true are left unchanged by row shifts.
            if ( range.bTs() )
            {
                continue;
            }
            int rowBegin = range.bDa();
            int rowEnd = range.bDb();

            boolean modified = false;
            // e.g. with first 5, last 10 and offset 2, rows 6..8 become 8..10, and rows 3..7
            // become 3..9 because only the end lies inside.
            if ( first <= rowBegin && rowBegin <= last )
            {
                rowBegin += offset;

                modified = true;
            }
            if ( first <= rowEnd && rowEnd <= last )
            {
                rowEnd += offset;

                modified = true;
            }
            else if ( offset < 0 && first + offset <= rowEnd )
            {
                rowEnd = first + offset - 1;

                modified = true;
            }
            if ( modified )
            {
                // Both bounds are written back only when at least one of them changed.
                range.Ie( rowBegin );
                range.If( rowEnd );
            }
        }
    }

    // -------------------------------------------------------------------------

    public void ak( int first , int last , int offset )
    {
        if ( fin == null )
        {
            return;
        }

        int count = fin.size();
        for ( int i = 0 ; i < count ; ++i )
        {
            a item = fin.get( i );
            if ( item == null )
            {
                fin.remove( i );
                --count;
                --i;
                continue;
            }

            org.apache.poi.hssf.b.b range = item.bKw;
            // This mirrors aj for columns, and ranges for which bTt() is true are skipped.
            if ( range.bTt() )
            {
                continue;
            }
            int colBegin = range.bCd();
            int colEnd = range.bCe();

            boolean modified = false;
            if ( first <= colBegin && colBegin <= last )
            {
                colBegin += offset;

                modified = true;
            }
            if ( first <= colEnd && colEnd <= last )
            {
                colEnd += offset;

                modified = true;
            }
            else if ( offset < 0 && first + offset <= colEnd )
            {
                colEnd = first + offset - 1;

                modified = true;
            }
            if ( modified )
            {
                range.HR( colBegin );
                range.HS( colEnd );
            }
        }
    }

    // -------------------------------------------------------------------------

    public static class a
    {
        // =========================================================================
        protected org.apache.poi.hssf.b.b bKw = null;
        protected String bzS = ""; // url to a web page, or the
                                   // filename
        protected String diP = ""; // text to be shown as value in the
                                   // cell

        // 0: web link, 1: file link, 2: link to a cell of the workbook
        private int _type = 0;

        // -------------------------------------------------------------------------

        public a( final a h )
        {
            // The copy gets its own range object built from the source's range, or stays null if
            // the source has none; the strings are shared.
            if ( h.bKw != null )
            {
                bKw = new org.apache.poi.hssf.b.b( h.bKw );
            }
            bzS = h.bzS;
            diP = h.diP;
            _type = h._type;
        }

        //-------------------------------------------------------------------------

        public a( final org.apache.poi.hssf.b.b range , String address , String label , at workbook )
        {
            // A null argument keeps the default: a null range, or an empty address or label.
            if ( range != null )
            {
                this.bKw = new org.apache.poi.hssf.b.b( range );
            }
            if ( address != null )
            {
                this.bzS = address;
            }
            if ( label != null )
            {
                this.diP = label;
            }

            _type = 0;

            // The prefix checks are case-sensitive, so "HTTP:" falls through to the cell-reference
            // test. An address that b.b cannot resolve against the workbook becomes a file link.
            if ( this.bzS.startsWith( "http:" ) || this.bzS.startsWith( "https:" ) || this.bzS.startsWith( "mailto:" ) || this.bzS.startsWith( "skype:" ) )
            {
                _type = 0;
            }
            else if ( this.bzS.startsWith( "file:" ) )
            {
                _type = 1;
            }
            else
            {
                if ( org.apache.poi.hssf.b.b.b( this.bzS , workbook ) != null )
                { // this.bzS refers to a cell
                    _type = 2;
                }
                else
                { // anything else is treated as a file
                    _type = 1;
                }
            }
        }

        // -------------------------------------------------------------------------

        public void E( int col1 , int row1 , int col2 , int row2 )
        {
            // With no range yet, a new one is built with the arguments in row1, row2, col1, col2
            // order; otherwise the existing range is updated in place.
            if ( bKw == null )
            {
                bKw = new org.apache.poi.hssf.b.b( row1 , row2 , col1 , col2 );
            }
            else
            {
                bKw.HR( col1 );
                bKw.HS( col2 );
                bKw.Ie( row1 );
                bKw.If( row2 );
            }
        }

        // -------------------------------------------------------------------------

        public int getType()
        {
            return _type;
        }

        // -------------------------------------------------------------------------

        public org.apache.poi.hssf.b.b bwT()
        {
            return bKw;
        }

        // -------------------------------------------------------------------------

        public String getAddress()
        {
            return bzS;
        }

        // -------------------------------------------------------------------------

        public String getLabel()
        {
            return diP;
        }

        // -------------------------------------------------------------------------

        public boolean b( final org.apache.poi.hssf.b.d selection )
        {
            // A null selection always gives false.
            return selection != null && selection.f( bKw );
        }

        // -------------------------------------------------------------------------

        public boolean c( final org.apache.poi.hssf.b.d selection )
        {
            return selection != null && selection.g( bKw );
        }

        // -------------------------------------------------------------------------
    }
}
