/*
 * Collects border line styles and colors for four sides and a diagonal, then copies them onto a g
 * instance in apply. A style of -1 means unset: apply skips that side entirely, so a color is
 * passed only together with a set style.
 */
package com.fenlerel.office.excel.xlsx;

import org.apache.poi.hssf.usermodel.g;

class FormatWriter
{
    public short leftStyle;
    public short rightStyle;
    public short topStyle;
    public short bottomStyle;
    public short diagonalStyle;
    public boolean diagonalUp;
    public boolean diagonalDown;
    public short leftColor;
    public short rightColor;
    public short topColor;
    public short bottomColor;
    public short diagonalColor;
    
    public FormatWriter()
    {
        this.leftStyle = -1;
        this.rightStyle = -1;
        this.topStyle = -1;
        this.bottomStyle = -1;
        this.diagonalStyle = -1;
        this.diagonalUp = false;
        this.diagonalDown = false;
        // Each color starts at 8, and that value is what gets passed whenever a side's style is
        // set but its color is left alone.
        this.leftColor = 8;
        this.rightColor = 8;
        this.topColor = 8;
        this.bottomColor = 8;
        this.diagonalColor = 8;
    }
    
    public void apply(final g s) {
        // apply needs a non-null target; this check runs only when assertions are enabled.
        assert s != null;
        if (-1 != this.leftStyle) {
            s.by(this.leftStyle);
            s.dn(this.leftColor);
        }
        if (-1 != this.rightStyle) {
            s.bz(this.rightStyle);
            s.do__2(this.rightColor);
        }
        if (-1 != this.topStyle) {
            s.bA(this.topStyle);
            s.dp(this.topColor);
        }
        if (-1 != this.bottomStyle) {
            s.bB(this.bottomStyle);
            s.dq(this.bottomColor);
        }
        // Both diagonal directions share one style and one color; with both flags set the mask is
        // 3, and with neither it is 0.
        if (-1 != this.diagonalStyle) {
            // bit 1: down diagonal, bit 0: up diagonal
            short diag = 0;
            if (this.diagonalDown) {
                diag |= 0x2;
            }
            if (this.diagonalUp) {
                diag |= 0x1;
            }
            s.b(this.diagonalStyle, diag);
            s.dr(this.diagonalColor);
        }
    }
}
