/*
 * Holds two ints, both initialised to -1 by the constructor.
 */
package org.apache.poi.hssf.usermodel;

class b 
{
    protected int ern;
    protected int eEX;

    b()
    {
    	super();
        ern = -1;
        eEX = -1;
    }
}
