/*
 * Abstract base exposing four package-visible ints through getters and requiring subclasses to
 * answer two boolean queries.
 */
package org.apache.poi.hssf.usermodel;

public abstract class i
{
    int fxR;
    int fxS;
    int fxT;
    int fxU;



    public int bkZ() { return fxR; }


    public int bla() { return fxS; }

    public int blc() { return fxU; }


    public int blb() { return fxT; }

    public abstract boolean bOA();

	public abstract boolean bOz();
}
