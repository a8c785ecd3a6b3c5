/*
 * Holds one int that starts at 1, which aJl reads and dB replaces, on top of what ag provides.
 */
package org.apache.poi.hssf.usermodel;

public class ak extends ag
{
    int eIZ;

    ak()
    {
        eIZ=1;
    }

    ak(ag sp,e bb)
    {
        super(sp,bb);
        eIZ=1;
    }

    public int aJl()
    {
        return eIZ;
    }

    public void dB(int value)
    {
        eIZ=value;
    }

}
