/*
 * Abstract base that exposes four package-visible ints through getters and declares two boolean
 * queries that each subclass implements.
 */
package org.apache.poi.hssf.usermodel;

public abstract class e
{

	int eFo;
    int eFp;
    int eFq;
    int eFr;

    public abstract boolean bhZ();

    public abstract boolean bia();

    public int aGI()
    {
        return eFo;
    }

    public int aGJ()
    {
        return eFp;
    }

    public int aGK()
    {
        return eFq;
    }

    public int aGL()
    {
        return eFr;
    }


    public e()
    {

    }
}
