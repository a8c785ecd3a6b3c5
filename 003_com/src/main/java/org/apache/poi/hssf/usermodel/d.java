/*
 * Holds two ints, set once from the constructor arguments.
 */
package org.apache.poi.hssf.usermodel;

class d 
{
    int eFl;
    int eFm;

    d(int i, int j)
    {
    	super();
        eFl = i;
        eFm = j;
    }
}
