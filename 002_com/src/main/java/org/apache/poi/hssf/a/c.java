/*
 * Builds an anchor record for a shape. For an s shape it fills an h anchor with record id -4080,
 * and for any other shape it casts to r and fills a g anchor with record id -4081. For each pair
 * of bounds the smaller value goes into the start field and the larger into the end field, so the
 * anchor is ordered even when the shape gives them reversed.
 */
package org.apache.poi.hssf.a;

import org.apache.poi.a.w;
import org.apache.poi.hssf.usermodel.s;

public class c
{
    public static w a( org.apache.poi.hssf.usermodel.i shape )
    {
        w anchor;

        if ( shape instanceof s )
        {
            final s comparableShape = (s) shape;

            org.apache.poi.a.h asClientAnchor;
            anchor = asClientAnchor = new org.apache.poi.a.h();
            asClientAnchor.W( (short) -4080 );
            asClientAnchor.V( (short) 0 );
            asClientAnchor.G( (short) comparableShape.bQy() );
            // e.g. when ble() is 7 and bQv() is 3, H receives 3 and L (two steps down) receives 7.
            asClientAnchor.H( (short) Math.min( comparableShape.ble() , comparableShape.bQv() ) );
            asClientAnchor.I( (short) comparableShape.bkZ() );
            asClientAnchor.J( (short) Math.min( comparableShape.bQw() , comparableShape.bQx() ) );
            asClientAnchor.K( (short) comparableShape.bla() );
            asClientAnchor.L( (short) Math.max( comparableShape.ble() , comparableShape.bQv() ) );
            asClientAnchor.M( (short) comparableShape.blb() );
            asClientAnchor.N( (short) Math.max( comparableShape.bQw() , comparableShape.bQx() ) );
            asClientAnchor.O( (short) comparableShape.blc() );

        }
        else
        {
            // A shape that is neither s nor r fails this cast with ClassCastException.
            final org.apache.poi.hssf.usermodel.r ascendingShape = (org.apache.poi.hssf.usermodel.r) shape;

            org.apache.poi.a.g asChildAnchor;
            anchor = asChildAnchor = new org.apache.poi.a.g();
            asChildAnchor.W( (short) -4081 );
            asChildAnchor.V( (short) 0 );
            // The same min/max ordering applies here: bounds 9 and 2 become start 2 and end 9.
            asChildAnchor.CX( (short) Math.min( ascendingShape.bkZ() , ascendingShape.blb() ) );
            asChildAnchor.CY( (short) Math.min( ascendingShape.bla() , ascendingShape.blc() ) );
            asChildAnchor.CZ( (short) Math.max( ascendingShape.blb() , ascendingShape.bkZ() ) );
            asChildAnchor.Da( (short) Math.max( ascendingShape.blc() , ascendingShape.bla() ) );
        }

        return anchor;
    }
}
