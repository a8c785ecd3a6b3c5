/*
 * Extends ak with four ints, one ae and two shorts. Both constructors build the ae from an empty
 * string, set the inherited int to 6 instead of ak's 1, and set both shorts to 1.
 */
package org.apache.poi.hssf.usermodel;

public class am extends ak
{

   int eJa;
   int eJb;
   int eJc;
   int eJd;
   ae eJg;
   short eJe;
   short eJf;

    public am()
    {
        eJg=new ae("");
        dB(6);
        eJe=1;
        eJf=1;
    }

    public am(ag sp,e bb)
    {
        super(sp,bb);
        eJg=new ae("");
        dB(6);
        eJe=1;
        eJf=1;
    }

    //getters

    public short aXU()
    {
        return eJf;
    }

    public ae bma()
    {
        return eJg;
    }

    public int bmb()
    {
        return eJa;
    }

    public int bmc()
    {
        return eJb;
    }

    public int bmd()
    {
        return eJc;
    }

    public int bme()
    {
        return eJd;
    }

    public short bmf()
    {
        return eJe;
    }

    //setters
    public void e(ae tv)
    {
        // An ae whose blu returns 0 gets dF(0) before it is stored. The same object is kept, so
        // the caller also sees that change.
        if(tv.blu()==0)
        {
            tv.dF((short)0);
        }
        eJg=tv;

    }


}
