/*
 * Hands out drawing ids and shape ids against a shared drawing-group record, keeping the l
 * containers it creates in fim. bwO makes a container under the smallest drawing id not yet used
 * by any block of the group. a and ak allocate the next shape id for a drawing and record it in
 * the container, while al does the same allocation without touching a container. Shape ids are
 * built from the block index times 1024 plus the block's current value from blu(). A block whose
 * blu() equals 1024 is skipped, and when no usable block exists a new one is added.
 */
package org.apache.poi.hssf.a;

import java.util.ArrayList;
import java.util.List;

public class d
{
    List fim = new ArrayList();

    org.apache.poi.a.m fcw;

    public d( org.apache.poi.a.m drawingGroup )
    {
        this.fcw = drawingGroup;
    }

    public org.apache.poi.a.l bwO()
    {
        org.apache.poi.a.l container = new org.apache.poi.a.l();
        container.W( (short) -4088 );
        short id = bwP();
        // The drawing id is shifted left by 4; e.g. id 3 gives 48.
        container.V( (short) ( id << 4 ) );
        container.Db( 0 );
        // A new container starts with 0 in Db and -1 in Dc before any shape id is allocated.
        container.Dc( -1 );
        fim.add( container );
        fcw.fa( id , 0 );
        fcw.Df( fcw.blr() + 1 );
        return container;
    }

    public int ak( short id )
    {
        org.apache.poi.a.l container = Gs( id );
        // Gs looks the container up at index id - 1 of fim, so this works only if container n was
        // the n-th added.
        return a( id , container );
    }

    public int a( short id , org.apache.poi.a.l container )
    {
        // De is increased by one on every allocation, whether an existing block is used or a new
        // one is added.
        fcw.De( fcw.blq() + 1 );
        for ( int i = 0 ; i < fcw.bls().length ; i++ )
        {
            org.apache.poi.a.m.a block = fcw.bls()[i];
            if ( block.blt() == id && block.blu() != 1024 )
            {
                // blu() is read before blv() is called; e.g. block 0 with blu() 5 gives 5 + 1024 =
                // 1029, and the max is raised to 2*1024+1 = 2049 if that is not below blo().
                int av = block.blu() + ( ( i + 1 ) * 1024 );
                block.blv();
                container.Db( container.bll() + 1 );
                container.Dc( av );
                int spidMax = ( ( ( i + 2 ) * 1024 ) + 1 );
                if ( spidMax >= fcw.blo() )
                    fcw.Dd( spidMax );
                return av;
            }
        }
        // Need to add
        fcw.fa( id , 0 );
        fcw.bls()[fcw.bls().length - 1].blv();
        container.Db( container.bll() + 1 );
        // After fa adds a block, with e.g. 3 blocks the id is 3*1024 = 3072 and the max candidate
        // is 5*1024+1 = 5121.
        int av = ( fcw.bls().length ) * 1024;
        container.Dc( av );
        int spidMax = ( ( ( fcw.bls().length + 2 ) * 1024 ) + 1 );
        if ( spidMax >= fcw.blo() )
            fcw.Dd( spidMax );
        return av;
    }

    public int al( short id )
    {
        fcw.De( fcw.blq() + 1 );

        for ( int i = 0 ; i < fcw.bls().length ; i++ )
        {
            org.apache.poi.a.m.a block = fcw.bls()[i];
            if ( block.blt() == id && block.blu() != 1024 )
            {
                // The computation matches a(), but no container count or last id is updated.
                int av = block.blu() + ( ( i + 1 ) * 1024 );
                block.blv();
                int spidMax = ( ( ( i + 2 ) * 1024 ) + 1 );
                if ( spidMax >= fcw.blo() )
                {
                    fcw.Dd( spidMax );
                }
                return av;
            }
        }
        // Need to add
        fcw.fa( id , 0 );
        fcw.bls()[fcw.bls().length - 1].blv();
        int av = ( fcw.bls().length ) * 1024;
        int spidMax = ( ( ( fcw.bls().length + 2 ) * 1024 ) + 1 );
        if ( spidMax >= fcw.blo() )
            fcw.Dd( spidMax );
        return av;
    }

    short bwP()
    {
        short id = 1;
        // e.g. when blocks are owned by ids 1 and 2, the result is 3; the search always starts
        // from 1.
        while ( am( id ) )
        {
            id++;
        }
        return id;
    }

    org.apache.poi.a.l Gs( int id )
    {
        return (org.apache.poi.a.l) fim.get( id - 1 );
    }

    boolean am( short id )
    {
        boolean has = false;
        for ( int i = 0 ; i < fcw.bls().length ; i++ )
        {
            if ( fcw.bls()[i].blt() == id )
            {
                has = true;
                break;
            }
        }
        return has;
    }

    public org.apache.poi.a.m bwQ()
    {
        return fcw;
    }
}
