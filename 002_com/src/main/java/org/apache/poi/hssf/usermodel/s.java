/*
 * Extends i with two shorts and three ints. bOz and bOA report whether the first value of a pair
 * exceeds the second: bOz compares fzs with fzu, and bOA compares fzt with fzv. When a pair is
 * equal, they fall back to the inherited fxR/fxT and fxS/fxU fields.
 */
package org.apache.poi.hssf.usermodel;

public class s extends i {
    short fzu;
    int fzv;
    int fzw;
    short fzs;
    int fzt;

    public short ble() {
        return this.fzs;
    }

    public short bQv() {
        return this.fzu;
    }

    public int bQw() {
        return this.fzt;
    }

    public int bQx() {
        return this.fzv;
    }

    @Override
    public boolean bOz() {
        // Example: fzs 3, fzu 3, fxR 10 and fxT 5 give true through the tie branch.
        if (this.fzs == this.fzu) {
            if (this.fxR > this.fxT) {
                return true;
            }
            return false;
        } else if (this.fzs > this.fzu) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean bOA() {
        if (this.fzt == this.fzv) {
            if (this.fxS > this.fxU) {
                return true;
            }
            return false;
        } else if (this.fzt > this.fzv) {
            return true;
        } else {
            return false;
        }
    }

    public int bQy() {
        return this.fzw;
    }
}
