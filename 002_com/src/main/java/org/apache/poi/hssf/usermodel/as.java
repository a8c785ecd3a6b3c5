/*
 * A shape type built on an: both constructors call gU(6) and set the two short fields to 1, and it
 * holds an ah header that starts empty and can be replaced.
 */
package org.apache.poi.hssf.usermodel;

public class as extends an {

    int fBV;

    int fBW;

    int fBX;

    int fBY;

    ah fCb = new ah("");

    short fBZ;

    short fCa;


    public as() {

        gU(6);
        fBZ = 1;
        fCa = 1;
    }


    public as(aj xmlWriter, i shapeAnchor) {

        super(xmlWriter, shapeAnchor);
        gU(6);
        fBZ = 1;
        fCa = 1;
    }


    public ah bSr() {

        return fCb;
    }


    /**
     * When the given header's bRF() returns 0, dJ((short) 0) is applied to it before it is stored;
     * the same object is kept, so later changes by the caller show here.
     */
    public void e(ah header) {

        if (header.bRF() == 0) {
            header.dJ((short) 0);
        }

        this.fCb = header;
    }


    public int bSs() {

        return fBV;
    }


    public int bSt() {

        return this.fBW;
    }


    public int bSu() {

        return this.fBX;
    }


    public int bSv() {

        return this.fBY;
    }


    public short bSw() {

        return fBZ;
    }


    public short bDx() {

        return fCa;
    }
}
