package org.apache.poi.hssf.usermodel;

/**
 * A style for a range of cells: besides the outer borders it carries the borders between the
 * cells, horizontal ones when the range has several rows and vertical ones when it has several
 * columns.
 */
public class a_2 extends g {

    private final boolean multipleRows;
    private final boolean multipleColumns;
    private short innerHorizontalStyle;
    private short innerHorizontalColor = 64;
    private short innerVerticalStyle;
    private short innerVerticalColor = 64;

    public a_2(g style, boolean multipleRows, boolean multipleColumns) {
        super(style.eFA, style.eFz, style.eFB);
        this.multipleRows = multipleRows;
        this.multipleColumns = multipleColumns;
    }

    /** Takes the style and the inner borders of another range style. */
    public void d(a_2 other) {
        super.d(other);
        innerHorizontalStyle = other.innerHorizontalStyle;
        innerHorizontalColor = other.innerHorizontalColor;
        innerVerticalStyle = other.innerVerticalStyle;
        innerVerticalColor = other.innerVerticalColor;
    }

    /** Whether the range has borders between its rows. */
    public boolean bhU() {
        return multipleRows;
    }

    /** The line style of the borders between the rows. */
    public short bhS() {
        return innerHorizontalStyle;
    }

    /** The color of the borders between the rows. */
    public short bhT() {
        return innerHorizontalColor;
    }

    public void dg(short lineStyle) {
        innerHorizontalStyle = lineStyle;
    }

    public void dh(short color) {
        innerHorizontalColor = color;
    }

    /** Whether the range has borders between its columns. */
    public boolean bhX() {
        return multipleColumns;
    }

    /** The line style of the borders between the columns. */
    public short bhV() {
        return innerVerticalStyle;
    }

    /** The color of the borders between the columns. */
    public short bhW() {
        return innerVerticalColor;
    }

    public void di(short lineStyle) {
        innerVerticalStyle = lineStyle;
    }

    public void dj(short color) {
        innerVerticalColor = color;
    }
}
