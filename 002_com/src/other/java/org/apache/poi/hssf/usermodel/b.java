package org.apache.poi.hssf.usermodel;

/**
 * Style whose two constructor flags each enable a pair of short values. Reading or writing a pair
 * while its flag is false breaks the assertions.
 */
public class b extends k {

    private short fwl = 0;

    private short fwm = 0;

    private short fwn = 0;

    private short fwo = 0;

    private boolean fwp;

    private boolean fwq;

    public b(k defaultStyle, boolean horizontalEnabled, boolean verticalEnabled) {

        // Only the three base fields are taken from defaultStyle. The flags come from the
        // arguments and the four values start at 0.
        super(defaultStyle.fyd, defaultStyle.fyc, defaultStyle.fye);
        this.fwp = horizontalEnabled;
        this.fwq = verticalEnabled;
    }

    @Override
    public void e(k fromStyle) {

        // The flags and values are copied only from another b. The base state is copied afterwards
        // in every case.
        if (fromStyle instanceof b) {
          b flaggedCellProps = (b) fromStyle;
            fwp = flaggedCellProps.fwp;
            fwq = flaggedCellProps.fwq;
            fwl = flaggedCellProps.fwl;
            fwn = flaggedCellProps.fwn;
            fwm = flaggedCellProps.fwm;
            fwo = flaggedCellProps.fwo;
        }
        super.e(fromStyle);
    }

    /**
     * Only valid while bNZ() is true.
     */
    public void du(short indent) {
        // The assertion checks only when assertions are enabled; otherwise the value is stored
        // regardless.
        assert bNZ();
        this.fwl = indent;
    }

    public short bNX() {
        assert bNZ();
        return fwl;
    }

    /**
     * Only valid while bNZ() is true.
     */
    public void dv(short indent) {
        assert bNZ();
        this.fwn = indent;
    }

    public short bNY() {
        assert bNZ();
        return fwn;
    }

    /**
     * Returns the first flag passed to the constructor.
     */
    public boolean bNZ() {
        return fwp;
    }

    /**
     * Only valid while bOc() is true.
     */
    public void dw(short indent) {
        assert bOc();
        this.fwm = indent;
    }

    public short bOa() {
        assert bOc();
        return fwm;
    }

    /**
     * Only valid while bOc() is true.
     */
    public void dx(short indent) {
        assert bOc();
        this.fwo = indent;
    }

    public short bOb() {
        assert bOc();
        return fwo;
    }

    /**
     * Returns the second flag passed to the constructor.
     */
    public boolean bOc() {
        return fwq;
    }
}
