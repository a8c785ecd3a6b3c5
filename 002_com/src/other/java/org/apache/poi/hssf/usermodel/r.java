package org.apache.poi.hssf.usermodel;

public class r extends i {
    @Override
    public boolean bOz() {
        return this.fxR > this.fxT;
    }

    @Override
    public boolean bOA() {
        return this.fxS > this.fxU;
    }
}
